package com.calretro.busquery.dbinfo;

public class RouteInfo {
    public String routeId;
    public String name;
    public String longName;
    public String departure;
    public String destination;
    public String color;
    public String bufferInfo;
    public int fare;
}

/*
 * Plain holder that IntentionParser fills with the stations, classes and time it parses.
 */
package com.calretro.busquery.train;

/**
 * What a spoken sentence asks for; "" when not said. time is "yyyy-MM-dd HH:mm", "yyyy-MM-dd" or "".
 */
public class TrainInfo {
    public String fromStation = "";
    public String toStation = "";
    public String time = "";
    public String trainClass = "";
}

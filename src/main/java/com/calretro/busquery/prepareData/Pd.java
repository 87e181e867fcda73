package com.calretro.busquery.prepareData;

import java.util.HashMap;
import java.util.HashSet;

public class Pd {
    public static boolean isNYCGroupCity(String cityOrRouteId) {
        return cityOrRouteId.startsWith("nyc");
    }

    public static boolean isLOSGroupCity(String cityOrRouteId) {
        return cityOrRouteId.startsWith("los") || cityOrRouteId.startsWith("lat");
    }

    public static HashMap<String, HashSet<String>> downloadNYCRouteVehicle(String routeId) {
        return Gr.downloadVehicleStops(routeId);
    }

    public static HashMap<String, HashSet<String>> downloadWDCRouteVehicle(String routeId) {
        return Gr.downloadVehicleStops(routeId);
    }

    public static HashMap<String, HashSet<String>> downloadPortlandRouteVehicle(String routeId) {
        return Gr.downloadVehicleStops(routeId);
    }
}

/*
 * Gives the great-circle distance in metres between two points in degrees, using the haversine
 * formula on a sphere of radius 6371000 m. Two points one degree of latitude apart come out at
 * about 111195 m.
 */
package com.calretro.busquery.util;

public class GPSDistance {

    private static final double EARTH_RADIUS = 6371000;

    public static double GetDistance(double lat1, double log1, double lat2, double log2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLog = Math.toRadians(log2 - log1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLog / 2) * Math.sin(dLog / 2);
        return EARTH_RADIUS * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }
}

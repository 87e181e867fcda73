/*
 * Queries ReadBusInfoDB.routeStopMap for the stops of one route, the stop locations within a
 * distance of a point, and the nearest stop of each route direction. Distances come from
 * GPSDistance in metres. The returned stop lists hold newly constructed StopInfo objects, so
 * refreshArrivalTime can set estimateTime on them without touching the objects in the shared
 * table.
 */
package com.calretro.busquery.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

import com.calretro.busquery.dbinfo.EstimateTimeInfo;
import com.calretro.busquery.dbinfo.ReadBusInfoDB;
import com.calretro.busquery.dbinfo.StopInfo;

public class Util {
    public static double NearestThreshold = 300;

    public static ArrayList<StopInfo> getRouteStopById(String routeId) {
        // An unknown routeId gives an empty list, not null.
        ArrayList<StopInfo> result = new ArrayList<StopInfo>();
        ArrayList<StopInfo> stops = ReadBusInfoDB.routeStopMap.get(routeId);
        if (stops != null) {
            for (StopInfo si : stops)
                result.add(new StopInfo(si));
        }
        return result;
    }

    public static ArrayList<String> getNearestStopLocation(double lat, double log, double threshold) {
        ArrayList<String> result = new ArrayList<String>();
        for (ArrayList<StopInfo> stops : ReadBusInfoDB.routeStopMap.values()) {
            for (StopInfo si : stops) {
                // Each stopLocationId is listed once even when several routes share the stop, and
                // the order follows the map's iteration.
                if (!result.contains(si.stopLocationId)
                        && GPSDistance.GetDistance(lat, log, si.lat(), si.log()) <= threshold)
                    result.add(si.stopLocationId);
            }
        }
        return result;
    }

    public static void refreshArrivalTime(ArrayList<StopInfo> stopInfoList) {
        for (StopInfo si : stopInfoList)
            si.estimateTime = EstimateTimeInfo.getEstimateTime(si.routeId, si.stopId, si.goBack);
    }

    /** For each route and direction, its stop nearest to the point when within radius; nearest first. */
    public static ArrayList<StopInfo> getTransferStopInfo(double lat, double log, double radius) {
        final HashMap<StopInfo, Double> distance = new HashMap<StopInfo, Double>();
        HashMap<String, StopInfo> nearest = new HashMap<String, StopInfo>();
        for (ArrayList<StopInfo> stops : ReadBusInfoDB.routeStopMap.values()) {
            for (StopInfo si : stops) {
                double d = GPSDistance.GetDistance(lat, log, si.lat(), si.log());
                String key = si.routeId + "_" + si.goBack;
                StopInfo old = nearest.get(key);
                // Strict < keeps the first stop met when two are equally near, and stops beyond
                // the radius never enter.
                if (d <= radius && (old == null || d < distance.get(old))) {
                    nearest.put(key, si);
                    distance.put(si, d);
                }
            }
        }
        ArrayList<StopInfo> result = new ArrayList<StopInfo>(nearest.values());
        Collections.sort(result, new Comparator<StopInfo>() {
            public int compare(StopInfo a, StopInfo b) {
                return Double.compare(distance.get(a), distance.get(b));
            }
        });
        // New objects are built only after sorting, because the comparator looks up distances by
        // the original objects.
        for (int i = 0; i < result.size(); i++)
            result.set(i, new StopInfo(result.get(i)));
        return result;
    }
}

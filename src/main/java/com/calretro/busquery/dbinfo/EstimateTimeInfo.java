package com.calretro.busquery.dbinfo;

import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class EstimateTimeInfo {
    /** routeId -> (stopId + "_" + goBack -> seconds or code) */
    private static final ConcurrentHashMap<String, HashMap<String, Integer>> estimates =
            new ConcurrentHashMap<String, HashMap<String, Integer>>();
    private static final ConcurrentHashMap<String, String> routeEvents = new ConcurrentHashMap<String, String>();

    /** Stores a bus/estimate answer of the route; false when it cannot be read. */
    public static boolean update(String routeId, String json) {
        try {
            JSONObject jObj = new JSONObject(json);
            JSONArray jStops = jObj.getJSONArray("stops");
            HashMap<String, Integer> times = new HashMap<String, Integer>();
            for (int i = 0; i < jStops.length(); i++) {
                JSONObject s = jStops.getJSONObject(i);
                times.put(s.getString("StopID") + "_" + s.getString("GoBack"), s.getInt("EstimateTime"));
            }
            estimates.put(routeId, times);
            routeEvents.put(routeId, jObj.optString("event"));
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** -99 while nothing is downloaded for that stop. */
    public static int getEstimateTime(String routeId, String stopId, String goBack) {
        HashMap<String, Integer> times = estimates.get(routeId);
        Integer t = times == null ? null : times.get(stopId + "_" + goBack);
        return t == null ? -99 : t;
    }

    public static String getRouteEvent(String routeId) {
        String event = routeEvents.get(routeId);
        return event == null ? "" : event;
    }
}

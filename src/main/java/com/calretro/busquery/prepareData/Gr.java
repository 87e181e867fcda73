package com.calretro.busquery.prepareData;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONObject;

public class Gr {
    private static JSONArray downloadVehicles(String routeId) {
        try {
            String body = Cc.downloadHostMonsterInfo(Cc.getSvr() + "bus/vehicles?routeid=" + URLEncoder.encode(routeId, "UTF-8"));
            return body == null ? null : new JSONArray(body);
        } catch (Exception e) {
            return null;
        }
    }

    /** stopId -> plates of the buses whose last passed stop it is; null on failure. */
    static HashMap<String, HashSet<String>> downloadVehicleStops(String routeId) {
        JSONArray jArr = downloadVehicles(routeId);
        if (jArr == null)
            return null;
        HashMap<String, HashSet<String>> busNearStop = new HashMap<String, HashSet<String>>();
        for (int i = 0; i < jArr.length(); i++) {
            JSONObject v = jArr.optJSONObject(i);
            if (v == null || v.optString("StopID").isEmpty())
                continue;
            HashSet<String> plates = busNearStop.get(v.optString("StopID"));
            if (plates == null) {
                plates = new HashSet<String>();
                busNearStop.put(v.optString("StopID"), plates);
            }
            plates.add(v.optString("PlateNumb"));
        }
        return busNearStop;
    }

    public static HashMap<String, HashSet<String>> getBusNearStop(String routeId) {
        return downloadVehicleStops(routeId);
    }

    public static ArrayList<BusLocationInfo> getBusLocation(String routeId) {
        JSONArray jArr = downloadVehicles(routeId);
        if (jArr == null)
            return null;
        ArrayList<BusLocationInfo> list = new ArrayList<BusLocationInfo>();
        for (int i = 0; i < jArr.length(); i++) {
            JSONObject v = jArr.optJSONObject(i);
            if (v != null)
                list.add(new BusLocationInfo(v.optString("PlateNumb"), v.optInt("Direction"),
                        v.optDouble("Lat"), v.optDouble("Lon")));
        }
        return list;
    }

    public static String downloadRouteMapUrl(String routeId) {
        try {
            String body = Cc.downloadHostMonsterInfo(Cc.getSvr() + "bus/routemap?routeid=" + URLEncoder.encode(routeId, "UTF-8"));
            return body == null ? "" : body.trim();
        } catch (Exception e) {
            return "";
        }
    }

    public static JSONArray downloadRouteSchedule(String routeId, String routeName) {
        try {
            String body = Cc.downloadHostMonsterInfo(Cc.getSvr() + "bus/routeschedule?routeid=" + URLEncoder.encode(routeId, "UTF-8"));
            return body == null ? null : new JSONArray(body);
        } catch (Exception e) {
            return null;
        }
    }

    public static ArrayList<String> parseBusSchedule(JSONArray jArr, String routeId, String goBack) {
        ArrayList<String> times = new ArrayList<String>();
        if (jArr == null)
            return times;
        for (int i = 0; i < jArr.length(); i++) {
            JSONObject d = jArr.optJSONObject(i);
            if (d == null || !d.optString("Direction").equals(goBack))
                continue;
            JSONArray jTimes = d.optJSONArray("Times");
            for (int j = 0; jTimes != null && j < jTimes.length(); j++)
                times.add(jTimes.optString(j));
        }
        return times;
    }
}

package com.calretro.busquery.dbinfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReadBusInfoDB {
    public static volatile boolean bInitialized = false;
    public static volatile ArrayList<String> allRouteIdList = new ArrayList<String>();
    private static volatile HashMap<String, RouteInfo> routeInfoMap = new HashMap<String, RouteInfo>();
    /** routeId -> the route's stops, direction "0" in order, then "1". */
    public static volatile HashMap<String, ArrayList<StopInfo>> routeStopMap = new HashMap<String, ArrayList<StopInfo>>();

    public static boolean isInitialized() {
        return bInitialized;
    }

    public static RouteInfo getRouteInfo(String routeId) {
        return routeInfoMap.get(routeId);
    }

    /** Reads the bus/routes answers of the cities, names in the given language. */
    public static void readBusInfo(ArrayList<String> cityData, String language) throws JSONException {
        boolean en = language != null && language.toLowerCase().contains("en");
        ArrayList<String> routeIds = new ArrayList<String>();
        HashMap<String, RouteInfo> routes = new HashMap<String, RouteInfo>();
        HashMap<String, ArrayList<StopInfo>> routeStops = new HashMap<String, ArrayList<StopInfo>>();
        final HashMap<StopInfo, Integer> seq = new HashMap<StopInfo, Integer>();
        for (String data : cityData) {
            JSONObject jObj = new JSONObject(data);
            JSONArray jRoutes = jObj.getJSONArray("routes");
            for (int i = 0; i < jRoutes.length(); i++) {
                JSONObject r = jRoutes.getJSONObject(i);
                RouteInfo ri = new RouteInfo();
                ri.routeId = r.getString("RouteID");
                ri.name = localName(r.optJSONObject("Name"), en);
                ri.longName = r.optString("LongName");
                if (ri.longName.isEmpty())
                    ri.longName = null;
                ri.departure = r.optString("Departure");
                ri.destination = r.optString("Destination");
                ri.color = r.optString("Color");
                ri.bufferInfo = r.optString("BufferInfo");
                ri.fare = r.optInt("Fare");
                routes.put(ri.routeId, ri);
                routeIds.add(ri.routeId);
                routeStops.put(ri.routeId, new ArrayList<StopInfo>());
            }
            JSONArray jStops = jObj.getJSONArray("stops");
            for (int i = 0; i < jStops.length(); i++) {
                JSONObject s = jStops.getJSONObject(i);
                String routeId = s.getString("RouteID");
                RouteInfo ri = routes.get(routeId);
                if (ri == null)
                    continue;
                StopInfo si = new StopInfo(routeId, s.getString("StopID"), s.getString("GoBack"),
                        s.optString("StopLocationID"), localName(s.optJSONObject("Name"), en), ri.name,
                        s.getDouble("Lat"), s.getDouble("Lon"));
                seq.put(si, s.optInt("Seq"));
                routeStops.get(routeId).add(si);
            }
        }
        for (ArrayList<StopInfo> stops : routeStops.values()) {
            Collections.sort(stops, new Comparator<StopInfo>() {
                public int compare(StopInfo a, StopInfo b) {
                    int c = a.goBack.compareTo(b.goBack);
                    return c != 0 ? c : seq.get(a) - seq.get(b);
                }
            });
        }
        routeInfoMap = routes;
        routeStopMap = routeStops;
        allRouteIdList = routeIds;
    }

    private static String localName(JSONObject name, boolean en) {
        if (name == null)
            return "";
        String s = en ? name.optString("En") : "";
        return s.isEmpty() ? name.optString("Zh_tw") : s;
    }
}

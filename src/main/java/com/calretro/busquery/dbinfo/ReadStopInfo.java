package com.calretro.busquery.dbinfo;

import java.util.ArrayList;

public class ReadStopInfo {
    public static ArrayList<StopInfo> getStopInfoByStopName(String name) {
        ArrayList<StopInfo> result = new ArrayList<StopInfo>();
        for (ArrayList<StopInfo> stops : ReadBusInfoDB.routeStopMap.values()) {
            for (StopInfo si : stops) {
                if (si.name().equals(name))
                    result.add(new StopInfo(si));
            }
        }
        return result.isEmpty() ? null : result;
    }
}

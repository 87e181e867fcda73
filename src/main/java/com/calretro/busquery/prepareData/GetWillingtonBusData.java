package com.calretro.busquery.prepareData;

import java.net.URLEncoder;

public class GetWillingtonBusData {
    /** The route's frequency JSON, as getBusFrequency2 gives it; null on failure. */
    public String downloadSchedule(String routeId, String stopId, String date, int version) {
        try {
            return Cc.downloadHostMonsterInfo(Cc.getSvr() + "cgi-binzz*getBusFrequency2.pl?routeid="
                    + URLEncoder.encode(routeId, "UTF-8") + "&version=2.0");
        } catch (Exception e) {
            return null;
        }
    }
}

/*
 * Builds an image-search URL for the route name followed by 公車路線圖, encoded as UTF-8; any encoding
 * failure gives an empty string.
 */
package com.calretro.busquerysystem;

import java.net.URLEncoder;

// 伺服器沒有路線圖時, 改以網路搜尋路線圖

public class BusRouteMap {
    public static String getUrl(String routeId, String routeName) {
        try {
            return "https://www.google.com/search?tbm=isch&q=" + URLEncoder.encode(routeName + " 公車路線圖", "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }
}

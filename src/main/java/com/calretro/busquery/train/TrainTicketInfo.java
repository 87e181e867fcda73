/*
 * Two option maps, from value to shown text, that GetTRAOrderInfo fills from a page.
 */
package com.calretro.busquery.train;

import java.util.HashMap;

public class TrainTicketInfo {
    public HashMap<String, String> stationList = new HashMap<String, String>();
    public HashMap<String, String> dateList = new HashMap<String, String>();
}

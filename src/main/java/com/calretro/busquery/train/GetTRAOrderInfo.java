/*
 * Fetches an HTML page through Cc.downloadHostMonsterInfo and reads two select lists from it,
 * station options and date options, into a TrainTicketInfo. Each option's value attribute is the
 * key and its trimmed text is the value. A null page or either list missing makes the whole result
 * null.
 */
package com.calretro.busquery.train;

import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.calretro.busquery.prepareData.Cc;

public class GetTRAOrderInfo {

    private static final Pattern OPTION = Pattern.compile(
            "<option[^>]*value=\"([^\"]*)\"[^>]*>([^<]*)", Pattern.CASE_INSENSITIVE);

    public static TrainTicketInfo getTrainTicketInfo(String url) {
        String html = Cc.downloadHostMonsterInfo(url);
        if (html == null)
            return null;
        TrainTicketInfo info = new TrainTicketInfo();
        if (!readOptions(html, "from_station", info.stationList) || !readOptions(html, "getin_date", info.dateList))
            return null;
        return info;
    }

    private static boolean readOptions(String html, String selectId, HashMap<String, String> options) {
        // The match is non-greedy and uses DOTALL, so the captured body may span lines and stops
        // at the first closing select after the opening tag.
        Matcher select = Pattern.compile("<select[^>]*id=\"" + selectId + "\"[^>]*>(.*?)</select>",
                Pattern.CASE_INSENSITIVE | Pattern.DOTALL).matcher(html);
        if (!select.find())
            return false;
        Matcher option = OPTION.matcher(select.group(1));
        while (option.find())
            options.put(option.group(1), option.group(2).trim());
        return true;
    }
}

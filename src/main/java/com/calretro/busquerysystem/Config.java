/*
 * Holds process-wide settings as static fields. The working folder comes from the busquery.root
 * property, or else a busquerysystem folder under the temp directory, and it is created when the
 * class loads. Download-state queries go to the shared downloader, which stays null until
 * DBResource.initialAll creates it.
 */
package com.calretro.busquerysystem;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import android.content.Context;

import com.calretro.busquery.dbinfo.StopInfo;
import com.calretro.busquery.prepareData.DownloadEstimateTime;

public class Config {
    public static String rootPath = System.getProperty("busquery.root",
            new File(System.getProperty("java.io.tmpdir"), "busquerysystem").getPath());
    public static String serverUrl = System.getProperty("busquery.server", "http://127.0.0.1:18089/");
    public static ArrayList<String> cityId = new ArrayList<String>(Arrays.asList("twn"));
    public static String mSerialNo = "";
    public static boolean SHOWADS = true;
    public static int RefreshTime = 20;
    public static boolean bDisplaySmallFont = false;
    public static DownloadEstimateTime downloadEstimateTime;
    private static final List<String> intercityFareCities = Arrays.asList("tpe", "ntp", "tch", "thb");

    static {
        new File(rootPath).mkdirs();
    }

    public static int getTitleColor(Context context) {
        return 0xff55aabb;
    }

    public static void clearDownloadQueue() {
        if (downloadEstimateTime != null)
            downloadEstimateTime.clearDownloadQueue();
    }

    /**
     * Returns false while no downloader exists, so nothing counts as complete before
     * initialisation.
     */
    public static boolean getDownloadComplete(String routeId) {
        return downloadEstimateTime != null && downloadEstimateTime.isDownloadComplete(routeId);
    }

    /**
     * A null list is never complete, while an empty list is, since no route gets checked.
     */
    public static boolean getDownloadComplete(ArrayList<StopInfo> stopInfoList) {
        if (stopInfoList == null)
            return false;
        for (StopInfo si : stopInfoList) {
            if (!getDownloadComplete(si.routeId))
                return false;
        }
        return true;
    }

    public static boolean isIntercityFareCity(String routeId) {
        // Only the first three characters are compared, so a routeId starting with tpe matches;
        // ids shorter than three characters never match.
        return routeId != null && routeId.length() >= 3 && intercityFareCities.contains(routeId.substring(0, 3));
    }
}

package com.calretro.busquery.prepareData;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import com.calretro.busquery.dbinfo.EstimateTimeInfo;
import com.calretro.busquery.dbinfo.StopInfo;
import com.calretro.busquerysystem.Config;

/**
 * The estimate downloader: one pass over the queued routes, then a wait of Config.RefreshTime
 * seconds, cut short when routes are queued or downloads resume.
 */
public class DownloadEstimateTime extends Thread {
    public static int downloadSourceType = 0;
    private static final List<String> gtfsCities = Arrays.asList("sfm", "sep", "act", "ttc");
    private final ArrayList<String> queue = new ArrayList<String>();
    private final HashSet<String> complete = new HashSet<String>();
    private boolean paused = false;
    /** A route was queued during a pass: the next pass starts at once (its notify found no waiter). */
    private boolean queued = false;

    public DownloadEstimateTime() {
        setDaemon(true);
    }

    @Override
    public void run() {
        try {
            while (true) {
                ArrayList<String> routes;
                synchronized (this) {
                    while (paused || queue.isEmpty())
                        wait();
                    routes = new ArrayList<String>(queue);
                    queued = false;
                }
                for (String routeId : routes) {
                    String body = Cc.downloadHostMonsterInfo(Cc.getSvr() + "bus/estimate?routeid="
                            + URLEncoder.encode(routeId, "UTF-8"));
                    if (body != null && EstimateTimeInfo.update(routeId, body)) {
                        synchronized (this) {
                            if (queue.contains(routeId))
                                complete.add(routeId);
                        }
                    }
                }
                synchronized (this) {
                    if (!queued)
                        wait(Config.RefreshTime * 1000L);
                }
            }
        } catch (Exception e) {
        }
    }

    public synchronized void addRouteIdToQueue(ArrayList<StopInfo> stopInfoList) {
        for (StopInfo si : stopInfoList) {
            if (!queue.contains(si.routeId)) {
                queue.add(si.routeId);
                complete.remove(si.routeId);
                queued = true;
            }
        }
        notifyAll();
    }

    public synchronized void clearDownloadQueue() {
        queue.clear();
        complete.clear();
    }

    public synchronized void pauseDownload() {
        paused = true;
    }

    /** Resumes downloading, the given route first when it is queued. */
    public synchronized void resumeDownload(String routeId) {
        paused = false;
        if (queue.remove(routeId))
            queue.add(0, routeId);
        notifyAll();
    }

    public synchronized boolean isDownloadComplete(String routeId) {
        return complete.contains(routeId);
    }

    public static boolean isSupportedGTFSCity(String cityOrRouteId) {
        return cityOrRouteId.length() >= 3 && gtfsCities.contains(cityOrRouteId.substring(0, 3));
    }

    public static String getBusSchedule(String routeId, String routeName, String direction) {
        try {
            String body = Cc.downloadHostMonsterInfo(Cc.getSvr() + "bus/schedule?routeid="
                    + URLEncoder.encode(routeId, "UTF-8") + "&name=" + URLEncoder.encode(routeName, "UTF-8")
                    + "&direction=" + URLEncoder.encode(direction, "UTF-8"));
            return body == null ? "" : body;
        } catch (Exception e) {
            return "";
        }
    }
}

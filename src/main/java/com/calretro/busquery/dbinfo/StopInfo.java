package com.calretro.busquery.dbinfo;

import java.io.Serializable;

public class StopInfo implements Serializable {
    private static final long serialVersionUID = 1L;
    public String routeId;
    public String stopId;
    public String goBack;
    public String stopLocationId;
    public int estimateTime = -99;
    public String nameEng = "0";
    private String mName;
    private String mRouteName;
    private double mLat;
    private double mLog;

    StopInfo(String routeId, String stopId, String goBack, String stopLocationId, String name, String routeName,
            double lat, double log) {
        this.routeId = routeId;
        this.stopId = stopId;
        this.goBack = goBack;
        this.stopLocationId = stopLocationId;
        mName = name;
        mRouteName = routeName;
        mLat = lat;
        mLog = log;
    }

    public StopInfo(StopInfo si) {
        this(si.routeId, si.stopId, si.goBack, si.stopLocationId, si.mName, si.mRouteName, si.mLat, si.mLog);
        estimateTime = si.estimateTime;
        nameEng = si.nameEng;
    }

    public String name() {
        return mName;
    }

    public double lat() {
        return mLat;
    }

    public double log() {
        return mLog;
    }

    public String routeName() {
        return mRouteName;
    }
}

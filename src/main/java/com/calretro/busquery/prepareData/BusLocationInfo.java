package com.calretro.busquery.prepareData;

import java.io.Serializable;

public class BusLocationInfo implements Serializable {
    private static final long serialVersionUID = 1L;
    public String plateNum;
    public int direction;
    public double lat;
    public double log;

    BusLocationInfo(String plateNum, int direction, double lat, double log) {
        this.plateNum = plateNum;
        this.direction = direction;
        this.lat = lat;
        this.log = log;
    }
}

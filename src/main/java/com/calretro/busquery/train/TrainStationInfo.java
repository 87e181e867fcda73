/*
 * Holds a station's id, name, nameEng, lat and log, all set through the constructor and publicly
 * writable afterwards.
 */
package com.calretro.busquery.train;

public class TrainStationInfo {
    public String id;
    public String name;
    public String nameEng;
    public double lat;
    public double log;

    public TrainStationInfo(String id, String name, String nameEng, double lat, double log) {
        this.id = id;
        this.name = name;
        this.nameEng = nameEng;
        this.lat = lat;
        this.log = log;
    }
}

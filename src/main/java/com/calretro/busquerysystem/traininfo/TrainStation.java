/*
 * Plain data holder for one train's stations, times, class and note. The constructor sets every
 * field except seat and price, which callers assign later; WriteOrderLog flattens these fields
 * into a log line and rebuilds them from one.
 */
package com.calretro.busquerysystem.traininfo;

/**
 * One train row. seat and price stay null until the seat or fare download fills them.
 */
public class TrainStation {
    public String startStation;
    public String endStation;
    public String trainId;
    public String trainClassName;
    /**
     * direction and line are ints so the order log can write them as text and read them back with
     * Integer.parseInt.
     */
    public int direction;
    public int line;
    public String departureTime;
    public String arrivalTime;
    public String note;
    public String seat;
    public String price;

    public TrainStation(String startStation, String endStation, String trainId, String trainClassName,
                        int direction, int line, String departureTime, String arrivalTime, String note) {
        this.startStation = startStation;
        this.endStation = endStation;
        this.trainId = trainId;
        this.trainClassName = trainClassName;
        this.direction = direction;
        this.line = line;
        this.departureTime = departureTime;
        this.arrivalTime = arrivalTime;
        this.note = note;
    }
}

/*
 * A plain holder with no checks. The order-log list casts its items to it, and
 * TrainOrderLogActivity reads every field when it rebuilds an order.
 */
package com.calretro.busquerysystem.traininfo;

/** One order log entry: the train, its travel date ("yyyy-MM-dd") and the language its station names are in. */
public class HistoryLogInfo {
    public TrainStation trainStation;
    public String date;
    public String language;

    public HistoryLogInfo(TrainStation trainStation, String date, String language) {
        this.trainStation = trainStation;
        this.date = date;
        this.language = language;
    }
}

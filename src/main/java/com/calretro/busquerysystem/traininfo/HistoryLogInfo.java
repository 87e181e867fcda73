package com.calretro.busquerysystem.traininfo;

/** One order log entry: the train and its travel date ("yyyy-MM-dd"). */
public class HistoryLogInfo {
    public TrainStation trainStation;
    public String date;

    public HistoryLogInfo(TrainStation trainStation, String date) {
        this.trainStation = trainStation;
        this.date = date;
    }
}

/*
 * Keeps a tab-separated order log in a text file under Config.rootPath. Every operation reads the
 * whole file through readLines, changes the list in memory, then rewrites the whole file. The
 * public methods are synchronized on the class so that two read-modify-write passes cannot overlap
 * and drop each other's lines. Records are matched by field position, and only lines with exactly
 * twelve fields are changed or returned.
 */
package com.calretro.busquerysystem.traininfo;

import android.text.TextUtils;

import com.calretro.busquery.util.FileUtil;
import com.calretro.busquerysystem.Config;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * The order log: one line per ordered train, tab-separated: rail type, language, date, start, end,
 * train no, class name (with "@code" booking codes appended), direction, line, departure, arrival,
 * note. Station names are in the language the order was made in.
 */
public class WriteOrderLog {
    public static String orderLogFile = Config.rootPath + "/trainOrderLog.txt";

    static ArrayList<String> readLines() {
        // A null result from FileUtil.readLine becomes an empty, mutable list, so writeOrderInfo
        // can still append the first record.
        String[] lines = FileUtil.readLine(orderLogFile);
        ArrayList<String> list = new ArrayList<String>();
        if (lines != null)
            list.addAll(Arrays.asList(lines));
        return list;
    }

    public static synchronized void writeOrderInfo(String date, TrainStation ts, String trailType, String language) {
        ArrayList<String> lines = readLines();
        // The field order here fixes the indexes used below: 0 rail type, 1 language, 2 date, 5
        // train id, 6 class name, 7 direction, 8 line.
        lines.add(trailType + "\t" + language + "\t" + date + "\t" + ts.startStation + "\t" + ts.endStation + "\t"
                + ts.trainId + "\t" + ts.trainClassName + "\t" + ts.direction + "\t" + ts.line + "\t"
                + ts.departureTime + "\t" + ts.arrivalTime + "\t" + ts.note);
        FileUtil.writeLine(orderLogFile, lines.toArray(new String[0]));
    }

    /** Adds "@"+bookingCode to the class name of the records of that date and train, once per code. */
    public static synchronized void updateRecord(String date, String trainNo, String bookingCode) {
        ArrayList<String> lines = readLines();
        for (int i = 0; i < lines.size(); i++) {
            // The limit -1 keeps trailing empty fields, so a record with an empty note still
            // splits into 12 fields rather than 11.
            String[] f = lines.get(i).split("\t", -1);
            // Example: class name "自強@A1" splits into [自強, A1], so code A1 changes nothing and B2
            // gives "自強@A1@B2". Every matching record of that date and train is changed, not only
            // the first.
            if (f.length == 12 && f[2].equals(date) && f[5].equals(trainNo)
                    && !Arrays.asList(f[6].split("@")).contains(bookingCode)) {
                f[6] += "@" + bookingCode;
                lines.set(i, TextUtils.join("\t", f));
            }
        }
        FileUtil.writeLine(orderLogFile, lines.toArray(new String[0]));
    }

    /** The entries of that rail type, newest first. */
    public static synchronized ArrayList<HistoryLogInfo> readOrderLog(String trailType) {
        ArrayList<HistoryLogInfo> list = new ArrayList<HistoryLogInfo>();
        for (String line : readLines()) {
            String[] f = line.split("\t", -1);
            if (f.length == 12 && f[0].equals(trailType)) {
                // A non-numeric direction or line field throws NumberFormatException and ends the
                // whole read.
                TrainStation ts = new TrainStation(f[3], f[4], f[5], f[6], Integer.parseInt(f[7]),
                        Integer.parseInt(f[8]), f[9], f[10], f[11]);
                // Inserting at index 0 reverses file order, so the most recently appended records
                // come first.
                list.add(0, new HistoryLogInfo(ts, f[2], f[1]));
            }
        }
        return list;
    }
}

/*
 * Checks two train-screen rules: how a train's stop list marks each stop from the local clock
 * minus the delay, and which fare the price lookups pick for each class name. The first test sets
 * the default time zone so that the local clock reads 12:01, and it restores the old zone
 * afterwards.
 */
package com.calretro.busquerysystem.traininfo;

import static org.junit.Assert.*;

import android.app.Activity;
import android.content.Intent;

import com.calretro.busquerysystem.AppTestBase;

import java.util.Calendar;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Passed-stop marks (clock minus delay) and the fare keyword rules. */
@RunWith(RobolectricTestRunner.class)
public class TrainRulesTest extends AppTestBase {
    /**
     * Builds a one-train array whose StopTimes hold one stop per argument, with the time string
     * also used as both station names and as the arrival and departure time.
     */
    static JSONArray train(String... arrivals) throws Exception {
        JSONArray stops = new JSONArray();
        for (String t : arrivals)
            stops.put(new JSONObject().put("StationName", new JSONObject().put("Zh_tw", t).put("En", t))
                    .put("ArrivalTime", t).put("DepartureTime", t));
        return new JSONArray().put(new JSONObject().put("StopTimes", stops));
    }

    /**
     * Joins each row's arrivalType with spaces, so three stops give a string such as "-1 0 1".
     */
    static String marks(AdaptorAlertDialogTrainnoSchedule a) {
        String s = "";
        for (AdaptorAlertDialogTrainnoSchedule.TrainnoStation t : a.itemInfo) s += t.arrivalType + " ";
        return s.trim();
    }

    @Test
    public void passedStopsFollowTheClockMinusTheDelay() throws Exception {
        TimeZone old = TimeZone.getDefault();
        try {
            // a zone where it is now 12:01
            Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            // Minutes to add to UTC to reach 12:01; for example, at UTC 03:30 this is 721 - 210 =
            // 511.
            int off = Math.floorMod(12 * 60 + 1 - utc.get(Calendar.HOUR_OF_DAY) * 60 - utc.get(Calendar.MINUTE), 1440);
            // Folds large offsets into the negative side, so 900 becomes -540 (GMT-09:00) and the
            // zone stays a real GMT offset.
            off = off > 720 ? off - 1440 : off;
            // An offset of 511 gives "GMT+08:31".
            TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%s%02d:%02d", off < 0 ? "-" : "+", Math.abs(off) / 60, Math.abs(off) % 60)));
            Activity act = Robolectric.buildActivity(Activity.class).get();
            JSONArray j = train("11:00", "11:55", "12:30");
            // At 12:01 with no delay, 11:00 is marked -1, the last stop reached (11:55) is marked
            // 0, and 12:30, still ahead, is marked 1.
            assertEquals("-1 0 1", marks(new AdaptorAlertDialogTrainnoSchedule(act, j, "11:00", "12:30", 0, "Zh_tw")));
            // A 10-minute delay moves the clock back to 11:51, so 11:00 becomes the last stop
            // reached and both later stops are ahead.
            assertEquals("0 1 1", marks(new AdaptorAlertDialogTrainnoSchedule(act, j, "11:00", "12:30", 10, "Zh_tw")));
        } finally {
            // Restores the default zone so that later tests see the real clock.
            TimeZone.setDefault(old);
        }
    }

    @Test
    public void fareKeywordRules() throws Exception {
        // The fare lookups run only after the activity's first load has closed its progress
        // dialog.
        TrainActivity a = Robolectric.buildActivity(TrainActivity.class, new Intent().putExtra("TRAILTYPE", "TRA")).setup().get();
        waitFor(() -> !a.barProgressDialog.isShowing());
        // Unquoted keys and values are accepted by org.json's lenient parser.
        JSONArray fare = new JSONArray("[{TicketType:成自,Price:158},{TicketType:成莒,Price:121},{TicketType:成復,Price:101},"
                + "{TicketType:孩自,Price:79},{TicketType:孩莒,Price:61},{TicketType:孩復,Price:51}]");
        // A local-train class name takes the 復 fare (101) and relabels it 區; mPriceInfo then holds
        // the adult and child lines.
        assertEquals("成區101", a.getNormalPrice(fare, "區間車"));
        assertEquals("成區\t$101\n孩區\t$51", a.mPriceInfo);
        assertEquals("成電101", a.getNormalPrice(fare, "電車"));
        assertEquals("成莒121", a.getNormalPrice(fare, "莒光"));
        assertEquals("成自158", a.getNormalPrice(fare, "普悠瑪"));
        assertEquals("成自\t$158\n孩自\t$79", a.mPriceInfo);
        // The adaptor's own lookup returns only the price for 區間快.
        assertEquals("$101", new AdaptorTrainStation(a, "2030-01-07", new JSONArray(), "TRA", "Zh_tw").getNormalPrice(fare, "TRA", "區間快"));
    }
}

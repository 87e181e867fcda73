/*
 * Covers booking flows that start in TrainActivity or TrainOrderLogActivity and end in
 * TrainMapActivity. Each flow catches the next started intent and builds that activity with
 * startMap. It then reads either the ACTION_VIEW intent handed to a browser, or the script loaded
 * after onPageFinished is fired on the WebView. The order log file is deleted before each test, so
 * log entries come only from what the test writes or clicks.
 */
package com.calretro.busquerysystem.traininfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.calretro.busquerysystem.AppTestBase;
import com.calretro.busquerysystemtrain.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Scanner;

@RunWith(RobolectricTestRunner.class)
public class TrainOrderTest extends AppTestBase {
    /**
     * These bases build every expected page and browser address below.
     */
    static final String SITE = "http://railway.hinet.net/";
    static final String THSR = "https://irs.thsrc.com.tw/IMINT/";

    @Before
    public void clean() {
        new File(WriteOrderLog.orderLogFile).delete();
    }

    static String day(int plus) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, plus);
        // This uses the default-locale format. Callers use it as the log date and, with '-' turned
        // into '/', as getin_date.
        return new SimpleDateFormat("yyyy-MM-dd").format(c.getTime());
    }

    static String get(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            // The \A delimiter makes next() return the whole body as one token.
            return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        }
    }

    static TrainActivity startTrain(String type) {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), TrainActivity.class);
        i.putExtra("TRAILTYPE", type);
        i.putExtra("Language", "Zh_tw");
        TrainActivity a = Robolectric.buildActivity(TrainActivity.class, i).setup().get();
        // The progress dialog closing marks the end of the activity's first load.
        waitFor(() -> !a.barProgressDialog.isShowing());
        return a;
    }

    /** Taps a train row (as the train list does) and waits for the detail dialog. */
    static Dialog openDetail(TrainActivity a, TrainStation ts) {
        // lvClickTrainno reads the train from the adapter at position 0, so a one-item list built
        // here hands it ts.
        ListView lv = new ListView(a);
        lv.setAdapter(new ArrayAdapter<TrainStation>(a, 0, Arrays.asList(ts)));
        a.lvClickTrainno.onItemClick(lv, null, 0, 0);
        // The wait needs the order button inside the dialog, not just a dialog that is showing.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.btnAdaptorTrainnoOrder) != null);
        return ShadowDialog.getLatestDialog();
    }

    static TrainMapActivity startMap(Intent i) {
        // The component check catches an intent aimed at another activity before anything is built
        // from it.
        assertEquals(TrainMapActivity.class.getName(), i.getComponent().getClassName());
        return Robolectric.buildActivity(TrainMapActivity.class, i).setup().get();
    }

    static Intent nextBrowser(Activity a) {
        // The browser intent may come after setup returns, so the test waits for it.
        waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
        Intent b = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, b.getAction());
        return b;
    }

    static String pageFinished(TrainMapActivity m, String url) {
        // Firing onPageFinished by hand runs the activity's page-filling step. The url it then
        // loads, the script, is returned for the tests to search.
        shadowOf(m.web).getWebViewClient().onPageFinished(m.web, url);
        return shadowOf(m.web).getLastLoadedUrl();
    }

    @Test
    public void orderTraFromDetailDialogLogsAndOpensFilledOrderPage() {
        TrainActivity a = startTrain("TRA");
        Dialog d = openDetail(a, new TrainStation("台北", "高雄", "101", "自強", 0, 1, "07:00", "11:32", ""));
        Button order = d.findViewById(R.id.btnAdaptorTrainnoOrder);
        assertEquals("台鐵官網訂票", order.getText().toString());
        order.performClick();
        // Clicking order writes the log entry before anything opens, and entry 0 is train 101.
        assertEquals("101", WriteOrderLog.readOrderLog("TRA").get(0).trainStation.trainId);
        TrainMapActivity m = startMap(shadowOf(a).getNextStartedActivity());
        Intent b = nextBrowser(m);
        // 台北 and 高雄 turn into 1000 and 4400, and the date's '-' becomes '/' in the query.
        assertEquals(SITE + "ctno1.htm?from_station=1000&to_station=4400&getin_date=" + a.selectedDate.replace('-', '/')
                + "&train_no=101&person_id=", b.getDataString());
        // The map activity finishes itself after handing the filled page to the browser.
        assertTrue(m.isFinishing());
    }

    @Test
    public void orderThsrLoadsOrderPageAndFillsItWhenLoaded() {
        TrainActivity a = startTrain("THSR");
        Dialog d = openDetail(a, new TrainStation("台北", "左營", "0603", "", 0, 0, "06:26", "08:37", ""));
        ((Button) d.findViewById(R.id.btnAdaptorTrainnoOrder)).performClick();
        TrainMapActivity m = startMap(shadowOf(a).getNextStartedActivity());
        // For THSR the order page loads in the activity's own WebView instead of a browser.
        assertEquals(THSR, shadowOf(m.web).getLastLoadedUrl());
        String js = pageFinished(m, THSR);
        assertTrue(js, js.contains("toTrainIDInputField')[0].value = '0603'"));
        assertTrue(js, js.contains("selectStartStation')[0].value = '1'")); // 02台北 in the sorted station list
        // 左營 becomes '11' in the same station list.
        assertTrue(js, js.contains("selectDestinationStation')[0].value = '11'"));
        assertTrue(js, js.contains("toTimeInputField')[0].value = '" + a.selectedDate.replace('-', '/') + "'"));
    }

    @Test
    public void queryCancelMenuButtonsOpenTheirPages() {
        TrainActivity a = startTrain("TRA");
        a.findViewById(R.id.btnQueryCancel).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        // ids and urls are paired by index. Each of these buttons opens its page straight from
        // TrainActivity.
        int[] ids = {R.id.btnAdaptorOCQueryOrder, R.id.btnAdaptorOCTrainnoCheckSeat, R.id.btnAdaptorOCQueryOrderNo};
        String[] urls = {SITE + "coquery.htm", "http://railway1.hinet.net/csearch.htm", SITE + "cfind.htm"};
        for (int i = 0; i < ids.length; i++) {
            d.findViewById(ids[i]).performClick();
            assertEquals(urls[i], shadowOf(a).getNextStartedActivity().getDataString());
        }
        // Cancelling goes through TrainMapActivity, which passes the cancel page to the browser
        // and finishes.
        d.findViewById(R.id.btnAdaptorOCTrainnoCancelOrder).performClick();
        TrainMapActivity m = startMap(shadowOf(a).getNextStartedActivity());
        assertEquals(SITE + "ccancel.htm", nextBrowser(m).getDataString());
        assertTrue(m.isFinishing());
        d.findViewById(R.id.btnAdaptorOCHistoryLog).performClick();
        Intent h = shadowOf(a).getNextStartedActivity();
        assertEquals(TrainOrderLogActivity.class.getName(), h.getComponent().getClassName());
        // The history intent carries the rail type, and the history lists only that type.
        assertEquals("TRA", h.getStringExtra("TRAILTYPE"));
    }

    @Test
    public void historyListsRailTypeNewestFirstReordersAndStoresBookingCodes() throws Exception {
        String date = day(2);
        // Three entries are written: an English TRA one a day ahead, a THSR one, and a Chinese TRA
        // one written last.
        WriteOrderLog.writeOrderInfo(day(1), new TrainStation("Taipei", "Kaohsiung", "511", "莒光", 0, 2, "08:30", "14:15", ""), "TRA", "En");
        WriteOrderLog.writeOrderInfo(date, new TrainStation("台北", "左營", "0603", "", 0, 0, "06:26", "08:37", ""), "THSR", "Zh_tw");
        WriteOrderLog.writeOrderInfo(date, new TrainStation("台北", "高雄", "101", "自強", 0, 1, "07:00", "11:32", ""), "TRA", "Zh_tw");
        Intent i = new Intent(RuntimeEnvironment.getApplication(), TrainOrderLogActivity.class);
        i.putExtra("TRAILTYPE", "TRA");
        i.putExtra("Language", "Zh_tw");
        ActivityController<TrainOrderLogActivity> c = Robolectric.buildActivity(TrainOrderLogActivity.class, i).setup();
        TrainOrderLogActivity h = c.get();
        assertEquals("歷史訂票紀錄", h.getActionBar().getTitle());
        ListView lv = h.findViewById(R.id.lvTrainOrderLog);
        // Only the two TRA entries are listed. The one written last, 101, is row 0 and the English
        // 511 is row 1.
        assertEquals(2, lv.getAdapter().getCount());
        View row = lv.getAdapter().getView(0, null, lv);
        TextView cls = row.findViewById(R.id.tvHistryLogTrainClass);
        assertEquals("自強", cls.getText().toString());
        assertEquals(TrainColor.getTrainColor("自強"), cls.getCurrentTextColor());
        assertEquals("101 台北 高雄 " + date.substring(5).replace('-', '/'),
                text(row, R.id.tvHistryLogTrainno) + " " + text(row, R.id.tvHistryLogFromStation) + " "
                        + text(row, R.id.tvHistryLogToStation) + " " + text(row, R.id.tvHistryLogDate));
        // The booking-code row stays hidden until a code is stored for the entry.
        assertEquals(View.GONE, row.findViewById(R.id.llAdaptorHistoryLog).getVisibility());
        assertEquals("511", ((HistoryLogInfo) lv.getAdapter().getItem(1)).trainStation.trainId);

        // Tapping a row books again from the saved data, giving the same filled order address as
        // the first booking.
        lv.performItemClick(row, 0, 0);
        Intent again = shadowOf(h).getNextStartedActivity();
        assertEquals(SITE + "ctno1.htm?from_station=1000&to_station=4400&getin_date=" + date.replace('-', '/')
                + "&train_no=101&person_id=", nextBrowser(startMap(again)).getDataString());
        lv.performItemClick(null, 1, 1); // made in English: its English names go to the English page
        assertTrue(nextBrowser(startMap(shadowOf(h).getNextStartedActivity())).getDataString()
                .startsWith(SITE + "etno1.htm?from_station=1000&to_station=4400&getin_date=" + day(1).replace('-', '/')));

        // A long press asks for the booking code, and URLTYPE "2" sends TrainMapActivity to the
        // code lookup page.
        lv.getOnItemLongClickListener().onItemLongClick(lv, row, 0, 0);
        Intent code = shadowOf(h).getNextStartedActivity();
        assertEquals("2", code.getStringExtra("URLTYPE"));
        TrainMapActivity m = startMap(code);
        waitFor(() -> (SITE + "cfind.htm").equals(shadowOf(m.web).getLastLoadedUrl()));
        String js = pageFinished(m, SITE + "cfind.htm");
        assertTrue(js, js.contains("from_station').value = '1000'") && js.contains("to_station').value = '4400'"));
        // The getin_date suffix follows the days ahead: day(2) here gives -02, and day(3) below
        // gives -03.
        String result = get(SITE + "cfind.jsp?personId=A123456789&from_station=1000&to_station=4400&getin_date="
                + date.replace('-', '/') + "-02");
        // Once the result page finishes, the loaded script passes the page to the ExtractBookingNo
        // bridge.
        assertTrue(pageFinished(m, SITE + "cfind.jsp?personId=A123456789").contains("ExtractBookingNo.extractBookingNo("));
        Object bridge = shadowOf(m.web).getJavascriptInterface("ExtractBookingNo");
        ((TrainMapActivity.MyJavaScriptInterfaceExtractBookinNo) bridge).extractBookingNo(result);
        ((TrainMapActivity.MyJavaScriptInterfaceExtractBookinNo) bridge).extractBookingNo(result);
        // The regex takes the code from the goquery link in the row whose train number is 101.
        java.util.regex.Matcher cm = java.util.regex.Pattern.compile("goquery\\('(\\d+)'\\)\">\\d+</a></td><td class=\"no\">101<").matcher(result);
        assertTrue(result, cm.find());

        // After pause and resume, row 0 shows the code the bridge stored.
        c.pause().resume();
        row = lv.getAdapter().getView(0, null, lv);
        assertEquals(View.VISIBLE, row.findViewById(R.id.llAdaptorHistoryLog).getVisibility());
        assertEquals("電腦代碼:" + cm.group(1), text(row, R.id.tvAdaptorHistoryLogBookingNo));
        // The code is kept in the log by adding "@code" to the class name.
        assertEquals("自強@" + cm.group(1), WriteOrderLog.readOrderLog("TRA").get(0).trainStation.trainClassName);
    }

    static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    @Test
    public void seatCheckOpensSeatPage() {
        TrainActivity a = startTrain("TRA");
        // The stations are set directly before the click. TRA sends the seat page to the browser,
        // while THSR loads it in the WebView with its own title.
        a.mFromStation = "台北";
        a.mToStation = "高雄";
        a.clickCheckSeat.onClick(null);
        TrainMapActivity m = startMap(shadowOf(a).getNextStartedActivity());
        assertEquals("http://railway1.hinet.net/csearch.htm", nextBrowser(m).getDataString());
        assertTrue(m.isFinishing());

        TrainActivity t = startTrain("THSR");
        t.mFromStation = "台北";
        t.mToStation = "左營";
        t.clickCheckSeat.onClick(null);
        TrainMapActivity s = startMap(shadowOf(t).getNextStartedActivity());
        assertEquals("查詢剩餘座位", s.getActionBar().getTitle());
        assertEquals(THSR, shadowOf(s.web).getLastLoadedUrl());
    }

    @Test
    public void pictureCodeDialogShowsDownloadedPictureUntilConfirmed() throws Exception {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), TrainMapActivity.class);
        i.putExtra("TRAILtype", "THSR");
        i.putExtra("Language", "Zh_tw");
        i.putExtra("fromstation", "1");
        i.putExtra("tostation", "11");
        i.putExtra("scheduledate", day(0));
        i.putExtra("trainno", "0603");
        i.putExtra("orderticket", THSR);
        TrainMapActivity m = startMap(i);
        final TrainMapActivity.MyJavaScriptInterface viewer =
                (TrainMapActivity.MyJavaScriptInterface) shadowOf(m.web).getJavascriptInterface("HtmlViewer");
        final String html = get(SITE + "ctno1.htm");
        final Looper[] looper = new Looper[1];
        final String[] typed = new String[1];
        // showHTML returns only after the dialog is answered. It therefore runs on its own thread,
        // with a Looper to which the dialog's input can be posted.
        Thread bridge = new Thread(() -> {
            Looper.prepare();
            looper[0] = Looper.myLooper();
            typed[0] = viewer.showHTML(html, "0", "0", "0", "0");
        });
        bridge.start();
        // The wait ends once the dialog shows and the downloaded picture is set.
        waitFor(() -> viewer.dialog != null && viewer.dialog.isShowing()
                && ((ImageView) viewer.dialogView.findViewById(R.id.imeAdaptorRandomNo)).getDrawable() != null);
        TextView title = viewer.dialog.getWindow().getDecorView().findViewById(R.id.tvCustomTitle);
        assertEquals("請輸入圖片中的數字", title.getText().toString());
        ImageView pic = viewer.dialogView.findViewById(R.id.imeAdaptorRandomNo);
        assertTrue(((BitmapDrawable) pic.getDrawable()).getBitmap().getWidth() > 0);
        // The text and the confirm click are posted to the bridge thread's Looper, which lets
        // showHTML return.
        new Handler(looper[0]).post(() -> {
            viewer.edNumber.setText("4821");
            viewer.dialogView.findViewById(R.id.btnAdaptorRandomNoBack).performClick();
        });
        // join is capped at 10 s, so a showHTML that never returns fails the next check instead of
        // hanging.
        bridge.join(10000);
        assertFalse(bridge.isAlive());
        assertFalse(viewer.dialog.isShowing());
        assertEquals("4821", typed[0]); // what the page script puts into randInput
    }

    @Test
    public void stationNamesBecomeOptionIdsAndDateOptionIsChosen() {
        String date = day(3);
        Intent i = new Intent(RuntimeEnvironment.getApplication(), TrainMapActivity.class);
        i.putExtra("TRAILtype", "TRA");
        i.putExtra("Language", "Zh_tw");
        // 臺北, written with the older character, still becomes 1000, as 台北 does.
        i.putExtra("fromstation", "臺北");
        i.putExtra("tostation", "高雄");
        i.putExtra("scheduledate", date);
        i.putExtra("trainno", "101");
        i.putExtra("URLTYPE", "2");
        i.putExtra("PERSONALID", "A123456789");
        i.putExtra("orderticket", SITE + "cfind.htm");
        TrainMapActivity m = startMap(i);
        // Waiting on mTrainTicketInfo keeps onPageFinished from firing before the activity has set
        // it.
        waitFor(() -> m.mTrainTicketInfo != null);
        String js = pageFinished(m, SITE + "cfind.htm");
        assertTrue(js, js.contains("from_station').value = '1000'") && js.contains("to_station').value = '4400'")
                && js.contains("personId').value = 'A123456789'")
                && js.contains("getin_date').value = '" + date.replace('-', '/') + "-03'"));

        // Reused with English names and no URLTYPE, the intent sends the English order page
        // straight to the browser with the same codes.
        i.putExtra("Language", "En");
        i.putExtra("fromstation", "Taipei");
        i.putExtra("tostation", "Kaohsiung");
        i.removeExtra("URLTYPE");
        i.putExtra("orderticket", SITE + "etno1.htm");
        assertTrue(nextBrowser(startMap(i)).getDataString().startsWith(SITE + "etno1.htm?from_station=1000&to_station=4400&"));
    }
}

/*
 * Tests RouteStopActivity as ShowOneStopActivity opens it, with the user at 台北 station, against
 * the stub server: stop lists, directions, arrival estimates, bus plates, frequency line, notices,
 * the horizontal style and the arrival-text rules. The stub's answers may change between requests,
 * so assertRowsAsStub accepts what it answered just before or just after the screen was read.
 * Every opened controller is kept in opened and torn down after the test, and the server URL,
 * refresh time and font setting are restored so later tests start clean.
 */
package com.calretro.busquerysystem;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.*;

import androidx.test.platform.app.InstrumentationRegistry;

import com.calretro.busquery.dbinfo.*;
import com.calretro.busquery.prepareData.*;
import com.calretro.busquerysystem.recentinfo.*;
import com.calretro.busquerysystemtrain.R;

import java.io.File;
import java.time.Duration;
import java.util.*;

import org.json.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;

/** The route screen as ShowOneStopActivity opens it (user at 台北 station), against the stub server. */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(qualifiers = "zh-rTW-w360dp-h480dp-mdpi")
public class RouteStopActivityTest extends AppTestBase {
    /**
     * Saved so a test that points the screen at a dead port can restore the real stub URL.
     */
    static final String SERVER = Config.serverUrl;
    /**
     * Pausing, stopping and destroying these in tearDown ends their timed refreshes before the
     * next test starts.
     */
    final List<ActivityController<RouteStopActivity>> opened = new ArrayList<>();

    @Before
    public void setUp() {
        RecentFontSize.deleteSettingFile();
        new File(RecentShowPredictLastDepart.recentLanguageFile).delete();
        new File(Config.rootPath, "busroutes_twn.json").delete();
        // With bInitialized false the screen itself runs its database check and load, so that path
        // is exercised.
        ReadBusInfoDB.bInitialized = false; // the screen loads the bus data itself (checkDBStatusAndLoad)
        // Touch mode is set so rows and buttons behave as under a finger, not under key focus.
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
    }

    @After
    public void tearDown() {
        for (ActivityController<RouteStopActivity> c : opened) c.pause().stop().destroy();
        // arrivalTimesComeFromTheServerAndRefresh lowers RefreshTime to 3; 20 restores the value
        // the other tests expect.
        Config.RefreshTime = 20;
        Config.serverUrl = SERVER;
        RecentFontSize.deleteSettingFile();
    }

    RouteStopActivity open(String route, String stop, int goBack) {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), RouteStopActivity.class).putExtra("RouteID", route)
                .putExtra("StopID", stop).putExtra("GoBack", goBack).putExtra("Lagitude", 25.0478)
                .putExtra("Logitude", 121.5170).putExtra("Language", "Zh_tw");
        opened.add(Robolectric.buildActivity(RouteStopActivity.class, i).setup().visible());
        frame();
        return opened.get(opened.size() - 1).get();
    }

    /** Opened, with the first estimates, buses, frequency and departure answers on screen. */
    RouteStopActivity openLoaded(String route) {
        RouteStopActivity a = open(route, null, 0);
        // Waits for all four answers, so assertions never read a half-loaded screen.
        waitFor(() -> Config.getDownloadComplete(route) && !a.bFirstTime && a.mBusNearStopInfo != null
                && a.mBusFrequency != null && a.mStrEstimatedDepart != null);
        frame();
        return a;
    }

    static void frame() {
        // Advances the looper clock 50 ms and runs the tasks due within it, including delayed
        // posts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    static View row(RouteStopActivity a, int i) {
        // getView with a null convertView builds a fresh row from the current data, independent of
        // scrolling; the horizontal style builds its rows in the first direction's list.
        return a.chooseAdaptor().getView(i, null, a.findViewById(a.bShowHorizontal ? R.id.lvRouteStopHorizontal0 : R.id.lvRouteStopDetaiInfo));
    }

    static String text(View v, int id) {
        TextView tv = v.findViewById(id);
        // A hidden TextView counts as "", so a hidden field and an empty one compare the same.
        return tv.getVisibility() == View.VISIBLE ? tv.getText().toString() : "";
    }

    static List<String> column(RouteStopActivity a, int id) {
        List<String> l = new ArrayList<>();
        for (int i = 0; i < a.chooseAdaptor().getCount(); i++) l.add(text(row(a, i), id));
        return l;
    }

    static StopInfo stop(RouteStopActivity a, int i) {
        return (StopInfo) a.chooseAdaptor().getItem(i);
    }

    static JSONObject stub(String path) throws Exception {
        String body = Cc.downloadHostMonsterInfo(Cc.getSvr() + path);
        // A body that is a JSON array is wrapped under "a", so both answer shapes become a
        // JSONObject.
        return new JSONObject(body.startsWith("[") ? "{\"a\":" + body + "}" : body);
    }

    /** Per stop ("stopId_goBack"): the row text of the stub's estimate, or the stub's plates there. */
    static Map<String, String> stubRows(String route, boolean plates) throws Exception {
        Map<String, String> m = new HashMap<>();
        JSONArray a = plates ? stub("bus/vehicles?routeid=" + route).getJSONArray("a") : stub("bus/estimate?routeid=" + route).getJSONArray("stops");
        for (int i = 0; i < a.length(); i++) {
            JSONObject s = a.getJSONObject(i);
            int t = s.optInt("EstimateTime");
            String key = s.getString("StopID") + "_" + s.get(plates ? "Direction" : "GoBack");
            // For estimates: 150 s gives 150/60 = "2分", 30 s gives "即將進站", and codes -1 to -5
            // index the array at -t-1, so -3 gives "末班已過". A missing EstimateTime reads as 0. For
            // plates, all plates at one key are joined and sorted, so feed order does not matter.
            m.put(key, plates ? sorted(m.getOrDefault(key, "") + " " + s.getString("PlateNumb")) : t >= 60 ? t / 60 + "分"
                    : t >= 0 ? "即將進站" : new String[]{"未發車", "不停靠", "末班已過", "今日停駛", "未營運"}[-t - 1]);
        }
        return m;
    }

    static String sorted(String words) {
        String[] w = words.trim().split(" ");
        Arrays.sort(w);
        return String.join(" ", w);
    }

    /** Each row shows what the stub answered before or after (the screen's answer came in between). */
    static void assertRowsAsStub(RouteStopActivity a, String route, int id, boolean plates) throws Exception {
        Map<String, String> before = stubRows(route, plates);
        List<String> shown = column(a, id);
        // Reading the stub on both sides of the screen read tolerates a change in the stub's
        // answer while the rows were taken.
        Map<String, String> after = stubRows(route, plates);
        for (int i = 0; i < shown.size(); i++) {
            // Rows are keyed by stop id and direction as in stubRows, and a stop missing from the
            // stub must show "".
            String key = stop(a, i).stopId + "_" + stop(a, i).goBack, row = plates ? sorted(shown.get(i)) : shown.get(i);
            assertTrue(key + " " + row, row.equals(before.getOrDefault(key, "")) || row.equals(after.getOrDefault(key, "")));
        }
    }

    static AlertDialog clickForDialog(View v) {
        v.performClick();
        // The click posts the dialog through the looper, so it is run before the latest dialog is
        // read.
        idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static String text(RouteStopActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void opensTheRouteAtTheGivenStop() {
        RouteStopActivity a = open("tpe0001", "10105", 0);
        assertEquals("307 板橋前站-撫遠街", a.getActionBar().getTitle());
        assertEquals("往 撫遠街", text(a, R.id.btnRouteStopToDestination));
        assertEquals("往 板橋前站", text(a, R.id.btnRouteStopToDeparture));
        assertEquals(List.of("板橋前站", "新埔", "華江橋", "西門", "台北車站(忠孝)", "捷運善導寺站", "撫遠街"), column(a, R.id.tvAdaptorBusStopName));
        AdapterView<?> lv = a.findViewById(R.id.lvRouteStopDetaiInfo); // scrolled to 台北車站(忠孝)
        // The list is scrolled so that row 4 is visible and is not the first row.
        assertTrue(lv.getFirstVisiblePosition() > 0 && lv.getFirstVisiblePosition() <= 4 && lv.getLastVisiblePosition() >= 4);
        for (int i = 0; i < 7; i++) // only 台北車站(忠孝) is within 300 m of the user
            assertEquals(i == 4 ? View.VISIBLE : View.GONE, row(a, i).findViewById(R.id.imgAdaptorBusStopNear).getVisibility());
        assertEquals(0, open(null, null, 0).stopInfoList.size()); // without a route id: an empty list
    }

    @Test
    public void arrivalTimesComeFromTheServerAndRefresh() throws Exception {
        DBResource.initialAll(RuntimeEnvironment.getApplication(), "Zh_tw");
        Config.serverUrl = "http://127.0.0.1:9/"; // the download never completes: the list refreshes every half second
        RouteStopActivity b = open("tch0001", null, 0);
        for (int i = 0; i < 2; i++) {
            // The half-second refresh must reload each overwritten value within 5 s, twice in a
            // row.
            long t = System.currentTimeMillis();
            StopInfo s0 = stop(b, 0);
            s0.estimateTime = -5; // read back from the store: -99, or what an earlier test downloaded
            waitFor(() -> s0.estimateTime == EstimateTimeInfo.getEstimateTime(s0.routeId, s0.stopId, s0.goBack));
            assertTrue(System.currentTimeMillis() - t < 5000);
        }
        Config.serverUrl = SERVER;
        // A 3 s refresh interval bounds the countdown text to 0-3 seconds.
        Config.RefreshTime = 3;
        RouteStopActivity a = openLoaded("tpe0001");
        assertRowsAsStub(a, "tpe0001", R.id.tvAdaptorBusStopArrivalTime, false);
        assertTrue(text(a, R.id.tvRouteStopUpdateMsg).matches("離下次資料更新 [0-3]秒"));
        StopInfo si = stop(a, 0);
        si.estimateTime = -5;
        // -5 is shown as "未營運" until the next refresh replaces it.
        assertEquals("未營運", text(row(a, 0), R.id.tvAdaptorBusStopArrivalTime));
        waitFor(() -> si.estimateTime != -5); // the timed refresh reads the downloads again

        // Pausing clears the route's download-complete flag, and resuming starts the downloads
        // again until it is set.
        opened.get(1).pause();
        assertFalse(Config.getDownloadComplete("tpe0001"));
        opened.get(1).resume();
        waitFor(() -> Config.getDownloadComplete("tpe0001"));
    }

    @Test
    public void directionsSwitchAndAOneDirectionRouteShowsThatOne() throws Exception {
        RouteStopActivity a = openLoaded("tpe0001");
        a.findViewById(R.id.btnRouteStopToDeparture).performClick();
        // The other direction lists the same stops in reverse order, with its own estimates and
        // frequency line.
        assertEquals(List.of("撫遠街", "捷運善導寺站", "台北車站(忠孝)", "西門", "華江橋", "新埔", "板橋前站"), column(a, R.id.tvAdaptorBusStopName));
        assertRowsAsStub(a, "tpe0001", R.id.tvAdaptorBusStopArrivalTime, false);
        assertFrequencyLine(a, 1);

        a.stopInfoList.removeIf(si -> si.goBack.equals("0")); // direction 0 without stops: forced to 1
        a.findViewById(R.id.btnRouteStopToDestination).performClick();
        assertEquals("1", stop(a, 0).goBack);

        RouteStopActivity b = open("tch0002", null, 1);
        // Opened with GoBack 1, a one-direction route names its only destination in the title and
        // hides the button for the other direction.
        assertEquals("33 往 科博館", b.getActionBar().getTitle());
        assertEquals(List.of("台中車站", "第二市場", "中友百貨", "科博館"), column(b, R.id.tvAdaptorBusStopName));
        assertEquals(View.INVISIBLE, b.findViewById(R.id.btnRouteStopToDeparture).getVisibility());
    }

    @Test
    public void busPlatesShowAtTheirStopsAndMove() throws Exception {
        RouteStopActivity a = openLoaded("tpe0001");
        assertRowsAsStub(a, "tpe0001", R.id.tvAdaptorBusStopPlate, true);
        HashMap<String, HashSet<String>> moved = new HashMap<>();
        moved.put(stop(a, 0).stopId, new HashSet<>(Set.of("TEST-1")));
        // Replaces the bus positions by hand: the plate shows at stop 0 until the poll overwrites
        // it.
        a.mBusNearStopInfo = moved;
        a.updateCarPosition();
        assertEquals("TEST-1", text(row(a, 0), R.id.tvAdaptorBusStopPlate));
        waitFor(() -> !text(row(a, 0), R.id.tvAdaptorBusStopPlate).equals("TEST-1")); // the 10 s poll of bus positions
    }

    /** The line from the app server's frequency of that direction (none left today: "目前沒有發車時間表"). */
    static JSONObject assertFrequencyLine(RouteStopActivity a, int dir) throws Exception {
        // dir indexes the stub's frequency array, whose "s", "e", "n" and "m" values fill the
        // line.
        JSONObject f = stub("cgi-binzz*getBusFrequency2.pl?routeid=tpe0001&version=2.0").getJSONArray("a").getJSONObject(dir);
        String line = text(a, R.id.tvRouteStopDirection);
        assertTrue(line, line.equals("今日首班" + f.get("s") + "/末班" + f.get("e") + " 目前每隔" + f.get("n") + "-" + f.get("m") + "分發車")
                || f.getString("nb").isEmpty() && line.equals("目前沒有發車時間表"));
        return f;
    }

    @Test
    public void frequencyLineAndTimetable() throws Exception {
        RouteStopActivity a = openLoaded("tpe0001");
        JSONObject f = assertFrequencyLine(a, 0);
        assertEquals("查詢各站預訂時刻表及大約行車時間", text(a, R.id.tvRouteStopSchedule));
        AlertDialog d = clickForDialog(a.findViewById(R.id.tvRouteStopSchedule));
        assertEquals("板橋前站", shadowOf(d).getTitle().toString());
        // The timetable dialog shows the frequency entry's "a" times joined by three spaces,
        // without quotes.
        assertEquals(f.getJSONArray("a").join("   ").replace("\"", ""), shadowOf(d).getMessage().toString());
        AdapterView<?> lv = a.findViewById(R.id.lvRouteStopDetaiInfo);
        // Tapping a row's arrival time opens the same dialog titled with that row's stop.
        d = clickForDialog(lv.getChildAt(1).findViewById(R.id.tvAdaptorBusStopArrivalTime));
        assertEquals("新埔", shadowOf(d).getTitle().toString());
    }

    @Test
    public void estimatedDepartureAndItsNoticeShownOnce() throws Exception {
        RouteStopActivity a = openLoaded("tpe0001");
        JSONObject got = new JSONObject(a.mStrEstimatedDepart); // the app server's answer
        AlertDialog notice = (AlertDialog) ShadowDialog.getLatestDialog();
        // The notice is shown exactly when the server's msgtw text is non-empty.
        assertEquals(!got.getString("msgtw").isEmpty(), notice != null);
        if (notice != null) {
            assertEquals("注意", shadowOf(notice).getTitle().toString());
            assertEquals(got.getString("msgtw"), shadowOf(notice).getMessage().toString());
            assertEquals("我瞭解了", notice.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
            notice.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        }
        stop(a, 0).estimateTime = stop(a, 1).estimateTime = -1; // no bus out yet: the first stop shows the departure
        String depart = got.getJSONObject("depart").optString("0");
        // Only row 0 shows "預估發車" with the departure time for direction 0, and only when the
        // server gave one.
        assertEquals(depart.isEmpty() ? "" : "預估發車 " + depart, text(row(a, 0), R.id.tvAdaptorBusStopDepart));
        assertEquals("", text(row(a, 1), R.id.tvAdaptorBusStopDepart));

        int dialogs = ShadowDialog.getShownDialogs().size();
        openLoaded("tpe0002");
        // Opening a second route adds no dialog, so the notice is shown once.
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void routeEventScrollsAboveTheList() throws Exception {
        RouteStopActivity a = openLoaded("tpe0002");
        assertEquals(View.VISIBLE, a.findViewById(R.id.svRouteStopEvent).getVisibility());
        // The event text comes from the estimate answer; a route without one hides the scroll
        // view.
        assertEquals(stub("bus/estimate?routeid=tpe0002").getString("event"), text(a, R.id.tvRouteStopEvent));
        assertEquals(View.GONE, openLoaded("tpe0001").findViewById(R.id.svRouteStopEvent).getVisibility());
    }

    @Test
    public void horizontalStyleShowsBothDirectionsAroundTheUser() {
        // Size 19 selects the medium horizontal style, which has its own description and icon.
        assertEquals("medium8", RecentFontSize.setFontSize(19));
        assertEquals("中字型橫排顯示", RecentFontSize.getFontDesc("Zh_tw"));
        assertEquals(R.drawable.fontsizebighorizon128, RecentFontSize.getFontIcon("Zh_tw"));
        RouteStopActivity a = openLoaded("tpe0001");
        assertEquals("307", a.getActionBar().getTitle());
        assertNull(a.findViewById(R.id.lvRouteStopDetaiInfo));
        assertEquals("→ 撫遠街", text(a, R.id.tvRouteStopHorizontalGo));
        assertEquals("→ 板橋前站", text(a, R.id.tvRouteStopHorizontalBack));
        // Index of 台北車站(忠孝) in each direction's list: 4 going, 2 coming back.
        int[] lists = {R.id.lvRouteStopHorizontal0, R.id.lvRouteStopHorizontal1}, nearUser = {4, 2}; // 台北車站(忠孝)
        for (int k = 0; k < 2; k++) {
            AdapterView<?> g = a.findViewById(lists[k]);
            assertEquals(k + "", ((StopInfo) g.getItemAtPosition(0)).goBack);
            View sel = g.getChildAt(nearUser[k] - g.getFirstVisiblePosition());
            assertEquals(0xffffffcc, ((ColorDrawable) sel.getBackground()).getColor());
            // The row near the user is highlighted and centred: its middle is at half the list
            // width.
            assertEquals(g.getWidth() / 2, sel.getLeft() + sel.getWidth() / 2);
        }
        // setNextFont moves from medium8 to large8 and stores it as the current font.
        assertEquals("large8", RecentFontSize.setNextFont());
        assertEquals("large8", RecentFontSize.getFontName());
        assertNotNull(open("smr0001", null, 0).findViewById(R.id.lvRouteStopDetaiInfo)); // a route the style does not take
    }

    @Test
    public void arrivalTextAndColourClassBySecondsAndCodes() {
        // Colour classes by seconds: negatives 0, 0 to 180 class 1, 181 to 600 class 2, above 600
        // class 3. Minutes use integer division, so 181 gives "3分" and 601 gives "10分".
        int[] secs = {-3, -99, 0, 59, 60, 180, 181, 600, 601}, bg = {0, 0, 1, 1, 1, 1, 2, 2, 3};
        String[] texts = {"末班已過", "下載中", "即將進站", "即將進站", "1分", "3分", "3分", "10分", "10分"};
        String[] group6 = {"已末班", "下載中", "將進站", "將進站"};
        for (int style : new int[]{0, 18, 10}) {
            RecentFontSize.setFontSize(style);
            RouteStopActivity a = open("tpe0001", null, 0);
            for (int k = 0; k < secs.length; k++) {
                stop(a, 1).estimateTime = secs[k];
                TextView tv = row(a, 1).findViewById(R.id.tvAdaptorBusStopArrivalTime);
                // Style 18 uses shorter labels for the two codes and the under-a-minute cases.
                assertEquals(style == 18 && k < 4 ? group6[k] : texts[k], tv.getText().toString());
                if (style == 10)
                    assertNull(tv.getBackground());
                else
                    assertEquals((int) RecentFontSize.backgroundDrawableBusStop[style / 3 * 4 + bg[k]], shadowOf(tv.getBackground()).getCreatedFromResId());
                // Only style 0 draws white text; the others draw black.
                assertEquals(style == 0 ? 0xffffffff : 0xff000000, tv.getCurrentTextColor());
            }
        }
    }

    @Test
    public void fareBufferParsing() {
        RouteStopActivity a = open("tpe0002", null, 0);
        // Segments are "direction_start-end" joined by ":". Malformed segments such as "0_1", "x"
        // or "0_1-2-3" are skipped. A non-numeric bound ends the parse with what was read before
        // it. null or "" leaves the previous result as it is.
        String[][] cases = {{null, "0_2-3 1_2-3"}, {"0_0-2:1_2-3", "0_0-2 1_2-3"}, {"0_1:x:0_1-2-3:1_4-5", "1_4-5"},
                {"0_0-2:1_a-3:1_4-5", "0_0-2"}, {"", "0_0-2"}, {null, "0_0-2"}};
        for (String[] c : cases) {
            a.extractFareBufferInfo(c[0]);
            StringJoiner j = new StringJoiner(" ");
            for (RouteStopActivity.RouteFareBuffer b : a.mRouteFareBuffer) j.add(b.goBack + "_" + b.start + "-" + b.end);
            assertEquals(c[0], c[1], j.toString());
        }
    }

    @Test
    public void frequencyFieldsWithEmptyValues() {
        RouteStopActivity a = openLoaded("tpe0001");
        // Fields are "_"-separated, with "@" for an empty value. A next time gives "下一班…發車", an
        // interval gives "目前每隔…分發車", and with neither only the first and last times show. The
        // fourth case gives "目前沒有發車時間表".
        String[][] cases = {{"05:30_22:30_@_@_06:06_@_1_0_1", "今日首班05:30/末班22:30 下一班06:06發車"},
                {"05:30_22:30_10_10_@_@_1_0_@", "今日首班05:30/末班22:30 目前每隔10分發車"},
                {"05:30_22:30_@_@_@_@_1_0_1", "今日首班05:30/末班22:30"}, {"05:30_22:30_6_12_@_@_1_0_0", "目前沒有發車時間表"}};
        for (String[] c : cases) {
            a.mBusFrequency.put("0", c[0]);
            // Resetting the flag lets showBusFrequency redraw the line for each case.
            a.bScheduleSet = false;
            a.showBusFrequency();
            assertEquals(c[0], c[1], text(a, R.id.tvRouteStopDirection));
        }
        a.findViewById(R.id.tvRouteStopSchedule).performClick(); // "@": no timetable
        // The last case set "@" for the timetable, so the tap shows this toast instead of a
        // dialog.
        assertEquals("查無排班表", ShadowToast.getTextOfLatestToast());
    }
}

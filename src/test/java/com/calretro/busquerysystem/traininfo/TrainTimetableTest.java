/*
 * Runs TrainActivity's timetable flows for TRA, THSR and IND, starting from MainActivity's buttons
 * with a simulated location and, unless a test overrides it, the zh-TW locale. Before each test,
 * cached train data and favourites are deleted from Config.rootPath so every test starts from a
 * first download; after each test, the static simulated-location flag is cleared. Helpers flatten
 * the visible views into "|"-joined text, so whole rows and dialogs are compared as strings.
 * Before reading, they wait on the activity's progress dialog and loading flags.
 */
package com.calretro.busquerysystem.traininfo;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.graphics.drawable.ColorDrawable;
import android.view.*;
import android.widget.*;

import com.calretro.busquery.train.GetTRAInfo;
import com.calretro.busquerysystem.*;
import com.calretro.busquerysystem.Config;
import com.calretro.busquerysystem.recentinfo.FavoriteTrain;
import com.calretro.busquerysystemtrain.R;

import java.io.File;
import java.util.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

/** The timetable jobs, started from MainActivity's buttons, against the stub server. */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(qualifiers = "zh-rTW")
public class TrainTimetableTest extends AppTestBase {
    @Before
    public void clean() {
        // Matches favourites, basic station info, train.db and its companion files, station.zip
        // and language.txt.
        for (File f : new File(Config.rootPath).listFiles())
            if (f.getName().matches("favoriteTrain.*|trainBasicInfo.*|train\\.db.*|station\\.zip|language\\.txt")) f.delete();
    }

    @After
    public void gpsOff() {
        MainActivity.mUseSimulatedMyLocation = false;
    }

    /**
     * Sets the simulated position before MainActivity is built, then opens the TrainActivity that
     * the given button starts.
     */
    static TrainActivity open(int button, double lat, double log) {
        MainActivity.mUseSimulatedMyLocation = true;
        MainActivity.simulatedLat = lat;
        MainActivity.simulatedLog = log;
        MainActivity m = Robolectric.buildActivity(MainActivity.class).setup().get();
        m.findViewById(button).performClick();
        return start(shadowOf(m).getNextStartedActivity());
    }

    static TrainActivity start(Intent i) {
        TrainActivity a = Robolectric.buildActivity(TrainActivity.class, i).setup().get();
        // The screen is ready once its list has an adapter and the progress dialog is closed.
        waitFor(() -> a.lvDetailInfo.getAdapter() != null && !a.barProgressDialog.isShowing());
        return a;
    }

    /**
     * Today shifted by add days, formatted yyyy-MM-dd by %tF; this is the format used for
     * DedicateDate and the title.
     */
    static String day(int add) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, add);
        return String.format("%tF", c);
    }

    /**
     * Depth-first walk that skips invisible views with their children and appends each non-empty
     * TextView, EditTexts included. ListView rows are built through the adapter, and the else-if
     * keeps a ListView's own children from being read a second time.
     */
    static void texts(View v, StringBuilder sb) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).length() > 0) sb.append(sb.length() > 0 ? "|" : "").append(((TextView) v).getText());
        if (v instanceof ListView) for (int i = 0; i < ((ListView) v).getCount(); i++) texts(view((ListView) v, i), sb);
        else if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), sb);
    }

    static String text(View v) {
        StringBuilder sb = new StringBuilder();
        texts(v, sb);
        return sb.toString();
    }

    static View view(ListView lv, int i) { return lv.getAdapter().getView(i, null, lv); }

    static List<String> rows(ListView lv) {
        List<String> r = new ArrayList<>();
        for (int i = 0; i < lv.getCount(); i++) r.add(text(view(lv, i)));
        return r;
    }

    /**
     * An empty end field leaves a trailing space, as in "花蓮 ".
     */
    static String fields(TrainActivity a) { return text(a.findViewById(R.id.edTrainStart)) + " " + text(a.findViewById(R.id.edTrainEnd)); }

    /**
     * Finds the row by its flattened text; on failure the message lists every row.
     */
    static void click(ListView lv, String row) {
        int i = rows(lv).indexOf(row);
        assertTrue(row + " in " + rows(lv), i >= 0);
        lv.performItemClick(view(lv, i), i, i);
    }

    /**
     * Opens the station dialog, taps path[0] in the group list and, if given, path[1] in the
     * detail list. A THSR station can be picked with a single step.
     */
    static Dialog pick(TrainActivity a, int button, String... path) {
        a.findViewById(button).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        click(d.findViewById(R.id.lvAdaptorTrainStationSelectionMain), path[0]);
        if (path.length > 1) click(d.findViewById(R.id.lvAdaptorTrainStationSelectionDetail), path[1]);
        return d;
    }

    static List<String> shown(TrainActivity a) {
        // Waits until reEntry is cleared and the progress dialog is closed.
        waitFor(() -> !a.reEntry && !a.barProgressDialog.isShowing());
        return rows(a.lvDetailInfo);
    }

    static List<String> listed(TrainActivity a) {
        shown(a);
        // Fares are filled in after the rows appear, so this waits for a "$" in the first row.
        waitFor(() -> rows(a.lvDetailInfo).get(0).contains("$"));
        return rows(a.lvDetailInfo);
    }

    static Dialog detail(TrainActivity a, int row) {
        a.lvDetailInfo.performItemClick(view(a.lvDetailInfo, row), row, row);
        // Waits until the train-number lookup has finished before taking its dialog.
        waitFor(() -> !a.bTrainnoInLoading);
        return ShadowDialog.getLatestDialog();
    }

    static void chooseDate(TrainActivity a, Calendar c) {
        // Opens the date picker from the options menu, sets the date and confirms with the
        // positive button.
        shadowOf(a).clickMenuItem(R.id.trainmenu_datepicker);
        DatePickerDialog dp = (DatePickerDialog) ShadowDialog.getLatestDialog();
        dp.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        dp.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void startShowsNearestStationIntroductionAndFavouritePair() {
        TrainActivity a = open(R.id.btnMainTRA, 25.05, 121.52);
        assertEquals(day(0) + " 火車時刻表", a.getActionBar().getTitle());
        // From 25.05,121.52 the nearest station is 台北, which fills the start field while the end
        // field stays empty.
        assertEquals("顯示 台北 站時刻表 台北 ", text(a.tvTrainStationMsg) + " " + fields(a));
        assertTrue(((TextView) view(a.lvDetailInfo, 0).findViewById(R.id.tvAdaptorTrainInstructionHint)).getHint().toString().startsWith("火車時刻表查詢方法"));
        assertTrue(new File(Config.rootPath, "trainBasicInfoTRAStations.json").exists());
        // Saves the pair 板橋 to 花蓮; the next TRA start shows that pair instead of the nearest
        // station.
        FavoriteTrain.add("TRA|板橋@花蓮@0", "Zh_tw");
        assertEquals("板橋 花蓮", fields(open(R.id.btnMainTRA, 25.05, 121.52)));
        assertEquals("顯示 台中 站時刻表", text(open(R.id.btnMainTHSR, 24.11, 120.61).tvTrainStationMsg));
        // IND near Delhi fills only the start field, with New Delhi.
        assertEquals("New Delhi ", fields(open(R.id.btnMainIND, 28.6, 77.2)));
    }

    @Test
    public void stationDialogFillsTheFields() { // the map pick is in TrainStationMenuTest
        TrainActivity a = open(R.id.btnMainTRA, 25.05, 121.52);
        Dialog d = pick(a, R.id.edTrainStart, "東部");
        // The dialog lists the title, the map button, the regions, the stations of the chosen
        // region, then the back entry.
        assertEquals("請選擇出發站名|在地圖上找車站|北部|中部|南部|東部|瑞芳|宜蘭|花蓮|返回", text(d.getWindow().getDecorView()));
        click(d.findViewById(R.id.lvAdaptorTrainStationSelectionDetail), "花蓮");
        assertFalse(d.isShowing());
        assertEquals("花蓮 ", fields(a));

        a = open(R.id.btnMainTHSR, 25.05, 121.52);
        pick(a, R.id.edTrainEnd, "左營");
        assertEquals("台北 左營", fields(a));
        listed(a);
        a = open(R.id.btnMainIND, 28.6, 77.2);
        pick(a, R.id.edTrainEnd, "M", "Mumbai Central");
        assertEquals("New Delhi Mumbai Central", fields(a));
        listed(a);
    }

    @Test
    public void twoStationTimetableFiltersClassesWithFaresAndSeats() {
        TrainActivity a = open(R.id.btnMainTRA, 25.05, 121.52);
        // Searching without a destination raises a toast; the swap then moves 台北 into the end
        // field, leaving the start empty.
        a.findViewById(R.id.imgTrainSearch).performClick();
        assertEquals("請設定到達站", ShadowToast.getTextOfLatestToast());
        a.findViewById(R.id.imgTrainExchange).performClick();
        a.findViewById(R.id.imgTrainSearch).performClick();
        assertEquals("請設定出發站", ShadowToast.getTextOfLatestToast());
        a.findViewById(R.id.imgTrainExchange).performClick();
        pick(a, R.id.edTrainEnd, "北部", "新竹");
        List<String> all = listed(a);
        // Rows read class|number|from - to|departure-arrival|fare, with the train's note appended
        // when it has one.
        assertEquals("區間|1217|台北 - 新竹|06:10-07:40|$101", all.get(0));
        assertTrue(all.contains("自強|101|台北 - 新竹|07:00-07:58|$158|(山)每日行駛。"));
        // The non-seat filter keeps only the 區間 row and the seat filter keeps the rest, because
        // this list splits at index 1.
        a.findViewById(R.id.rdTrainTypeNonSeat).performClick();
        assertEquals(all.subList(0, 1), listed(a));
        a.findViewById(R.id.rdTrainTypeSeat).performClick();
        assertEquals(all.subList(1, all.size()), listed(a));
        // Swapping requeries northbound; none of the southbound train numbers may appear.
        a.findViewById(R.id.imgTrainExchange).performClick();
        List<String> north = listed(a);
        assertTrue(north.get(0).startsWith("自強|102|新竹 - 台北|16:34-17:32"));
        for (String r : north) assertFalse(r, r.matches(".*\\|(1217|101|151|511)\\|.*"));
        pick(a, R.id.edTrainEnd, "東部", "花蓮");
        // With no train between the two stations, the list shows a single placeholder row.
        assertEquals(Arrays.asList(" - |查無車次"), shown(a));

        TrainActivity h = open(R.id.btnMainTHSR, 25.05, 121.52);
        pick(h, R.id.edTrainEnd, "台南");
        // Seat availability arrives after the fares, so this waits for "車廂".
        waitFor(() -> rows(h.lvDetailInfo).get(0).contains("車廂"));
        assertEquals("0603|台北 - 台南|06:26-08:22|$1322|標準車廂:尚有座位\n商務車廂:尚有座位", listed(h).get(0));
        assertTrue(rows(h.lvDetailInfo).get(1).endsWith("0803|台北 - 台南|08:27-10:16|$1322|標準車廂:座位有限\n商務車廂:已無座位"));
    }

    @Test
    public void presetPairListsItsClassAndPresetStationItsTimetable() {
        TrainActivity a = open(R.id.btnMainTRA, 25.05, 121.52);
        // SPECIFYTYPE "2" checks the non-seat radio button, as the next assertion shows.
        Intent i = new Intent(a, TrainActivity.class).putExtra("TRAILTYPE", "TRA").putExtra("Language", "Zh_tw")
                .putExtra(TrainActivity.SPECIFYFROMSTATION, "台北").putExtra(TrainActivity.SPECIFYTOSTATION, "新竹")
                .putExtra(TrainActivity.SPECIFYTYPE, "2");
        TrainActivity s = start(i);
        assertTrue(((RadioButton) s.findViewById(R.id.rdTrainTypeNonSeat)).isChecked());
        assertEquals(Arrays.asList("區間|1217|台北 - 新竹|06:10-07:40|$101"), listed(s));
        // An empty destination turns the preset into a single-station timetable for 台北.
        s = start(i.putExtra(TrainActivity.SPECIFYTOSTATION, ""));
        assertEquals("顯示 台北 站時刻表|區間|1217|台北 - 新竹|06:10", text(s.tvTrainStationMsg) + "|" + shown(s).get(0));
    }

    @Test
    public void singleStationTimetable() {
        TrainActivity a = open(R.id.btnMainTRA, 25.05, 121.52);
        a.findViewById(R.id.layoutTrainStationMsg).performClick();
        List<String> taipei = shown(a);
        assertEquals("上行 區間|1217|台北 - 新竹|06:10", text(a.tvTrainUp) + " " + taipei.get(0));
        int north = taipei.indexOf("自強|102|高雄 - 台北|17:32|(山)每日行駛。");
        // Northbound rows use the Down class-name view.
        assertNotNull(view(a.lvDetailInfo, north).findViewById(R.id.tvAdaptorTrainStationClassNameDown));
        pick(a, R.id.btnTrainChooseOtherStation, "東部", "宜蘭");
        assertEquals("顯示 宜蘭 站時刻表", text(a.tvTrainStationMsg));
        assertTrue(shown(a).get(0).startsWith("普悠瑪|218|台北 - 花蓮|08:24|"));

        for (int add : new int[]{-1, 1}) {
            // DedicateStation and DedicateDate open a station timetable for a chosen date; rows
            // for yesterday are drawn at alpha 0.4 and rows for tomorrow at full alpha.
            TrainActivity s = start(new Intent(a, TrainActivity.class).putExtra("TRAILTYPE", "TRA").putExtra("Language", "Zh_tw")
                    .putExtra("DedicateStation", "台北").putExtra("DedicateDate", day(add)));
            assertEquals("台北 站時刻表 " + day(add), text(s.tvTrainStationMsg) + " " + s.getActionBar().getTitle().subSequence(0, 10));
            assertTrue(s.lvDetailInfo.getCount() > 5);
            for (int i = 0; i < s.lvDetailInfo.getCount(); i++) assertEquals(add < 0 ? 0.4f : 1f, view(s.lvDetailInfo, i).getAlpha(), 0);
        }
    }

    @Test
    public void swapAndDateFollowTheTimetable() {
        TrainActivity a = open(R.id.btnMainTRA, 25.05, 121.52);
        pick(a, R.id.edTrainEnd, "東部", "花蓮");
        listed(a);
        Calendar c = Calendar.getInstance();
        // Adds 7 + 7 - weekday days; on a Wednesday (4) this adds 10, landing on the Saturday of
        // the following week.
        c.add(Calendar.DAY_OF_MONTH, 7 + Calendar.SATURDAY - c.get(Calendar.DAY_OF_WEEK));
        chooseDate(a, c);
        assertEquals(String.format("%tF 火車時刻表", c), a.getActionBar().getTitle());
        List<String> r = listed(a);
        assertEquals(2, r.size());
        assertTrue(r.get(0).startsWith("普悠瑪|218|台北 - 花蓮|07:10-09:36|$440"));
        assertTrue(r.get(1).startsWith("太魯閣|402|台北 - 花蓮|12:00-14:15|$440"));
        // Two days later is a Monday, when only the first of the two trains runs.
        c.add(Calendar.DAY_OF_MONTH, 2);
        chooseDate(a, c);
        assertEquals(r.subList(0, 1), listed(a));
        a.findViewById(R.id.imgTrainExchange).performClick();
        assertEquals("花蓮 台北", fields(a));
        r = listed(a);
        assertTrue(r.size() == 1 && r.get(0).startsWith("普悠瑪|219|花蓮 - 台北|10:30-12:58|$440"));
    }

    @Test
    public void trainDetailShowsStopsDelayFaresAndShare() {
        TrainActivity a = open(R.id.btnMainTRA, 25.05, 121.52);
        pick(a, R.id.edTrainEnd, "東部", "花蓮");
        listed(a);
        Dialog d = detail(a, 0);
        // The dialog title shows the route, the train number and class, a 5-minute delay, the
        // adult fare and the other-fares link.
        assertEquals("台北 - 花蓮|218 自強(普悠瑪) - 延遲 5分鐘|成自$440|查詢其它票價", text(d.findViewById(R.id.layoutCustomDialogTitle)));
        ListView stops = d.findViewById(R.id.lvAdaptorTrainStationList);
        assertEquals(Arrays.asList("台北|07:10|07:10", "瑞芳|07:38|07:39", "宜蘭|08:22|08:24", "花蓮|09:36|09:36"), rows(stops));
        // The start stop has a yellow background and the end stop a cyan one, given as ARGB.
        for (int i : new int[]{0, 3})
            assertEquals(i == 0 ? 0xffffff00 : 0xff00ffff, ((ColorDrawable) view(stops, i).findViewById(R.id.tvAdaptorTraingNoScheduleStation).getBackground()).getColor());
        d.findViewById(R.id.btnCustomDialogSubTitlePriceMore).performClick();
        assertEquals("台北-花蓮\n自強(普悠瑪) 票價|成自\n孩自|$440\n$220|確定", text(ShadowDialog.getLatestDialog().getWindow().getDecorView()));
        d.findViewById(R.id.imgBtnCustomDialogShare).performClick();
        // Sharing goes through a chooser, so the text Intent is read from EXTRA_INTENT; "==>"
        // marks the start station.
        Intent share = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith("台北 - 花蓮 時刻表\n   站名\t抵達時間\t開車時間\n==>台北\t07:10\t07:10\n   瑞芳"));
    }

    @Test
    @org.robolectric.annotation.Config(qualifiers = "en")
    public void englishThroughout() {
        TrainActivity a = open(R.id.btnMainTRA, 25.05, 121.52);
        assertEquals(day(0) + " Train Timetable", a.getActionBar().getTitle());
        assertEquals("Show Taipei Station Timetable", text(a.tvTrainStationMsg));
        Dialog d = pick(a, R.id.edTrainEnd, "Northern", "Hsinchu");
        assertTrue(text(d.getWindow().getDecorView()).startsWith("Choose the arrival station|Station Map|Northern|Central|Southern|Eastern|Taipei"));
        List<String> r = listed(a);
        assertEquals("Local|1217|Taipei - Hsinchu|06:10-07:40|$101", r.get(0));
        assertEquals("Tze-Chiang|101|Taipei - Hsinchu|07:00-07:58|$158|(Mountain)Daily.", r.get(1));
        d = detail(a, 1);
        assertEquals("Taipei - Hsinchu|101 Tze-Chiang - On time|Adult Tze-Chiang$158|Other Fares", text(d.findViewById(R.id.layoutCustomDialogTitle)));
        TrainActivity h = open(R.id.btnMainTHSR, 25.05, 121.52);
        pick(h, R.id.edTrainEnd, "Tainan");
        waitFor(() -> rows(h.lvDetailInfo).get(0).contains("Class"));
        assertTrue(rows(h.lvDetailInfo).get(1).endsWith("|Standard Class:Limited\nBusiness Class:Sold Out"));
        // spStation is static; a group with no English name is added, checked after translation,
        // then removed so other tests don't see it.
        TrainActivity.spStation.getSynonymSet().put("05離島", new ArrayList<>(List.of("南竿")));
        h.translateStation(); // a group without an English name keeps its own
        assertEquals(List.of("南竿"), TrainActivity.spStation.getSynonymSet().get("05離島"));
        TrainActivity.spStation.getSynonymSet().remove("05離島");
    }

    @Test
    public void firstQueryOfADayStoresItAndLaterOnesDownloadNothing() {
        TrainActivity a = open(R.id.btnMainTRA, 25.05, 121.52);
        // Before the first query there is no stored data for today.
        assertFalse(GetTRAInfo.checkDateDataExist(TrainActivity.dbFile, day(0), true));
        pick(a, R.id.edTrainEnd, "北部", "新竹");
        // The first query of the day shows the download message.
        assertEquals("下載當日時刻表中, 請稍候...", text(a.barProgressDialog.getWindow().getDecorView()));
        List<String> r = listed(a);
        assertTrue(GetTRAInfo.checkDateDataExist(TrainActivity.dbFile, day(0), true));
        File zip = new File(TrainActivity.zipFile);
        // After the zip is deleted, a repeat search shows no download text, lists the same rows,
        // and never recreates the zip, so the rows come from the stored data.
        assertTrue(zip.delete());
        a.findViewById(R.id.imgTrainSearch).performClick();
        assertEquals("", text(a.barProgressDialog.getWindow().getDecorView()));
        assertEquals(r, listed(a));
        assertFalse(zip.exists());
    }
}

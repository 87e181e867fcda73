/*
 * Drives the station screens reachable from TrainActivity, with a simulated location set beside
 * Taipei station. Setup removes saved favourite-train files, starts MainActivity, waits for the
 * bus database, taps the TRA button and opens the started TrainActivity once its progress dialog
 * closes. Most tests go through openStopMenu (single-station list, train detail dialog, tap on a
 * stop), tap a menu button, and check the Intent it starts or open it as a new Robolectric
 * activity. The simulated-location flag is static, so @After clears it to keep it out of other
 * test classes.
 */
package com.calretro.busquerysystem.traininfo;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.*;

import com.calretro.busquery.dbinfo.ReadBusInfoDB;
import com.calretro.busquerysystem.*;
import com.calretro.busquerysystem.nearby.*;
import com.calretro.busquerysystemtrain.R;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.time.Duration;
import java.util.*;

/** The station screens reached from TrainActivity; the user stands at 台北轉運站, next to 台北 station. */
@RunWith(RobolectricTestRunner.class)
public class TrainStationMenuTest extends AppTestBase {
    /**
     * The TrainActivity opened in setup; click reads started activities from it, and openStopMenu
     * works on its list.
     */
    TrainActivity train;

    @Before
    public void openTrainScreen() {
        // Removes saved favourite pairs, because a saved pair would otherwise fill the start and
        // end fields in place of the nearest station.
        for (File f : new File(com.calretro.busquerysystem.Config.rootPath).listFiles())
            if (f.getName().startsWith("favoriteTrain")) f.delete();
        // These static fields are set before MainActivity is built so that it sees the simulated
        // position near 台北轉運站.
        MainActivity.mUseSimulatedMyLocation = true;
        MainActivity.simulatedLat = 25.0490; MainActivity.simulatedLog = 121.5172;
        MainActivity m = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The TRA button is tapped only after ReadBusInfoDB reports that it is initialized.
        waitFor(ReadBusInfoDB::isInitialized);
        m.findViewById(R.id.btnMainTRA).performClick();
        // open first asserts that the Intent targets TrainActivity, then builds that activity from
        // the Intent.
        train = open(TrainActivity.class, shadowOf(m).getNextStartedActivity());
        waitFor(() -> !train.barProgressDialog.isShowing());
    }

    @After
    public void noSimulatedLocation() {
        MainActivity.mUseSimulatedMyLocation = false;
    }

    /**
     * Fails early when a button started a different screen; otherwise the activity is created, set
     * up and made visible, so its views can be clicked.
     */
    static <T extends Activity> T open(Class<T> c, Intent intent) {
        assertEquals(c.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(c, intent).setup().visible().get();
    }

    /**
     * The single-station view is ready once its list uses AdaptorTrainStation and the progress
     * dialog is gone.
     */
    static void waitForList(TrainActivity t) {
        waitFor(() -> t.lvDetailInfo.getAdapter() instanceof AdaptorTrainStation && !t.barProgressDialog.isShowing());
    }

    /** The nearest station's single-station view, a train's detail dialog, then a tap on one of its stops. */
    Dialog openStopMenu(String stop) {
        // Tapping the station message switches the list to the nearest station's timetable.
        train.findViewById(R.id.layoutTrainStationMsg).performClick();
        waitForList(train);
        // Skips leading rows whose note is "xxx" and opens the first train row after them.
        int pos = 0;
        while (((TrainStation) train.lvDetailInfo.getItemAtPosition(pos)).note.equals("xxx")) pos++;
        train.lvDetailInfo.performItemClick(null, pos, 0);
        // Waits until the newest dialog holds the train's stop list.
        waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.lvAdaptorTrainStationList) != null);
        ListView stops = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.lvAdaptorTrainStationList);
        // Taps every row whose station matches; if none does, the detail dialog stays the latest
        // dialog and is returned.
        for (int i = 0; i < stops.getCount(); i++)
            if (((AdaptorAlertDialogTrainnoSchedule.TrainnoStation) stops.getItemAtPosition(i)).station.equals(stop))
                stops.performItemClick(null, i, 0);
        // Runs pending main-looper work so the stop menu dialog is showing before it is fetched.
        idle();
        return ShadowDialog.getLatestDialog();
    }

    /**
     * Taps a menu button, runs the looper, then takes the next activity started by train, or null
     * when nothing was started.
     */
    Intent click(Dialog menu, int id) {
        menu.findViewById(id).performClick();
        idle();
        return shadowOf(train).getNextStartedActivity();
    }

    /**
     * Here the map fragment's view is read as a ListView whose rows are markers such as
     * "Taipei\n25.0478,121.517".
     */
    static ListView map(Activity a, int id) {
        return (ListView) ((FragmentActivity) a).getSupportFragmentManager().findFragmentById(id).getView();
    }

    /**
     * Collects each item's toString, in list order.
     */
    static List<String> texts(ListView lv) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < lv.getCount(); i++) rows.add(lv.getItemAtPosition(i).toString());
        return rows;
    }

    @Test
    public void stopMenuOpensTheStationScreens() {
        Dialog menu = openStopMenu("Taipei");
        assertEquals("Taipei", ((TextView) menu.findViewById(R.id.tvCustomTitle)).getText().toString());
        assertEquals(Arrays.asList("Taipei\n25.0478,121.517"), texts(map(train, R.id.trainstopmap)));
        assertEquals("Nearby YouBike Station", ((TextView) menu.findViewById(R.id.btnAdaptorTrainBikeInfo)).getText().toString());

        // The schedule button carries the train screen's selected date as DedicateDate.
        Intent schedule = click(menu, R.id.btnAdaptorTrainStopSchedule);
        assertEquals(train.selectedDate, schedule.getStringExtra("DedicateDate"));
        TrainActivity single = open(TrainActivity.class, schedule);
        waitForList(single);
        assertEquals("Taipei Station Timetable", single.tvTrainStationMsg.getText().toString());
        // In the single-station screen, the start/end button closes that screen.
        single.findViewById(R.id.btnTrainChooseStartEnd).performClick();
        assertTrue(single.isFinishing());

        Intent shops = click(menu, R.id.btnAdaptorTrainStopNearShop);
        assertEquals(NearbyActivity.class.getName(), shops.getComponent().getClassName());
        // The nearby-shops Intent queries the first entry of NearbyTypes.AllTypeName.
        assertEquals(NearbyTypes.AllTypeName[0], shops.getStringExtra("query"));
        assertEquals("Taipei Bus Transfer", open(ShowOneStopActivity.class, click(menu, R.id.btnAdaptorTrainTransferRoute)).getTitle().toString());
        assertEquals(Arrays.asList("Taipei\n25.0478,121.517"),
                texts(map(open(BasicMapDemoActivity.class, click(menu, R.id.tvBtnTrainStopFullMap)), R.id.mapBasicMap)));
    }

    @Test
    public void bikeDialogListsStationsWithin500m() {
        Dialog menu = openStopMenu("Taipei");
        menu.findViewById(R.id.btnAdaptorTrainBikeInfo).performClick();
        // Waits until the bike dialog has replaced the stop menu as the latest dialog.
        waitFor(() -> ShadowDialog.getLatestDialog() != menu);
        // bikes.txt: M8 (40 docks) 108 m and 台北轉運站 (30 docks) 135 m away; 館前路 lies 610 m away
        List<String> rows = texts(((AlertDialog) ShadowDialog.getLatestDialog()).getListView());
        assertEquals(2, rows.size());
        String[] name = {"YouBike2.0_捷運台北車站(M8出口)\n108 m", "YouBike2.0_台北轉運站\n135 m"};
        int[] docks = {40, 30};
        for (int i = 0; i < 2; i++) {
            // The regex alternation splits "name\n108 m    Bikes N / Docks M" into the name, N and
            // M.
            String[] f = rows.get(i).split("    Bikes | / Docks ");
            assertEquals(name[i], f[0]);
            // Free bikes plus free docks must equal the station's total, for example 40 for M8,
            // whatever split the current counts give.
            assertEquals(docks[i], Integer.parseInt(f[1]) + Integer.parseInt(f[2]));
        }
        // The bike dialog is dismissed before the Hsinchu menu is opened.
        ShadowDialog.getLatestDialog().dismiss();
        Dialog hsinchu = openStopMenu("Hsinchu");
        hsinchu.findViewById(R.id.btnAdaptorTrainBikeInfo).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() != hsinchu);
        // For Hsinchu the dialog shows only a message instead of a list.
        assertEquals("No bike station within 500 m",
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void streetViewOpensTheBrowserAndCloses() {
        // The street-view screen immediately starts a browser ACTION_VIEW whose URL holds "pano"
        // and the stop's coordinates, then finishes itself.
        NearbyStreetViewActivity sv = open(NearbyStreetViewActivity.class, click(openStopMenu("Taipei"), R.id.btnAdaptorTrainStopStreetView));
        Intent browser = shadowOf(sv).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertTrue(browser.getDataString(), browser.getDataString().matches(".*pano.*25.0478,121.517.*"));
        assertTrue(sv.isFinishing());
    }

    @Test
    public void busTransferListsNearStopsAndOpensTheRoute() {
        train.findViewById(R.id.layoutTrainStationMsg).performClick();
        waitForList(train);
        // The transfer button opens ShowOneStopActivity for the current station.
        train.btnShowTransferRoute.performClick();
        ShowOneStopActivity s = open(ShowOneStopActivity.class, shadowOf(train).getNextStartedActivity());
        ListView lv = (ListView) s.findViewById(R.id.lvShowOneStop);
        String[] rows = new String[lv.getCount()];
        // The five text fields of each row are joined with "|" as
        // route|direction|stop|distance|arrival.
        int[] ids = {R.id.tvShowOneStopRoute, R.id.tvShowOneStopDirection, R.id.tvShowOneStopName, R.id.tvShowOneStopDistance, R.id.tvShowOneStopArrival};
        // Polls at most 100 times, and always at least once, until no row reads "Loading". Each
        // round advances the main looper 200 ms and sleeps 200 ms so that background estimates can
        // arrive.
        for (int n = 0; n < 100 && (n == 0 || Arrays.toString(rows).contains("Loading")); n++) { // estimates arrive
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            try { Thread.sleep(200); } catch (InterruptedException e) { }
            for (int i = 0; i < rows.length; i++) {
                // Row views are built anew each round, so the text reflects the adapter's current
                // data.
                View v = lv.getAdapter().getView(i, null, lv);
                rows[i] = "";
                for (int id : ids) rows[i] += ((TextView) v.findViewById(id)).getText() + "|";
            }
        }
        // bus_stops.txt: per route and direction its stop nearest the station, nearest first
        Set<String> seen = new HashSet<>();
        // The previous distance, used to check that rows come nearest first.
        int last = 0;
        for (String r : rows) {
            String[] f = r.split("\\|");
            // The arrival field must be a minute count or one of the three fixed states.
            assertTrue(r, f[4].matches("\\d+ min|Arriving|Not Departed|Last Bus Passed"));
            int d = Integer.parseInt(f[3].replace(" m", ""));
            assertTrue(d >= last);
            last = d;
            // Rows are compared as a set because the two rows at 146 m, and the two at 174 m, may
            // come in either order.
            seen.add(f[0] + "|" + f[1] + "|" + f[3]);
            assertEquals("Taipei Main Station (Zhongxiao)", f[2]);
        }
        assertEquals(new HashSet<>(Arrays.asList("307|To 板橋前站|146 m", "262|To 中和|146 m", "262|To 民生社區|174 m", "307|To 撫遠街|174 m")), seen);

        // Index 2 is the first 174 m row, so its route depends on how the tie was ordered.
        lv.performItemClick(null, 2, 0);
        Intent route = shadowOf(s).getNextStartedActivity();
        assertEquals(RouteStopActivity.class.getName(), route.getComponent().getClassName());
        String[] f = rows[2].split("\\|"); // one of the two 174 m rows, both of direction 0
        // The expected route and stop ids follow whichever route landed at index 2.
        assertEquals(f[0].equals("307") ? "tpe0001:10105" : "tpe0002:26204", route.getStringExtra("RouteID") + ":" + route.getStringExtra("StopID"));
        assertEquals(0, route.getIntExtra("GoBack", -1));

        // 宜蘭 has no bus stop within 500 m: nothing opens
        train.changeStation("Yilan");
        waitForList(train);
        // Checks that Yilan's station info exists, so the missing Intent below comes from having
        // no near stop rather than from an unknown station.
        assertNotNull(com.calretro.busquery.train.GetTRAInfo.getTrainStationInfo("Yilan"));
        train.btnShowTransferRoute.performClick();
        // Nothing was started, so the next started activity is null.
        assertNull(shadowOf(train).getNextStartedActivity());
    }

    @Test
    public void stationPickedOnTheMapFillsTheFieldAndQueries() {
        // Tapping the end field opens the station dialog; its map button starts
        // BasicMapDemoActivity for a result.
        train.findViewById(R.id.edTrainEnd).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnCustomDialogTitleNetworkMap).performClick();
        Intent forResult = shadowOf(train).getNextStartedActivityForResult().intent;
        BasicMapDemoActivity m = open(BasicMapDemoActivity.class, forResult);
        TextView instruction = (TextView) m.findViewById(R.id.tvBasicMapInstruction);
        assertEquals(View.VISIBLE, instruction.getVisibility());
        assertEquals("Select destination station", instruction.getText().toString());
        List<String> rows = texts(map(m, R.id.mapBasicMap));
        // The first row is the simulated position, with 25.0490 printed as 25.049.
        assertEquals("Current Location\n25.049,121.5172", rows.get(0));

        // Tapping the current-location marker does not pick a station, so the map stays open.
        map(m, R.id.mapBasicMap).performItemClick(null, 0, 0);
        assertFalse(m.isFinishing());
        map(m, R.id.mapBasicMap).performItemClick(null, rows.indexOf("Taichung\n24.1372,120.6869"), 0);
        assertTrue(m.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(m).getResultCode());
        assertEquals("Taichung", shadowOf(m).getResultIntent().getStringExtra("StopName"));

        // Hands the map's result back to the train screen, which fills the end field and runs the
        // query.
        shadowOf(train).receiveResult(forResult, Activity.RESULT_OK, shadowOf(m).getResultIntent());
        assertEquals("Taichung", train.edTrainEnd.getText().toString());
        waitForList(train);
        TrainStation first = (TrainStation) train.lvDetailInfo.getItemAtPosition(0);
        assertEquals("Taipei - Taichung", first.startStation + " - " + first.endStation);
        // The first row is a real train, not a row noted "xxx".
        assertNotEquals("xxx", first.note);
    }
}

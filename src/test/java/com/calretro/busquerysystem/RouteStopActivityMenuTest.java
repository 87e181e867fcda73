/*
 * Drives RouteStopActivity's options menu, tapped-stop dialog, long-press menu and floating
 * notices against the stub server, in a zh-TW 360×900 dp configuration. Each test opens the screen
 * through open, which waits for bScheduleSet. The tests then check dialogs, the started intents
 * Robolectric records, or the views added to the window manager. setUp removes settings files and
 * the favourites file, and tearDown taps away the notices and restores the single "twn" city, so
 * no state carries over from one test to the next.
 */
package com.calretro.busquerysystem;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Adapter;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.calretro.busquery.dbinfo.ReadBusInfoDB;
import com.calretro.busquery.dbinfo.StopInfo;
import com.calretro.busquery.prepareData.BusLocationInfo;
import com.calretro.busquery.prepareData.Cc;
import com.calretro.busquerysystem.adaptor.AdaptorBusStop;
import com.calretro.busquerysystem.nearby.NearbyActivity;
import com.calretro.busquerysystem.nearby.NearbyStreetViewActivity;
import com.calretro.busquerysystem.nearby.NearbyTypes;
import com.calretro.busquerysystemtrain.R;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/** The route screen's menus, stop menu, overlay notices, favourite stops and row-by-row cities. */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(qualifiers = "zh-rTW-w360dp-h900dp")
public class RouteStopActivityMenuTest extends AppTestBase {
    /**
     * The folder name 常用站牌 is part of the file name; longPressAddsTheStopToAFavouriteFolderOnce
     * reads this file to check what was saved.
     */
    static final File FAVOURITES = new File(Config.rootPath, "favoriteStop_常用站牌.txt");

    @Before
    public void setUp() {
        // Removes the font-size, language and favourite-folder settings, so each test starts from
        // the defaults.
        for (String f : new String[]{"recentFontSize2.txt", "language.txt", "favoriteStopFolder.txt"})
            new File(Config.rootPath, f).delete();
        FAVOURITES.delete();
        ReadBusInfoDB.bInitialized = false; // the route screen reloads the bus data in this locale's language
    }

    @After
    public void tearDown() {
        for (TextView overlay : overlays())
            overlay.performClick(); // a tap removes the notice
        // Only tests that added a city leave more than one entry. Resetting to "twn" also needs
        // DBResource reloaded for Zh_tw, or later tests would see the other city's data.
        if (Config.cityId.size() > 1) {
            Config.cityId = new ArrayList<String>(Arrays.asList("twn"));
            DBResource.initialAll(RuntimeEnvironment.getApplication(), "Zh_tw");
        }
    }

    /** As ShowOneStopActivity opens it, from 台北車站 (25.0478, 121.5170). */
    RouteStopActivity open(String routeId, String stopId) {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), RouteStopActivity.class).putExtra("RouteID", routeId)
                .putExtra("StopID", stopId).putExtra("GoBack", 0).putExtra("Lagitude", 25.0478)
                .putExtra("Logitude", 121.5170).putExtra("Language", "Zh_tw");
        // visible() attaches the window so list rows are laid out and getChildAt returns them.
        final RouteStopActivity a = Robolectric.buildActivity(RouteStopActivity.class, i).setup().visible().get();
        // The menus and the stop list are used only after the screen reports its schedule as set.
        waitFor(() -> a.bScheduleSet);
        return a;
    }

    static Menu menu(RouteStopActivity a) {
        // A PopupMenu anchored on any view supplies a real, empty Menu; onCreateOptionsMenu fills
        // it as the action bar would.
        Menu m = new PopupMenu(a, a.findViewById(R.id.tvRouteStopHint)).getMenu();
        a.onCreateOptionsMenu(m);
        return m;
    }

    static void select(RouteStopActivity a, Menu m, int id) {
        // Checking visibility first makes a hidden item fail the test instead of being triggered
        // anyway.
        assertTrue(m.findItem(id).isVisible());
        a.onOptionsItemSelected(m.findItem(id));
    }

    static Intent nextStarted(Activity a, Class<?> screen) {
        // Some menu actions start their screen only after background work, so this polls.
        // getNextStartedActivity then consumes the intent, and the next call sees the one started
        // after it.
        waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
        Intent next = shadowOf(a).getNextStartedActivity();
        // A null screen skips the class check; it is used for implicit view intents that have no
        // component.
        if (screen != null)
            assertEquals(screen.getName(), next.getComponent().getClassName());
        return next;
    }

    /** A tap on the stop's name: its menu. */
    static Dialog tapStop(RouteStopActivity a, int position) {
        shadowOf((ListView) a.findViewById(R.id.lvRouteStopDetaiInfo)).performItemClick(position);
        // The tap opens the stop's menu as a dialog, so the latest dialog is that menu.
        return ShadowDialog.getLatestDialog();
    }

    static String title(Dialog d) {
        return ((TextView) d.findViewById(R.id.tvCustomTitle)).getText().toString();
    }

    static List<TextView> overlays() {
        List<TextView> list = new ArrayList<TextView>();
        Object wm = RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE);
        // getViews lists every view added through the window manager, and only the TextViews are
        // counted as notices.
        for (View v : ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews())
            if (v instanceof TextView)
                list.add((TextView) v);
        return list;
    }

    @Test
    public void scheduleMenuShowsTheTimetableOfTheCurrentDirection() {
        RouteStopActivity a = open("tpe0002", "26201");
        a.findViewById(R.id.btnRouteStopToDeparture).performClick(); // 往 中和
        // After the direction switch, the timetable shown must be that of 往中和 rather than of the
        // first direction.
        select(a, menu(a), R.id.routestopmenu_schedule);
        waitFor(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.wvAdaptorSchedule) != null);
        Dialog d = ShadowDialog.getLatestDialog();
        assertEquals("262 發車時刻表", title(d));
        String html = shadowOf((WebView) d.findViewById(R.id.wvAdaptorSchedule)).getLastLoadData().data;
        assertTrue(html.startsWith("<!DOCTYPE html><html><head><style>body{"));
        assertTrue(html.contains("262 往中和") && html.contains("<td>06:10</td>") && html.contains("<td>22:10</td>"));
        // The URL field is hidden, so only the rendered table shows.
        assertEquals(View.GONE, d.findViewById(R.id.edAdaptorScheduleUrl).getVisibility());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void mapMenuShowsTheBusesAndStopsOfTheDirection() {
        RouteStopActivity a = open("tpe0002", "26201");
        select(a, menu(a), R.id.routestopmenu_map);
        Intent map = nextStarted(a, BasicMapDemoActivity.class);
        assertEquals(Arrays.asList("目前位置", "[1] 中和", "[2] 永和", "[3] 台大醫院", "[4] 台北車站(忠孝)", "[5] 行天宮",
                "[6] 民生社區"), Arrays.asList(map.getStringArrayExtra("StopName")));
        // 台北車站(忠孝) is within 500 m of the user: the map fits the user and every stop
        assertArrayEquals(map.getDoubleArrayExtra("Lagitude"), (double[]) map.getExtras().get("FocusLagitude"), 0);
        ArrayList<BusLocationInfo> buses = (ArrayList<BusLocationInfo>) map.getSerializableExtra("BusLocation");

        BasicMapDemoActivity m = Robolectric.buildActivity(BasicMapDemoActivity.class, map).setup().get();
        Adapter markers = ((ListView) m.getSupportFragmentManager().findFragmentById(R.id.mapBasicMap).getView()).getAdapter();
        // The markers are the user and six stops (7 in all), followed by one marker per bus; item
        // 1 holds the first stop's name and its "lat,lng".
        assertEquals(7 + buses.size(), markers.getCount());
        assertEquals("[1] 中和\n25.0,121.499", markers.getItem(1));
        for (int i = 0; i < buses.size(); i++) // the direction's buses of the vehicle feed
            assertTrue(buses.get(i).direction == 0 && markers.getItem(7 + i).toString().startsWith(buses.get(i).plateNum));
    }

    @Test
    public void fareMenuChargesBySectionsSplitAtBufferZonesOrOpensTheFarePage() {
        RouteStopActivity a = open("tpe0002", "26201");
        Menu m = menu(a);
        // This route has no map page, so the route-map item is hidden.
        assertFalse(m.findItem(R.id.routestopmenu_routemap).isVisible());
        select(a, m, R.id.routestopmenu_busfare);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("中和 票價", shadowOf(d).getTitle().toString());
        // stops 3-4 (台大醫院, 台北車站) are the buffer zone: still the first section's fare
        assertEquals("永和  15元\n台大醫院  15元\n台北車站(忠孝)  15元\n行天宮  30元\n民生社區  30元",
                shadowOf(d).getMessage().toString());
        AdaptorBusStop adapter = a.chooseAdaptor(); // from 台大醫院, inside the zone: in both sections
        // Position 2 is 台大醫院; from there every later stop costs the single-section 15.
        adapter.showMRTFareInfo((StopInfo) adapter.getItem(2), "");
        assertEquals("台北車站(忠孝)  15元\n行天宮  15元\n民生社區  15元",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        RouteStopActivity t = open("tch0001", "30001");
        // tch0001 has no fare sections in this data, so the fare item opens the server's fare page
        // instead of a dialog.
        select(t, menu(t), R.id.routestopmenu_busfare);
        MRTMapActivity page = Robolectric.buildActivity(MRTMapActivity.class, nextStarted(t, MRTMapActivity.class)).setup().get();
        assertEquals(Cc.getSvr() + "bus/farepage?routeid=tch0001",
                shadowOf((WebView) page.findViewById(R.id.wvMRTMap)).getLastLoadedUrl());
    }

    @Test
    public void routeMapMenuOpensTheServersMapPage() {
        // Adding the nyc city lets route nyc0001 load; tearDown restores the single city.
        Config.cityId = new ArrayList<String>(Arrays.asList("twn", "nyc"));
        RouteStopActivity a = open("nyc0001", "903001");
        select(a, menu(a), R.id.routestopmenu_routemap);
        Intent web = nextStarted(a, null);
        // The route map opens as an implicit view intent, with the route's end points in the data
        // string.
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals("https://www.openstreetmap.org/directions?route=40.7017,-74.0130;40.8030,-73.9330",
                web.getDataString());
    }

    @Test
    public void stopMenuOpensTheScreensOfThatStop() {
        RouteStopActivity a = open("tpe0002", "26201");
        // Row 3 is 台北車站(忠孝); the dialog title and the small map use its name and coordinates.
        Dialog d = tapStop(a, 3);
        assertEquals("台北車站(忠孝)", title(d));
        ListView smallMap = (ListView) d.findViewById(R.id.routestopmap);
        assertEquals("台北車站(忠孝)\n25.0463,121.5175", smallMap.getAdapter().getItem(0));

        // A fresh stop menu is opened for each button, and each button's intent must carry this
        // stop's name or coordinates.
        tapStop(a, 3).findViewById(R.id.btnAdaptorRouteStopTransferRoute).performClick();
        Intent next = nextStarted(a, ShowOneStopActivity.class);
        assertEquals("台北車站(忠孝)", next.getStringArrayExtra("StopName")[1]);
        assertEquals(25.0463, next.getDoubleArrayExtra("Lagitude")[1], 0);

        tapStop(a, 3).findViewById(R.id.btnAdaptorRouteStopNearShop).performClick();
        next = nextStarted(a, NearbyActivity.class);
        // The nearby screen opens on the first of NearbyTypes.AllTypeName, centred on the stop.
        assertEquals(NearbyTypes.AllTypeName[0], next.getStringExtra("query"));
        assertEquals(25.0463, next.getDoubleExtra("lagitude", 0), 0);

        tapStop(a, 3).findViewById(R.id.btnAdaptorRouteStopFullMap).performClick();
        assertEquals(Arrays.asList("目前位置", "台北車站(忠孝)"), Arrays.asList(nextStarted(a, BasicMapDemoActivity.class).getStringArrayExtra("StopName")));

        tapStop(a, 3).findViewById(R.id.btnAdaptorRouteStopStreetView).performClick();
        assertEquals(25.0463, nextStarted(a, NearbyStreetViewActivity.class).getDoubleExtra("lagitude", 0), 0);

        final Dialog menu = tapStop(a, 3);
        menu.findViewById(R.id.btnAdaptorRouteStopBikeInfo).performClick();
        // The bike button replaces the menu with another dialog for the same stop, so the test
        // waits until the latest dialog is a different one.
        waitFor(() -> ShadowDialog.getLatestDialog() != menu);
        assertEquals("台北車站(忠孝)", title(ShadowDialog.getLatestDialog()));
    }

    @Test
    public void arrivalAndOnOffNoticesFloatOverOtherApps() {
        // With the overlay permission granted, notices are added at once without a settings
        // request.
        ShadowSettings.setCanDrawOverlays(true);
        RouteStopActivity a = open("tpe0001", "10101");
        AdaptorBusStop adapter = a.chooseAdaptor();
        StopInfo ximen = (StopInfo) adapter.getItem(3);
        tapStop(a, 3).findViewById(R.id.btnAdaptorRouteStopArrivalNotification).performClick();
        // An arrival notice is one TextView window that starts with the stop name.
        assertEquals(1, overlays().size());
        TextView arrival = overlays().get(0);
        assertTrue(arrival.getText().toString().startsWith("西門 "));
        ximen.estimateTime = 300; // the next data update
        adapter.notifyDataSetChanged();
        // 300 seconds show as "5分" once the adapter is notified.
        assertEquals("西門 5分", arrival.getText().toString());

        HashMap<String, HashSet<String>> near = new HashMap<String, HashSet<String>>();
        near.put("10103", new HashSet<String>(Arrays.asList("KKA-103"))); // at 華江橋, the stop before 西門
        near.put("10105", new HashSet<String>(Arrays.asList("KKA-105"))); // already past 西門
        Dialog menu = tapStop(a, 3);
        adapter.setBusNearStopInfo(near);
        menu.findViewById(R.id.btnAdaptorRouteStopOnOffNotification).performClick();
        // The on-off notice names only the plate at the stop before 西門; KKA-105, already past, is
        // left out.
        assertEquals(2, overlays().size());
        assertEquals("西門: KKA-103", overlays().get(1).getText().toString());
        // A second tap on the same button removes the on-off notice and leaves the arrival notice.
        tapStop(a, 3).findViewById(R.id.btnAdaptorRouteStopOnOffNotification).performClick();
        assertEquals(Arrays.asList(arrival), overlays());
    }

    /** As a device does: no overlay window without the permission. */
    @Implements(className = "android.view.WindowManagerImpl", isInAndroidSdk = false)
    public static class ShadowOverlayCheckingWindowManager extends ShadowWindowManagerImpl {
        /**
         * Throws the BadTokenException a device throws for an overlay window while canDrawOverlays
         * is false; any other window is added normally.
         */
        @Implementation
        @Override
        public void addView(View view, ViewGroup.LayoutParams params) {
            if (((WindowManager.LayoutParams) params).type == WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                    && !Settings.canDrawOverlays(view.getContext()))
                throw new WindowManager.BadTokenException("permission denied for window type 2038");
            super.addView(view, params);
        }
    }

    @Test
    @org.robolectric.annotation.Config(shadows = ShadowOverlayCheckingWindowManager.class)
    public void noticesAskForTheOverlayPermissionFirst() {
        // Without the permission, each notice button must first ask for it through the settings
        // screen, using that button's own request code.
        ShadowSettings.setCanDrawOverlays(false);
        RouteStopActivity a = open("tpe0001", "10101");
        tapStop(a, 3).findViewById(R.id.btnAdaptorRouteStopArrivalNotification).performClick();
        ShadowActivity.IntentForResult asked = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, asked.intent.getAction());
        assertEquals(RouteStopActivity.REQUEST_CODE_ARRIVALNOTIFICATION, asked.requestCode);
        // A cancelled answer gives the toast and no notice window.
        shadowOf(a).receiveResult(asked.intent, Activity.RESULT_CANCELED, null);
        assertEquals("未開啟允許顯示在其它APP上層將無法使用本功能", ShadowToast.getTextOfLatestToast());
        assertTrue(overlays().isEmpty());

        tapStop(a, 3).findViewById(R.id.btnAdaptorRouteStopOnOffNotification).performClick();
        asked = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(RouteStopActivity.REQUEST_CODE_CARNOTIFICATION, asked.requestCode);
        ShadowSettings.setCanDrawOverlays(true); // permitted in the settings
        // The result handler checks the permission again; now that it is granted, the requested
        // on-off notice is added.
        shadowOf(a).receiveResult(asked.intent, Activity.RESULT_OK, null);
        assertEquals(1, overlays().size());
        assertTrue(overlays().get(0).getText().toString().startsWith("西門"));
    }

    @Test
    public void longPressAddsTheStopToAFavouriteFolderOnce() throws Exception {
        RouteStopActivity a = open("tpe0002", "26201");
        ListView rows = a.findViewById(R.id.lvRouteStopDetaiInfo);
        // Two identical passes: the first adds 永和 to the folder, and the second only reports that
        // it is already there.
        for (String toast : new String[]{"已加入常用站牌 (常用站牌)", "站牌已在常用站牌中 (常用站牌)"}) {
            rows.showContextMenuForChild(rows.getChildAt(1)); // long press on 永和
            // The long-press menu is shown through the looper, so it is run before the dialog is
            // read.
            idle();
            AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("常用站牌", shadowOf(menu).getTitle().toString());
            assertEquals("加入常用站牌", menu.getListView().getAdapter().getItem(0).toString());
            shadowOf(menu).clickOnItem(0);
            AlertDialog folders = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("選擇常用站牌資料夾", shadowOf(folders).getTitle().toString());
            shadowOf(folders).clickOnItem(0);
            assertEquals(toast, ShadowToast.getTextOfLatestToast());
            // The file holds the same single line after both passes, so no duplicate is written.
            assertEquals(Arrays.asList("26202:tpe0002@2002"), Files.readAllLines(FAVOURITES.toPath()));
        }
    }

    @Test
    public void rowByRowCityShowsOnlyTheTappedStop() {
        Config.cityId = new ArrayList<String>(Arrays.asList("twn", "nyc"));
        RouteStopActivity a = open("nyc0001", "903001");
        final ListView rows = a.findViewById(R.id.lvRouteStopDetaiInfo);
        // Six rows are listed, but in this city no row shows an arrival until it is tapped.
        assertEquals(6, rows.getAdapter().getCount());
        shadowOf(rows).performItemClick(2);
        // The tapped row first shows 下載中; the test waits for a downloaded value.
        waitFor(() -> {
            String t = arrival(rows, 2);
            return !t.isEmpty() && !t.equals("下載中");
        });
        // Every other row stays empty, so only the tapped stop was fetched.
        for (int i = 0; i < 6; i++)
            if (i != 2)
                assertEquals("", arrival(rows, i));
    }

    static String arrival(ListView rows, int i) {
        // Reads the on-screen row view, so the row must be laid out (the activity is visible).
        return ((TextView) rows.getChildAt(i).findViewById(R.id.tvAdaptorBusStopArrivalTime)).getText().toString();
    }
}

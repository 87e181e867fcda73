package com.calretro.busquerysystem;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import com.calretro.busquery.dbinfo.ReadBusInfoDB;
import com.calretro.busquery.prepareData.BusLocationInfo;
import com.calretro.busquerysystemtrain.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

/** The map screen as the route screen's map menu opens it (the route opened from the 台北 transfer list). */
@RunWith(RobolectricTestRunner.class)
public class BasicMapDemoActivityTest extends AppTestBase {
    @Test
    public void routeMapShowsTheUserTheStopsAndTheBuses() {
        Robolectric.buildActivity(MainActivity.class).setup();
        waitFor(ReadBusInfoDB::isInitialized);
        Intent i = new Intent().putExtra("RouteID", "tpe0001").putExtra("StopID", "10105").putExtra("GoBack", 0)
                .putExtra("Lagitude", 25.0478).putExtra("Logitude", 121.517).putExtra("Language", "En");
        RouteStopActivity rs = Robolectric.buildActivity(RouteStopActivity.class, i).setup().visible().get();
        idle();
        shadowOf(rs).clickMenuItem(R.id.routestopmenu_map);
        waitFor(() -> shadowOf(rs).peekNextStartedActivity() != null);
        Intent mapIntent = shadowOf(rs).getNextStartedActivity();
        BasicMapDemoActivity map = Robolectric.buildActivity(BasicMapDemoActivity.class, mapIntent).setup().visible().get();
        assertEquals("307 To 撫遠街 Bus Stop Locations", map.getActionBar().getTitle().toString());
        ListView rows = (ListView) map.getSupportFragmentManager().findFragmentById(R.id.mapBasicMap).getView();

        // the user, then route 307's 7 stops of direction 0 (bus_stops.txt), then the buses on the road now
        assertEquals("Current Location\n25.0478,121.517", rows.getAdapter().getItem(0));
        assertEquals("[5] Taipei Main Station (Zhongxiao)\n25.0463,121.5175", rows.getAdapter().getItem(5));
        @SuppressWarnings("unchecked")
        ArrayList<BusLocationInfo> buses = (ArrayList<BusLocationInfo>) mapIntent.getSerializableExtra("BusLocation");
        assertEquals(8 + buses.size(), rows.getAdapter().getCount());
        for (int k = 0; k < buses.size(); k++) {
            BusLocationInfo b = buses.get(k);
            assertEquals(b.plateNum + "\n" + b.lat + "," + b.log, rows.getAdapter().getItem(8 + k));
        }
    }
}

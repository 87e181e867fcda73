/*
 * Drives NearbyActivity with the extras the station menu passes: coordinates near 台北 station and a
 * search query. It then checks the result list row by row. open builds the activity and waits for
 * lvResult to get an adapter. rows renders each adapter position into a string that can be
 * compared. tapType replays the type page's JavaScript bridge call to widen or switch the search,
 * then waits for the new list.
 */
package com.calretro.busquerysystem.nearby;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.calretro.busquerysystem.AppTestBase;
import com.calretro.busquerysystem.MainActivity;
import com.calretro.busquerysystemtrain.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Places near 台北 station (stubs/server/data/places.txt), opened as the station menu's "nearby shops" opens it. */
@RunWith(RobolectricTestRunner.class)
public class NearbyActivityTest extends AppTestBase {
    @Before
    public void startApp() {
        Robolectric.buildActivity(MainActivity.class).setup(); // sets the language, as at the app's start
    }

    NearbyActivity open(String query) {
        // The expected distances, such as 46 m and 904 m, are measured from this point, 25.0478
        // and 121.517.
        Intent intent = new Intent().putExtra("lagitude", 25.0478).putExtra("logitude", 121.517)
                .putExtra("Title", "Taipei Station").putExtra("query", query).putExtra("Language", "En");
        NearbyActivity a = Robolectric.buildActivity(NearbyActivity.class, intent).setup().visible().get();
        // An adapter on lvResult is the sign that the search has returned.
        waitFor(() -> a.lvResult.getAdapter() != null);
        return a;
    }

    /** Rows as "icon id|name|distance", or the instruction's message. */
    static List<String> rows(NearbyActivity a) {
        ListAdapter ad = a.lvResult.getAdapter();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < ad.getCount(); i++) {
            // Each row is built fresh with no convert view, so the list need not be laid out.
            View v = ad.getView(i, null, a.lvResult);
            // With no result the list holds the instruction adapter, and its message is recorded
            // in place of icon, name and distance.
            if (ad instanceof AdaptorNearbyInstruction) {
                rows.add(((TextView) v.findViewById(R.id.tvAdaptorNearbyInstructionMsg)).getText().toString());
                continue;
            }
            ImageView icon = (ImageView) v.findViewById(R.id.imgNearbyPlaceIcon);
            // The icon part is the drawable's resource id, or 0 when there is no drawable. A row
            // thus reads "<food icon id>|微風台北車站美食街|46 m".
            rows.add((icon.getDrawable() == null ? 0 : shadowOf(icon.getDrawable()).getCreatedFromResId()) + "|"
                    + ((TextView) v.findViewById(R.id.tvNearbyPlaceName)).getText() + "|"
                    + ((TextView) v.findViewById(R.id.tvNearbyPlaceDistance)).getText());
        }
        return rows;
    }

    /** Calls the type page's bridge as its script does: off the UI thread. */
    static void tapType(NearbyActivity a, String name, int index) throws Exception {
        WebView wv = (WebView) a.findViewById(R.id.wvFoamTree);
        String page = shadowOf(wv).getLastLoadDataWithBaseURL().data;
        // Checking the page first makes sure the call replayed below is one the page really makes
        // for this name and index.
        assertTrue(page, page.contains("FoamTreeType.showType('" + name + "','" + index + "')"));
        FoamTreeType bridge = (FoamTreeType) shadowOf(wv).getJavascriptInterface("FoamTreeType");
        // Clearing the adapter lets the wait below see the new result instead of the old one.
        a.lvResult.setAdapter(null);
        Thread t = new Thread(() -> bridge.showType(name, "" + index));
        t.start();
        // join returns once showType has returned, but the list may still be filling, hence the
        // wait after it.
        t.join();
        waitFor(() -> a.lvResult.getAdapter() != null);
    }

    @Test
    public void listsThePlacesOfTheQueriedTypeNearestFirstWithinTheRadius() throws Exception {
        NearbyActivity a = open(NearbyTypes.AllTypeName[0]);
        String food = NearbyTypes.getTypeIcon("food") + "|";
        // At the first radius only the 46 m place is in range. The 904 m place shows once tapType
        // widens the search.
        assertEquals(Arrays.asList(food + "微風台北車站美食街|46 m"), rows(a));
        assertEquals("type_food", a.getResources().getResourceEntryName(NearbyTypes.getTypeIcon("food")));
        tapType(a, NearbyTypes.AllTypeName[0], 0); // 2000 m
        assertEquals(Arrays.asList(food + "微風台北車站美食街|46 m", food + "阜杭豆漿|904 m"), rows(a));
    }

    @Test
    public void noPlaceShowsTheInstruction() throws Exception {
        assertEquals(Arrays.asList("No Bank found within 500 m"), rows(open("銀行"))); // 臺灣銀行 is 663 m away
    }

    @Test
    public void specialNamesAreSearchedByName() {
        // the luggage desk is a "storage" place: only a name search finds it
        assertTrue(NearbyTypes.specialNameIndex.contains(NearbyTypes.getNameIndex("行李寄放")));
        NearbyActivity a = open("行李寄放");
        // A name search still gets a type icon, here the luggage one.
        assertEquals(Arrays.asList(NearbyTypes.getTypeIcon("luggage") + "|台北車站行李寄放服務中心|75 m"), rows(a));
        // a name that is no type: the place's own type finds the icon of the combined key that holds it
        assertEquals(Arrays.asList(NearbyTypes.getTypeIcon("grocery_or_supermarket|convenience_store") + "|7-ELEVEN 站前門市|150 m"),
                rows(open("7-ELEVEN")));
    }
}

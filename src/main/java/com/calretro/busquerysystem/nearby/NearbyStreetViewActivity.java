/*
 * Has no screen of its own. It reads the point from the "lagitude" and "logitude" extras (0 when
 * absent) and hands a Google Maps street-view URL for it to whichever app handles ACTION_VIEW. It
 * then finishes at once, so back returns to the caller.
 */
package com.calretro.busquerysystem.nearby;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

/** Opens the street view of (lagitude, logitude) in the browser. */
public class NearbyStreetViewActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        double lat = getIntent().getDoubleExtra("lagitude", 0);
        double log = getIntent().getDoubleExtra("logitude", 0);
        Intent browserIntent = new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://www.google.com/maps/@?api=1&map_action=pano&viewpoint=" + lat + "," + log));
        startActivity(browserIntent);
        finish();
    }
}

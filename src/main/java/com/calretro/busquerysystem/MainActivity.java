/*
 * Launch screen that reads the settings, starts the bulk data setup on a background thread, and
 * wires three rail buttons. Each button takes a one-off location reading, or the static simulated
 * one when that is enabled. It then opens TrainActivity with the rail type, the language and the
 * coordinates. Nothing here waits for the background setup to finish before a button can be
 * tapped.
 */
package com.calretro.busquerysystem;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.calretro.busquerysystem.gps.GPSTracker;
import com.calretro.busquerysystem.traininfo.TrainActivity;
import com.calretro.busquerysystemtrain.R;

/**
 * The launcher: one button per rail type, each opening TrainActivity near the current position.
 */
public class MainActivity extends Activity {
    /**
     * When true, every button tap hands simulatedLat and simulatedLog to the tracker instead of a
     * real fix. These fields are static, so they hold for every instance of this activity.
     */
    public static boolean mUseSimulatedMyLocation = false;
    public static double simulatedLat, simulatedLog;

    String mLanguage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        DBResource.readConfig(this, false);
        // The language is read before the thread starts because the runnable and every button
        // label below use mLanguage.
        mLanguage = DBResource.getLanguageAndSetTranslationEncoding(this);
        new Thread(new Runnable() {
            public void run() {
                DBResource.initialAll(getApplicationContext(), mLanguage);
            }
        }).start();

        setRailButton(R.id.btnMainTRA, "TRA", "台鐵", "Taiwan Railway");
        setRailButton(R.id.btnMainTHSR, "THSR", "高鐵", "High Speed Rail");
        setRailButton(R.id.btnMainIND, "IND", "印度鐵路", "Indian Railways");
    }

    void setRailButton(int id, final String trailType, String zh, String en) {
        Button btn = (Button) findViewById(id);
        btn.setText(Translation.translation(mLanguage, zh, en));
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both stay 0 when no location can be had, so TrainActivity then receives 0, 0.
                double lat = 0, log = 0;
                GPSTracker gps = new GPSTracker(MainActivity.this, null);
                if (mUseSimulatedMyLocation)
                    gps.setSimulatedLocation(mUseSimulatedMyLocation, simulatedLat, simulatedLog);
                if (gps.canGetLocation()) {
                    lat = gps.getLatitude();
                    log = gps.getLongitude();
                }
                // The tracker is stopped on every path, right after the single reading, whether or
                // not a location was available.
                gps.stopUsingGPS();

                Intent intent = new Intent(MainActivity.this, TrainActivity.class);
                intent.putExtra("TRAILTYPE", trailType);
                intent.putExtra("Language", mLanguage);
                intent.putExtra("lagitude", lat);
                intent.putExtra("logitude", log);
                startActivity(intent);
            }
        });
    }
}

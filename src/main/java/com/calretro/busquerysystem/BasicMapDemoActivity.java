/*
 * Map screen driven entirely by intent extras. onCreate sets the title bar and optional
 * instruction text, then asks the map fragment for its map. onMapReady places a marker for each
 * known place from the parallel StopName, Lagitude and Logitude arrays, adds bus markers from
 * BusLocation, and moves the camera. Place markers are kept in stopMarkers, so onMarkerClick can
 * tell them apart from the user's position and the buses when it returns a choice to the caller.
 */
package com.calretro.busquerysystem;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.TextView;

import com.calretro.busquery.prepareData.BusLocationInfo;
import com.calretro.busquerysystem.image.IconGenerator;
import com.calretro.busquerysystemtrain.R;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;

/**
 * Shows the places of StopName / Lagitude / Logitude on a map. Index 0 is the user's position
 * unless LocationIcon says it is a place itself; a (0,0) position is unknown and not shown.
 * With RequestSelectedMarker a tap on a place returns its name as "StopName".
 */
public class BasicMapDemoActivity extends FragmentActivity implements OnMapReadyCallback, GoogleMap.OnMarkerClickListener {
    /**
     * Holds only place markers, filled in onMapReady; onMarkerClick accepts a tap only on these.
     */
    private final ArrayList<Marker> stopMarkers = new ArrayList<Marker>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_basic_map_demo);
        getActionBar().setBackgroundDrawable(new ColorDrawable(Config.getTitleColor(this)));
        getActionBar().setTitle(getIntent().getStringExtra("Title"));

        String instruction = getIntent().getStringExtra("ShowInstruction");
        if (instruction != null) {
            TextView tvInstruction = (TextView) findViewById(R.id.tvBasicMapInstruction);
            tvInstruction.setText(instruction);
            tvInstruction.setVisibility(View.VISIBLE);
        }
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.mapBasicMap);
        // onMapReady runs later, once the map is available, and all marker work waits for it.
        mapFragment.getMapAsync(this);
    }

    @Override
    public void onMapReady(GoogleMap map) {
        Intent intent = getIntent();
        String[] names = intent.getStringArrayExtra("StopName");
        double[] lat = intent.getDoubleArrayExtra("Lagitude");
        double[] log = intent.getDoubleArrayExtra("Logitude");
        boolean detailMarker = intent.getBooleanExtra("DetailMarker", false);
        boolean locationIcon = intent.getBooleanExtra("LocationIcon", false);
        map.setIndoorEnabled(false);
        map.setOnMarkerClickListener(this);

        // names, lat and log are indexed together, so lat and log need at least as many entries as
        // names.
        for (int i = 0; i < names.length; i++) {
            if (lat[i] == 0 && log[i] == 0)
                continue;
            // Index 0 counts as a place only with LocationIcon; otherwise it keeps the default pin
            // and stays out of stopMarkers.
            boolean isStop = i > 0 || locationIcon;
            MarkerOptions options = new MarkerOptions().position(new LatLng(lat[i], log[i])).title(names[i]);
            // Detail markers draw the place name onto a bitmap icon, while plain places and the
            // user's position get the default pin.
            if (isStop && detailMarker) {
                IconGenerator ig = new IconGenerator(this);
                ig.setImageType(R.drawable.markerhere48);
                ig.setTextColor(Color.parseColor("#0000aa"));
                options.icon(BitmapDescriptorFactory.fromBitmap(ig.makeIcon(names[i])));
            } else
                options.icon(BitmapDescriptorFactory.defaultMarker());
            Marker marker = map.addMarker(options);
            if (isStop)
                stopMarkers.add(marker);
        }

        @SuppressWarnings("unchecked")
        ArrayList<BusLocationInfo> buses = (ArrayList<BusLocationInfo>) intent.getSerializableExtra("BusLocation");
        if (buses != null)
            for (BusLocationInfo bus : buses)
                map.addMarker(new MarkerOptions().position(new LatLng(bus.lat, bus.log)).title(bus.plateNum));

        // FocusLagitude / FocusLogitude: an array to fit, or one point to centre on. Without them
        // AutoZoom fits every place, else the map centres on the first.
        Object focus = intent.getExtras().get("FocusLagitude");
        // The extra is read as a plain Object, so the same key can carry either a double array or
        // a single Double.
        CameraUpdate camera;
        if (focus instanceof double[])
            camera = fit((double[]) focus, intent.getDoubleArrayExtra("FocusLogitude"));
        else if (focus instanceof Double)
            camera = fit(new double[]{(Double) focus}, new double[]{intent.getDoubleExtra("FocusLogitude", 0)});
        else if (intent.getBooleanExtra("AutoZoom", false))
            camera = fit(lat, log);
        else
            camera = fit(new double[]{lat[0]}, new double[]{log[0]});
        if (camera != null)
            map.moveCamera(camera);
    }

    // The view holding every known point (zoom 16 for one point); null when none is known.
    CameraUpdate fit(double[] lat, double[] log) {
        // The bounds start inverted so that the first known point sets them, and (0,0) points are
        // skipped as unknown.
        double minLat = 90, maxLat = -90, minLog = 180, maxLog = -180;
        for (int i = 0; i < lat.length; i++) {
            if (lat[i] == 0 && log[i] == 0)
                continue;
            minLat = Math.min(minLat, lat[i]);
            maxLat = Math.max(maxLat, lat[i]);
            minLog = Math.min(minLog, log[i]);
            maxLog = Math.max(maxLog, log[i]);
        }
        // Bounds still inverted means no known point was found, so the camera is not moved.
        if (minLat > maxLat)
            return null;
        double span = Math.max(maxLat - minLat, maxLog - minLog);
        // Zoom is log2(360/span) capped at 16: a span of 0.01 degrees gives log2(36000), about
        // 15.1, and a span of 1 degree gives about 8.5.
        float zoom = span == 0 ? 16 : (float) Math.min(16, Math.log(360 / span) / Math.log(2));
        return CameraUpdateFactory.newLatLngZoom(new LatLng((minLat + maxLat) / 2, (minLog + maxLog) / 2), zoom);
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        // Returning true consumes the tap and the screen finishes with the chosen title; returning
        // false lets the map's default marker handling run.
        if (getIntent().getBooleanExtra("RequestSelectedMarker", false) && stopMarkers.contains(marker)) {
            setResult(RESULT_OK, new Intent().putExtra("StopName", marker.getTitle()));
            finish();
            return true;
        }
        return false;
    }
}

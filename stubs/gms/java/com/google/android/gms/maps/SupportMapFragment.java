// Stand-in for Google Play services maps, which cannot be had here: its view is a list, one row per marker.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.util.ArrayList;

public class SupportMapFragment extends Fragment {
    private GoogleMap map;
    private final ArrayList<OnMapReadyCallback> callbacks = new ArrayList<OnMapReadyCallback>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ListView rows = new ListView(inflater.getContext());
        map = new GoogleMap(rows);
        for (OnMapReadyCallback callback : callbacks)
            callback.onMapReady(map);
        callbacks.clear();
        return rows;
    }

    public void getMapAsync(OnMapReadyCallback callback) {
        if (map == null)
            callbacks.add(callback);
        else
            callback.onMapReady(map);
    }
}

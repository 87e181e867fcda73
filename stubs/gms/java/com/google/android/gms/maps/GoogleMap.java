// Stand-in for Google Play services maps, which cannot be had here: no tiles; each marker is a row
// (title / snippet / lat,lon) and a tap on a row is a tap on that marker.
package com.google.android.gms.maps;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;

public class GoogleMap {
    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    private final ArrayAdapter<String> rowText;
    private final ArrayList<Marker> markers = new ArrayList<Marker>();
    private OnMarkerClickListener markerClickListener;

    GoogleMap(ListView rows) {
        rowText = new ArrayAdapter<String>(rows.getContext(), android.R.layout.simple_list_item_1);
        rows.setAdapter(rowText);
        rows.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (markerClickListener != null)
                    markerClickListener.onMarkerClick(markers.get(position));
            }
        });
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options);
        markers.add(marker);
        StringBuilder sb = new StringBuilder();
        if (marker.getTitle() != null)
            sb.append(marker.getTitle()).append("\n");
        if (marker.getSnippet() != null)
            sb.append(marker.getSnippet()).append("\n");
        sb.append(marker.getPosition().latitude).append(",").append(marker.getPosition().longitude);
        rowText.add(sb.toString());
        return marker;
    }

    public void clear() {
        markers.clear();
        rowText.clear();
    }

    // No map is drawn, so there is no camera to move.
    public void moveCamera(CameraUpdate update) {
    }

    // There are no indoor maps here.
    public void setIndoorEnabled(boolean enabled) {
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }
}

// Stand-in for Google Play services maps, which cannot be had here.
package com.google.android.gms.maps.model;

public final class MarkerOptions {
    LatLng position;
    String title;
    String snippet;

    public MarkerOptions position(LatLng position) {
        this.position = position;
        return this;
    }

    public MarkerOptions title(String title) {
        this.title = title;
        return this;
    }

    public MarkerOptions snippet(String snippet) {
        this.snippet = snippet;
        return this;
    }

    // Markers are list rows here, so their icons are not drawn.
    public MarkerOptions icon(BitmapDescriptor icon) {
        return this;
    }
}

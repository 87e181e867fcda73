// Stand-in for Google Play services maps, which cannot be had here: marker icons are not drawn.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
    BitmapDescriptor() {
    }
}

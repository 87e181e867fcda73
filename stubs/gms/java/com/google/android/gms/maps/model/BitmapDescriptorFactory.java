// Stand-in for Google Play services maps, which cannot be had here: marker icons are not drawn.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptorFactory {
    public static BitmapDescriptor fromBitmap(Bitmap image) {
        return new BitmapDescriptor();
    }

    public static BitmapDescriptor defaultMarker() {
        return new BitmapDescriptor();
    }
}

// Stand-in for Google Play services maps, which cannot be had here.
package com.google.android.gms.maps;

public final class CameraUpdate {
}

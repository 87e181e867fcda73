/*
 * Gives one position fix: the constructor reads the last known location once, trying GPS first and
 * the network provider second. setSimulatedLocation can put a fixed point in its place.
 * canGetLocation says whether either source is available. While the simulated flag is on, the
 * getters return the simulated values, and otherwise they return the stored fix.
 */
package com.calretro.busquerysystem.gps;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;

/** The last known location (GPS, then network), or the simulated one when set. */
public class GPSTracker {
    /**
     * Stays null when neither provider has a fix or both calls throw.
     */
    private Location location;
    private boolean useSimulated;
    private double simulatedLat, simulatedLog;

    // Every caller passes a null listener: only the last known location is read, no updates are asked for.
    public GPSTracker(Context context, LocationListener listener) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            try {
                location = locationManager.getLastKnownLocation(provider);
            } catch (SecurityException | IllegalArgumentException e) {
                // no location permission, or no such provider on this device
            }
            // Stops at the first provider with a fix, so a GPS fix always wins over a network one.
            if (location != null)
                break;
        }
    }

    public void setSimulatedLocation(boolean useSimulated, double lat, double log) {
        this.useSimulated = useSimulated;
        simulatedLat = lat;
        simulatedLog = log;
    }

    public boolean canGetLocation() {
        return useSimulated || location != null;
    }

    public double getLatitude() {
        // Call this only after canGetLocation returns true: when the flag is off and no fix was
        // found, location is null.
        return useSimulated ? simulatedLat : location.getLatitude();
    }

    public double getLongitude() {
        return useSimulated ? simulatedLog : location.getLongitude();
    }

    // Nothing was registered with the LocationManager, so there is nothing to release.
    public void stopUsingGPS() {
    }
}

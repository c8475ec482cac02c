/*
 * Reads whether the GPS and network location providers are enabled, once at construction and again
 * whenever a provider is switched on or off. On request it registers itself for updates from one
 * of them. Received locations are not stored or used.
 */
package com.mimerel.blockchain.mobile.android.uefa.helpers.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

/**
 * Tells whether a location provider is on, and keeps one listening once tracking starts.
 */
public class LocationTracker implements LocationListener {

    /**
     * Minimum time of 60 s and minimum distance passed to requestLocationUpdates.
     */
    private static final long MIN_TIME_MS = 60 * 1000;
    private static final float MIN_DISTANCE_M = 10;

    private final LocationManager locationManager;
    private boolean gpsEnabled;
    private boolean networkEnabled;
    private boolean tracking;

    public LocationTracker(Context context) {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        refresh();
    }

    /**
     * Reads the providers' state again.
     */
    public void refresh() {
        // A null LocationManager leaves both flags false, so isLocationEnabled reports false and
        // startTracking does nothing.
        gpsEnabled = locationManager != null && locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        networkEnabled = locationManager != null && locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    public boolean isLocationEnabled() {
        return gpsEnabled || networkEnabled;
    }

    public void startTracking() {
        // The tracking flag keeps a second call from registering the listener again; with both
        // providers off, nothing is requested.
        if (tracking || !isLocationEnabled()) {
            return;
        }
        try {
            // GPS is preferred when enabled, otherwise the network provider; passing the main
            // looper delivers callbacks on the main thread.
            locationManager.requestLocationUpdates(gpsEnabled ? LocationManager.GPS_PROVIDER
                    : LocationManager.NETWORK_PROVIDER, MIN_TIME_MS, MIN_DISTANCE_M, this, Looper.getMainLooper());
            // Set only after the request succeeds, so a call that failed for lack of permission
            // can be retried.
            tracking = true;
        } catch (SecurityException e) {
            // Without the location permission there is nothing to track.
        }
    }

    @Override
    public void onLocationChanged(Location location) {
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
        // Only the flags are refreshed; an active registration keeps the provider it started with.
        refresh();
    }

    @Override
    public void onProviderDisabled(String provider) {
        refresh();
    }
}

/*
 * Gets one device position for a LocationResult callback. getLocation subscribes a listener to
 * each enabled provider, GPS then network, and posts a timeout on a Handler. Whichever comes first
 * goes to finish, which cancels the other path and then calls back: either the first fix from the
 * listener, or, from the timeout, the newest last known fix, which may be null.
 */
package com.alvivo.android.guacamensajero.Utils;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;

/**
 * Reads the device's position once: the first fix of the enabled providers (GPS, network), or,
 * when none arrives within WAIT_MS, the newest last known position, or null.
 */
public class MyLocation {
    private static final long WAIT_MS = 20000;
    private static final String[] PROVIDERS = {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER};

    private LocationManager locationManager;
    private LocationResult locationResult;
    /**
     * The no-argument Handler binds to the looper of the thread that constructs this object, so
     * that thread needs a looper, and the timeout runs on it.
     */
    private final Handler handler = new Handler();

    /**
     * @param locationManager the manager to read from, or null for the context's own.
     */
    public MyLocation(LocationManager locationManager) {
        this.locationManager = locationManager;
    }

    public void getLocation(Context context, LocationResult result) {
        locationResult = result;
        if (locationManager == null) {
            locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        }
        for (String provider : PROVIDERS) {
            if (locationManager.isProviderEnabled(provider)) {
                // Zero minimum time and distance put no throttle on updates, so the first fix is
                // passed on as soon as it comes.
                locationManager.requestLocationUpdates(provider, 0, 0, listener);
            }
        }
        // This is posted even when no provider is enabled, so the callback still arrives after
        // WAIT_MS, built from last known fixes.
        handler.postDelayed(lastKnown, WAIT_MS);
    }

    private final LocationListener listener = new LocationListener() {
        public void onLocationChanged(Location location) {
            finish(location);
        }
        public void onStatusChanged(String provider, int status, Bundle extras) {}
        public void onProviderEnabled(String provider) {}
        public void onProviderDisabled(String provider) {}
    };

    private final Runnable lastKnown = new Runnable() {
        public void run() {
            Location best = null;
            for (String provider : PROVIDERS) {
                Location location = locationManager.getLastKnownLocation(provider);
                // The strict > keeps the earlier provider on a tie: GPS and network both at time
                // 500 give GPS, while network at 600 would win.
                if (location != null && (best == null || location.getTime() > best.getTime())) {
                    best = location;
                }
            }
            finish(best);
        }
    };

    private void finish(Location location) {
        // The timeout and the listener are both removed before the callback, so the path that lost
        // does not call finish again for this request.
        handler.removeCallbacks(lastKnown);
        locationManager.removeUpdates(listener);
        locationResult.gotLocation(location);
    }

    public abstract static class LocationResult {
        public abstract void gotLocation(Location location);
    }
}

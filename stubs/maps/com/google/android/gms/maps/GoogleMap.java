// Stand-in for Google's map renderer (play-services-maps): keeps the map's state and draws
// nothing. Its location layer passes the device's location updates to the listener.
package com.google.android.gms.maps;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the map type, camera and zoom-control setting without drawing anything, unlike the real
 * GoogleMap, which renders them; animateCamera only records the update, with no animation.
 */
public class GoogleMap {
    public static final int MAP_TYPE_HYBRID = 4;

    final List<Marker> markers = new ArrayList<>();
    private final LocationManager locationManager;
    private final UiSettings uiSettings = new UiSettings();
    private OnMyLocationChangeListener onMyLocationChangeListener;
    private CameraUpdate camera;
    private int mapType;

    GoogleMap(Context context) {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public void setMapType(int type) {
        mapType = type;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setMyLocationEnabled(boolean enabled) {
        locationManager.removeUpdates(locationLayer);
        if (enabled) {
            for (String provider : locationManager.getProviders(true)) {
                locationManager.requestLocationUpdates(provider, 0, 0, locationLayer);
            }
        }
    }

    public void setOnMyLocationChangeListener(OnMyLocationChangeListener listener) {
        onMyLocationChangeListener = listener;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options.getPosition(), markers);
        markers.add(marker);
        return marker;
    }

    public void animateCamera(CameraUpdate update) {
        camera = update;
    }

    private final LocationListener locationLayer = new LocationListener() {
        public void onLocationChanged(Location location) {
            if (onMyLocationChangeListener != null) {
                onMyLocationChangeListener.onMyLocationChange(location);
            }
        }
        public void onStatusChanged(String provider, int status, Bundle extras) {}
        public void onProviderEnabled(String provider) {}
        public void onProviderDisabled(String provider) {}
    };

    public interface OnMyLocationChangeListener {
        void onMyLocationChange(Location location);
    }

    public static final class UiSettings {
        private boolean zoomControlsEnabled;

        public void setZoomControlsEnabled(boolean enabled) {
            zoomControlsEnabled = enabled;
        }
    }
}

// Stand-in for Play services' FusedLocationProviderApi: a fixed device location, one fix per request.
package com.google.android.gms.location;

import android.location.Location;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

/** The device is at System properties location.latitude / location.longitude (default 29.76, -95.37). */
public final class FusedLocationProviderApi {
    private final Set<LocationListener> listeners = Collections.newSetFromMap(new WeakHashMap<>());

    FusedLocationProviderApi() {
    }

    public Location getLastLocation(GoogleApiClient client) {
        Location location = new Location("fused");
        location.setLatitude(Double.parseDouble(System.getProperty("location.latitude", "29.76")));
        location.setLongitude(Double.parseDouble(System.getProperty("location.longitude", "-95.37")));
        location.setTime(System.currentTimeMillis());
        return location;
    }

    /** Delivers one fix to the listener on the main looper, unless it was removed first. */
    public void requestLocationUpdates(GoogleApiClient client, LocationRequest request, LocationListener listener) {
        listeners.add(listener);
        new Handler(Looper.getMainLooper()).post(() -> {
            if (listeners.contains(listener)) {
                listener.onLocationChanged(getLastLocation(client));
            }
        });
    }

    public void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
        listeners.remove(listener);
    }
}

// Stand-in for com.google.android.gms.location.FusedLocationProviderApi (Google Play services): plain. Location fixes
// come from outside through the static hook setLocation (the phone stand-in); each is kept as the last location and
// handed to every listener on the main thread, and crosses the fences GeofencingApi keeps. A listener is registered
// through its client and goes when that client disconnects.
package com.google.android.gms.location;

import android.location.Location;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class FusedLocationProviderApi {
    private static final Map<LocationListener, GoogleApiClient> listeners = new LinkedHashMap<>();
    private static Location last;

    /** Hook: a new location fix. */
    public static synchronized void setLocation(final Location location) {
        last = location;
        GeofencingApi.locate(location);
        listeners.values().removeIf(client -> !client.d());
        final List<LocationListener> copy = new ArrayList<>(listeners.keySet());
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                for (LocationListener l : copy) l.onLocationChanged(location);
            }
        });
    }

    public PendingResult<Status> requestLocationUpdates(GoogleApiClient client, LocationRequest request, LocationListener listener) {
        synchronized (FusedLocationProviderApi.class) {
            listeners.put(listener, client);
        }
        return new PendingResult<>(new Status(0));
    }

    public Location getLastLocation(GoogleApiClient client) {
        synchronized (FusedLocationProviderApi.class) {
            return last;
        }
    }
}

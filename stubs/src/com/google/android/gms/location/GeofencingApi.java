// Stand-in for com.google.android.gms.location.GeofencingApi (Google Play services): plain. It keeps the added fences
// with their PendingIntent; each location fix (FusedLocationProviderApi.setLocation) that crosses a fence sends that
// PendingIntent with the transition (GeofencingEvent.putTransition). Adding and removing always succeed.
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.LinkedHashMap;
import java.util.Map;

public class GeofencingApi {
    private static final Map<Geofence.Circle, PendingIntent> fences = new LinkedHashMap<>();
    private static final Map<Geofence.Circle, Context> contexts = new LinkedHashMap<>();
    private static final Map<Geofence.Circle, Boolean> inside = new LinkedHashMap<>();
    private static Location last;

    public PendingResult<Status> addGeofences(GoogleApiClient client, GeofencingRequest request, PendingIntent intent) {
        synchronized (fences) {
            for (Geofence f : request.fences) {
                for (Geofence.Circle c : fences.keySet().toArray(new Geofence.Circle[0]))
                    if (c.id.equals(f.getRequestId())) {
                        fences.remove(c);
                        inside.remove(c);
                        contexts.remove(c);
                    }
                fences.put((Geofence.Circle) f, intent);
                contexts.put((Geofence.Circle) f, client.getContext());
                // Only records whether the last fix is inside; no initial enter is sent, unlike
                // the library's default initial trigger.
                if (last != null) inside.put((Geofence.Circle) f, within(last, (Geofence.Circle) f));
            }
        }
        // Always success, unlike the library, which can fail, e.g. with GEOFENCE_NOT_AVAILABLE
        // when location is off.
        return new PendingResult<>(new Status(0));
    }

    public PendingResult<Status> removeGeofences(GoogleApiClient client, PendingIntent intent) {
        synchronized (fences) {
            for (Geofence.Circle c : fences.keySet().toArray(new Geofence.Circle[0]))
                if (fences.get(c).equals(intent)) {
                    fences.remove(c);
                    inside.remove(c);
                    contexts.remove(c);
                }
        }
        return new PendingResult<>(new Status(0));
    }

    private static boolean within(Location at, Geofence.Circle c) {
        float[] d = new float[1];
        Location.distanceBetween(at.getLatitude(), at.getLongitude(), c.lat, c.lng, d);
        return d[0] <= c.radius;
    }

    /** A location fix: each fence it enters or leaves (from the fix before) gets its transition sent. */
    static void locate(Location at) {
        synchronized (fences) {
            last = at;
            for (Map.Entry<Geofence.Circle, PendingIntent> e : fences.entrySet()) {
                Geofence.Circle c = e.getKey();
                boolean now = within(at, c);
                Boolean was = inside.put(c, now);
                if (was == null || was == now) continue;
                try {
                    e.getValue().send(contexts.get(c), 0, GeofencingEvent.putTransition(new Intent(),
                            was ? Geofence.GEOFENCE_TRANSITION_EXIT : Geofence.GEOFENCE_TRANSITION_ENTER, c.id));
                } catch (PendingIntent.CanceledException ignored) {
                }
            }
        }
    }
}

// Stand-in for com.google.android.gms.location.GeofencingEvent (Google Play services): plain. A transition comes from
// outside (the phone stand-in) as the extras that the static hook putTransition writes into the service's intent.
package com.google.android.gms.location;

import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

public class GeofencingEvent {
    private static final String EXTRA_TRANSITION = "gms.geofence.transition";
    private static final String EXTRA_IDS = "gms.geofence.ids";
    private static final String EXTRA_ERROR = "gms.geofence.error";

    private final int error;
    private final int transition;
    private final List<Geofence> fences = new ArrayList<>();

    private GeofencingEvent(Intent intent) {
        error = intent.getIntExtra(EXTRA_ERROR, -1);
        transition = intent.getIntExtra(EXTRA_TRANSITION, -1);
        String[] ids = intent.getStringArrayExtra(EXTRA_IDS);
        if (ids != null) {
            for (final String id : ids) {
                fences.add(new Geofence() {
                    @Override
                    public String getRequestId() {
                        return id;
                    }
                });
            }
        }
    }

    /** Hook: marks intent as a transition of the geofences requestIds (an error code instead when transition < 0). */
    public static Intent putTransition(Intent intent, int transition, String... requestIds) {
        if (transition < 0) return intent.putExtra(EXTRA_ERROR, -transition);
        return intent.putExtra(EXTRA_TRANSITION, transition).putExtra(EXTRA_IDS, requestIds);
    }

    public static GeofencingEvent fromIntent(Intent intent) {
        return new GeofencingEvent(intent);
    }

    /** hasError() */
    public boolean a() {
        return error != -1;
    }

    /** getErrorCode() */
    public int b() {
        return error;
    }

    /** getGeofenceTransition() */
    public int c() {
        return transition;
    }

    /** getTriggeringGeofences() */
    public List<Geofence> d() {
        return fences;
    }
}

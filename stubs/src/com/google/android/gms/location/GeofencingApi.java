// Stand-in for com.google.android.gms.location.GeofencingApi (Google Play services): plain; removing always succeeds.
package com.google.android.gms.location;

import android.app.PendingIntent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

public class GeofencingApi {
    public PendingResult<Status> removeGeofences(GoogleApiClient client, PendingIntent intent) {
        return new PendingResult<>(new Status(0));
    }
}

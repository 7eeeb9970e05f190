// Stand-in for com.google.android.gms.location.GeofencingRequest (Google Play services): the fences to add.
package com.google.android.gms.location;

import java.util.ArrayList;
import java.util.List;

public class GeofencingRequest {
    final List<Geofence> fences = new ArrayList<>();

    public static class Builder {
        private final GeofencingRequest request = new GeofencingRequest();

        public Builder addGeofence(Geofence fence) {
            request.fences.add(fence);
            return this;
        }

        /**
         * Returns even with no fences, unlike the library, which throws.
         */
        public GeofencingRequest build() {
            return request;
        }
    }
}

// Stand-in for com.google.android.gms.location.Geofence (Google Play services): a circle around a point with a
// request id; Builder as the real one.
package com.google.android.gms.location;

public interface Geofence {
    int GEOFENCE_TRANSITION_ENTER = 1;
    int GEOFENCE_TRANSITION_EXIT = 2;
    int GEOFENCE_TRANSITION_DWELL = 4;
    long NEVER_EXPIRE = -1L;

    String getRequestId();

    final class Builder {
        private String id;
        private double lat, lng;
        private float radius;

        public Builder setRequestId(String id) {
            this.id = id;
            return this;
        }

        public Builder setCircularRegion(double lat, double lng, float radius) {
            this.lat = lat;
            this.lng = lng;
            this.radius = radius;
            return this;
        }

        /**
         * Both setters below ignore their argument: fences here never expire and always get enter
         * and exit, unlike the library.
         */
        public Builder setExpirationDuration(long millis) {
            return this;
        }

        public Builder setTransitionTypes(int types) {
            return this;
        }

        public Geofence build() {
            return new Circle(id, lat, lng, radius);
        }
    }

    /** A built fence. */
    final class Circle implements Geofence {
        final String id;
        final double lat, lng;
        final float radius;

        Circle(String id, double lat, double lng, float radius) {
            this.id = id;
            this.lat = lat;
            this.lng = lng;
            this.radius = radius;
        }

        @Override
        public String getRequestId() {
            return id;
        }
    }
}

// Stand-in for com.google.android.gms.location.LocationRequest (Google Play services): plain holder of the settings.
package com.google.android.gms.location;

public class LocationRequest {
    public static final int PRIORITY_HIGH_ACCURACY = 100;
    public static final int PRIORITY_BALANCED_POWER_ACCURACY = 102;

    long interval = 3600000L;
    long fastestInterval = 600000L;
    int priority = PRIORITY_BALANCED_POWER_ACCURACY;
    float smallestDisplacement;

    public static LocationRequest create() {
        return new LocationRequest();
    }

    /** setInterval(long) */
    public LocationRequest a(long millis) {
        // The library also sets an unset fastestInterval to a sixth of this; not here.
        interval = millis;
        return this;
    }

    /** setFastestInterval(long) */
    public LocationRequest b(long millis) {
        fastestInterval = millis;
        return this;
    }

    /** setPriority(int) */
    public LocationRequest a(int priority) {
        this.priority = priority;
        return this;
    }

    public LocationRequest setSmallestDisplacement(float meters) {
        smallestDisplacement = meters;
        return this;
    }
}

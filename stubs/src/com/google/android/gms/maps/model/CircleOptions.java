// Stand-in for com.google.android.gms.maps.model.CircleOptions (Google Play services maps): plain.
package com.google.android.gms.maps.model;

public class CircleOptions {
    LatLng center;
    double radius;
    /**
     * Defaults to 0 here, unlike the library's opaque black.
     */
    int strokeColor;
    int fillColor;

    public CircleOptions center(LatLng center) {
        this.center = center;
        return this;
    }

    public CircleOptions radius(double radius) {
        this.radius = radius;
        return this;
    }

    /** strokeColor(int) */
    public CircleOptions a(int color) {
        strokeColor = color;
        return this;
    }

    /** fillColor(int) */
    public CircleOptions b(int color) {
        fillColor = color;
        return this;
    }
}

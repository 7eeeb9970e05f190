// Stand-in for com.google.android.gms.maps.model.Circle (Google Play services maps): plain.
package com.google.android.gms.maps.model;

import java.util.List;

/**
 * Centre and radius stay fixed in this stub, unlike the Maps SDK's Circle, which has setCenter and
 * setRadius.
 */
public class Circle {
    private final List<Circle> owner;
    public final LatLng center;
    public final double radius;

    public Circle(CircleOptions options, List<Circle> owner) {
        this.owner = owner;
        this.center = options.center;
        this.radius = options.radius;
    }

    public void remove() {
        owner.remove(this);
    }
}

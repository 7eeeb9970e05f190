// Stand-in for com.google.android.gms.maps.model.BitmapDescriptor (Google Play services maps): plain, a marker hue.
package com.google.android.gms.maps.model;

public class BitmapDescriptor {
    final float hue;

    BitmapDescriptor(float hue) {
        this.hue = hue;
    }
}

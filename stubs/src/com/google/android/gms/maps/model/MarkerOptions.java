// Stand-in for com.google.android.gms.maps.model.MarkerOptions (Google Play services maps): plain.
package com.google.android.gms.maps.model;

public class MarkerOptions {
    LatLng position;
    String title;
    BitmapDescriptor icon;

    public MarkerOptions position(LatLng position) {
        // Takes null, where the library throws.
        this.position = position;
        return this;
    }

    public MarkerOptions icon(BitmapDescriptor icon) {
        this.icon = icon;
        return this;
    }

    /** title(String) */
    public MarkerOptions a(String title) {
        this.title = title;
        return this;
    }
}

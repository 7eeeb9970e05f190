// Stand-in for com.google.android.gms.maps.model.BitmapDescriptorFactory (Google Play services maps): plain.
package com.google.android.gms.maps.model;

public class BitmapDescriptorFactory {
    public static BitmapDescriptor defaultMarker(float hue) {
        return new BitmapDescriptor(hue);
    }
}

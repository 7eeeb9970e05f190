// Stand-in for com.google.android.gms.maps.model.Marker (Google Play services maps): plain.
package com.google.android.gms.maps.model;

import java.util.List;

/**
 * Position and title stay fixed in this stub, unlike the Maps SDK's Marker, which has setPosition
 * and setTitle.
 */
public class Marker {
    private final LatLng position;
    private final String title;
    private final List<Marker> owner;

    public Marker(MarkerOptions options, List<Marker> owner) {
        this.position = options.position;
        this.title = options.title;
        this.owner = owner;
    }

    public LatLng getPosition() {
        return position;
    }

    public String getTitle() {
        return title;
    }

    /** remove() */
    public void a() {
        owner.remove(this);
    }
}

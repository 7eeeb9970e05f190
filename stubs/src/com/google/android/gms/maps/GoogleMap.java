// Stand-in for com.google.android.gms.maps.GoogleMap (Google Play services maps): plain. It keeps markers, circles and
// the camera; a tap on the map view at (x, y) becomes the LatLng that many pixels from the camera target (Web Mercator
// scale of the zoom level) and goes to the click listener.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {
    public interface OnMapClickListener {
        void onMapClick(LatLng latLng);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public final List<Marker> markers = new ArrayList<>();
    public final List<Circle> circles = new ArrayList<>();
    private LatLng target = new LatLng(0, 0);
    private float zoom = 2;
    private OnMapClickListener clickListener;
    private OnMarkerClickListener markerClickListener;

    public Marker addMarker(MarkerOptions options) {
        Marker m = new Marker(options, markers);
        markers.add(m);
        return m;
    }

    public Circle addCircle(CircleOptions options) {
        Circle c = new Circle(options, circles);
        circles.add(c);
        return c;
    }

    public void setOnMapClickListener(OnMapClickListener l) {
        clickListener = l;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener l) {
        markerClickListener = l;
    }

    /** moveCamera(CameraUpdate) */
    public void a(CameraUpdate update) {
        target = update.target;
        zoom = update.zoom;
    }

    /** A tap dx, dy pixels away from the centre of the map view. */
    void tap(float dx, float dy) {
        double degPerPx = 360.0 / (256.0 * Math.pow(2, zoom));
        LatLng at = new LatLng(target.latitude - dy * degPerPx * Math.cos(Math.toRadians(target.latitude)),
                target.longitude + dx * degPerPx);
        if (clickListener != null) clickListener.onMapClick(at);
    }
}

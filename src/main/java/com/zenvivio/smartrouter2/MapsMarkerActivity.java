/*
 * Shows a map fragment from activity_maps. Once getMapAsync reports the map ready, it places one
 * marker at a fixed coordinate and moves the camera there at zoom level 10.
 */
package com.zenvivio.smartrouter2;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.zenvivio.smartrouter.R;

public class MapsMarkerActivity extends AppCompatActivity implements OnMapReadyCallback {

	@Override
	public void onMapReady(GoogleMap map) {
		// Add a marker and move the camera
		LatLng markerPosition = new LatLng(24.983702, 121.537312);
		map.addMarker(new MarkerOptions().position(markerPosition).a("Marker in Sydney"));
		map.a(CameraUpdateFactory.newLatLngZoom(markerPosition, 10));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_maps);
		// Obtain the SupportMapFragment and get notified when the map is ready to be used.
		SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
				.findFragmentById(R.id.map);
		// The map calls onMapReady on this activity later, so the marker is added only once the
		// map is available.
		mapFragment.getMapAsync(this);
	}
}

// Stand-in for com.google.android.gms.maps.SupportMapFragment (Google Play services maps), extending the real support
// Fragment: the map is a plain view, and a tap on it gives a LatLng to the map's click listener.
package com.google.android.gms.maps;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class SupportMapFragment extends Fragment {
    private final GoogleMap map = new GoogleMap();
    private final List<OnMapReadyCallback> pending = new ArrayList<>();
    private boolean ready;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = new View(inflater.getContext());
        // A flat coloured view: markers, circles and tiles are never drawn, unlike the library.
        view.setBackgroundColor(Color.rgb(170, 211, 223));
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Any lift is a tap, even after a drag, which the library takes as a pan.
                if (event.getAction() == MotionEvent.ACTION_UP)
                    map.tap(event.getX() - v.getWidth() / 2f, event.getY() - v.getHeight() / 2f);
                return true;
            }
        });
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ready = true;
        for (OnMapReadyCallback cb : pending) cb.onMapReady(map);
        pending.clear();
    }

    public void getMapAsync(final OnMapReadyCallback callback) {
        if (ready) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    callback.onMapReady(map);
                }
            });
        } else {
            pending.add(callback);
        }
    }
}

/*
 * Lets the user pick a router from a list, then a point on a map, and one of two location options,
 * and fills one Schedule with type 0 that is handed back to the caller as the "trigger_selection"
 * extra. The Schedule fields carry other meanings here: hour keeps the chosen router's type,
 * minute the option index, and latitude and longitude the geofence centre. When a "RuleInfo" extra
 * is present, its device Schedule is edited in place, and its router, option and point are
 * restored. The map arrives through getMapAsync and locations arrive after the API client's
 * connection callback, in either order, so placeGeofenceMarker always writes the point into
 * selection but draws only once googleMap is set.
 */
package com.zenvivio.smartrouter2;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.zenvivio.smartrouter.R;
import com.zenvivio.smartrouter2.topic.ItemInfo;
import com.zenvivio.smartrouter2.topic.RouterInfo;
import com.zenvivio.smartrouter2.topic.Schedule;

public class ActivitySelectLocation extends BaseActivity {
    private static final String TAG = "ActivitySelectLocation";

    private TextView titleView;
    private TextView saveView;
    private View mapContainer;
    private RadioGroup typeGroup;

    /**
     * checkIds and itemIds are parallel: index i in both belongs to the same option, and that
     * index is what is stored in selection.minute. Reordering either array changes what
     * saved values mean.
     */
    private int[] checkIds = {
            R.id.chk_approach,
            R.id.chk_leave,
    };
    private int[] itemIds = {
            R.id.selectloc_item_approach,
            R.id.selectloc_item_leave,
    };
    /**
     * Stays -1 until a radio button becomes checked; afterwards it holds the index into checkIds
     * of the last checked option.
     */
    private int selectedIndex = -1;

    private ItemInfo ruleInfo;
    public RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;
    private RouterLocationAdapter adapter = null;

    /**
     * Replaced by ruleInfo.device in onCreate when editing, so every write below lands in the
     * caller's rule object rather than a fresh Schedule.
     */
    private Schedule selection = new Schedule();
    /**
     * True only when a "RuleInfo" extra was passed. It decides whether the first fix centres the
     * geofence on the saved point or on the user, and whether a router and an option are
     * preselected.
     */
    private boolean fromRule = false;

    private GoogleMap googleMap;
    private SupportMapFragment mapFragment;
    private GoogleApiClient apiClient;
    private LocationRequest locationRequest;
    /**
     * Set from getLastLocation or from each update; null until a fix has been obtained.
     */
    private Location lastLocation;
    private Marker geofenceMarker;
    private Marker userMarker;
    /**
     * The old circle is removed before a new one is added in drawGeofence, so at most one circle
     * is shown.
     */
    private Circle geofenceCircle;

    /**
     * Matched in onRequestPermissionsResult. Being a final field set from a constant, it can serve
     * as a switch case label there.
     */
    private final int permissionRequestCode = 999;
    /**
     * 60000 ms is one minute, passed to the request built in startLocationUpdates together with
     * the 900 ms value below.
     */
    private final int updateIntervalMs = 60000;
    private final int fastestIntervalMs = 900;
    /**
     * Zoom passed to newLatLngZoom each time the camera is moved to the user's position.
     */
    private final float zoomLevel = 13.0f;

    /**
     * Clearing the group and then checking the changed button leaves only that option checked. The
     * index is found by searching checkIds for the button's id, so a button whose id is missing
     * from checkIds leaves selectedIndex as it was.
     */
    private RadioButton.OnCheckedChangeListener checkListener = new RadioButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            Log.v(TAG, "onCheckedChanged " + isChecked + " " + buttonView.getId());
            typeGroup.clearCheck();
            if (isChecked) {
                typeGroup.check(buttonView.getId());
                // Example: when chk_leave becomes checked, the match is at i = 1, so selectedIndex
                // and selection.minute both become 1.
                for (int i = 0; i < checkIds.length; ++i) {
                    if (checkIds[i] == buttonView.getId()) {
                        selectedIndex = i;
                        break;
                    }
                }
                Log.v(TAG, "Select2 " + selectedIndex);
                // minute (the location type) is only written when a button becomes checked, never on uncheck, so
                // it keeps the last chosen index.
                selection.minute = selectedIndex;
            }
        }
    };

    /**
     * Only the first fix places the geofence marker. Later fixes move just the user marker, so a
     * point the user tapped is not overwritten by location updates.
     */
    boolean firstFix = true;

    /**
     * Calculates whether the save button should be enabled or not
     */
    private void refreshSaveButton() {
        // The check runs 100 ms later rather than at once, and it returns early if the activity is
        // finishing, so a closing screen is not restyled.
        saveView.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (isFinishing())
                    return;
                if (selection.isValid()) {
                    saveView.setEnabled(true);
                    saveView.setTextColor(Color.WHITE);
                } else {
                    saveView.setEnabled(false);
                    // A disabled button uses the faded white_text30 colour instead of white.
                    saveView.setTextColor(ContextCompat.getColor(ActivitySelectLocation.this, R.color.white_text30));
                }
            }
        }, 100);
    }

    /**
     * Launched when the user selects a router from the list.
     * Shows the map for choosing the location
     *
     * @param position integer index of the user selection
     */
    private void selectItem(int position) {
        // position must be a valid adapter index. Every tap updates hour (the router id), but the title and
        // map are only switched on while the map is hidden.
        selection.hour = adapter.getRouter(position).type;
        layoutManager.b(position, 0);
        if (mapContainer.getVisibility() != View.VISIBLE) {
            // Set title of the screen
            RouterInfo routerInfo = myApplication.getInstance().getRouterByType(selection.hour);
            // When no router matches the type, the title is left unchanged, but the map is still
            // shown.
            if (routerInfo != null)
                setActionBarTitle(false, routerInfo.password);
            // show the map
            mapContainer.setVisibility(View.VISIBLE);
            // Save is enabled unconditionally while the map is visible, because tapping save on
            // that screen only hides the map again.
            saveView.setEnabled(true);
            saveView.setTextColor(Color.WHITE);
        }
    }

    /**
     * Every fix moves the user marker. Only the first one also sets the geofence: at the saved
     * coordinates when editing a rule, otherwise at the user's position, which also writes that
     * position into selection.
     */
    private void onLocation(Location location) {
        LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());
        if (firstFix) {
            firstFix = false;
            if (fromRule) {
                LatLng geofence = new LatLng(selection.latitude, selection.longitude);
                placeGeofenceMarker(geofence);
            } else {
                placeGeofenceMarker(latLng);
            }
        }
        placeUserMarker(latLng);
    }

    /**
     * Places the user's location on the screen.
     * Helps the user to visualize the geofence location better
     *
     * @param latLng object representing the location of the user
     */
    private void placeUserMarker(LatLng latLng) {
        // The marker title is "latitude, longitude"; a fix at 52.5, 13.4 gives "52.5, 13.4".
        String title = latLng.latitude + ", " + latLng.longitude;

        MarkerOptions markerOptions = new MarkerOptions()
                .position(latLng)
                .a(title);

        // Fixes that arrive before the map is ready are not drawn, and each drawn fix also
        // recentres the camera on the user.
        if (googleMap != null) {
            if (userMarker != null)
                userMarker.a();
            userMarker = googleMap.addMarker(markerOptions);

            CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(latLng, zoomLevel);
            googleMap.a(cameraUpdate);

        }
    }

    /**
     * With select true the fixed "select trigger location" string is shown and title is ignored,
     * which is why callers pass null. With false the given title is shown.
     */
    private void setActionBarTitle(boolean select, String title) {
        ActionBar actionBar = getSupportActionBar();
        if (select) {
            actionBar.a(getResources().getString(R.string.select_trigger_location));
        } else {
            actionBar.a(title);
        }
    }

    /**
     * Draw the geofence marker
     * Called everytime there is a click on the google map
     */
    private void placeGeofenceMarker(LatLng latLng) {
        Log.i(TAG, "markerForGeofence(" + latLng + ")");
        String title = latLng.latitude + ", " + latLng.longitude;

        // Written before the googleMap check, so a point chosen before the map is ready is still
        // kept in selection even though nothing is drawn.
        selection.latitude = latLng.latitude;
        selection.longitude = latLng.longitude;
        // Draw geofence marker
        MarkerOptions markerOptions = new MarkerOptions()
                .position(latLng)
                .icon(BitmapDescriptorFactory.defaultMarker(30.0f))
                .a(title);
        if (googleMap != null) {
            if (geofenceMarker != null)
                geofenceMarker.a();
            geofenceMarker = googleMap.addMarker(markerOptions);
            // drawGeofence reads geofenceMarker, so it has to run after the marker is assigned.
            drawGeofence();
        }
    }

    /**
     * Checks whether the coarse location permission is granted
     */
    private boolean hasLocationPermission() {
        Log.d(TAG, "checkPermission()");
        // Only coarse location is checked, although the request below asks for both coarse and
        // fine.
        int permission = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION);
        return permission == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Asks the user for the permission to access their location
     */
    private void requestLocationPermission() {
        Log.d(TAG, "askPermission()");
        ActivityCompat.requestPermissions(
                this,
                new String[]{
                        Manifest.permission.ACCESS_COARSE_LOCATION,
                        Manifest.permission.ACCESS_FINE_LOCATION
                },
                permissionRequestCode
        );
    }

    /**
     * Initializes the google map
     */
    private void initMap() {
        mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        // The callback arrives later. Until then googleMap is null and marker placement only
        // stores coordinates.
        mapFragment.getMapAsync(
                new OnMapReadyCallback() {
                    @Override
                    public void onMapReady(GoogleMap googleMap) {
                        Log.d(TAG, "onMapReady()");
                        ActivitySelectLocation.this.googleMap = googleMap;

                        // move the marker based on the map click
                        ActivitySelectLocation.this.googleMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
                            @Override
                            public void onMapClick(LatLng latLng) {
                                Log.d(TAG, "onMapClick(" + latLng + ")");
                                placeGeofenceMarker(latLng);
                            }
                        });

                        ActivitySelectLocation.this.googleMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
                            @Override
                            public boolean onMarkerClick(Marker marker) {
                                Log.d(TAG, "onMarkerClickListener: " + marker.getPosition());
                                // Tapping the user marker moves the geofence onto the user's
                                // position.
                                placeGeofenceMarker(marker.getPosition());
                                // Returning false lets the map also run its default marker-click
                                // behaviour after the geofence has moved.
                                return false;
                            }
                        });
                    }
                }
        );
    }

    /**
     * Moves the markers to the last known location
     */
    private void useLastLocation() {
        // The caller must ensure lastLocation is not null, because onLocation reads its
        // coordinates directly.
        onLocation(lastLocation);
    }

    /**
     * Start listening to changes in the user's location
     */
    private void startLocationUpdates() {
        Log.i(TAG, "startLocationUpdates()");
        locationRequest = LocationRequest.create()
                .a(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY)
                .a((long) updateIntervalMs)
                .b((long) fastestIntervalMs);
        // Without permission no updates are requested, and this method reports nothing.
        if (hasLocationPermission()) {
            LocationServices.FusedLocationApi.requestLocationUpdates(apiClient, locationRequest, new LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    Log.d(TAG, "onLocationChanged [" + location + "]");
                    // Stored before onLocation so lastLocation always matches the most recent fix.
                    lastLocation = location;
                    onLocation(location);
                }
            });
        }
    }

    /**
     * Retrieves the location of the last known position of the user
     */
    private void fetchLastKnownLocation() {
        Log.d(TAG, "getLastKnownLocation()");
        // With permission, a known last location places the markers at once and then updates
        // start; a null one only starts updates. Without permission, the request is sent, and
        // onRequestPermissionsResult calls this method again once the permission is granted.
        if (hasLocationPermission()) {
            lastLocation = LocationServices.FusedLocationApi.getLastLocation(apiClient);
            if (lastLocation != null) {
                Log.i(TAG, "LasKnown location. " +
                        "Long: " + lastLocation.getLongitude() +
                        " | Lat: " + lastLocation.getLatitude());
                useLastLocation();
                startLocationUpdates();
            } else {
                Log.w(TAG, "No location retrieved yet");
                startLocationUpdates();
            }
        } else
            requestLocationPermission();
    }

    /**
     * Draws circle around the selected geofence
     */
    private void drawGeofence() {
        Log.d(TAG, "drawGeofence()");
        if (geofenceCircle != null)
            geofenceCircle.remove();
        // An 800 metre circle around the geofence marker. googleMap and geofenceMarker must both
        // be set, which placeGeofenceMarker's null check ensures for its own call.
        CircleOptions circleOptions = new CircleOptions()
                .center(geofenceMarker.getPosition())
                .a(Color.argb(50, 70, 70, 70))
                .b(Color.argb(100, 150, 150, 150))
                .radius(800.0);
        geofenceCircle = googleMap.addCircle(circleOptions);
    }

    /**
     * Restores the geofence marker of the edited rule
     */
    private void recoverGeofenceMarker() {
        Log.d(TAG, "recoverGeofenceMarker");
        // A value of -1 in either coordinate means no stored point, so nothing is restored. A real
        // coordinate of exactly -1.0 is treated the same way.
        if (selection.longitude == -1 || selection.latitude == -1)
            return;
        LatLng latLng = new LatLng(selection.latitude, selection.longitude);
        placeGeofenceMarker(latLng);
        if (googleMap != null)
            drawGeofence();
    }

    private void createGoogleApi() {
        Log.d(TAG, "createGoogleApi()");
        // The client is built only once, so a second call keeps the existing client and its
        // callbacks.
        if (apiClient == null) {
            apiClient = new GoogleApiClient.Builder(this)
                    .addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
                        @Override
                        public void onConnectionSuspended(int i) {
                        }

                        @Override
                        public void onConnected(Bundle bundle) {
                            Log.i(TAG, "onConnected()");
                            // Runs before recoverGeofenceMarker, so when a stored point exists it
                            // is the last marker drawn, even if the first fix placed one as well.
                            fetchLastKnownLocation();
                            recoverGeofenceMarker();
                        }
                    })
                    .addOnConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener() {
                        @Override
                        public void onConnectionFailed(ConnectionResult connectionResult) {
                        }
                    })
                    .addApi(LocationServices.API)
                    .build();
        }
    }

    @Override
    public void onBackPressed() {
        // With the map shown, back returns to the router list instead of leaving the screen.
        if (mapContainer.getVisibility() == View.VISIBLE) {
            mapContainer.setVisibility(View.GONE);

            // Revert back to default title
            setActionBarTitle(true, null);

            refreshSaveButton();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ruleInfo = (ItemInfo) getIntent().getSerializableExtra("RuleInfo");
        if (ruleInfo != null) {
            fromRule = true;
            // The same object is kept rather than copied, so the type reset below also changes the
            // rule's device.
            selection = ruleInfo.device;
        }
        // Type 0 marks a location trigger. The time screen uses 1.
        selection.type = 0;

        setContentView(R.layout.activity_select_location);

        // Add toolbar to the top of the screen
        Toolbar toolbar = (Toolbar) findViewById(R.id.my_toolbar);
        setSupportActionBar(toolbar);

        // Activate back button
        ActionBar actionBar = getSupportActionBar();
        actionBar.a(true);
        actionBar.b(true);

        titleView = (TextView) findViewById(R.id.toolbar_title);
        saveView = (TextView) findViewById(R.id.toolbar_save);
        // Stays disabled until a router tap or a refreshSaveButton check enables it.
        saveView.setEnabled(false);
        // Saving takes two steps: the first tap while the map is shown only hides it, and a tap on
        // the list screen returns the selection.
        saveView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mapContainer.getVisibility() == View.VISIBLE) {
                    mapContainer.setVisibility(View.GONE);

                    // Revert back to default title
                    setActionBarTitle(true, null);

                    refreshSaveButton();
                    return;
                }
                // When the selection is not valid, the tap does nothing and the screen stays open.
                if (selection.isValid()) {
                    Intent intent = new Intent();
                    intent.putExtra("trigger_selection", selection);
                    setResult(RESULT_OK, intent);
                    finish();
                }
            }
        });

        mapContainer = findViewById(R.id.map_container);
        mapContainer.setVisibility(View.GONE);

        // Initialize the user interface elements
        typeGroup = (RadioGroup) findViewById(R.id.selectloc_radio_group_type);
        // Every option button gets both listeners. The checked-change listener updates the
        // selection, and the click listener refreshes the save button afterwards.
        for (int i = 0; i < checkIds.length; ++i) {
            RadioButton button = (RadioButton) findViewById(checkIds[i]);
            button.setOnCheckedChangeListener(checkListener);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    refreshSaveButton();
                }
            });
            // setChecked fires checkListener, which sets selectedIndex and minute for the
            // saved type.
            if (fromRule && selection.minute == i) {
                button.setChecked(true);
            }
        }
        // Tapping a whole option row checks the radio button at the same index, which runs
        // checkListener. j is a final copy of i for use inside the inner class.
        for (int i = 0; i < itemIds.length; ++i) {
            final int j = i;
            findViewById(itemIds[i]).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ((RadioButton) findViewById(checkIds[j])).setChecked(true);
                    Log.v(TAG, "Select1 " + selectedIndex);
                    refreshSaveButton();
                }
            });
        }

        recyclerView = (RecyclerView) findViewById(R.id.recyclelist);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(adapter = new RouterLocationAdapter(this, myApplication.getInstance().getRouters()));
        recyclerView.a(new RouterTouchListener(this, new RouterTouchListener.TouchItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                Log.v(TAG, "onItemClick2 " + position);
                // The adapter's highlight is updated first, then selectItem records the router and
                // shows the map.
                adapter.selectItem(position);
                selectItem(position);
            }
        }));
        initMap();
        createGoogleApi();

        if (fromRule) {
            // When editing, the first router whose type equals the saved hour is highlighted. If
            // none matches, nothing is highlighted, and the map stays hidden in either case.
            for (int i = 0; i < adapter.getItemCount(); ++i) {
                if (adapter.getRouter(i).type == selection.hour) {
                    adapter.selectItem(i);
                    break;
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        apiClient.c();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        boolean handled = false;
        // The toolbar home arrow goes through onBackPressed, so it also hides the map first when
        // it is shown.
        if (id == android.R.id.home) {
            onBackPressed();
            handled = true;
        }
        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    /**
     * Run when the user has answered the permission request
     *
     * @param requestCode code of the request
     * @param permissions the requested permissions
     * @param grantResult the grant results for the requested permissions
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResult) {
        Log.d(TAG, "onRequestPermissionsResult()");
        super.onRequestPermissionsResult(requestCode, permissions, grantResult);

        switch (requestCode) {
            case permissionRequestCode:
                // A denied or empty result, which occurs when the request is interrupted, closes
                // the screen without a result.
                if (grantResult.length > 0 && grantResult[0] == PackageManager.PERMISSION_GRANTED)
                    fetchLastKnownLocation();
                else
                    finish();
                break;
        }
    }

    /**
     * Connects the Google API client
     */
    @Override
    protected void onStart() {
        super.onStart();
        apiClient.b();
    }

}

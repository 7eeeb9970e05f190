/*
 * Reports the phone's location while a login is kept. onCreate stops the service when keep-login
 * is off or credentials are missing. Otherwise it creates the RuleManager reporter, registers a
 * connectivity receiver, builds the location request and connects if permission is held. Once the
 * client connects with location permission, every update is stored in lastLocation and passed to
 * reporter.reportClientLocation. The connectivity receiver connects on Wi-Fi or mobile data and
 * otherwise calls disconnectGoogleApi, so updates follow network availability.
 */
package com.zenvivio.smartrouter2.manager;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.ActivityCompat;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.model.LatLng;
import com.zenvivio.smartrouter2.remote.RuleManager;
import com.zenvivio.smartrouter2.util.NetworkUtils;
import com.zenvivio.smartrouter2.util.UiUtils;

public class LocationUpdateService extends Service {
    private SharedPreferences preferences = null;
    private BroadcastReceiver networkReceiver;
    private GoogleApiClient googleApiClient;
    private LocationRequest locationRequest;
    private String account;
    private String password;
    /**
     * Overwritten by each update; only the newest fix is kept.
     */
    private Location lastLocation;

    /**
     * Created only on the logged-in branch of onCreate, which is also the only branch that can
     * reach connectGoogleApi, so the location listener never sees it null.
     */
    private RuleManager reporter;

    /**
     * Synchronized because onCreate and the network receiver both call it; the client is built
     * once and reused for every later connect.
     */
    private synchronized void connectGoogleApi() {
        if (googleApiClient == null) {
            Log.d("LocationUpdateService", "createGoogleApi()");
            googleApiClient = new GoogleApiClient.Builder(this)
                    .addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
                        @Override
                        public void onConnected(Bundle bundle) {
                            // Either fine or coarse permission is enough; with neither, the
                            // service stops itself instead of requesting updates.
                            if (ActivityCompat.checkSelfPermission(LocationUpdateService.this,
                                    "android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED
                                    || ActivityCompat.checkSelfPermission(LocationUpdateService.this,
                                    "android.permission.ACCESS_COARSE_LOCATION") == PackageManager.PERMISSION_GRANTED) {
                                LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient, locationRequest, new LocationListener() {
                                    @Override
                                    public void onLocationChanged(Location location) {
                                        lastLocation = location;
                                        LatLng lastLatLng = new LatLng(location.getLatitude(), location.getLongitude());

                                        reporter.reportClientLocation(lastLocation);
                                    }
                                });
                            }
                            else {
                                Log.d("LocationUpdateService", "No permission?");
                                stopSelf();
                            }
                        }

                        @Override
                        public void onConnectionSuspended(int i) { }
                    })
                    .addOnConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener() {
                        @Override
                        public void onConnectionFailed(ConnectionResult connectionResult) { }
                    })
                    .addApi(LocationServices.API)
                    .b();
        }

        if (!googleApiClient.d() && !googleApiClient.e())  {
            Log.d("LocationUpdateService", "Connecting GoogleClient...");
            googleApiClient.b();
        }
    }

    private void disconnectGoogleApi() {
        if (googleApiClient != null) {
            if (googleApiClient.d()) {
                googleApiClient.c();
            }
        }
    }

    /**
     * Besides the 10000L values given to a() and b(), setSmallestDisplacement keeps updates from
     * arriving for moves under 100 metres.
     */
    private void createLocationRequest() {
        locationRequest = new LocationRequest();
        locationRequest.a(10000L);
        locationRequest.b(10000L);

        locationRequest.setSmallestDisplacement(100.0F);
        locationRequest.a(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
    }

    private void registerNetworkReceiver() {
        networkReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String status = NetworkUtils.getNetworkStatusText(context);
                // Compares against exact texts from NetworkUtils.getNetworkStatusText; any other
                // text disconnects.
                if (status.equals("Wifi enabled") || status.equals("Mobile data enabled")) {
                    connectGoogleApi();
                }
                else {
                    disconnectGoogleApi();
                }
            }
        };
        // CONNECTIVITY_ACTION is a sticky broadcast, so the receiver can run once right after
        // registering, with the current network state.
        registerReceiver(networkReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    public LocationUpdateService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not offered; the service runs only as a started service.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        preferences = this.getSharedPreferences("smartrouter2", Context.MODE_PRIVATE);
        account = preferences.getString("smartrouter2_account", null);
        password = preferences.getString("smartrouter2_password", null);
        boolean keepLogin = preferences.getBoolean("smartrouter2_keelplogin", false);

        if (!keepLogin) {
            Log.v("LocationUpdateService", "KeepLogin false.");
            stopSelf();
        } else if (account == null || password == null){
            stopSelf();
        }
        else {
            reporter = new RuleManager();

            registerNetworkReceiver();
            createLocationRequest();

            // Only this first connect checks permission here; connects from the network receiver
            // rely on the check in onConnected.
            if (UiUtils.hasLocationPermission(this)) {
                connectGoogleApi();
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after it is killed, which reruns
        // onCreate and its login check.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        disconnectGoogleApi();
        // The receiver is null when onCreate stopped early, so it is unregistered only if it was
        // registered.
        if (networkReceiver != null) unregisterReceiver(networkReceiver);
    }
}

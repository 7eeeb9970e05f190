/*
 * Runs location rules when geofence events arrive, and registers or removes their geofences.
 * onHandleIntent passes ENTER and EXIT events to getTransitionDetails. For each fence,
 * getTransitionDetails reads the request id back as a rule id, sends the rule's IoT commands when
 * the rule is enabled and wants that transition, and saves a rule event. A fence whose rule is
 * gone is queued for removal on the handler. addGeofence and createGeofencePendingIntent must
 * build matching PendingIntents, with the same target and request code, or removal misses the
 * fence.
 */
package com.zenvivio.smartrouter2.manager;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofenceStatusCodes;
import com.google.android.gms.location.GeofencingEvent;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;
import com.zenvivio.smartrouter2.topic.DeviceInfo;
import com.zenvivio.smartrouter2.topic.ItemInfo;
import com.zenvivio.smartrouter2.myApplication;

import java.util.ArrayList;
import java.util.List;

public class GeofenceTrasitionService extends IntentService {
    private static final String tag = GeofenceTrasitionService.class.getSimpleName();

    /**
     * Written by the removal client's onConnected and read by handler message 1; overlapping
     * removals share this one field, so the latest connected client is the one used.
     */
    public GoogleApiClient googleApiClient;
    public GeofenceTrasitionService() {
        // The tag also names the worker thread on which IntentService runs onHandleIntent.
        super(tag);
    }

    /**
     * Three GeofenceStatusCodes get their own text; every other code logs "Unknown error.".
     */
    private static String getErrorString(int errorCode) {
        switch (errorCode) {
            case GeofenceStatusCodes.GEOFENCE_NOT_AVAILABLE:
                return "GeoFence not available";
            case GeofenceStatusCodes.GEOFENCE_TOO_MANY_GEOFENCES:
                return "Too many GeoFences";
            case GeofenceStatusCodes.GEOFENCE_TOO_MANY_PENDING_INTENTS:
                return "Too many pending intents";
            default:
                return "Unknown error.";
        }
    }

    /**
     * Runs the rules as a side effect and returns the transition word plus the comma-joined
     * request ids, for example "Entering 17, 42" when fences 17 and 42 fire on entry.
     */
    private String getTransitionDetails(int geofenceTransition, List<Geofence> triggeringGeofences) {
        String geofenceTransitionString;
        if (geofenceTransition == Geofence.GEOFENCE_TRANSITION_ENTER) {
            geofenceTransitionString = "Entering ";
        } else if (geofenceTransition == Geofence.GEOFENCE_TRANSITION_EXIT) {
            geofenceTransitionString = "Exiting ";
        } else {
            geofenceTransitionString = null;
        }

        // Get the Ids of each geofence that was triggered.
        ArrayList triggeringGeofencesIdsList = new ArrayList();
        SmartRouterDatabase rulesDb = SmartRouterDatabase.getInstance(this);
        for (Geofence geofence : triggeringGeofences) {
            triggeringGeofencesIdsList.add(geofence.getRequestId());

            Log.i(tag, "getGeofenceTrasitionDetails: " + geofence.getRequestId() + ": " + geofenceTransition);

            // Request ids are the decimal rule.startTime written by addGeofence, so this parse
            // yields the rule id; an id that is not a decimal long throws NumberFormatException
            // out of the loop.
            long ruleId = Long.valueOf(geofence.getRequestId());
            final ItemInfo rule = rulesDb.getRule(ruleId);


            // The rule no longer exists, so its geofence gets removed.
            if (rule == null) {
                // The handler was created with the service, so removal runs on that thread's
                // looper rather than on this worker thread; ruleId travels boxed as a Long in
                // msg.obj.
                handler.sendMessage(handler.obtainMessage(0, ruleId));
                continue;
            }

            // GEOFENCE_TRANSITION_ENTER is 1 and EXIT is 2, so device.minute 0 selects
            // entering and 1 selects exiting.
            if (rule.enabled && rule.device.minute == (geofenceTransition - 1)) {
                Log.i(tag, "Rule Triggered: " + rule.title + " " + geofenceTransitionString);

                // Every device in the rule's IoT list gets its command before the rule event is
                // saved once.
                for (DeviceInfo iot : IotManager.extractIotList(rule)) {
                    IotManager.getInstance().sendIotCommand(this, iot);
                }
                myApplication.getInstance().saveRuleEvent(rule);
            }
        }

        String triggeringGeofencesIdsString = TextUtils.join(", ", triggeringGeofencesIdsList);

        return geofenceTransitionString + triggeringGeofencesIdsString;
    }

    /**
     * Removal takes two steps. Message 0 builds and connects a client for the id; its onConnected
     * dispatches message 1 at once, which removes the fence and then calls c() on the client.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    // The (long) cast unboxes the Long that getTransitionDetails placed in
                    // msg.obj.
                    createGoogleApi((long) msg.obj);
                    break;
                case 1: {
                    clearGeofence((long) msg.obj);
                    // c() is called as soon as removeGeofences returns, without waiting for the
                    // onResult callback set in clearGeofence.
                    googleApiClient.c();
                    break;
                }
                default:
                    break;
            }
        }
    };

    private void createGoogleApi(final long geofenceId) {
        Log.d(tag, "createGoogleApi()");
        // A one-element array lets the callbacks reach the client built in the same statement.
        final GoogleApiClient[] client = new GoogleApiClient[1];
        // Create an instance of GoogleAPIClient.
        client[0] = new GoogleApiClient.Builder(GeofenceTrasitionService.this)
                .addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
                    @Override
                    public void onConnected(Bundle bundle) {
                        Log.i(tag, "onConnected()");
                        googleApiClient = client[0];
                        // dispatchMessage runs handleMessage at once on this callback's thread
                        // instead of queueing it, so googleApiClient still holds this client when
                        // message 1 uses it.
                        handler.dispatchMessage(handler.obtainMessage(1, geofenceId));
                    }
                    @Override
                    public void onConnectionSuspended(int type) { }
                })
                .addOnConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener() {
                    @Override
                    public void onConnectionFailed(ConnectionResult connectionResult) { }
                })
                .addApi(LocationServices.API)
                .b();
        client[0].b();
    }

    /**
     * Removal goes by PendingIntent rather than by request id; it matches the fence only if
     * geofenceId equals the rule.startTime that addGeofence used, after both are cast to int.
     */
    private void clearGeofence(long geofenceId) {
        Log.d(tag, "clearGeofence()");
        LocationServices.GeofencingApi.removeGeofences(
                googleApiClient,
                createGeofencePendingIntent(geofenceId)
        ).setResultCallback(new ResultCallback<Status>() {
            @Override
            public void onResult(Status status) {
                Log.i(tag, "clearGeofence onResult: " + status.d());
            }
        });
    }

    private PendingIntent createGeofencePendingIntent(long geofenceId) {
        Log.d(tag, "createGeofencePendingIntent");
        Intent intent = new Intent(this, GeofenceTrasitionService.class);
        // Same target class and request code as in addGeofence; with FLAG_UPDATE_CURRENT an
        // existing matching PendingIntent is returned rather than a separate one.
        return PendingIntent.getService(this, (int)geofenceId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Adds the geofence of a location rule: a circle of device.luxThreshold metres around its
     * point, request id the rule id, whose transitions come to this service under the same
     * PendingIntent that createGeofencePendingIntent removes.
     */
    public static void addGeofence(final Context context, final ItemInfo rule) {
        final GoogleApiClient[] client = new GoogleApiClient[1];
        client[0] = new GoogleApiClient.Builder(context)
                .addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
                    @Override
                    public void onConnected(Bundle bundle) {
                        Geofence geofence = new Geofence.Builder()
                                .setRequestId(String.valueOf(rule.startTime))
                                .setCircularRegion(rule.device.latitude, rule.device.longitude, rule.device.luxThreshold)
                                .setExpirationDuration(Geofence.NEVER_EXPIRE)
                                .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER | Geofence.GEOFENCE_TRANSITION_EXIT)
                                .build();
                        Intent intent = new Intent(context, GeofenceTrasitionService.class);
                        LocationServices.GeofencingApi.addGeofences(client[0],
                                new GeofencingRequest.Builder().addGeofence(geofence).build(),
                                PendingIntent.getService(context, (int) rule.startTime, intent, PendingIntent.FLAG_UPDATE_CURRENT));
                        // c() follows directly after addGeofences with no result callback, so a
                        // failed add is not reported here.
                        client[0].c();
                    }

                    @Override
                    public void onConnectionSuspended(int type) { }
                })
                .addApi(LocationServices.API)
                .b();
        client[0].b();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.v(tag, "onCreate()");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.v(tag, "onDestroy()");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        GeofencingEvent geofencingEvent = GeofencingEvent.fromIntent(intent);
        // When a() is true, only b() is turned into log text through getErrorString and no rule
        // runs.
        if (geofencingEvent.a()) {
            String errorMessage = GeofenceTrasitionService.getErrorString(geofencingEvent.b());
            Log.e(tag, errorMessage);
        } else {
            int transition = geofencingEvent.c();

            // Any transition value other than ENTER or EXIT is ignored.
            if (transition == Geofence.GEOFENCE_TRANSITION_ENTER || transition == Geofence.GEOFENCE_TRANSITION_EXIT) {
                String localAlert = getTransitionDetails(transition, geofencingEvent.d());
            }
        }
    }
}

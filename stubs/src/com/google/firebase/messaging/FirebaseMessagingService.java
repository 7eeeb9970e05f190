// Stand-in for com.google.firebase.messaging.FirebaseMessagingService (Firebase messaging): a plain Service that
// Firebase starts (action com.google.firebase.MESSAGING_EVENT) with a push's data as extras, the notification body
// under "gcm.notification.body", as Firebase does; it hands the push to onMessageReceived, then stops.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import java.util.HashMap;
import java.util.Map;

public class FirebaseMessagingService extends Service {
    public void onMessageReceived(RemoteMessage message) {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Bundle extras = intent != null && intent.getExtras() != null ? intent.getExtras() : new Bundle();
        Map<String, String> data = new HashMap<>();
        for (String key : extras.keySet()) {
            if (!key.startsWith("gcm.")) data.put(key, extras.getString(key));
        }
        onMessageReceived(new RemoteMessage(data, extras.getString("gcm.notification.body")));
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}

// Stand-in for com.google.firebase.messaging.FirebaseMessagingService (Firebase messaging): a plain Service; a push is
// handed in from outside (the phone stand-in) by calling onMessageReceived with a RemoteMessage.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {
    public void onMessageReceived(RemoteMessage message) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}

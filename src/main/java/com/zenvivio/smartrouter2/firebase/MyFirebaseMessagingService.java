/*
 * Turns incoming push messages into a local notification by choosing a text and a title from the
 * keyed values of a() and from b().a(), then passing them to myApplication.sendNotification.
 */
package com.zenvivio.smartrouter2.firebase;

import android.content.SharedPreferences;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.zenvivio.smartrouter2.myApplication;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private SharedPreferences preferences = null;

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        //receive data "body", "title"
        String data = "";
        String title = "";
        if (remoteMessage.a().size() > 0) {
            data = remoteMessage.a().get("body");
            title = remoteMessage.a().get("title");
        }

        //receive notification body
        if (remoteMessage.b() != null) {
            // Sources are checked in order and later ones win: b().a() replaces "body", and a
            // "msg" value replaces both text and title.
            if (remoteMessage.b().a() != null) {
                data = remoteMessage.b().a();
                Log.v("MyFirebaseMsgService", "receive body: " + data);
            }
        }

        //receive data "msg", "title"
        if (remoteMessage.a() != null) {
            if (remoteMessage.a().get("msg") != null) {
                data = remoteMessage.a().get("msg");
                title = remoteMessage.a().get("title");
                Log.v("MyFirebaseMsgService", "receive data: " + data);
            }
        }
        // No notification is sent when every source left the text null or empty; the title may
        // still be null.
        if (data != null && !data.isEmpty())
            myApplication.getInstance().sendNotification(title, data);
    }
}

// Stand-in for com.google.firebase.messaging.RemoteMessage (Firebase messaging): plain; the public constructor is the
// hook through which a push comes in.
package com.google.firebase.messaging;

import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {
    private final Map<String, String> data;
    private final Notification notification;

    public RemoteMessage(Map<String, String> data, String notificationBody) {
        this.data = data == null ? new HashMap<String, String>() : data;
        this.notification = notificationBody == null ? null : new Notification(notificationBody);
    }

    /** getData() */
    public Map<String, String> a() {
        return data;
    }

    /** getNotification() */
    public Notification b() {
        return notification;
    }

    public static class Notification {
        private final String body;

        Notification(String body) {
            this.body = body;
        }

        /** getBody() */
        public String a() {
            return body;
        }
    }
}

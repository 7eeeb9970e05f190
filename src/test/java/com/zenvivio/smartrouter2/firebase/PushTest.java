package com.zenvivio.smartrouter2.firebase;

import static org.junit.Assert.assertEquals;

import android.app.Notification;
import android.app.NotificationManager;

import com.google.firebase.messaging.RemoteMessage;
import com.zenvivio.smartrouter2.myApplication;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

/** A push with a message shows one notification and counts on the badge. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
    @Test
    public void pushMessageBecomesANotification() {
        myApplication.badgeCount = 0;
        Robolectric.setupService(MyFirebaseMessagingService.class)
                .onMessageReceived(new RemoteMessage(Map.of("title", "Front door", "msg", "Opened"), null));
        NotificationManager nm = myApplication.getInstance().getSystemService(NotificationManager.class);
        List<Notification> all = Shadows.shadowOf(nm).getAllNotifications();
        assertEquals(1, all.size());
        assertEquals("Front door", all.get(0).extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Opened", all.get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(1, myApplication.badgeCount);
    }
}

package com.zenvivio.smartrouter2.firebase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.os.Environment;
import android.os.Process;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;
import com.zenvivio.smartrouter2.ActivityLauncher;
import com.zenvivio.smartrouter2.Idle;
import com.zenvivio.smartrouter2.myApplication;

import host.Phone;
import host.Servers;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowProcess;

/** Pushes come through Firebase to the app's messaging service; the push token reaches the cloud; a crash is written. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
    private Phone p;

    @After
    public void end() {
        if (p != null) p.end();
    }

    private List<Notification> shown() {
        return shadowOf(myApplication.getInstance().getSystemService(NotificationManager.class)).getAllNotifications();
    }

    private String text(Notification n, String key) {
        return String.valueOf(n.extras.getCharSequence(key));
    }

    /** A data push shows one notification, counted on the badge, whose tap opens ActivityLauncher; the next one's tap too. */
    @Test
    public void pushBecomesANotificationOpeningTheApp() throws Exception {
        p = Phone.start();
        int badge = me.leolin.shortcutbadger.c.count;
        p.push("Front door|Opened");
        Notification n = shown().get(0);
        assertEquals("Front door", text(n, Notification.EXTRA_TITLE));
        assertEquals("Opened", text(n, Notification.EXTRA_TEXT));
        assertEquals(badge + 1, me.leolin.shortcutbadger.c.count);
        assertEquals(ActivityLauncher.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
        p.notification();
        p.push("Back door|Opened");
        assertEquals(1, shown().size());
        assertEquals(badge + 2, me.leolin.shortcutbadger.c.count);
        p.notification();
    }

    private void signIn(String email, String password) {
        p.type("account_field", email);
        p.type("password_field", password);
        p.tap("btn_login");
        p.settle(2000);
    }

    /** Firebase's token, given before the first sign-in, reaches the cloud for each account signed in. */
    @Test
    public void tokenReachesTheCloudForEachSignedInAccount() throws Exception {
        Servers.reset();
        Servers.cloud().addUser("ann@example.com", "secret22", "Ann", true);
        p = Phone.start();
        p.settle(3000);
        p.command("token");
        p.tap("Continue");
        signIn(Servers.USER, Servers.PASSWORD);
        String token = FirebaseInstanceId.getInstance().d();
        Idle.until(() -> token.equals(Servers.cloud().user(Servers.USER).pushToken));
        p.command("menu Sign out");
        signIn("ann@example.com", "secret22");
        Idle.until(() -> token.equals(Servers.cloud().user("ann@example.com").pushToken));
    }

    /** The default handler writes the trace and the log dump to external storage and kills the process. */
    @Test
    public void crashIsWrittenToStorage() throws Exception {
        p = Phone.start();
        p.crash();
        File dir = Environment.getExternalStorageDirectory();
        assertTrue(Files.readString(new File(dir, "smartrouter2_crash.txt").toPath()).contains("shell-induced crash"));
        assertTrue(Files.readString(new File(dir, "smartrouter2_logcat.txt").toPath()).contains("/"));
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    /** The shapes the service reads: a notification body alone; "msg" over the notification body; no text at all. */
    @Test
    public void messageShapes() {
        p = Phone.start();
        int badge = me.leolin.shortcutbadger.c.count;
        p.push("Just a body");
        assertEquals("Just a body", text(shown().get(0), Notification.EXTRA_TEXT));
        MyFirebaseMessagingService s = Robolectric.setupService(MyFirebaseMessagingService.class);
        s.onMessageReceived(new RemoteMessage(Map.of("title", "Hall", "msg", "Motion"), "Ignored"));
        assertEquals("Motion", text(shown().get(0), Notification.EXTRA_TEXT));
        assertEquals("Hall", text(shown().get(0), Notification.EXTRA_TITLE));
        s.onMessageReceived(new RemoteMessage(Map.of("title", "Hall"), null));
        s.onMessageReceived(new RemoteMessage(null, null));
        assertEquals(badge + 2, me.leolin.shortcutbadger.c.count);
    }
}

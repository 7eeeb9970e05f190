/*
 * Stand-in for the phone: the app's start. It starts the stand-in servers, boots the app under Robolectric from
 * the manifest's MAIN/LAUNCHER activity, follows the activities and services the app starts (a bind creates its
 * service, as Android does), and reads commands on standard input, printing the screen as text after each:
 *   screen | tap <id or text> | type <id> <text> | back | menu <item> | wait <ms> | shot <file.png>
 *   wifi <sid> | wifi off   (the phone joins the Wi-Fi of router or hub sid, or leaves Wi-Fi for mobile data)
 *   tap <id>@x,y (a touch at that fraction of the view, e.g. colorPicker@0.9,0.5) | nearby <kind> (a lamp, tunable,
 *   door, motion, outlet, leak, siren or climate accessory is switched on near the hub) | sense <zbId> <cluster>
 *   <attribute> <value> (an accessory's state changes, e.g. a door opens: sense <zbId> 0x0500 0x0002 0x0001)
 *   push <title>|<body> (Firebase data) or push <text> (notification body) | token (Firebase's token event) |
 *   notification (tap the latest) | crash (as `am crash`; crash and logcat files in target/host/sdcard) |
 *   start <Activity> (as `am start`) | confirm <e-mail> (the user follows the link of the cloud's confirmation e-mail)
 *   alarm (the alarms the app set that are due within 2 minutes go off)
 *   location <lat> <lng> (a location fix, and the transitions of the geofences the app added)
 *   offline <sid> (the cloud lists router or hub sid offline; its P2P tunnel still reaches it) | unplug <sid> (it is off)
 * A number picker takes `type`, and so does a dialog's date picker: type datePicker <yyyy-mm-dd>.
 * tap leaves a disabled view unpressed and says so. scroll <id>: a list is scrolled to its end.
 * A web view shows the URL it loaded and that page's text (the phone fetches it). The app's storage (shared
 * preferences and databases) is kept in target/host/data between runs (KeptApp; rm -rf it for clean storage);
 * the servers start fresh each run, and so does the storage of tests.
 * Tests drive the same object: Phone.start() inside a Robolectric test, then the same calls.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.webkit.WebView;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.PopupMenu;
import android.widget.ScrollView;
import android.widget.TextView;
import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import com.google.android.gms.location.FusedLocationProviderApi;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = Phone.KeptApp.class)
public class Phone {
    public static void main(String[] args) {
        Result r = JUnitCore.runClasses(Phone.class);
        r.getFailures().forEach(f -> System.out.println(f.getTrace()));
        System.exit(r.wasSuccessful() ? 0 : 1);
    }

    /** The interactive start: reads commands until the input ends. */
    @Test
    public void run() throws Exception {
        Phone phone = start();
        System.out.println(phone.screen());
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            if (line.trim().isEmpty()) continue;
            try {
                phone.command(line.trim());
            } catch (Throwable t) {
                System.out.println("! " + t);
            }
            System.out.println(phone.screen());
            if (ShadowProcess.wasKilled(android.os.Process.myPid())) return;
        }
    }

    /** The app as this phone keeps it: its shared_prefs and databases folders are those of target/host/data. */
    public static class KeptApp extends com.zenvivio.smartrouter2.myApplication {
        @Override
        protected void attachBaseContext(Context base) {
            try {
                for (String dir : new String[]{"shared_prefs", "databases"})
                    Files.createSymbolicLink(base.getDataDir().toPath().resolve(dir),
                            Files.createDirectories(Paths.get("target/host/data", dir)).toAbsolutePath());
            } catch (java.io.IOException e) {
                throw new IllegalStateException(e);
            }
            super.attachBaseContext(base);
        }
    }

    static class Entry {
        ActivityController<? extends Activity> controller;
        int requestCode;
    }

    final Application app = RuntimeEnvironment.getApplication();
    final List<Entry> stack = new ArrayList<>();
    final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    String lastToast;
    int startId;
    final Map<String, List<String>> pages = new HashMap<>();

    /** Starts the servers and launches the manifest's launcher activity. */
    public static Phone start() {
        Servers.startAll();
        Phone p = new Phone();
        p.bindCreatesService();
        p.device();
        shadowOf(p.app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION);
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(p.app.getPackageName());
        List<ResolveInfo> found = p.app.getPackageManager().queryIntentActivities(main, 0);
        main.setClassName(p.app, found.get(0).activityInfo.name);
        p.launch(main, -1);
        p.settle(300);
        return p;
    }

    /** The app's process ends (a test's end): its activities and services are destroyed, so none works on into the next test. */
    public void end() {
        for (int k = stack.size() - 1; k >= 0; k--) stack.remove(k).controller.pause().stop().destroy();
        for (ServiceController<? extends Service> s : services.values()) s.destroy();
        services.clear();
        shadowOf(Looper.getMainLooper()).idle();
    }

    public Activity top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).controller.get();
    }

    /** Runs one command line. */
    public void command(String line) throws Exception {
        String[] w = line.split(" ", 3);
        switch (w[0]) {
            case "screen": break;
            case "tap": tap(line.substring(4)); break;
            case "type": type(w[1], w.length > 2 ? w[2] : ""); break;
            case "back": back(); break;
            case "menu": menu(line.substring(5)); break;
            case "wait": settle(Long.parseLong(w[1])); break;
            case "shot": shot(w[1]); break;
            case "wifi": wifi("off".equals(w[1]) ? null : w[1]); break;
            case "nearby": System.out.println("-- nearby: " + Servers.device(Servers.HUB_SID).bringNearby(w[1]).zb); break;
            case "sense": sense(line.substring(6).split(" ")); break;
            case "push": push(line.substring(5)); break;
            case "token": firebase("com.google.firebase.INSTANCE_ID_EVENT", new Bundle()); settle(1500); break;
            case "notification": notification(); break;
            case "crash": crash(); break;
            case "start": startActivity(w[1]); break;
            case "confirm": Servers.cloud().confirmEmail(w[1]); break;
            case "alarm": alarm(); break;
            case "location": location(Double.parseDouble(w[1]), Double.parseDouble(w[2])); break;
            case "ircode": ircode(w[1]); break;
            case "pull": pull(); break;
            case "offline": Servers.device(w[1]).reports = false; break;
            case "unplug": Servers.setOnline(w[1], false); break;
            case "scroll": scroll(w[1]); break;
            default: System.out.println("? commands: screen, tap, type, back, menu, wait, shot, push, token, notification, crash, start, confirm, wifi, alarm, location, ircode, pull, nearby, sense, offline, unplug, scroll");
        }
    }

    // ---- the commands ----

    public void tap(String what) {
        java.util.regex.Matcher point = java.util.regex.Pattern.compile("(.+)@([0-9.]+),([0-9.]+)").matcher(what);
        View v = find(point.matches() ? point.group(1) : what);
        if (v == null) throw new IllegalArgumentException("no view " + what);
        if (!v.isEnabled()) {
            System.out.println("-- " + what + " is disabled: not pressed");
            return;
        }
        if (point.matches()) {
            long t = SystemClock.uptimeMillis();
            float x = Float.parseFloat(point.group(2)) * v.getWidth(), y = Float.parseFloat(point.group(3)) * v.getHeight();
            v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        } else if (v.isClickable() || v instanceof CompoundButton) {
            v.performClick();
        } else {
            int[] at = new int[2];
            v.getLocationInWindow(at);
            float x = at[0] + v.getWidth() / 2f, y = at[1] + v.getHeight() / 2f;
            View root = v.getRootView();
            long t = SystemClock.uptimeMillis();
            root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
            root.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
            if (!v.hasOnClickListeners()) { /* touch listeners have had it */ } else v.performClick();
        }
        settle(300);
    }

    public void type(String id, String text) {
        View v = find(id);
        int own = v == null && dialog() != null ? app.getResources().getIdentifier(id, "id", "android") : 0;
        if (own != 0) v = dialog().findViewById(own); // a framework dialog's own view: the date picker (datePicker)
        if (v instanceof DatePicker) {
            String[] ymd = text.split("-");
            ((DatePicker) v).updateDate(Integer.parseInt(ymd[0]), Integer.parseInt(ymd[1]) - 1, Integer.parseInt(ymd[2]));
            return;
        }
        if (v instanceof NumberPicker) {
            ((NumberPicker) v).setValue(Integer.parseInt(text));
            return;
        }
        if (v instanceof android.widget.SearchView) {
            ((android.widget.SearchView) v).setQuery(text, false);
            settle(100);
            return;
        }
        if (!(v instanceof EditText)) throw new IllegalArgumentException("no text field " + id);
        ((EditText) v).setText(text);
        settle(100);
    }

    public void back() {
        Dialog d = dialog();
        if (d != null) d.cancel(); else top().onBackPressed();
        settle(300);
    }

    public void menu(String item) {
        Activity a = top();
        Menu m = new PopupMenu(a, a.getWindow().getDecorView()).getMenu();
        a.onCreateOptionsMenu(m);
        a.onPrepareOptionsMenu(m);
        for (int i = 0; i < m.size(); i++) {
            MenuItem mi = m.getItem(i);
            if (item.equalsIgnoreCase(String.valueOf(mi.getTitle())) || item.equals(name(mi.getItemId()))) {
                a.onOptionsItemSelected(mi);
                settle(300);
                return;
            }
        }
        throw new IllegalArgumentException("no menu item " + item);
    }

    /** A finger scrolls list id to its end (its scroll listeners hear of it). */
    public void scroll(String id) {
        View v = find(id);
        if (!(v instanceof ScrollView)) throw new IllegalArgumentException("no list " + id);
        v.scrollTo(0, ((ScrollView) v).getChildAt(0).getHeight()); // a ScrollView stops at its end
        settle(300);
    }

    /** Pull to refresh: a finger drags the list of the screen down from its top. */
    public void pull() {
        View v = find(top().getWindow().getDecorView(), "laySwipe");
        if (v == null) throw new IllegalArgumentException("no list to pull");
        int[] at = new int[2];
        v.getLocationInWindow(at);
        float x = at[0] + v.getWidth() / 2f, y = at[1] + 5;
        long t = SystemClock.uptimeMillis();
        v.getRootView().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++)
            v.getRootView().dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, MotionEvent.ACTION_MOVE, x, y + 40 * i, 0));
        v.getRootView().dispatchTouchEvent(MotionEvent.obtain(t, t + 250, MotionEvent.ACTION_UP, x, y + 400, 0));
        // the spinner's animation, whose end starts the refresh, ends as the screen is drawn at the clock's time
        Bitmap b = Bitmap.createBitmap(Math.max(1, v.getWidth()), Math.max(1, v.getHeight()), Bitmap.Config.ARGB_8888);
        try {
            Field f = View.class.getDeclaredField("mAttachInfo");
            f.setAccessible(true);
            Object info = f.get(v);
            Field time = info.getClass().getDeclaredField("mDrawingTime");
            time.setAccessible(true);
            for (int i = 0; i < 10; i++) {
                time.setLong(info, SystemClock.uptimeMillis());
                v.draw(new Canvas(b));
                settle(50);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        settle(300);
    }

    /** A remote control pointed at the router or hub sends this IR code (a learning device takes it; else it is gone). */
    public void ircode(String code) {
        if (Servers.learning()) Servers.pressRemote(code);
        else System.out.println("-- nothing is learning: the IR code is gone");
        settle(300);
    }

    /** Starts the app's activity of that class name, as `adb shell am start` does (ActivityResetPassword has no starter). */
    public void startActivity(String name) throws Exception {
        for (ActivityInfo a : app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_ACTIVITIES).activities)
            if (a.name.endsWith("." + name)) {
                launch(new Intent().setClassName(app, a.name), -1);
                settle(300);
                return;
            }
        throw new IllegalArgumentException("no activity " + name);
    }

    public void shot(String file) throws Exception {
        View root = dialog() != null ? dialog().getWindow().getDecorView() : top().getWindow().getDecorView();
        Bitmap b = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(b));
        try (FileOutputStream out = new FileOutputStream(file)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** The alarms the app set that are due (by 2 minutes from now) go off; a repeating one is set again. */
    public void alarm() {
        ShadowAlarmManager am = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        int fired = 0;
        for (ShadowAlarmManager.ScheduledAlarm a : am.getScheduledAlarms())
            if (a.triggerAtTime <= System.currentTimeMillis() + 120_000) {
                am.fireAlarm(a);
                fired++;
            }
        if (fired == 0) throw new IllegalStateException("no alarm due");
        settle(500);
    }

    /** A location fix at lat, lng: to the app's location listeners, and to the geofences it added. */
    public void location(double lat, double lng) {
        Location l = new Location("fused");
        l.setLatitude(lat);
        l.setLongitude(lng);
        l.setTime(System.currentTimeMillis());
        FusedLocationProviderApi.setLocation(l);
        settle(1500);
    }

    /** Lets the main looper and the app's background work run for about ms, following what the app starts. */
    public void settle(long ms) {
        long end = System.currentTimeMillis() + ms;
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            follow();
            try { Thread.sleep(20); } catch (InterruptedException e) { return; }
        } while (System.currentTimeMillis() < end);
        shadowOf(Looper.getMainLooper()).idle();
        follow();
    }

    /**
     * The phone leaves its network and joins the Wi-Fi of device sid (null: Wi-Fi off, mobile data on), as a phone
     * switching networks does: a connectivity broadcast for the loss, then one for the new network. On Wi-Fi, DHCP
     * gives this machine (127.0.0.1) as address and gateway, netmask 255.255.255.255 so the broadcast address is
     * 127.0.0.1 too; the device answers there (Servers.joinWifi).
     */
    public void wifi(String sid) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        WifiManager wm = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        settle(100);
        Servers.joinWifi(sid);
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.ipAddress = dhcp.gateway = dhcp.dns1 = 0x0100007f; // 127.0.0.1, low byte first
        dhcp.netmask = -1;
        shadowOf(wm).setDhcpInfo(sid == null ? null : dhcp);
        wm.setWifiEnabled(sid != null);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                sid == null ? ConnectivityManager.TYPE_MOBILE : ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        settle(1000);
    }

    /** The accessory zb of whichever device holds it reports a new attribute value (Hub.sense). */
    public void sense(String... zbClusterAttrValue) {
        String[] a = zbClusterAttrValue;
        for (Router r : Servers.devices.values())
            if (r.find(a[0]) != null) Hub.sense(r.sid, a[0], a[1], a[2], a[3]);
        settle(1000);
    }

    // ---- from outside the app: storage, log, Firebase, the notification shade, the shell ----

    /** Mounted storage kept in target/host/sdcard; the log goes to target/host/logcat.txt for the logcat stand-in
     *  (stubs/host/bin); a push the cloud sends to the app's token comes through Firebase. */
    void device() {
        try {
            ShadowEnvironment.setExternalStorageDirectory(Files.createDirectories(Paths.get("target/host/sdcard")));
            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
            ShadowLog.stream = new PrintStream(new FileOutputStream("target/host/logcat.txt"), true);
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
        Handler main = new Handler(Looper.getMainLooper());
        Servers.cloud().onPush = m -> {
            if (!com.google.firebase.iid.FirebaseInstanceId.getInstance().d().equals(m[0])) return;
            Bundle b = new Bundle();
            b.putString("title", m[1]);
            b.putString("body", m[2]);
            main.post(() -> firebase("com.google.firebase.MESSAGING_EVENT", b));
        };
    }

    /** Firebase starts the app's service for action with extras, as it does. */
    void firebase(String action, Bundle extras) {
        Intent i = new Intent(action).setPackage(app.getPackageName()).putExtras(extras);
        i.setClassName(app, app.getPackageManager().resolveService(i, 0).serviceInfo.name);
        app.startService(i);
    }

    /** A push: "title|body" comes as data {title, body}, text without '|' as a notification body. */
    public void push(String text) {
        Bundle b = new Bundle();
        int bar = text.indexOf('|');
        if (bar < 0) b.putString("gcm.notification.body", text);
        else {
            b.putString("title", text.substring(0, bar));
            b.putString("body", text.substring(bar + 1));
        }
        firebase("com.google.firebase.MESSAGING_EVENT", b);
        settle(300);
        for (Notification n : shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications())
            System.out.println("-- notification: " + n.extras.getCharSequence(Notification.EXTRA_TITLE) + ": "
                    + n.extras.getCharSequence(Notification.EXTRA_TEXT) + " (badge " + me.leolin.shortcutbadger.c.count + ")");
    }

    /** Taps the latest notification. */
    public void notification() throws Exception {
        List<Notification> all = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
        if (all.isEmpty()) throw new IllegalArgumentException("no notification");
        all.get(all.size() - 1).contentIntent.send();
        settle(300);
    }

    /** As `am crash`: the app's main thread throws and its default handler gets the exception. */
    public void crash() {
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Looper.getMainLooper().getThread(), new RuntimeException("shell-induced crash"));
        if (ShadowProcess.wasKilled(android.os.Process.myPid())) System.out.println("-- the app's process was killed");
    }

    // ---- the screen as text ----

    public String screen() {
        StringBuilder sb = new StringBuilder();
        Activity a = top();
        sb.append("== ").append(a == null ? "(no activity)" : a.getClass().getSimpleName()).append('\n');
        if (a != null) dump(a.getWindow().getDecorView(), "", sb);
        Dialog d = dialog();
        if (d != null) {
            sb.append("-- dialog\n");
            dump(d.getWindow().getDecorView(), "", sb);
        }
        String toast = ShadowToast.getTextOfLatestToast();
        if (toast != null && !toast.equals(lastToast)) sb.append("-- toast: ").append(toast).append('\n');
        lastToast = toast;
        return sb.toString();
    }

    void dump(View v, String ind, StringBuilder sb) {
        if (v.getVisibility() != View.VISIBLE) return;
        String id = name(v.getId());
        boolean text = v instanceof TextView && ((TextView) v).getText().length() > 0;
        String icon = icon(v);
        if (id != null || text || icon != null) {
            sb.append(ind).append(v.getClass().getSimpleName());
            if (id != null) sb.append(" #").append(id);
            if (text) sb.append(" \"").append(((TextView) v).getText()).append('"');
            else if (v instanceof EditText && ((EditText) v).getHint() != null) sb.append(" (").append(((EditText) v).getHint()).append(')');
            if (icon != null) sb.append(" [").append(icon).append(']');
            if (v instanceof CompoundButton) sb.append(((CompoundButton) v).isChecked() ? " [on]" : " [off]");
            if (v instanceof WebView) sb.append(" <").append(shadowOf((WebView) v).getLastLoadedUrl()).append('>');
            sb.append('\n');
            if (v instanceof WebView) for (String line : page(shadowOf((WebView) v).getLastLoadedUrl())) sb.append(ind).append("  ").append(line).append('\n');
            ind += "  ";
        }
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) dump(((ViewGroup) v).getChildAt(i), ind, sb);
    }

    /** The text of the page at url, as a browser shows it (Robolectric's WebView draws nothing): fetched once. */
    List<String> page(String url) {
        return url == null ? List.of() : pages.computeIfAbsent(url, u -> {
            List<String> lines = new ArrayList<>();
            try {
                for (org.jsoup.nodes.Element e : org.jsoup.Jsoup.connect(u).ignoreHttpErrors(true).ignoreContentType(true).get().body().getAllElements())
                    if (e.tagName().equals("input")) lines.add("input " + (e.hasAttr("value") ? "\"" + e.attr("value") + "\"" : "(" + e.attr("type") + ")"));
                    else if (!e.ownText().isEmpty()) lines.add("\"" + e.ownText() + "\"");
            } catch (java.io.IOException e) {
                lines.add("! " + e);
            }
            return lines;
        });
    }

    String name(int id) {
        if (id == View.NO_ID || (id >>> 24) != 0x7f) return null;
        try { return app.getResources().getResourceEntryName(id); } catch (Exception e) { return null; }
    }

    /** The icon name of a button that shows only an icon (its left drawable), else null. */
    String icon(View v) {
        if (!(v instanceof Button) || ((Button) v).getText().length() > 0) return null;
        Drawable d = ((Button) v).getCompoundDrawables()[0];
        return d == null ? null : name(shadowOf(d).getCreatedFromResId());
    }

    /** A visible view whose id name, text or icon name is what; what#n: the n-th such view (a row of a list). */
    public View find(String what) {
        Dialog d = dialog();
        java.util.regex.Matcher nth = java.util.regex.Pattern.compile("(.+)#(\\d+)").matcher(what);
        if (nth.matches()) {
            List<View> all = new ArrayList<>();
            findAll(d != null ? d.getWindow().getDecorView() : top().getWindow().getDecorView(), nth.group(1), all);
            int n = Integer.parseInt(nth.group(2));
            return n >= 1 && n <= all.size() ? all.get(n - 1) : null;
        }
        View v = d != null ? find(d.getWindow().getDecorView(), what) : null;
        return v != null ? v : find(top().getWindow().getDecorView(), what);
    }

    void findAll(View v, String what, List<View> out) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (what.equals(name(v.getId())) || v instanceof TextView && what.contentEquals(((TextView) v).getText()) || what.equals(icon(v))) out.add(v);
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) findAll(((ViewGroup) v).getChildAt(i), what, out);
    }

    View find(View v, String what) {
        if (v.getVisibility() != View.VISIBLE) return null;
        if (what.equals(name(v.getId())) || v instanceof TextView && what.contentEquals(((TextView) v).getText()) || what.equals(icon(v))) return v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            View f = find(((ViewGroup) v).getChildAt(i), what);
            if (f != null) return f;
        }
        return null;
    }

    Dialog dialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        // A dialog left showing by an activity that has ended went with that activity's window.
        Context c = d == null ? null : d.getContext();
        while (c instanceof android.content.ContextWrapper && !(c instanceof Activity)) c = ((android.content.ContextWrapper) c).getBaseContext();
        if (c instanceof Activity && ((Activity) c).isDestroyed()) return null;
        return d != null && d.isShowing() ? d : null;
    }

    // ---- following the app ----

    void launch(Intent intent, int requestCode) {
        Entry prev = stack.isEmpty() ? null : stack.get(stack.size() - 1);
        try {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            if (prev != null) prev.controller.pause();
            Entry e = new Entry();
            e.requestCode = requestCode;
            stack.add(e);
            e.controller = Robolectric.buildActivity(cls, intent);
            e.controller.setup();
            if (prev != null && !prev.controller.get().isFinishing()) prev.controller.stop();
        } catch (ClassNotFoundException ex) {
            throw new IllegalStateException(ex);
        }
    }

    void follow() {
        for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) {
            ComponentName c = i.getComponent();
            if (c == null) {
                ResolveInfo r = app.getPackageManager().resolveActivity(i, 0);
                if (r == null || !app.getPackageName().equals(r.activityInfo.packageName)) {
                    System.out.println("-- outside the app: " + i);
                    continue;
                }
                i.setClassName(app, r.activityInfo.name);
            }
            int req = -1;
            Activity from = top();
            if (from != null) {
                ShadowActivity.IntentForResult f = shadowOf(from).getNextStartedActivityForResult();
                if (f != null && f.intent.filterEquals(i)) req = f.requestCode;
            }
            if ((i.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
                for (Entry e : new ArrayList<>(stack)) e.controller.get().finish();
            }
            launch(parcelled(i), req);
        }
        for (int k = stack.size() - 1; k >= 0; k--) {
            Entry e = stack.get(k);
            Activity a = e.controller.get();
            if (!a.isFinishing()) continue;
            ShadowActivity sa = shadowOf(a);
            boolean wasTop = k == stack.size() - 1;
            stack.remove(k);
            e.controller.pause().stop().destroy();
            if (wasTop && !stack.isEmpty()) {
                Entry t = stack.get(stack.size() - 1);
                if (e.requestCode >= 0) shadowOf(t.controller.get()).callOnActivityResult(e.requestCode, sa.getResultCode(), parcelled(sa.getResultIntent()));
                t.controller.restart().resume();
            }
        }
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            ServiceController<? extends Service> s = service(i);
            if (s != null) s.withIntent(i).startCommand(0, ++startId);
        }
        for (Intent i; (i = shadowOf(app).getNextStoppedService()) != null; ) {
            ServiceController<? extends Service> s = services.remove(i.getComponent().getClassName());
            if (s != null) s.destroy();
        }
        for (String name : new ArrayList<>(services.keySet())) {
            ServiceController<? extends Service> s = services.get(name);
            if (shadowOf(s.get()).isStoppedBySelf()) {
                services.remove(name);
                s.destroy();
            }
        }
    }

    /** A copy of i through a Parcel, as Android hands a started screen its Intent and a caller a result's data. */
    static Intent parcelled(Intent i) {
        if (i == null) return null;
        Parcel p = Parcel.obtain();
        try {
            i.writeToParcel(p, 0);
            p.setDataPosition(0);
            return Intent.CREATOR.createFromParcel(p);
        } finally {
            p.recycle();
        }
    }

    /** The app's service for an intent, created on first use. */
    @SuppressWarnings("unchecked")
    ServiceController<? extends Service> service(Intent i) {
        ComponentName c = i.getComponent();
        if (c == null) return null;
        ServiceController<? extends Service> s = services.get(c.getClassName());
        if (s == null) {
            try {
                s = Robolectric.buildService((Class<? extends Service>) Class.forName(c.getClassName()), i).create();
            } catch (ClassNotFoundException e) {
                return null;
            }
            services.put(c.getClassName(), s);
        }
        return s;
    }

    /** Makes bindService create the service and hand its binder to the connection, as Android does. */
    void bindCreatesService() {
        try {
            ShadowInstrumentation si = shadowOf(ShadowInstrumentation.getInstrumentation());
            Field f = ShadowInstrumentation.class.getDeclaredField("serviceConnectionDataForIntent");
            Constructor<?> wrapper = Class.forName(ShadowInstrumentation.class.getName() + "$ServiceConnectionDataWrapper")
                    .getDeclaredConstructor(ComponentName.class, IBinder.class);
            f.setAccessible(true);
            wrapper.setAccessible(true);
            f.set(si, new HashMap<Object, Object>() {
                @Override public boolean containsKey(Object k) { return get(k) != null; }
                @Override public Object getOrDefault(Object k, Object d) { Object v = get(k); return v != null ? v : d; }
                @Override public Object get(Object k) {
                    Intent i = ((Intent.FilterComparison) k).getIntent();
                    ServiceController<? extends Service> s = service(i);
                    try {
                        return s == null ? null : wrapper.newInstance(i.getComponent(), s.get().onBind(i));
                    } catch (ReflectiveOperationException e) {
                        throw new IllegalStateException(e);
                    }
                }
            });
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}

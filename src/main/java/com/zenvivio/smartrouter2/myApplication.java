/*
 * Holds the app's process-wide state behind a static instance that onCreate sets: login and
 * session tokens, the router and device lists cached as JSON in shared preferences, per-device
 * events in SmartRouterDatabase, and the launcher notification and badge. Routers and devices are
 * parsed lazily from the saved JSON on first access, and devices need the routers parsed first
 * because each one is matched to a router by its mac. loadDevices replaces the device list from
 * the cloud. The record methods write typed events that updateIotStateByLastEvent later reads back
 * into device fields. A connectivity receiver rebuilds currentRouter from the gateway and starts
 * or stops MQTTService. onCreate must run before any method that reads prefs or the database.
 */
package com.zenvivio.smartrouter2;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.support.multidex.MultiDex;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.zenvivio.liborbwebiot.DeviceParingInfo;
import com.zenvivio.liborbwebiot.ZenvivioIOTManager;
import com.zenvivio.smartrouter.R;
import com.zenvivio.smartrouter2.manager.AccountManager;
import com.zenvivio.smartrouter2.manager.HttpGetTask;
import com.zenvivio.smartrouter2.manager.IotManager;
import com.zenvivio.smartrouter2.manager.LearnedIRService;
import com.zenvivio.smartrouter2.manager.MQTTService;
import com.zenvivio.smartrouter2.manager.SmartRouterDatabase;
import com.zenvivio.smartrouter2.remote.RuleManager;
import com.zenvivio.smartrouter2.topic.ActionInfo;
import com.zenvivio.smartrouter2.topic.DeviceInfo;
import com.zenvivio.smartrouter2.topic.EventInfo;
import com.zenvivio.smartrouter2.topic.IrDevice;
import com.zenvivio.smartrouter2.topic.ItemInfo;
import com.zenvivio.smartrouter2.topic.RouterInfo;
import com.zenvivio.smartrouter2.topic.TopicDetails;
import com.zenvivio.smartrouter2.util.NetworkUtils;
import com.zenvivio.smartrouter2.util.UiUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class myApplication extends Application {
    /**
     * Set in onCreate and null before it, so getInstance callers rely on the application having
     * been created.
     */
    private static myApplication instance = null;
    private SharedPreferences prefs;
    /**
     * Static counter that sendNotification raises once per call and clearBadge resets to zero.
     */
    public static int badgeCount = 0;
    /**
     * Built from the gateway's text reply in fetchRouterInfo and dropped when connectivity is
     * lost, so a null here means no router page has been read on the current network.
     */
    private RouterInfo currentRouter;
    /**
     * Guarded by lock; null means the saved JSON has not been parsed yet, and the next getRouters
     * call parses it.
     */
    private List<RouterInfo> routers;
    /**
     * Null means the next getThings, getDeviceById or getDeviceByZbId call reparses the saved
     * JSON; unlike routers it is not guarded by lock.
     */
    private List<DeviceInfo> things;
    private SmartRouterDatabase database;

    public static final Object[] EMPTY = new Object[0];

    /**
     * Filled with five port numbers in onCreate.
     */
    public List<Integer> ports = new ArrayList<>();

    /**
     * Keyed by device location; recordBattery, recordHumidity and recordTemperature set an entry
     * to true.
     */
    public HashMap<String, Boolean> pendingDevices = new HashMap<>();
    private BroadcastReceiver networkReceiver;
    /**
     * Last connected status the receiver acted on, so a repeated broadcast with the same status is
     * ignored; an empty string means the last broadcast was not a connected one.
     */
    private String lastNetworkStatus = "";
    public boolean isTablet;
    /** Whether the splash logo is centred without its margins. */
    public boolean centerLogo = false;
    public static myApplication getInstance() {
        return instance;
    }

    /**
     * Set while a gateway read is in flight so fetchRouterInfo does not start a second one.
     */
    public boolean fetchingRouter = false;
    public String authToken = null;
    private String sessionToken = null;
    /**
     * A non-empty list means a login is in flight; requestToken queues extra callers here instead
     * of logging in again.
     */
    private List<TokenCallback> tokenCallbacks = new ArrayList<>();

    int retryLimit = 10;

    /**
     * Monitor for every synchronized access to routers; Java monitors are reentrant, so
     * getRouterByMac can call getRouters while holding it.
     */
    private Object lock = new Object();
    /**
     * Single-flight flag for loadDevices, cleared when the session or device fetch answers.
     */
    private boolean loadingThings = false;
    /**
     * Always false here, so the verbose logs in updateIotStateByLastEvent stay off unless it is
     * changed.
     */
    private boolean debugEnabled = false;

    public List<IrDevice> irDevices = new ArrayList<>();
    public HashMap<String, List<IrDevice>> irBrandsByType = new HashMap<>();

    /**
     * Delivers one login result to every queued callback in the order they were queued, then
     * empties the queue so the next requestToken with no token starts a fresh login.
     */
    private void flushTokenCallbacks(boolean ok, String token, int statusCode) {
        for (TokenCallback cb : tokenCallbacks) cb.onToken(ok, token, statusCode);
        tokenCallbacks.clear();
    }

    /**
     * Reads the router's plain-text info page at the gateway address over HTTP and fills a new
     * currentRouter from its labelled lines. currentRouter is cleared first, so getCurrentRouter
     * returns null while the read is in flight and stays null if the reply is not ok.
     */
    private void fetchRouterInfo(final String gatewayIp) {
        if (fetchingRouter) return;
        fetchingRouter = true;
        currentRouter = null;
        if (gatewayIp != null) {
            // The task receives a single empty string as its parameter; the URL given to the
            // constructor carries the request.
            new HttpGetTask("http://" + gatewayIp + "/cgiapp?action=read", new HttpGetTask.Callback() {
                @Override
                public void onResult(boolean ok, String body) {
                    if (ok) {
                        String sBody = org.a.a_2.a(body).b().o().trim();
                        // Splits on LF or CRLF, so replies with either line ending give the same
                        // lines.
                        String[] sLines = sBody.split("\\r?\\n");
                        // The position of each label selects the field in the switch below, so
                        // reordering this array changes which field each value lands in.
                        final String[] sItems = new String[] {"Brand:", "Model:", "Firmware:", "Serial Number:", "SID:", "UserID:"};
                        if(sLines !=  null ||sLines.length >0){
                            String val;

                            // The gateway address is kept in the router's authToken field, and
                            // password is set to a fixed marker text.
                            currentRouter = new RouterInfo();
                            currentRouter.authToken = gatewayIp;
                            currentRouter.password = "NEW ROUTER";
                            // Every line is checked against all six labels; when substringAfter
                            // gives a non-null value, it goes into the field chosen by the label's
                            // index. For example, a line "Model: X" matches index 1 and sets
                            // model. If a label appears on several lines, the last one wins.
                            for(String sLine:sLines) {
                                for(int ii=0;ii <sItems.length; ii++){
                                    val = UiUtils.substringAfter(sLine , sItems[ii]);
                                    if(val != null) {
                                        switch (ii) {
                                            case 0: //Brand
                                                currentRouter.serial = val;
                                                break;
                                            case 1:
                                                currentRouter.model = val;
                                                break;
                                            case 2:
                                                currentRouter.region = val;
                                                break;
                                            case 3:
                                                currentRouter.hardwareVersion = val;
                                                break;
                                            case 4:
                                                currentRouter.mac = val;
                                                break;
                                            case 5:
                                                currentRouter.username = val;
                                                break;
                                        }
                                    }
                                }

                            }

                        }

                    }
                    // Cleared after both ok and failed replies, so the next connectivity change
                    // can start another read.
                    fetchingRouter = false;
                }
                @Override
                public void onUnauthorized() {

                }
            }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                    new String[]{""});
        }
    }



    /**
     * Answers at once with the cached authToken, joins an in-flight login, or starts a login with
     * the saved account and password. For example, two callers arriving before the login returns
     * are both queued, one login runs, and both receive the same token with status 0.
     */
    public void requestToken(TokenCallback callback) {
        // If already active, return immediately
        if (authToken != null) {
            callback.onToken(true, authToken, 0);
            return;
        }
        // If a login is already in flight, queue the callback
        if (!tokenCallbacks.isEmpty()) {
            tokenCallbacks.add(callback);
            return;
        }
        // Queue this callback before starting the login call
        tokenCallbacks.add(callback);
        // Both default to empty strings when nothing is saved, so the login is still attempted
        // with empty credentials.
        String account = prefs.getString("smartrouter2_account", "");
        String password = prefs.getString("smartrouter2_password", "");
        TopicDetails cre = new TopicDetails();
        cre.label = password; cre.key = account;
        AccountManager.getInstance().login(cre, new AccountManager.OperationCallback() {
            @Override
            public void onResult(boolean success, String deviceId, int statusCode) {
                if (success) {
                    // The id from login becomes authToken. It is reused by every later request
                    // until clearState. The push token goes to the cloud for this account.
                    authToken = deviceId;
                    MQTTService.uploadToken(FirebaseInstanceId.getInstance().d(), prefs);
                    flushTokenCallbacks(true, authToken, 0);
                } else {
                    authToken = null;
                    flushTokenCallbacks(false, null, statusCode);
                }
            }
        });
    }

    /**
     * Looks the rule up by name with a new RuleManager, records a rule event for it, and returns
     * its scene's enabled flag. A missing rule or any exception gives false.
     */
    private boolean isRuleEnabled(String ruleName) {
        RuleManager manager = new RuleManager();
        try {
            ItemInfo item = manager.getRuleByName(ruleName);
            if(item != null){
                saveRuleEvent(item);
                return  item.scene.enabled;
            }
        } catch (Exception ex) {

        }
        return false;
    }

    /**
     * On a Wi-Fi or mobile-data status that differs from the last one, the receiver reads the
     * router page if none is cached and a gateway is known, and starts MQTTService when
     * pendingCount is positive. Any other status clears the cached router and stops the service.
     * For example, Wi-Fi followed by Wi-Fi is handled once, but Wi-Fi then mobile is handled
     * twice.
     */
    private void registerNetworkReceiver() {
        networkReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context ctx, Intent intent) {
                String status = NetworkUtils.getNetworkStatusText(ctx);
                if (status.equals("Wifi enabled") || status.equals("Mobile data enabled")) {
                    if (lastNetworkStatus.equals(status)) return;
                    lastNetworkStatus = status;
                    String gateway = NetworkUtils.getGatewayAddress(myApplication.this);
                    if (currentRouter == null && gateway != null) {
                        fetchRouterInfo(gateway);
                    }
                    if(pendingCount > 0){
                        Intent serviceIntent = new Intent(myApplication.this, MQTTService.class);
                        startService(serviceIntent);
                    }
                } else {
                    lastNetworkStatus = "";
                    currentRouter = null;
                    Intent serviceIntent = new Intent(myApplication.this, MQTTService.class);
                    stopService(serviceIntent);
                }
            }
        };
        // Listens for the platform's connectivity-change broadcast action.
        registerReceiver(networkReceiver, new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));
    }

    /**
     * Finds a device by its location, which loadThingsFromPrefs fills from "zbDevice_id". It
     * returns a copy, so changes by the caller do not reach the cache. If copying fails, the
     * search moves on to later devices.
     */
    public DeviceInfo getDeviceByZbId(String deviceLocation){
        if (things == null)
            things = loadThingsFromPrefs();
        for (DeviceInfo dev : things) {
            if (!dev.location.equals(deviceLocation))
                continue;
            try {
                return dev.copy();
            } catch (CloneNotSupportedException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Matches on createTime, which holds the JSON "id" field.
     */
    public DeviceInfo getDeviceById(long deviceId){
        if (things == null)
            things = loadThingsFromPrefs();
        for (DeviceInfo dev : things) {
            if (dev.createTime != deviceId)
                continue;
            try {
                return dev.copy();
            } catch (CloneNotSupportedException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Builds an unsaved device; only state 1 gets preset model, maker and firmware text, and
     * createTime -1.
     */
    public DeviceInfo newDevice(int state, int routerIndex){
        DeviceInfo dev = new DeviceInfo();
        dev.state = state;
        dev.routerIndex = routerIndex;
        if(state == 1){
            dev.createTime = -1;
            dev.modelName = "PhilipsX";
            dev.lastSeen = 1;
            dev.manufacturer = "PhilipsX";
            dev.firmwareVersion = "LCT001";
        }
        return dev;
    }


    /**
     * Looks a router up by mac under lock, parsing the saved routers on first use, and returns a
     * copy. loadThingsFromPrefs calls it once per device.
     */
    public RouterInfo getRouterByMac(String mac){
        synchronized (lock) {
            if (routers == null)
                getRouters();
            for (RouterInfo dev : routers) {
                if(!dev.mac.equals(mac))
                    continue;
                try {
                    return dev.copy();
                } catch (CloneNotSupportedException e) {
                    e.printStackTrace();
                }
            }
            return null;
        }
    }

    /**
     * The type field holds the JSON "id", so this finds a router by its id and returns a copy.
     */
    public RouterInfo getRouterByType(int type){
        synchronized (lock) {
            if (routers == null)
                getRouters();
            for (RouterInfo dev : routers) {
                if(dev.type != type)
                    continue;
                try {
                    return dev.copy();
                } catch (CloneNotSupportedException e) {
                    e.printStackTrace();
                }
            }
            return null;
        }
    }

    /**
     * With loaded true, a cached router is returned only if the UserID read from its page equals
     * the saved account. For example, with account "user1" and UserID "user2" it returns null.
     * With loaded false the cache is returned as is, possibly null.
     */
    public RouterInfo getCurrentRouter(boolean loaded){
        if(loaded && currentRouter != null) {
            String account = prefs.getString("smartrouter2_account", "");
            if(account.equals(currentRouter.username)) {
                return currentRouter;
            }
            return null;
        }
        return currentRouter;
    }

    /**
     * Reads the motion event (type 29) that findEventByType gives for the device and parses its
     * roomName. A positive value returns the event's timestamp, otherwise the parsed value. For
     * example, "1" gives the timestamp, "0" gives 0, and unparsable text gives 0.
     */
    public long getEventLongValue(DeviceInfo dev){
        long val = 0;
        EventInfo event = database.findEventByType(dev, 29);
        if (event != null) {
            try { val = Integer.valueOf(event.roomName); if (val > 0) val = event.timestamp;} catch (Exception e) {}
        }
        return val;
    }

    /**
     * Null when there is no event of that type or its roomName text is not an integer.
     */
    public Integer getEventValue(DeviceInfo dev, int eventType){
        Integer val = null;
        EventInfo event = database.findEventByType(dev, eventType);
        if (event != null) {
            try { val = Integer.valueOf(event.roomName); } catch (Exception e) {}
        }
        return val;
    }

    /**
     * Copies the latest battery, humidity, temperature, level, lamp colour, on/off and motion
     * values into the device. online is written up to three times in order: humidity sets it true,
     * then motion, then on/off overrides. For example, motion 0 with on/off 1 ends online true.
     */
    public void updateIotStateByLastEvent(DeviceInfo dev) {
        Integer batVal = getEventValue(dev, 21);
        Integer humVal = getEventValue(dev, 23);
        Integer tempVal = getEventValue(dev, 22);
        Integer levelVal = getEventValue(dev, 24);
        Integer lampColorVal = getEventValue(dev, 27);
        Integer onoffVal = getEventValue(dev, 28);
        Integer motionVal = getEventValue(dev, 29);
        if(debugEnabled)
            Log.v("myApplication", "####updateIOTStateByLastEvent: "+dev.modelName);
        if(batVal != null) {
            if(debugEnabled)
                Log.v("myApplication", "battery: "+dev.location + " " + batVal);
            dev.deviceType = batVal;
        }

        if(humVal != null) {
            if(debugEnabled)
                Log.v("myApplication", "hum: "+dev.location + " " + humVal);
            dev.colorTempOffset = humVal;
            dev.online = true;
        }

        if(tempVal != null) {
            if(debugEnabled)
                Log.v("myApplication", "temp: "+dev.location + " " + tempVal);
            dev.lightDelta = tempVal;
        }

        if(levelVal != null) {
            if(debugEnabled)
                Log.v("myApplication", "colorlevel: "+dev.location + " " + levelVal);
            dev.brightness = levelVal;
        }

        if(lampColorVal != null) {
            if(debugEnabled)
                Log.v("myApplication", "LampColor: "+dev.location + " " + lampColorVal);
            dev.colorValue = lampColorVal;
        }

        if(motionVal != null) {
            if(debugEnabled)
                Log.v("myApplication", "motionstate: "+dev.location + " " + motionVal);
            dev.online = motionVal == 1;
        }

        if(onoffVal != null) {
            if(debugEnabled)
                Log.v("myApplication", "OnOff: "+onoffVal);
            dev.online = onoffVal > 0;
        }
    }

    public void recordNoop(DeviceInfo dev, int value){

    }

    public void recordUnused(DeviceInfo dev, int value){

    }

    /**
     * Each record method stores the value as text in roomName, the router index in status and the
     * location in title, under a fixed type: 21 battery, 22 temperature, 23 humidity, 24 colour
     * level, 27 lamp colour, 28 on/off, 29 motion, 30 custom. getEventValue reads these back by
     * type.
     */
    public void recordBattery(DeviceInfo dev, int value){
        EventInfo event = new EventInfo();
        event.roomName = String.valueOf(value);
        event.status = dev.routerIndex;
        event.title = dev.location;
        event.eventType = 21;
        database.insertEvent(this, event);
        myApplication.getInstance().pendingDevices.put(dev.location, true);
    }

    public void recordHumidity(DeviceInfo dev, int value){
        EventInfo event = new EventInfo();
        event.roomName = String.valueOf(value);
        event.status = dev.routerIndex;
        event.title = dev.location;
        event.eventType = 23;
        database.insertEvent(this, event);
        myApplication.getInstance().pendingDevices.put(dev.location, true);
    }

    public void recordTemperature(DeviceInfo dev, int value){
        EventInfo event = new EventInfo();
        event.roomName = String.valueOf(value);
        event.status = dev.routerIndex;
        event.title = dev.location;
        event.eventType = 22;
        database.insertEvent(this, event);
        myApplication.getInstance().pendingDevices.put(dev.location, true);
    }

    /**
     * Unlike battery, humidity and temperature, this does not mark the device in pendingDevices;
     * the same holds for the remaining record methods.
     */
    public void recordColorLevel(DeviceInfo dev, int value){
        EventInfo event = new EventInfo();
        event.roomName = String.valueOf(value);
        event.status = dev.routerIndex;
        event.title = dev.location;
        event.eventType = 24;
        database.insertEvent(this, event);
    }

    public void recordLampColor(DeviceInfo dev, int value){
        EventInfo event = new EventInfo();
        event.roomName = String.valueOf(value);
        event.status = dev.routerIndex;
        event.title = dev.location;
        event.eventType = 27;
        database.insertEvent(this, event);
    }

    public void recordOnOff(DeviceInfo dev, int value){
        EventInfo event = new EventInfo();
        event.roomName = String.valueOf(value);
        event.status = dev.routerIndex;
        event.title = dev.location;
        event.eventType = 28;
        database.insertEvent(this, event);
    }

    public void recordMotion(DeviceInfo dev, int value){
        EventInfo event = new EventInfo();
        event.roomName = String.valueOf(value);
        event.status = dev.routerIndex;
        event.title = dev.location;
        event.eventType = 29;
        database.insertEvent(this, event);
    }

    /**
     * Type 30 is not among the types updateIotStateByLastEvent reads.
     */
    public void recordCustom(DeviceInfo dev, int value){
        EventInfo event = new EventInfo();
        event.roomName = String.valueOf(value);
        event.status = dev.routerIndex;
        event.title = dev.location;
        event.eventType = 30;
        database.insertEvent(this, event);
    }

    /**
     * Replaces the cached list reference; passing null makes the next getThings reparse the saved
     * JSON.
     */
    public void setThings(List<DeviceInfo> dev){
        things = dev;
        notifyThingsChanged();
    }

    /**
     * Swaps the list under lock; null makes the next getRouters reparse the saved JSON.
     */
    public void setRouters(List<RouterInfo> routers){
        synchronized (lock) {
            this.routers = routers;

        }
    }

    public void notifyThingsChanged(){
        if(things != null && false == things.isEmpty()) {

            for (DeviceInfo dev : things) {
            }
        }
    }


    public interface TokenCallback { void onToken(boolean success, String token, int statusCode); }
    public interface LoadCallback { void onLoaded(boolean success); }
    public interface ThingsCallback { void onThings(List<DeviceInfo> dev); }

    // Returns the stored credentials only when "keep login" is set.
    public TopicDetails getKeepLoginCredentials() {
        // Both default to null, so with keep-login set the returned credentials can still hold
        // nulls.
        String account = prefs.getString("smartrouter2_account", null);
        String password = prefs.getString("smartrouter2_password", null);
        boolean keepLogin = prefs.getBoolean("smartrouter2_keelplogin", false);
        if (keepLogin) {
            TopicDetails cre = new TopicDetails();
            cre.label = password;
            cre.key = account;
            return cre;
        }
        return null;
    }

    /**
     * Single-flight load: a call made while loadingThings is set returns at once and its callback
     * is never invoked. Otherwise it gets a session token with the saved credentials, fetches the
     * account's devices and stores whatever list comes back through setThings, even when ok is
     * false. If the session token fails, only the flag is cleared and the callback is not called.
     */
    public void loadDevices(LoadCallback callback){
        if (loadingThings) {
            Log.v("myApplication", "LoadIOTing...");
            return;
        }
        loadingThings = true;
        String account = prefs.getString("smartrouter2_account", "");
        String password = prefs.getString("smartrouter2_password", "");
        final TopicDetails cre = new TopicDetails();
        cre.label = password; cre.key = account;
        AccountManager.getInstance().getSessionToken(cre, new AccountManager.SessionTokenCallback() {
            @Override
            public void onResult(boolean success, String sessionToken) {
                if (success) {
                    IotManager.getInstance().fetchRouterDevices(AccountManager.clientKey,sessionToken, cre.key, new IotManager.DeviceListCallback() {
                        @Override
                        public void onResult(boolean ok, List<DeviceInfo> devices) {
                            myApplication.getInstance().setThings(devices);
                            // The flag is cleared before the callback, so onLoaded may load again.
                            loadingThings = false;
                            callback.onLoaded(ok);
                        }
                    });
                } else {
                    loadingThings = false;
                }
            }
        });
    }


    /**
     * After loadDevices reports, this updates each device from its last events on a new thread and
     * then hands the list to the callback. The callback therefore runs on that worker thread, not
     * the caller's. The copy is a shallow list copy, so the updates land on the same DeviceInfo
     * objects the cache holds.
     */
    public void loadThings(ThingsCallback callback){
       loadDevices(new LoadCallback() {
           @Override
           public void onLoaded(boolean ok) {
               // update things' state from their last events, on a copy taken on the main thread
               final List<DeviceInfo> things = myApplication.getInstance().getThings();
               final List<DeviceInfo> copy = new ArrayList<>(things);
               final Thread thread =new Thread(new Runnable() {
                   @Override
                   public void run() {
                       for (DeviceInfo dev : copy) {
                           myApplication.getInstance().updateIotStateByLastEvent(dev);
                       }
                       callback.onThings(things);
                   }
               });
               thread.start();
           }
       });
    }

    /**
     * Parses the saved routers JSON, which has "meta" and "objects", into new RouterInfo objects;
     * the JSON id becomes type and m2mSid becomes mac. An empty or malformed cache throws inside,
     * is logged, and yields the routers parsed so far, often none.
     */
    public List<RouterInfo> loadRoutersFromPrefs(){
        List<RouterInfo> routers = new ArrayList<>();
        String routersCache = prefs.getString("smartrouter2_routers","");
        try {
            JSONObject json = new JSONObject(routersCache);
            JSONObject meta = (JSONObject)json.get("meta");
            JSONArray routers_array = (JSONArray)json.get("objects");
            // totalCount in meta must be positive, or the objects array is ignored even when it
            // has entries.
            if (UiUtils.optInt("totalCount", meta) > 0) {
                if(routers_array != null && routers_array.length() > 0) {
                    for (int i = 0; i < routers_array.length(); i++) {
                        JSONObject router_obj = (JSONObject) routers_array.get(i);
                        RouterInfo routerInfo = new RouterInfo();
                        routerInfo.hardwareVersion = UiUtils.optUtf8String("serialNumber", router_obj);
                        routerInfo.ssid = UiUtils.optUtf8String("status", router_obj);
                        routerInfo.firmware = UiUtils.optUtf8String("lastActivity", router_obj);
                        routerInfo.serial =  UiUtils.optUtf8String("brand", router_obj);
                        routerInfo.model =  UiUtils.optUtf8String("model", router_obj);
                        routerInfo.region =  UiUtils.optUtf8String("version", router_obj);
                        routerInfo.mac =  UiUtils.optUtf8String("m2mSid", router_obj);
                        routerInfo.password =  UiUtils.optUtf8String("name", router_obj);

                        routerInfo.type =  UiUtils.optInt("id", router_obj);

                        String status = UiUtils.optUtf8String("status", router_obj);
                        // connected is set only for a status of "online" in any letter case; any
                        // other status leaves the default.
                        if(status != null && status.toLowerCase().equals("online")) {
                            routerInfo.connected = true;

                        }
                        routers.add(routerInfo);
                    }
                }
            }
        } catch(Exception e){
            Log.v("myApplication", "Exception " + e.toString());
        }
        return  routers;
    }


    /**
     * Parses the saved "messages" array into devices. A device is kept only when its "routersid"
     * matches a known router's mac and DeviceInfo.getDeviceType gives something other than -1. An
     * exception part way through returns the devices parsed before it.
     */
    public List<DeviceInfo> loadThingsFromPrefs(){
        List<DeviceInfo> things = new ArrayList<>();
        String thingsCache = prefs.getString("smartrouter2_things","");
        try {
            JSONObject json = new JSONObject(thingsCache);
            JSONArray msgs = (JSONArray)json.get("messages");
                if(msgs != null && msgs.length() > 0) {
                    for (int i = 0; i < msgs.length(); i++) {
                        JSONObject obj = (JSONObject) msgs.get(i);
                        if(obj != null){
                            DeviceInfo dev = new DeviceInfo();
                            dev.createTime = UiUtils.optInt("id", obj);
                            dev.modelName =  UiUtils.optUtf8String("name", obj);
                            dev.name =  UiUtils.optUtf8String("email", obj);
                            dev.location =  UiUtils.optUtf8String("zbDevice_id", obj);
                            dev.firmwareVersion = UiUtils.optUtf8String("model", obj);
                            dev.manufacturer = UiUtils.optUtf8String("manufacturer", obj);
                            dev.serialNumber = UiUtils.optUtf8String("cluster", obj);
                            String sid = UiUtils.optUtf8String("routersid", obj);
                            RouterInfo router = myApplication.getInstance().getRouterByMac(sid);
                            if(router != null) {
                                // The device stores the router's type (its JSON id) as
                                // routerIndex, which the sort comparators and event records use.
                                dev.routerIndex = router.type;
                                dev.state = DeviceInfo.getDeviceType(dev.manufacturer, dev.firmwareVersion);
                                dev.lastSeen = 1;
                                if(dev.state != -1)
                                    things.add(dev);
                                else
                                    Log.v("myApplication", "IOT type unknow: " + dev.modelName);
                            }
                        }

                    }
                }
        } catch(Exception e){
            Log.v("myApplication", "Exception " + e.toString());
        }
        return  things;
    }

    /**
     * Returns the cached list itself, not a copy, so callers share and can change the cache.
     */
    public List<RouterInfo> getRouters(){
        synchronized (lock) {
            if(routers == null)
                routers = loadRoutersFromPrefs();
            return routers;
        }
    }

    /**
     * Returns a new list but the same RouterInfo objects, so changing an entry changes the cache.
     */
    public List<RouterInfo> getRoutersByModelType(int type){
        synchronized (lock) {
            if(routers == null)
                routers = loadRoutersFromPrefs();
            List<RouterInfo> currentRouters = new ArrayList<>();
            for(RouterInfo r: routers){
                int rType = r.getModelType();
                if(rType == type){
                    currentRouters.add(r);
                }
            }
            return currentRouters;
        }
    }

    /**
     * Looks only at routers already loaded: before the first parse it returns false without
     * reading prefs, and it does not take lock.
     */
    public boolean hasRouterOfTypeOne(){
        if(routers != null && false == routers.isEmpty()){
            for(RouterInfo r: routers){
                int type = r.getModelType();
                if(type == 1){
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns the live cached list; clearState empties this same list, so anyone holding it sees
     * it become empty.
     */
    public List<DeviceInfo> getThings(){
        if (things == null)
            things = loadThingsFromPrefs();
        return things;
    }

    /**
     * Copies of the cached accessories, for editors that change them.
     */
    public List<DeviceInfo> getDevices(){
        List<DeviceInfo> devices = new ArrayList<>();
        for (DeviceInfo dev : getThings()) {
            try {
                devices.add(dev.copy());
            } catch (CloneNotSupportedException e) {
                e.printStackTrace();
            }
        }
        return devices;
    }

    /**
     * Keeps devices in states 1, 2, 4 and 6, but drops state 4 when isSupportedModel rejects its
     * firmware. For example, state 4 with a supported model is kept, and state 4 with an
     * unsupported one is skipped. The result holds copies sorted by ascending routerIndex;
     * Collections.sort is stable, so devices with equal indexes keep their list order.
     */
    public List<DeviceInfo> getLightDevices(){
        List<DeviceInfo> lightDevices = new ArrayList<>();
        List<DeviceInfo> things = getThings();
        for (DeviceInfo dev : things) {
            if(dev.state != 1 &&
                    dev.state != 2 &&
                    dev.state != 4 &&
                    dev.state != 6 ||
                            (dev.state == 4 && false == DeviceInfo.isSupportedModel(dev.firmwareVersion)))
                continue;
            try {
                lightDevices.add(dev.copy());
            } catch (CloneNotSupportedException e) {
                e.printStackTrace();
            }
        }

        Collections.sort(lightDevices, new Comparator() {
            @Override
            public int compare(Object o1, Object o2) {
                DeviceInfo c1 = (DeviceInfo) o1;
                DeviceInfo  c2 = (DeviceInfo )o2;
                return compareByRouterIndex(c1,c2);
            }

            public int compareByRouterIndex(DeviceInfo c1, DeviceInfo c2) {
                return Integer.valueOf(c1.routerIndex).compareTo (c2.routerIndex);
            }
        });

        return lightDevices;
    }

    /**
     * Keeps copies of devices in states 0, 3, 4 and 5, with no model check, so a supported state 4
     * device appears in both this list and the light list.
     */
    public List<DeviceInfo> getSwitchDevices(){
        List<DeviceInfo> switchDevices = new ArrayList<>();
        List<DeviceInfo> things = getThings();
        for (DeviceInfo dev : things) {
            if(dev.state == 0 ||
                    dev.state == 3 ||
                    dev.state == 4 ||
                    dev.state == 5) {
                try {
                    switchDevices.add(dev.copy());
                } catch (CloneNotSupportedException e) {
                    e.printStackTrace();
                }
            }
        }

        Collections.sort(switchDevices, new Comparator() {
            @Override
            public int compare(Object o1, Object o2) {
                DeviceInfo c1 = (DeviceInfo) o1;
                DeviceInfo  c2 = (DeviceInfo )o2;
                return compareByRouterIndex(c1,c2);
            }

            public int compareByRouterIndex(DeviceInfo c1, DeviceInfo c2) {
                return Integer.valueOf(c1.routerIndex).compareTo (c2.routerIndex);
            }
        });

        return switchDevices;
    }

    /**
     * Stores the raw JSON with a synchronous commit; the cached list is not rebuilt until things
     * becomes null again, for example after clearState.
     */
    public void saveThings(String body) {
        SharedPreferences.Editor e = prefs.edit();
        e.putString("smartrouter2_things", body);
        e.commit();
    }

    /**
     * Stores the raw JSON synchronously; the parsed routers stay as they are until
     * setRouters(null) or a new process.
     */
    public void saveRouters(String body) {
        SharedPreferences.Editor e = prefs.edit();
        e.putString("smartrouter2_routers", body);
        e.commit();
    }

    /**
     * MultiDex must be installed here, before onCreate, so classes in secondary dex files can
     * load.
     */
    @Override
    protected void attachBaseContext(Context base)
    {
        super.attachBaseContext(base);
        MultiDex.install(this);
    }

    /**
     * Rule names waiting to be checked once handler message 0 reloads the rules; only the keys are
     * read.
     */
    public HashMap<String, String> pendingRules = new HashMap<>();
    /**
     * Gets a session token with the saved credentials, then asks the account service to unbind the
     * device. listener may be null; a session failure reports false with the text "Err".
     */
    public void unbindDevice(final String deviceEUI, final ZenvivioIOTManager.CommonListener listener) {
        String account = prefs.getString("smartrouter2_account", "");
        String password = prefs.getString("smartrouter2_password", "");
        TopicDetails cre = new TopicDetails();
        cre.label = password; cre.key = account;
        AccountManager.getInstance().getSessionToken(cre, new AccountManager.SessionTokenCallback() {
            @Override
            public void onResult(boolean success, String sessionToken) {
                if (success) {
                    AccountManager.getInstance().unbindDevice(sessionToken, account, deviceEUI, new AccountManager.OperationCallback() {
                        @Override
                        public void onResult(boolean success, String deviceEui, int statusCode) {
                            if(listener != null)
                                listener.onDone(success, deviceEui);
                        }
                    });
                } else {
                    if(listener != null)
                        listener.onDone(false, "Err");
                }
            }
        });
    }

    /**
     * Keeps the session token in the field, then requests a pairing token with it. The inner error
     * text is replaced by null before it reaches listener, which must be non-null.
     */
    public  void requestPairingToken(final ZenvivioIOTManager.DeviceGetPairingTokenListener listener){
        String account = prefs.getString("smartrouter2_account", "");
        String password = prefs.getString("smartrouter2_password", "");
        final TopicDetails cre = new TopicDetails();
        cre.label = password; cre.key = account;
        AccountManager.getInstance().getSessionToken(cre, new AccountManager.SessionTokenCallback() {
            @Override
            public void onResult(boolean success, String sessionToken) {
                if (success) {
                    myApplication.this.sessionToken = sessionToken;
                    AccountManager.getInstance().requestPairingToken(new ZenvivioIOTManager.DeviceGetPairingTokenListener() {
                        @Override
                        public void onDeviceGetPairingTokenDone(boolean ok, DeviceParingInfo pairingInfo, String errInfo) {
                            listener.onDeviceGetPairingTokenDone(ok, pairingInfo, null);
                        }
                    }, account, myApplication.this.sessionToken);
                } else {
                    myApplication.this.sessionToken = null;
                    listener.onDeviceGetPairingTokenDone(false, null, null);
                }
            }
        });
    }

    /**
     * A positive count makes the connectivity receiver start MQTTService on reconnect;
     * addPendingCount also accepts negative amounts.
     */
    private int pendingCount = 0;
    private NotificationCompat.Builder mNotifyBuilder = null;
    public void addPendingCount(int cnt){
        pendingCount += cnt;
    }

    public int getPendingCount(){
        return pendingCount;
    }

    private int callCount=0;
    /**
     * Reuses one builder and one notification id, so each call replaces the previous notification
     * while badgeCount still rises. For example, three calls leave one notification and a badge of
     * 3. Its tap intent opens ActivityLauncher; FLAG_ONE_SHOT makes it usable once and
     * FLAG_UPDATE_CURRENT refreshes the existing one. Any exception is swallowed.
     */
    public void sendNotification(String deviceName, String msg) {
        try{
            Log.v("myApplication", "sendNotification "+msg);
            Intent intent = new Intent(this, ActivityLauncher.class);
            intent.setAction(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_ONE_SHOT);
            Calendar cal =  Calendar.getInstance() ;
            if (mNotifyBuilder== null) {

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                }
                mNotifyBuilder =
                        new NotificationCompat.Builder(getApplicationContext())
                                .setSmallIcon(R.drawable.ic_notification)
                                .setColor(ContextCompat.getColor(this, R.color.colorAccent))
                                .setAutoCancel(true)
                                .setDefaults(Notification.DEFAULT_ALL);
            }
            mNotifyBuilder.setContentIntent(pendingIntent);
            mNotifyBuilder.setContentTitle(deviceName);
            mNotifyBuilder.setContentText(msg);
            mNotifyBuilder.setWhen(cal.getTimeInMillis());
            NotificationManager notificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.notify(R.layout.activity_activity, mNotifyBuilder.build());
            badgeCount++;
            me.leolin.shortcutbadger.c.a(this, badgeCount);
        } catch(Exception ex){

        }
    }

    /**
     * Cancels the same notification id that sendNotification uses; badgeCount is reset before the
     * try, so it stays 0 even when the cancel throws.
     */
    public void clearBadge() {
        badgeCount = 0;
        try{
            NotificationManager notificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancel(R.layout.activity_activity);
            me.leolin.shortcutbadger.c.a(this);
       } catch(Exception e){

       }
    }

    /**
     * 0 while no login has succeeded in this process (or after clearState), else 1.
     */
    public int getLoginState() {
        return authToken != null ? 1 : 0;
    }

    /**
     * Setting a non-null token makes requestToken answer immediately without logging in.
     */
    public void setAuthToken(String token) {
        authToken = token;
    }

    public void setSessionToken(String token) {
        sessionToken = token;
    }

    /**
     * The learned IR commands of the account's routers, keyed by router mac.
     */
    public HashMap<String, List<ActionInfo>> getIrCache() {
        // Returns LearnedIRService's static map itself, so changes to it are shared.
        return LearnedIRService.commandCache;
    }

    /**
     * Asks MQTTService to query the device's current state: level and colour for lamps, humidity
     * and temperature for the leak and climate sensors, battery for door and motion sensors, and
     * on/off for the rest.
     */
    public void refreshDevice(DeviceInfo dev) {
        // DeviceInfo travels as an intent extra, so it is serialized and the service works on its
        // own copy. A state not listed, such as 6, falls to the on/off query.
        String cmd;
        switch (dev.state) {
            case 1:
            case 2:
                cmd = "cmd_query_lamplevelcolor";
                break;
            case 5:
            case 7:
                cmd = "cmd_query_leak";
                break;
            case 0:
            case 3:
                cmd = "cmd_query_battery";
                break;
            default:
                cmd = "cmd_query_iotonoff";
                break;
        }
        Intent intent = new Intent(this, MQTTService.class);
        intent.putExtra("cmd", cmd);
        intent.putExtra("iot", dev);
        startService(intent);
    }

    /**
     * Empties the live list before dropping it, so holders of the old reference see no devices.
     * The saved JSON stays in prefs, so the next getThings reparses it.
     */
    public void clearState(){
        authToken = null;
        sessionToken = null;
        getThings().clear();
        things = null;
    }

    /**
     * Created with no explicit Looper, so it uses the looper of the thread that builds the
     * application. Message 0 reloads the rules, then records a rule event for each pending rule
     * name and removes it. Other message codes are ignored.
     */
    public Handler handler=new Handler(){
        public void handleMessage(Message msg) {
            switch (msg.what){
                case 0:
                    RuleManager manager = new RuleManager();
                    String payload = (String) msg.obj;
                    try {
                        manager.loadRules(false, new RuleManager.RuleListCallback() {
                            @Override
                            public void onResult(boolean ok, List<com.zenvivio.smartrouter2.topic.ItemInfo> rules) {
                                if(ok) {
                                    // Removing through the iterator lets entries be dropped during
                                    // the walk without a concurrent modification error.
                                    Iterator entries = pendingRules.entrySet().iterator();
                                    while (entries.hasNext()) {
                                        Map.Entry entry = (Map.Entry) entries.next();
                                        String ruleName = (String) entry.getKey();
                                        isRuleEnabled(ruleName);
                                        entries.remove();
                                    }
                                }
                            }
                        });
                    } catch (Exception ex) {
                    }
                    break;
            }
        }
    };

    /**
     * type 0, 1 and 2 map to event types 17, 18 and 19. The event is inserted only when
     * eventType is non-negative.
     */
    public void saveRuleEvent(ItemInfo rule) {
        EventInfo event = new EventInfo();
        // The rule's start time becomes the event value, and title is a fixed placeholder.
        event.roomName = String.valueOf(rule.startTime);
        event.title = "n/a";
        Log.v("myApplication", "SaveRuleEvent "+rule.title);
        switch(rule.device.type){
            case 0:
                event.eventType = 17;
                break;
            case 1:
                event.eventType = 18;
                break;
            case 2:
                event.eventType = 19;
                break;
        }
        if(event.eventType >= 0) {
            database.insertEvent(this, event);
        }
    }

    public String getFirebaseToken(){
        // Returns an empty string when no token has been saved.
        return prefs.getString("smartrouter2_firebasetoken", "");
    }

    public void saveFirebaseToken(String token) {
        SharedPreferences.Editor e = prefs.edit();
        e.putString("smartrouter2_firebasetoken", token);
        e.commit();
    }

    @Override
    public void onCreate() {
        // Order matters: instance and the crash handler come first so later steps and callbacks
        // can use them, and prefs and database must be set before any method that reads them.
        super.onCreate();
        instance = this;
        Thread.setDefaultUncaughtExceptionHandler(new com.zenvivio.smartrouter2.util.CrashHandler());
        isTablet = getResources().getBoolean(R.bool.is_tablet);
        prefs = getSharedPreferences("smartrouter2", MODE_PRIVATE);
        registerNetworkReceiver();
        ZenvivioIOTManager.getInstance().init(false, "", "");
        database = SmartRouterDatabase.getInstance(this);
        // Appends five port numbers in the order 554, 80, 9091, 9001, 445.
        ports.add(554);ports.add(80);ports.add(9091);ports.add(9001);ports.add(445);
    }
}

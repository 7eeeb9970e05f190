/*
 * Keeps one long-running publish/subscribe connection for the signed-in account and relays
 * commands and device reports between the app and its routers, over topics built from each
 * router's MAC. onCreate checks the stored login, fetches a token and connects. requestRouterList,
 * reached from onStartCommand or the six-hour reconnect, queues router MACs in topicQueue, and
 * commandHandler message 1 subscribes them one at a time, starting LearnedIRService once the queue
 * is empty. Start intents carrying a cmd wait in intentQueue, and message 3 drains them once a
 * client exists, turning each known command into a publish that runs on the CloudThread handler.
 * Incoming zigbee and IR messages are split by topic segment into state records, stored events, or
 * results for one-shot listeners that the public request methods set before they publish.
 */
package com.zenvivio.smartrouter2.manager;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import com.zenvivio.liborbwebiot.ZenvivioIOTManager;
import com.zenvivio.smartrouter2.myApplication;
import com.zenvivio.smartrouter2.topic.ActionInfo;
import com.zenvivio.smartrouter2.topic.DeviceInfo;
import com.zenvivio.smartrouter2.topic.EventInfo;
import com.zenvivio.smartrouter2.topic.RouterInfo;
import com.zenvivio.smartrouter2.topic.TopicDetails;
import com.zenvivio.smartrouter2.util.UiUtils;
import com.philips.lighting.hue.sdk.utilities.PHUtilities;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * State below is read and written from commandHandler, the CloudThread handler and messenger
 * callbacks with no locking, so changes must keep the existing checks of destroyed, connecting and
 * messengerClient in the places where they are now.
 */
public class MQTTService extends Service {

    /**
     * Static so other components can read it. It is cleared whenever routers are queued for
     * subscription and set again just before LearnedIRService is started.
     */
    public static boolean learnedIrRunning = false;
    /**
     * Handle returned by MessengerCreate on success. Null means not connected, and the queue
     * drains and the pairing, listing and learn requests check it or wait for it.
     */
    private Object messengerClient = null;
    /**
     * Maps a router MAC to its zigbee topic for each subscription the library confirmed. The
     * subscription pump uses it to skip a MAC that is already done, and it is emptied together
     * with the connection.
     */
    private HashMap<String, String> subscribedTopics = new HashMap<>();
    /**
     * Maps a router MAC to its IR topic. It is filled on a successful IR subscription and cleared
     * in releaseMessenger.
     */
    private HashMap<String, String> irSubscribedTopics = new HashMap<>();
    /**
     * Credentials read from prefs in onCreate. They are passed to MessengerCreate and reused as
     * key and label whenever a session token is needed for a device list.
     */
    private String account;
    private String password;
    private SharedPreferences prefs = null;
    /**
     * instanceCount counts every onCreate in the process, and instanceId keeps this instance's
     * number. connectMessenger appends the number to the token to form the client id, so a
     * recreated service connects under a different id.
     */
    public static int instanceCount = 0;
    public int instanceId = 0;

    private String pendingLabel = null;
    private boolean ready = false;
    /**
     * connecting blocks a second MessengerCreate until the first one reports back. destroyed makes
     * late callbacks and handler messages do nothing after onDestroy.
     */
    private boolean connecting = false;
    private boolean destroyed = false;
    /**
     * Set while a requestRouterList started from onStartCommand is running, so repeated plain
     * starts do not launch overlapping fetches. Each outcome of requestRouterList clears it.
     */
    boolean fetchingDevices = false;

    /**
     * Returns the running instance to clients bound in the same process, which then call the
     * public request methods directly.
     */
    public class LocalBinder extends Binder {
        public MQTTService getService() {
            return MQTTService.this;
        }
    }

    /**
     * CloudThread runs the posted publish Runnables. It is created in onCreate after the token
     * request has been sent, and quit in onDestroy.
     */
    private HandlerThread cloudThread;
    private Handler cloudHandler;
    private final IBinder binder = new LocalBinder();
    /**
     * Each queue holds at most 1024 entries, and put blocks when it is full. topicQueue carries
     * router MACs waiting to be subscribed; intentQueue carries start intents that have a cmd
     * extra.
     */
    private BlockingQueue topicQueue = new ArrayBlockingQueue(1024);
    private BlockingQueue intentQueue = new ArrayBlockingQueue(1024);
    /**
     * Static guard so that only one uploadToken chain runs at a time. Each completion path of that
     * chain resets it.
     */
    public static boolean tokenUploading = false;


    /**
     * Fetches a session token for the stored account, then hands the push token and session token
     * to IotManager. The token is saved locally only after the upload succeeds, so a failed upload
     * keeps the old value and the next call tries again.
     */
    public static void uploadToken(final String token, final SharedPreferences prefs) {
        if (tokenUploading) {
            Log.v("MQTTService", "SetToken2Cloud in progress: ");
            return;
        }

        // Skips the upload when the new token equals the one already saved. An empty saved token
        // never matches, so the first token is sent.
        String oldToken = myApplication.getInstance().getFirebaseToken();
        if (!oldToken.isEmpty() && oldToken.equals(token)) {
            return;
        }

        tokenUploading = true;

        // The label used for the session token is the stored password.
        String account = prefs.getString("smartrouter2_account", null);
        String label = prefs.getString("smartrouter2_password", null);

        boolean isKeepLogin = prefs.getBoolean("smartrouter2_keelplogin", false);


        TopicDetails details = new TopicDetails();
        details.label = label;
        details.key = account;

        AccountManager.getInstance().getSessionToken(details, new AccountManager.SessionTokenCallback() {

            @Override
            public void onResult(boolean ok, String sessionToken) {
                if (ok) {
                    IotManager.getInstance().setFirebaseToken(token, AccountManager.clientKey,
                            sessionToken, new IotManager.StatusCallback() {

                                @Override
                                public void onResult(boolean ok, String reason) {
                                    tokenUploading = false;
                                    if (ok) {
                                        myApplication.getInstance().saveFirebaseToken(token);
                                    }
                                }

                            });
                } else {
                    tokenUploading = false;
                }

            }
        });
    }


    /**
     * Created on the thread that constructs the service, this handler runs three timers keyed by
     * message code: 1 subscribes the next queued router, 2 reconnects with a new token, and 3
     * dispatches the next queued command intent. For codes 1 and 3, removeMessages before each
     * send keeps at most one message pending.
     */
    private Handler commandHandler = new Handler() {

        public void handleMessage(android.os.Message msg) {
            // After onDestroy, every message is dropped here, including one that was already
            // queued.
            if (destroyed) {
                return;
            }

            if (msg.what == 1) {

                // An empty queue means every router has been handled, so the IR helper service is
                // started. This is also where the pump ends.
                if (topicQueue.size() == 0) {
                    startLearnedIrService();
                    return;
                }

                // Not connected yet: check again in 3 s while the network is up, or in 20 s when
                // it is down. The MAC stays in the queue.
                if (messengerClient == null) {

                    if (UiUtils.isNetworkConnected(MQTTService.this)) {
                        commandHandler.removeMessages(1);
                        commandHandler.sendEmptyMessageDelayed(1, 3000);
                    } else {
                        commandHandler.removeMessages(1);
                        commandHandler.sendEmptyMessageDelayed(1, 20000);
                    }

                    return;
                }

                try {
                    String topic = (String) topicQueue.take();
                    final String iotTopic = String.format("/asrock/x10/%s/zigbee/#", topic);
                    // A MAC that is already subscribed is taken off the queue and the pump moves
                    // on 500 ms later. A new MAC is subscribed on both topic trees, and the zigbee
                    // subscription's done callback schedules the next step.
                    if (subscribedTopics.get(topic) != null) {
                        commandHandler.removeMessages(1);
                        commandHandler.sendEmptyMessageDelayed(1, 500);
                        return;
                    }

                    subscribeIotTopics(topic);
                    subscribeIrTopics(topic);

                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

            } else if (msg.what == 2) {
                // Periodic reconnect. The client, both queues and the subscription maps are
                // released, and the cached auth token is cleared before a token is requested
                // again.
                releaseMessenger();
                myApplication.getInstance().authToken = null;

                myApplication.getInstance().requestToken(new myApplication.TokenCallback() {

                    @Override
                    public void onToken(boolean ok, String token, int refresh) {
                        if (ok) {
                            // Reconnect with a fresh token every six hours.
                            commandHandler.sendEmptyMessageDelayed(2, 6 * 3600 * 1000);
                            connectMessenger(token);

                            // releaseMessenger emptied topicQueue and the subscription maps, so
                            // the routers are queued again and the new client resubscribes to
                            // them.
                            requestRouterList();

                        } else {
                            // A failed token request ends the service.
                            MQTTService.this.stopSelf();
                        }
                    }

                });


            } else if (msg.what == 3) {

                // Message 3 takes one intent per run. Without a client it retries in 3 s only
                // while the network is connected. When offline nothing is rescheduled, and the
                // queue waits until the next onStartCommand schedules a drain.
                if (!intentQueue.isEmpty()) {
                    if (messengerClient == null) {
                        if (UiUtils.isNetworkConnected(MQTTService.this)) {
                            scheduleIntentDispatch(3000);
                        }
                    } else {
                        try {
                            Intent intent = (Intent) intentQueue.take();
                            dispatchCommand(intent);
                            if (!intentQueue.isEmpty()) {
                                // If intents remain, the next one is dispatched 100 ms later
                                // instead of in a loop, which frees the handler thread between
                                // commands.
                                scheduleIntentDispatch(100);
                            }
                        } catch (Exception e) {
                            // On any failure, including a missing cmd extra, the error is logged
                            // and the taken intent is lost. No further drain is scheduled from
                            // this path.
                            Log.e("MQTTService", "Handle ActionQueue Error: " + e.toString());
                        }

                    }
                }
            }
        }

        ;
    };

    /**
     * Replaces any pending code-3 message, so only one drain timer exists at a time.
     */
    private void scheduleIntentDispatch(int delayed) {
        commandHandler.removeMessages(3);
        commandHandler.sendEmptyMessageDelayed(3, delayed);
    }

    /**
     * Maps the cmd extra to one publish. Device commands need the serialized iot extra; IR
     * commands also need the router extra with a MAC. An unknown cmd or a missing extra does
     * nothing.
     */
    private void dispatchCommand(Intent intent) {
        String cmd = intent.getStringExtra("cmd");

        if (cmd.equals("cmd_list_iot")) {
            requestDeviceList();
        } else if (cmd.equals("cmd_turn_on")) {
            DeviceInfo iot = (DeviceInfo) intent.getSerializableExtra("iot");
            if (iot != null) {
                publishTurnOn(iot);
            }

        } else if (cmd.equals("cmd_turn_off")) {
            DeviceInfo iot = (DeviceInfo) intent.getSerializableExtra("iot");
            if (iot != null) {
                publishTurnOff(iot);
            }

        } else if (cmd.equals("cmd_level")) {
            DeviceInfo iot = (DeviceInfo) intent.getSerializableExtra("iot");
            if (iot != null) {
                publishLevel(iot);
            }

        } else if (cmd.equals("cmd_color")) {
            DeviceInfo iot = (DeviceInfo) intent.getSerializableExtra("iot");
            if (iot != null) {
                publishColor(iot);
            }

        } else if (cmd.equals("ircmd_fire")) {
            ActionInfo learn = (ActionInfo) intent.getSerializableExtra("IRLearnItem");
            final RouterInfo router = (RouterInfo) intent.getSerializableExtra(RouterInfo.TAG);
            if (learn != null && router != null && router.mac != null) {
                publishIrFire(router, learn);
            }

        } else if (cmd.equals("ircmd_test")) {
            ActionInfo learn = (ActionInfo) intent.getSerializableExtra("IRLearnItem");
            final RouterInfo router = (RouterInfo) intent.getSerializableExtra(RouterInfo.TAG);
            if (learn != null && router != null && router.mac != null) {
                publishIrTest(router, learn);
            }
        } else if (cmd.equals("ircmd_clear")) {
            ActionInfo learn = (ActionInfo) intent.getSerializableExtra("IRLearnItem");
            final RouterInfo router = (RouterInfo) intent.getSerializableExtra(RouterInfo.TAG);
            if (learn != null && router != null && router.mac != null) {
                publishIrClear(router, learn);
            }
        } else if (cmd.equals("ircmd_save")) {
            ActionInfo learn = (ActionInfo) intent.getSerializableExtra("IRLearnItem");
            final RouterInfo router = (RouterInfo) intent.getSerializableExtra(RouterInfo.TAG);
            if (learn != null && router != null && router.mac != null) {
                // Save is posted before setname on the same single-thread handler, so the save
                // publish goes out first.
                publishIrSave(router, learn);
                publishIrSetname(router, learn);
            }
        } else if (cmd.equals("ircmd_setname")) {
            ActionInfo learn = (ActionInfo) intent.getSerializableExtra("IRLearnItem");
            final RouterInfo router = (RouterInfo) intent.getSerializableExtra(RouterInfo.TAG);
            if (learn != null && router != null && router.mac != null) {
                publishIrSetname(router, learn);
            }
        } else if (cmd.equals("ircmd_sendir")) {
            String irInfo = intent.getStringExtra("IRInfo");
            final RouterInfo router = (RouterInfo) intent.getSerializableExtra(RouterInfo.TAG);
            if (irInfo != null && router != null && router.mac != null) {
                // The IRInfo string is inserted into the topic unchanged.
                publishIrSend(router, irInfo);
            }
        } else if (cmd.equals("cmd_query_iotonoff")) {
            DeviceInfo iot = (DeviceInfo) intent.getSerializableExtra("iot");
            if (iot != null) {
                queryOnOff(iot);
            }
        } else if (cmd.equals("cmd_query_battery")) {
            DeviceInfo iot = (DeviceInfo) intent.getSerializableExtra("iot");
            if (iot != null) {
                queryBattery(iot);
            }
        } else if (cmd.equals("cmd_query_leak")) {
            DeviceInfo iot = (DeviceInfo) intent.getSerializableExtra("iot");
            if (iot != null) {
                queryHumidityTemperature(iot);
            }
        } else if (cmd.equals("cmd_query_lamplevelcolor")) {
            DeviceInfo iot = (DeviceInfo) intent.getSerializableExtra("iot");
            if (iot != null) {
                queryLampLevelColor(iot);
            }
        } else if (cmd.equals("cmd_siren_start")) {
            DeviceInfo iot = (DeviceInfo) intent.getSerializableExtra("iot");
            if (iot != null) {
                publishSirenStart(iot);
            }
        } else if (cmd.equals("cmd_siren_stop")) {
            DeviceInfo iot = (DeviceInfo) intent.getSerializableExtra("iot");
            if (iot != null) {
                publishSirenStop(iot);
            }
        }
    }

    /**
     * Queues the MAC of each router whose model type is 1; no other router is subscribed. The pump
     * starts 500 ms later and replaces any step already pending.
     */
    private void subscribeDevices(List<RouterInfo> dList) {
        for (final RouterInfo d : dList) {

            if (d.getModelType() != 1) {
                continue;
            }

            try {
                learnedIrRunning = false;
                // put blocks when 1024 MACs are already waiting.
                topicQueue.put(d.mac);

            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        commandHandler.removeMessages(1);
        commandHandler.sendEmptyMessageDelayed(1, 500);

    }

    private void subscribeIotTopics(final String mac) {
        // The trailing # wildcard covers every zigbee topic under this router: events, pair
        // events, list replies and cmd topics.
        final String iotTopic = String.format("/asrock/x10/%s/zigbee/#", mac);
        ZenvivioIOTManager.getInstance().MessengerSubscribe(messengerClient,
                iotTopic, new ZenvivioIOTManager.MessengerSubscribeListener() {

                    @Override
                    public void onSubscribeDone(boolean ok, String reason) {
                        // The pump continues whether or not the subscription succeeded: it takes
                        // the next MAC 500 ms later, or starts LearnedIRService once the queue is
                        // empty. A MAC that failed is not retried.
                        if (ok) {
                            subscribedTopics.put(mac, iotTopic);
                        }

                        if (topicQueue.size() != 0) {
                            commandHandler.removeMessages(1);
                            commandHandler.sendEmptyMessageDelayed(1, 500);
                        } else {
                            startLearnedIrService();
                        }
                    }

                    @Override
                    public void onMessageArrived(String topic, String message) {

                        if (topic == null || message == null) {
                            return;
                        }

                        final String payload = message.trim();
                        // Topic layout: /asrock/x10/<mac>/zigbee/<kind>/<device or action>/<cluster>/<attribute>
                        String[] strs = topic.split("/");
                        // The leading slash makes strs[0] empty, so a topic needs seven segments
                        // before strs[6] can be read. handleIotEvent and the cmd branch below
                        // check for nine before they read strs[7] and strs[8].
                        if (strs == null || strs.length < 7) {
                            return;
                        }

                        String mac = strs[3];
                        // Messages for a MAC that is not in the app's router list are ignored.
                        final RouterInfo d = myApplication.getInstance().getRouterByMac(mac);
                        if (d == null) {
                            return;
                        }

                        // A listed reply, whatever the kind segment, is handled only while
                        // listDevices has set countListener. It first fetches a session token with
                        // the stored account and password. Replies to requestDeviceList therefore
                        // count only when a listener is waiting.
                        if (strs[6].equals("listed") && countListener != null) {
                            TopicDetails details = new TopicDetails();
                            details.label = password;
                            details.key = account;

                            AccountManager.getInstance().getSessionToken(details,
                                    new AccountManager.SessionTokenCallback() {

                                        @Override
                                        public void onResult(boolean ok, String sessionToken) {
                                            if (ok) {
                                                handleIotList(d, payload, sessionToken);
                                            }
                                        }
                                    });
                        }

                        if (strs[5].equals("event")) {
                            handleIotEvent(d, strs, payload);
                        }

                        // Pair events reach handlePairEvent only while pairCallback is set.
                        if (strs[5].equals("pairevent") && pairCallback != null) {
                            handlePairEvent(d, strs, payload);
                        }

                        // cmd payloads containing Rule are passed over. A cmd topic ending in
                        // 0x0300/0x07, the shape publishColor sends when state is not 2, carries
                        // the decimal colorValue as its payload. That value is recorded as the
                        // lamp color of the device named in strs[6].
                        if (strs.length >= 9 && (strs[5].equals("cmd")) && payload.contains("Rule")) {
                        } else if (strs.length >= 9 && (strs[5].equals("cmd"))
                                && strs[7].equals("0x0300") && strs[8].equals("0x07")) {

                            final DeviceInfo iot = myApplication.getInstance().getDeviceByZbId(strs[6]);
                            Integer temperature = null;

                            try {
                                // A non-numeric payload is only logged and leaves temperature
                                // null, so nothing is recorded.
                                temperature = Integer.valueOf(payload);
                            } catch (Exception e) {
                                Log.v("MQTTService", e.toString());
                            }

                            if (iot != null && temperature != null) {
                                myApplication.getInstance().recordLampColor(iot, temperature.intValue());
                            }
                        }


                    }
                });
    }

    private void subscribeIrTopics(final String mac) {
        // Same pattern for the IR tree. Replies are routed by strs[6] to the pending list, learn
        // or name handlers, and a saved event is broadcast as x10.ir.saved.
        final String irTopic = String.format("/asrock/x10/%s/ir/#", mac);
        ZenvivioIOTManager.getInstance().MessengerSubscribe(messengerClient,
                irTopic, new ZenvivioIOTManager.MessengerSubscribeListener() {

                    @Override
                    public void onMessageArrived(String topic, String message) {

                        if (topic == null || message == null) {
                            return;
                        }

                        // The message is trimmed before the handlers parse it as JSON.
                        message = message.trim();

                        String strs[] = topic.split("/");
                        if (strs == null || strs.length < 7) {
                            return;
                        }

                        String mac = strs[3];
                        final RouterInfo d = myApplication.getInstance().getRouterByMac(mac);
                        if (d == null) {
                            Log.v("MQTTService", "onMessageArrived: router not exists. " + mac);
                            return;
                        }

                        // Only event topics are used here. The length checks repeat the guard
                        // above.
                        if (strs.length > 5 && strs[5].equals("event")) {

                            // Listed and getname replies both need irListCallback. A getname reply
                            // that arrives after irHandler has delivered the list and cleared the
                            // listener is dropped.
                            if (strs.length > 6 && strs[6].equals("listed") && irListCallback != null) {

                                handleIrList(d, message);

                            } else if (strs.length > 6 && strs[6].equals("learned")
                                    && irLearnCallback != null) {

                                handleIrLearn(d, message);

                            } else if (strs.length > 6 && strs[6].equals("getname")
                                    && irListCallback != null) {

                                handleIrGetname(d, message);

                            } else if (strs.length > 6 && strs[6].equals("saved")) {

                                Intent intent = new Intent("x10.ir.saved");
                                MQTTService.this.sendBroadcast(intent);

                            }
                        }
                    }

                    @Override
                    public void onSubscribeDone(boolean ok, String reason) {
                        // IR subscription results only fill irSubscribedTopics and do not drive
                        // the pump; only the zigbee result does.
                        if (ok) {
                            irSubscribedTopics.put(mac, irTopic);
                        }
                    }

                });
    }



    /**
     * Device publishes run on CloudThread. Each looks up the router by the device's routerIndex
     * and drops the command when no router matches. The topic carries the device location,
     * cluster, command and argument; here the body is fixed text.
     */
    private void publishTurnOn(final DeviceInfo item) {
        cloudHandler.post(new Runnable() {
            @Override
            public void run() {
                RouterInfo router = myApplication.getInstance().getRouterByType(item.routerIndex);
                if (router != null) {
                    final String topic = String
                            .format("/asrock/x10/%s/zigbee/cmd/%s/0x0006/0x01/0x00",
                                    router.mac, item.location);
                    ZenvivioIOTManager.getInstance().MessengerPublish(messengerClient, topic,
                            "android action:turn on");
                }
            }
        });
    }

    /**
     * The query topic ends at the attribute. handleStateReport reads event topics with this same
     * cluster and attribute pair.
     */
    private void queryOnOff(final DeviceInfo item) {
        cloudHandler.post(new Runnable() {
            @Override
            public void run() {
                RouterInfo router = myApplication.getInstance().getRouterByType(item.routerIndex);

                if (router != null) {
                    final String topic = String
                            .format("/asrock/x10/%s/zigbee/cmd/%s/0x0006/0x0000", router.mac,
                                    item.location);

                    ZenvivioIOTManager.getInstance().MessengerPublish(messengerClient, topic,
                            "query on-off");
                }
            }
        });
    }

    /**
     * brightness is written as two hex digits followed by four zeros. For example, 128 gives
     * 0x800000 and 5 gives 0x050000; values from 0 to 255 fill the two digits exactly.
     */
    private void publishLevel(final DeviceInfo item) {
        cloudHandler.post(new Runnable() {
            @Override
            public void run() {
                RouterInfo router = myApplication.getInstance().getRouterByType(item.routerIndex);
                if (router != null) {
                    final String topic = String.format(
                            "/asrock/x10/%s/zigbee/cmd/%s/0x0008/0x00/0x%02x0000", router.mac,
                            item.location, item.brightness);
                    ZenvivioIOTManager.getInstance().MessengerPublish(messengerClient, topic,
                            "android action:level control");
                }
            }
        });
    }

    /**
     * Battery query. handleStateReport decodes the matching report with Integer.decode.
     */
    private void queryBattery(final DeviceInfo item) {
        cloudHandler.post(new Runnable() {
            @Override
            public void run() {
                RouterInfo router = myApplication.getInstance().getRouterByType(item.routerIndex);

                if (router != null) {
                    final String topic = String
                            .format("/asrock/x10/%s/zigbee/cmd/%s/0x0001/0x0020", router.mac,
                                    item.location);

                    ZenvivioIOTManager.getInstance().MessengerPublish(messengerClient, topic,
                            "query battery");
                }
            }
        });
    }

    /**
     * Sends two queries back to back, one per attribute pair. handleStateReport reads both replies
     * as hex divided by 100.
     */
    private void queryHumidityTemperature(final DeviceInfo item) {
        cloudHandler.post(new Runnable() {
            @Override
            public void run() {
                RouterInfo router = myApplication.getInstance().getRouterByType(item.routerIndex);

                if (router != null) {
                    String topic = String.format("/asrock/x10/%s/zigbee/cmd/%s/0x0405/0x0000",
                            router.mac, item.location);

                    ZenvivioIOTManager.getInstance().MessengerPublish(messengerClient, topic,
                            "query Humidity");

                    topic = String.format("/asrock/x10/%s/zigbee/cmd/%s/0x0402/0x0000", router.mac,
                            item.location);

                    ZenvivioIOTManager.getInstance().MessengerPublish(messengerClient, topic,
                            "query Temperature");
                }
            }
        });
    }

    /**
     * Sends three queries. handleStateReport routes the replies to recordColorLevel, recordNoop
     * and recordUnused.
     */
    private void queryLampLevelColor(final DeviceInfo item) {
        cloudHandler.post(new Runnable() {
            @Override
            public void run() {
                RouterInfo router = myApplication.getInstance().getRouterByType(item.routerIndex);

                if (router != null) {
                    String topic = String.format("/asrock/x10/%s/zigbee/cmd/%s/0x0008/0x0000",
                            router.mac, item.location);

                    ZenvivioIOTManager.getInstance().MessengerPublish(messengerClient, topic,
                            "query Lamp Level");

                    topic = String.format("/asrock/x10/%s/zigbee/cmd/%s/0x0300/0x0003", router.mac,
                            item.location);

                    ZenvivioIOTManager.getInstance().MessengerPublish(messengerClient, topic,
                            "query Lamp Color X");

                    topic = String.format("/asrock/x10/%s/zigbee/cmd/%s/0x0300/0x0004", router.mac,
                            item.location);

                    ZenvivioIOTManager.getInstance().MessengerPublish(messengerClient, topic,
                            "query Lamp Color Y");
                }
            }
        });
    }

    private void publishTurnOff(final DeviceInfo item) {
        cloudHandler.post(new Runnable() {
            @Override
            public void run() {
                RouterInfo router = myApplication.getInstance().getRouterByType(item.routerIndex);

                if (router != null) {
                    final String topic = String
                            .format("/asrock/x10/%s/zigbee/cmd/%s/0x0006/0x00/0x00",
                                    router.mac, item.location);
                    ZenvivioIOTManager.getInstance().MessengerPublish(messengerClient, topic,
                            "android action:turn off");
                }
            }
        });
    }

    /**
     * Starts the siren and records custom state 1 at once, without waiting for a reply.
     * publishSirenStop records 0 the same way.
     */
    private void publishSirenStart(final DeviceInfo item) {
        cloudHandler.post(new Runnable() {
            @Override
            public void run() {
                RouterInfo router = myApplication.getInstance().getRouterByType(item.routerIndex);
                if (router != null) {
                    String topic = String.format(
                            "/asrock/x10/%s/zigbee/cmd/%s/0x0502/0x00/0x13000A", router.mac,
                            item.location);
                    ZenvivioIOTManager.getInstance().MessengerPublish(messengerClient, topic,
                            "android action:siren start");

                    myApplication.getInstance().recordCustom(item, 1);
                }
            }
        });

    }

    private void publishSirenStop(final DeviceInfo item) {
        cloudHandler.post(new Runnable() {
            @Override
            public void run() {
                RouterInfo router = myApplication.getInstance().getRouterByType(item.routerIndex);
                if (router != null) {
                    String topic = String.format(
                            "/asrock/x10/%s/zigbee/cmd/%s/0x0502/0x00/0x000000", router.mac,
                            item.location);
                    ZenvivioIOTManager.getInstance().MessengerPublish(messengerClient, topic,
                            "android action:siren stop");

                    myApplication.getInstance().recordCustom(item, 0);
                }
            }
        });
    }

    /**
     * With state 2, colorValue is sent directly as four hex digits plus four zeros on attribute
     * 0x0A, so 370 becomes 0x01720000. Otherwise PHUtilities.calculateXY gives x and y, each
     * scaled by 65279 and written as four hex digits: x 0.5 and y 0.25 give 32639 and 16319, so
     * the argument is 0x7f7f3fbf0000. In both cases the body is the decimal colorValue.
     */
    private void publishColor(final DeviceInfo item) {
        cloudHandler.post(new Runnable() {
            @Override
            public void run() {
                RouterInfo router = myApplication.getInstance().getRouterByType(item.routerIndex);
                if (router == null) {
                    return;
                }

                if (item.state == 2) {

                    String temp = String.format("0x%04x0000", item.colorValue);
                    String topic = String.format("/asrock/x10/%s/zigbee/cmd/%s/0x0300/0x0A/%s",
                            router.mac, item.location, temp);
                    ZenvivioIOTManager.getInstance().MessengerPublish(messengerClient, topic,
                            String.valueOf(item.colorValue));
                } else {
                    float xy[] = PHUtilities.calculateXY(item.colorValue, item.firmwareVersion);
                    float x = xy[0];
                    float y = xy[1];
                    int cieX = (int) (x * 65279.0f);
                    int cieY = (int) (y * 65279.0f);

                    String color = String.format("%04x%04x0000", cieX, cieY);
                    String topic = String.format("/asrock/x10/%s/zigbee/cmd/%s/0x0300/0x07/0x%s",
                            router.mac, item.location, color);
                    ZenvivioIOTManager.getInstance().MessengerPublish(messengerClient, topic,
                            String.valueOf(item.colorValue));
                }
            }
        });
    }

    /**
     * IR channel topics give the channel as 0x plus two upper-case hex digits: level 3 gives 0x03
     * and level 10 gives 0x0A. command is appended as the new name.
     */
    private void publishIrSetname(final RouterInfo router, final ActionInfo item) {
        cloudHandler.post(new Runnable() {
            @Override
            public void run() {
                final String topic = String.format("/asrock/x10/%s/ir/cmd/setname/%s/%s",
                        router.mac, String.format("0x%02X", item.level), item.command);
                ZenvivioIOTManager.getInstance().MessengerPublish(messengerClient, topic,
                        "android action:IR Setname");
            }
        });
    }

    /**
     * channel is the raw id string from the listed reply and is not reformatted, so getname uses
     * whatever form the router sent.
     */
    private void publishIrGetname(final String mac, final String channel) {
        cloudHandler.post(new Runnable() {
            @Override
            public void run() {
                final String topic = String.format("/asrock/x10/%s/ir/cmd/getname/%s", mac, channel);
                ZenvivioIOTManager.getInstance().MessengerPublish(messengerClient, topic,
                        "android action:IR Getname");
            }
        });
    }




    /**
     * Binding only hands out the instance; connection setup happens in onCreate.
     */
    @Override
    public IBinder onBind(Intent intent) {
        Log.i("MQTTService", "onBind");

        return binder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Log.i("MQTTService", "onUnbind");
        return super.onUnbind(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // The first instance in the process gets id 0.
        instanceId = instanceCount++;
        prefs = this.getSharedPreferences("smartrouter2", Context.MODE_PRIVATE);
        account = prefs.getString("smartrouter2_account", null);
        password = prefs.getString("smartrouter2_password", null);

        boolean isKeepLogin = prefs.getBoolean("smartrouter2_keelplogin", false);

        // The service stops at once unless stay-logged-in is set and the app reports a non-zero
        // login state. Stored credentials are also required. ready stays false on these paths, so
        // onStartCommand ignores any commands.
        if (!isKeepLogin || myApplication.getInstance().getLoginState() == 0) {
            stopSelf();
            return;
        }


        if (account == null || password == null) {
            stopSelf();
            return;
        }


        // The first connect only connects and arms the six-hour reconnect timer. Routers are
        // queued later by requestRouterList.
        myApplication.getInstance().requestToken(new myApplication.TokenCallback() {

            @Override
            public void onToken(boolean ok, String token, int refresh) {
                if (ok) {
                    commandHandler.sendEmptyMessageDelayed(2, 6 * 3600 * 1000);
                    connectMessenger(token);
                } else {
                    MQTTService.this.stopSelf();
                }
            }

        });

        // cloudHandler must exist before anything is posted to it. ready is set last, so
        // onStartCommand queues work only after that point.
        cloudThread = new HandlerThread("CloudThread");
        cloudThread.start();
        cloudHandler = new Handler(cloudThread.getLooper());
        iotEventHandler = SmartRouterDatabase.getInstance(this);
        ready = true;
    }

    /**
     * Returns value only when the payload is JSON whose status is success and whose value is
     * present and is not the text null in any letter case. Anything else, including unparsable
     * text, gives null.
     */
    private String jsonGetValue(String val) {

        try {
            JSONObject obj = new JSONObject(val);
            String status = UiUtils.optUtf8String("status", obj);
            String value = UiUtils.optUtf8String("value", obj);

            if (status == null || !status.equals("success") || value == null
                    || value.equalsIgnoreCase("null")) {
                return null;
            }
            return value;
        } catch (Exception e) {
            Log.e("MQTTService", "jsonGetVal001: " + e.toString());
        }

        return null;
    }

    /**
     * True when the payload parses as JSON and has a status field, whatever its value.
     * handleIotEvent uses this to skip payloads that are not JSON.
     */
    private boolean hasJsonStatus(String val) {

        try {
            JSONObject obj = new JSONObject(val);
            String status = UiUtils.optUtf8String("status", obj);
            String value = UiUtils.optUtf8String("value", obj);
            if (status != null) {
                return true;
            }
        } catch (Exception e) {
        }

        return false;
    }

    /**
     * One-shot pairing listener. unpairDevice, startPairing and enablePairing set it;
     * notifyPairCallback clears it after delivering a result, and clearPairCallback clears it
     * directly.
     */
    private PairCallback pairCallback = null;

    /**
     * reset and unpaired report success with no device. new builds a DeviceInfo from the JSON: the
     * cluster array becomes one string with a semicolon after each entry, so [0x0000, 0x0006]
     * gives 0x0000;0x0006;. model falls back to name when it is missing or empty, and the device
     * location is the topic segment after new.
     */
    private void handlePairEvent(RouterInfo router, String strs[], String message) {
        if (strs.length < 7) {
            return;
        }

        if (strs[6].equals("reset")) {
            notifyPairCallback(true, null);

        } else if (strs[6].equals("new")) {
            try {
                JSONObject obj = new JSONObject(message);
                JSONArray array = (JSONArray) obj.get("cluster");

                String cluster = "";

                if (array != null && array.length() > 0) {

                    for (int i = 0; i < array.length(); i++) {
                        String c = array.getString(i);

                        if (c != null) {
                            cluster += (c + ";");
                        }
                    }

                }

                DeviceInfo iot = new DeviceInfo();
                iot.createTime = -1;
                iot.manufacturer = UiUtils.optUtf8String("manufacture", obj);
                iot.firmwareVersion = UiUtils.optUtf8String("model", obj);
                iot.modelName = UiUtils.optUtf8String("name", obj);

                if (iot.firmwareVersion == null || iot.firmwareVersion.isEmpty()) {
                    iot.firmwareVersion = iot.modelName;
                }

                iot.state = DeviceInfo.getDeviceType(iot.manufacturer, iot.firmwareVersion);
                iot.lastSeen = 1;
                iot.location = strs[7];
                iot.routerIndex = router.type;
                iot.serialNumber = cluster;

                if (pairCallback == null) {
                    // Nobody is waiting for a pairing, so drop the new device again.
                    final String topic = String.format(
                            "/asrock/x10/%s/zigbee/pair/unpair/%s",
                            router.mac, iot.location);

                    ZenvivioIOTManager.getInstance().MessengerPublish(messengerClient,
                            topic, "unpair");

                } else {
                    notifyPairCallback(true, iot);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (strs[6].equals("unpaired")) {
            notifyPairCallback(true, null);

        }
    }

    /**
     * Clears the listener after calling it, so one pairing request gets one answer and later
     * events find no listener.
     */
    private void notifyPairCallback(boolean ok, DeviceInfo iot) {
        if (pairCallback != null) {
            pairCallback.onPaired(ok, iot);
            pairCallback = null;
        }
    }

    /**
     * Marks the IR helper as running before starting it. Starting an already running service only
     * delivers another start command to it.
     */
    private void startLearnedIrService() {
        learnedIrRunning = true;
        startService(new Intent(this, LearnedIRService.class));
    }

    /**
     * Drops pending subscriptions and commands, frees the client and forgets which MACs were
     * subscribed, so the next connection starts its subscriptions from scratch. Message 2 is left
     * in place, which lets the reconnect path call this method.
     */
    private void releaseMessenger() {
        commandHandler.removeMessages(1);
        topicQueue.clear();
        intentQueue.clear();

        if (messengerClient != null) {
            ZenvivioIOTManager.getInstance().MessengerFree(messengerClient);
            messengerClient = null;
        }

        subscribedTopics.clear();
        irSubscribedTopics.clear();
    }

    /**
     * The order matters here: the reconnect timer is removed and destroyed is set before the
     * release, so handler messages and client callbacks that arrive later return early.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        commandHandler.removeMessages(2);
        destroyed = true;
        releaseMessenger();
        if (cloudThread != null) {
            cloudThread.quit();
        }
        stopService(new Intent(this, LearnedIRService.class));
    }

    /**
     * Only one connect can run at a time; a call made while one is in progress is ignored, not
     * queued. messengerClient is set to null first, so queue drains and requests wait until
     * onConnectDone stores the new client.
     */
    private void connectMessenger(String token) {
        if (connecting) {
            return;
        }
        connecting = true;
        messengerClient = null;

        final String server_url = "tcp://mqtt.broker.example:1883";
        // The client id joins the token and this instance's number, so token abc on instance 2
        // gives abc_2.
        final String client_id = token + "_" + String.valueOf(instanceId);

        ZenvivioIOTManager.getInstance().MessengerCreate(
                this, server_url, client_id, account, password,
                "zenvivio.bks", "KEYSTORE_PASSWORD", new ZenvivioIOTManager.MessengerClientListener() {

                    @Override
                    public void onReConnectDone(String cause) {

                    }

                    @Override
                    public void onConnectDone(boolean ok, Object client, String reason) {
                        // connecting is cleared first, so a later connectMessenger can run even if
                        // the service was destroyed in the meantime. A failed connect stops the
                        // service.
                        connecting = false;

                        if (destroyed) {
                            return;
                        }

                        if (ok) {
                            messengerClient = client;
                        } else {
                            messengerClient = null;
                            stopSelf();
                        }

                    }

                    @Override
                    public void connectionLost(String cause) {
                        if (destroyed) {
                            return;
                        }

                    }
                });
    }

    /**
     * Commands are queued even before a client exists, and message 3 holds them until one does. A
     * start without cmd, or a null intent from a sticky restart, fetches routers when there is no
     * client and no fetch is already running.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        String cmd = null;

        if (intent != null) {
            cmd = intent.getStringExtra("cmd");
        }

        if (!ready) {
            Log.v("MQTTService", "onStartCommand Env not ready!!!: ");
            return START_STICKY;
        }

        if (cmd != null) {

            try {
                intentQueue.put(intent);
            } catch (InterruptedException e) {
                e.printStackTrace();
                return START_STICKY;
            }

            // A drain that is already scheduled will pick up this intent, so a new one is
            // scheduled only when none is pending.
            if (!commandHandler.hasMessages(3)) {
                scheduleIntentDispatch(100);
            }

        } else if (messengerClient == null && !fetchingDevices) {

            fetchingDevices = true;
            requestRouterList();
        }

        return START_STICKY;
    }


    /**
     * Returns value whenever status is success, even when the value is missing or is the text
     * null. Any other status, or unparsable text, gives null.
     */
    private String parseStatusValue(String message) {

        try {
            JSONObject obj = new JSONObject(message);
            String status = UiUtils.optUtf8String("status", obj);
            String value = UiUtils.optUtf8String("value", obj);

            if (status == null || !status.equals("success")) {
                return null;
            }
            return value;

        } catch (Exception e) {
            Log.e("MQTTService", "HandleIRLearn: " + e.toString());

        }

        return null;
    }

    /**
     * Number of devices that handleIotList found to be new since requestDeviceList last reset it.
     * It is reported to countListener.
     */
    private int iotCount = 0;

    /**
     * Handles one page of a listed reply. deviceid is an array of objects keyed by device id, each
     * holding name, brand and an optional model. Only ids unknown to the app are counted and
     * registered with IotManager using the session token; a device the cloud rejects is unpaired
     * again. The listener receives the count when the page is judged last, or at once on any parse
     * failure.
     */
    private void handleIotList(RouterInfo router, String message, String token) {

        try {
            JSONObject obj = new JSONObject(message);
            int i = 0, total = UiUtils.optInt("total", obj);
            int start = UiUtils.optInt("start", obj);
            JSONArray array = (JSONArray) obj.get("deviceid");
            // last holds when start plus this page's size is greater than total. For example,
            // total 4, start 2 and three entries give 4 < 5, which is true.
            boolean last = (total < start + array.length());

            if (total > 0 && array != null && array.length() > 0) {

                for (i = 0; i < array.length(); i++) {
                    JSONObject e = (JSONObject) array.get(i);
                    Iterator<String> it = e.keys();

                    while (it.hasNext()) {
                        String key = it.next();
                        try {
                            JSONObject entry = (JSONObject) e.get(key);

                            DeviceInfo iot = new DeviceInfo();
                            // createTime holds the entry's index within this page.
                            iot.createTime = i;
                            iot.modelName = entry.getString("name");
                            iot.lastSeen = 1;
                            iot.manufacturer = entry.getString("brand");
                            iot.firmwareVersion = UiUtils.optUtf8String("model", entry);

                            // A missing model becomes n/a, so getDeviceType receives a model
                            // string.
                            if (iot.firmwareVersion == null) {
                                iot.firmwareVersion = "n/a";
                            }

                            iot.state = DeviceInfo.getDeviceType(iot.manufacturer,
                                    iot.firmwareVersion);
                            iot.location = key;
                            iot.routerIndex = router.type;

                            // Known devices are skipped, so a repeated list adds no duplicates.
                            if (myApplication.getInstance().getDeviceByZbId(key) == null) {
                                iotCount++;

                                IotManager.getInstance().addDeviceToRouter(account, AccountManager.clientKey,
                                        token, iot, new IotManager.StatusCallback() {

                                            @Override
                                            public void onResult(boolean ok, String reason) {

                                                if (!ok) {
                                                    unpairDevice(iot,
                                                            null);
                                                }

                                            }
                                        });
                            }

                        } catch (JSONException e2) {
                            Log.v("MQTTService", "JSONException-" + e2.toString());
                        }

                    }
                }
            }

            if (last) {
                if (countListener != null) {
                    countListener.onCount(true, iotCount);
                }
                countListener = null;
            }
        } catch (Exception e) {
            Log.e("MQTTService", "HandleIOTList: " + e.toString());

            if (countListener != null) {
                countListener.onCount(true, iotCount);
            }
            countListener = null;
        }
    }

    /**
     * Database helper from onCreate. Every stored event goes through its insertEvent.
     */
    private SmartRouterDatabase iotEventHandler;

    /**
     * Handles attribute reports by the cluster and attribute in strs[7] and strs[8]. It returns
     * true for every pair listed here, even when the value could not be read, so handleIotEvent
     * stops. It returns false when the topic should be treated as an event instead.
     */
    private boolean handleStateReport(final DeviceInfo iot, String[] strs, String message) {

        if ("0x0006".equals(strs[7]) && "0x0000".equals(strs[8])) {

            // The value is read as hex after the 0x prefix, so 0x01 gives 1. Any non-zero value
            // counts as on.
            Integer val = parseHexValue(message);
            if (val != null) {
                boolean on = (val > 0);
                myApplication.getInstance().recordOnOff(iot, on ? 1 : 0);
            }
            return true;
        } else if ("0x0001".equals(strs[7]) && "0x0020".equals(strs[8])) {

            int level = 0;
            String status;
            try {
                JSONObject obj = new JSONObject(message);
                status = UiUtils.optUtf8String("status", obj);
                String value = UiUtils.optUtf8String("value", obj);
				
                // Integer.decode accepts 0x hex or plain decimal. An empty value leaves level at
                // 0, which is still recorded when status is success.
                if (value != null && !value.isEmpty()) {
                    level = Integer.decode(value);
                }

            } catch (Exception e) {
                Log.e("MQTTService", "HandleIOTState: " + e.toString());
                status = "failure";
            }

            // A failed or unreadable report is consumed without recording anything.
            if (status == null || !status.equals("success")) {
                return true;
            }

            myApplication.getInstance().recordBattery(iot, level);
            return true;
        } else if ("0x0405".equals(strs[7]) && "0x0000".equals(strs[8])) {

            int temp = 0;
            String status;
            try {
                JSONObject obj = new JSONObject(message);
                status = UiUtils.optUtf8String("status", obj);
                String value = UiUtils.optUtf8String("value", obj);

                if (value != null && !value.isEmpty()) {
                    // Hex after the two-character prefix, divided by 100 with integer division:
                    // 0x0A28 is 2600, so 26 is recorded.
                    temp = Integer.parseInt(value.substring(2), 16) / 100;
                }

            } catch (Exception e) {
                Log.e("MQTTService", "HandleIOTState: " + e.toString());
                status = "failure";
            }

            if (status == null || !status.equals("success")) {
                return true;
            }

            myApplication.getInstance().recordHumidity(iot, temp);
            return true;

        } else if ("0x0402".equals(strs[7]) && "0x0000".equals(strs[8])) {

            int temp = 0;
            String status;
            try {
                JSONObject obj = new JSONObject(message);
                status = UiUtils.optUtf8String("status", obj);
                String value = UiUtils.optUtf8String("value", obj);

                if (value != null && !value.isEmpty()) {
                    // Same decoding as the humidity branch: 0x0A28 records 26.
                    temp = Integer.parseInt(value.substring(2), 16) / 100;
                }

            } catch (Exception e) {
                Log.e("MQTTService", "HandleIOTState: " + e.toString());
                status = "failure";
            }

            if (status == null || !status.equals("success")) {
                return true;
            }

            myApplication.getInstance().recordTemperature(iot, temp);
            return true;

        } else if ("zdo".equals(strs[7]) && "devannounce".equals(strs[8])) {

            // A device announce marks the device in pendingDevices and always records event type
            // 12.
            myApplication.getInstance().pendingDevices.put(iot.location, true);

            EventInfo event = new EventInfo();
            event.status = iot.routerIndex;
            event.title = iot.location;
            event.eventType = 12;

            if (event.eventType >= 0) {
                iotEventHandler.insertEvent(this, event);
            }
            return true;

        } else if ("0x0008".equals(strs[7]) && "0x0000".equals(strs[8])) {
            // Uses the same parseHexValue rule as the on-off report. An unreadable value is
            // skipped, but the topic still counts as handled.
            Integer val = parseHexValue(message);
            if (val != null) {
                myApplication.getInstance().recordColorLevel(iot, val.intValue());
            }
            return true;

        } else if ("0x0300".equals(strs[7]) && "0x0003".equals(strs[8])) {
            Integer val = parseHexValue(message);
            if (val != null) {
                myApplication.getInstance().recordNoop(iot, val.intValue());
            }
            return true;

        } else if ("0x0300".equals(strs[7]) && "0x0004".equals(strs[8])) {
            Integer val = parseHexValue(message);
            if (val != null) {
                myApplication.getInstance().recordUnused(iot, val.intValue());
            }
            return true;

        } else if ("0x0500".equals(strs[7]) && "0x8000".equals(strs[8])) {
            Integer val = parseHexValue(message);
            if (val != null) {

            }
            return true;
        } else if ("0x0500".equals(strs[7]) && "0x8001".equals(strs[8])) {
            Integer val = parseHexValue(message);
            if (val != null) {

            }
            return true;
        } else if ("0x0500".equals(strs[7]) && "0x8002".equals(strs[8])) {
            Integer val = parseHexValue(message);
            if (val != null) {

            }
            return true;
        }

        return false;
    }

    /**
     * Drops the first two characters and parses the rest as hex, so value 0x00FE gives 254. A
     * status other than success, a missing value or bad hex gives null.
     */
    private Integer parseHexValue(String message) {
        String level = parseStatusValue(message);
        if (level != null) {
            try {
                return Integer.parseInt(level.substring(2), 16);
            } catch (Exception e0) {
                return null;
            }
        }

        return null;
    }

    /**
     * Runs for every zigbee event topic with at least nine segments and a JSON status. It finds
     * the device by strs[6], lets handleStateReport take attribute reports, and otherwise turns
     * the cluster and value into an EventInfo stored through iotEventHandler, updating the
     * device's state records on the way. Device types 1 and 2 take the lamp path at the end; every
     * other type takes the first path.
     */
    private void handleIotEvent(RouterInfo router, final String strs[], final String message) {

        if (strs.length < 9 || !hasJsonStatus(message)) {
            return;
        }

        try {

            final DeviceInfo iot = myApplication.getInstance().getDeviceByZbId(strs[6]);

            if (iot == null) {
                Log.e("MQTTService", "HandleIOTEvent iot not found " + strs[6]);
                return;
            }

            boolean done = handleStateReport(iot, strs, message);
            if (done) {
                return;
            }

            int type = DeviceInfo.getDeviceType(iot.manufacturer, iot.firmwareVersion);
            if (type != 1 && type != 2) {
                // In both paths, event.status holds the router type and title holds the device
                // location.
                EventInfo event = new EventInfo();
                event.status = router.type;
                event.title = iot.location;

                // Events on cluster 0x0006 map 0x01 to type 10 and 0x00 to type 11 and do not
                // change any recorded state.
                if ("0x0006".equals(strs[7])) {
                    if ("0x01".equals(strs[8])) {
                        event.eventType = 10;
                    } else if ("0x00".equals(strs[8])) {
                        event.eventType = 11;
                    }

                    if (event.eventType >= 0) {
                        iotEventHandler.insertEvent(this, event);
                    }

                } else if ("0x0500".equals(strs[7]) && "0x0002".equals(strs[8])) {

                    // val is null for a failed status, a missing value or the text null, and then
                    // none of the comparisons below match.
                    final String val = jsonGetValue(message);

                    // Type 0 devices: every code in the first set has bit 0 clear and records off
                    // with event 1. The second set holds the same codes with bit 0 set and records
                    // on with event 0. Any other code records nothing, and a type 0 device never
                    // reaches the checks below.
                    if (DeviceInfo.getDeviceType(iot.manufacturer, iot.firmwareVersion) == 0) {

                        if (val != null && (val.equals("0x0014") || val.equals("0x0010")
                                || val.equals("0x0030") || val.equals("0x0034")
                                || val.equals("0x0020") || val.equals("0x0024")
                                || val.equals("0x0000"))) {
                            event.eventType = 1;

                            myApplication.getInstance().recordOnOff(iot, 0);

                        } else if (val != null && (val.equals("0x0015") || val.equals("0x0011")
                                || val.equals("0x0031") || val.equals("0x0035")
                                || val.equals("0x0021") || val.equals("0x0025")
                                || val.equals("0x0001"))) {
                            event.eventType = 0;

                            myApplication.getInstance().recordOnOff(iot, 1);
                        }

                        if (event.eventType >= 0) {
                            iotEventHandler.insertEvent(this, event);
                        }

                        return;
                    }

                    // For other types the checks run in order. 0x0030 matters only for type 3 and
                    // matches none of the later branches, so its event type 3 is kept.
                    if (val != null && val.equals("0x0030")
                            && DeviceInfo.getDeviceType(iot.manufacturer, iot.firmwareVersion) == 3) {
                        event.eventType = 3;
                        myApplication.getInstance().recordMotion(iot, 0);

                    }

                    // The meaning of 0x0031 depends on the device type: motion for type 3, off for
                    // every other type.
                    if (val != null && val.equals("0x0031")) {
                        if (DeviceInfo.getDeviceType(iot.manufacturer, iot.firmwareVersion) == 3) {
                            event.eventType = 2;
                            myApplication.getInstance().recordMotion(iot, 1);
                        } else {
                            event.eventType = 1;
                            myApplication.getInstance().recordOnOff(iot, 0);
                        }
                    } else if (val != null && (val.equals("0x0035") || val.equals("0x0001"))) {
                        event.eventType = 2;
                        myApplication.getInstance().recordMotion(iot, 1);

                    } else if (val != null && val.equals("0x0000")) {
                        event.eventType = 3;
                        myApplication.getInstance().recordMotion(iot, 0);

                    } else if (val != null && val.equals("0x0034")) {
                    } else if (val != null && val.equals("0x0010")) {
                        if (DeviceInfo.getDeviceType(iot.manufacturer, iot.firmwareVersion) != 0) {
                            event.eventType = 10;
                            myApplication.getInstance().recordOnOff(iot, 1);
                        }

                    } else if (val != null && val.equals("0x0090")) {
                        event.eventType = 11;
                        myApplication.getInstance().recordOnOff(iot, 0);
                    } else if (val != null && val.equals("0x0020")) {
                        event.eventType = 2;
                        myApplication.getInstance().recordHumidity(iot, 101);
                    } else if (val != null && val.equals("0x0021")) {
                        event.eventType = 2;
                        myApplication.getInstance().recordHumidity(iot, 102);
                    }

                    if (event.eventType >= 0) {
                        iotEventHandler.insertEvent(this, event);
                    }
                }

                // An event with no mapped type is logged with the full topic.
                if (event.eventType < 0) {
                    Log.e("MQTTService", "HandleIOTEvent unHandled " + Arrays.toString(strs));
                }
                return;
            }

            // Lamp devices
            EventInfo event = new EventInfo();
            event.status = router.type;
            event.title = iot.location;

            // These are separate ifs, but the cluster and attribute pairs do not overlap, so at
            // most one of them sets the type.
            if ("0x0006".equals(strs[7])) {
                if ("0x01".equals(strs[8])) {
                    event.eventType = 6;
                    myApplication.getInstance().recordOnOff(iot, 1);
                } else if ("0x00".equals(strs[8])) {
                    event.eventType = 7;
                    myApplication.getInstance().recordOnOff(iot, 0);
                }
            }
            if ("0x0008".equals(strs[7]) && "0x00".equals(strs[8])) {
                event.eventType = 8;
            }

            if ("0x3000".equals(strs[7])) {
                event.eventType = 9;
            }

            if ("0x0300".equals(strs[7]) && "0x07".equals(strs[8])) {
                event.eventType = 9;
            }

            if ("0x0300".equals(strs[7]) && "0x0007".equals(strs[8])) {
                event.eventType = 9;
                // The value here is hex, so 0x0172 records 370. The cmd branch of the subscription
                // listener reads a decimal payload instead.
                final String _val = jsonGetValue(message);
                if (_val != null) {
                    int temperature = Integer.parseInt(_val.substring(2), 16);
                    myApplication.getInstance().recordLampColor(iot, temperature);
                }
            }

            if (event.eventType >= 0) {
                iotEventHandler.insertEvent(this, event);
            }
        } catch (Exception e) {
            // Any exception, such as a value that is not hex, is logged and the event is not
            // stored.
            Log.e("MQTTService", "HandleIOTEvent Exception " + e.toString());
        }
    }

    /**
     * One-shot listener for requestIrList. handleIrList and the getname replies run only while it
     * is set, and irHandler clears it after delivering the list.
     */
    public IrListCallback irListCallback;

    /**
     * irChannels has ten slots indexed by channel id. irNames collects getname replies in arrival
     * order, and expectedChannelCount is the number of getname requests sent.
     */
    private List<ActionInfo> irChannels;
    public List<String> irNames = new ArrayList<>();
    private int expectedChannelCount;
    private int retryCount;
    /**
     * Created on the thread that constructs the service. Message 0 waits for the names: the first
     * check is 1 s after the list arrives, then up to ten more checks 3 s apart. The list is
     * therefore delivered after about 31 s at most.
     */
    public Handler irHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:

                    // Wait until every requested channel name has arrived or retries run out.
                    if (irNames.size() != expectedChannelCount && retryCount > 0) {
                        retryCount--;
                        irHandler.sendEmptyMessageDelayed(0, 3000);
                        return;
                    }

                    // Names are matched by position: the j-th name received goes to the j-th
                    // enabled slot in index order. If the count never matches, the default Channel
                    // N names stay.
                    if (irNames.size() == expectedChannelCount) {
                        int i = 0, j = 0;
                        for (i = 0; i < irChannels.size(); i++) {
                            ActionInfo item = irChannels.get(i);
                            if (item.enabled) {

                                item.command = irNames.get(j++);
                            }
                        }
                    }

                    irNames.clear();

                    if (irListCallback != null) {
                        // The listener receives all ten slots. Slots that were not in the reply
                        // are blank ActionInfo objects.
                        irListCallback.onListed(true, irChannels);
                        irListCallback = null;
                    }

                    break;
            }
        }
    };

    /**
     * Each parsable reply adds one entry, n/a on a failed status, so the count can still match
     * when some names fail. Unparsable text adds nothing, which makes irHandler wait through its
     * retries.
     */
    private void handleIrGetname(RouterInfo router, String message) {

        try {
            JSONObject obj = new JSONObject(message);
            String status = obj.getString("status");

            if (status.equals("success")) {
                String name = obj.getString("name");
                irNames.add(name);

            } else {
                irNames.add("n/a");
            }

        } catch (Exception e) {
            Log.e("MQTTService", "HandleIRGetname: " + e.toString());
        }
    }

    /**
     * status starts as failure, so unparsable text reports false. The learn listener fires once
     * and is then cleared.
     */
    private void handleIrLearn(RouterInfo router, String message) {

        String status = "failure";
        try {
            JSONObject obj = new JSONObject(message);
            status = obj.getString("status");

        } catch (Exception e) {
            Log.e("MQTTService", "HandleIRLearn: " + e.toString());
        }

        if (irLearnCallback != null) {
            irLearnCallback.onResult(status.equals("success"));
            irLearnCallback = null;
        }
    }


    /**
     * Rebuilds the channel list from the reply. A channel id such as 0x03 is decoded to 3 and
     * fills slot 3 with the default name Channel 4, then its name is requested. An id outside 0 to
     * 9 makes set throw; the exception is caught, so that channel is neither counted nor queried.
     */
    private void handleIrList(RouterInfo router, String message) {

        irChannels = createChannelList();
        irNames.clear();
        expectedChannelCount = 0;

        try {
            JSONObject obj = new JSONObject(message);
            int i = 0, total = UiUtils.optInt("total", obj);
            JSONArray array = (JSONArray) obj.get("channelid");
            if (total > 0 && array != null && array.length() > 0) {

                for (i = 0; i < array.length(); i++) {
                    String chId = array.getString(i);
                    try {
                        ActionInfo item = new ActionInfo();
                        int id = Integer.decode(chId);
                        item.command = "Channel " + (id + 1);
                        item.level = id;
                        item.deviceId = chId;
                        item.enabled = true;
                        irChannels.set(id, item);

                        expectedChannelCount++;

                        publishIrGetname(router.mac, chId);

                    } catch (Exception e) {
                        Log.e("MQTTService", "HandleIRList: " + e.toString());
                    }
                }
            }

        } catch (Exception e) {
            Log.e("MQTTService", "HandleIRList: " + e.toString());
        }

        // The timer is armed even when parsing failed, so the listener still receives whatever
        // list was built.
        retryCount = 10;
        irHandler.sendEmptyMessageDelayed(0, 1000);
    }

    /**
     * Resets iotCount and asks every known router for its device list. The replies are processed
     * only while listDevices has set countListener.
     */
    private void requestDeviceList() {
        iotCount = 0;

        cloudHandler.post(new Runnable() {

            @Override
            public void run() {
                List<RouterInfo> rList = myApplication.getInstance().getRouters();
                for (RouterInfo d : rList) {
                    final String topic = String.format("/asrock/x10/%s/zigbee/pair/list", d.mac);
                    ZenvivioIOTManager.getInstance().MessengerPublish(messengerClient, topic,
                            "android action:list device");
                }
            }
        });
    }

    public IrLearnCallback irLearnCallback = null;

    /**
     * Stores the listener. When not connected, it re-runs itself from CloudThread every 3 s until
     * a client exists; if the service is destroyed meanwhile, the listener receives false.
     */
    public void requestIrList(final RouterInfo router, final IrListCallback cb) {
        irListCallback = cb;

        if (messengerClient == null) {
            // Not connected yet: retry later unless the service is gone.
            cloudHandler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    if (destroyed) {
                        irListCallback.onListed(false, null);
                        irListCallback = null;

                    } else {
                        requestIrList(router, cb);
                    }

                }
            }, 3000);

            return;
        }

        cloudHandler.post(new Runnable() {
            @Override
            public void run() {
                // The answer is the IR listed event, which handleIrList processes.
                final String topic = String.format("/asrock/x10/%s/ir/cmd/list", router.mac);
                ZenvivioIOTManager.getInstance().MessengerPublish(messengerClient, topic,
                        "android action:IR List");
            }
        });
    }

    /**
     * Gets a token, then subscribes the cached routers. When the cache is empty, it first fetches
     * the router list from the account and caches it; a failed fetch queues nothing.
     * fetchingDevices is cleared on every outcome, and a token failure stops the service.
     */
    private void requestRouterList() {

        myApplication.getInstance().requestToken(new myApplication.TokenCallback() {

            @Override
            public void onToken(boolean ok, String token, int refresh) {
                if (ok) {

                    if (myApplication.getInstance().getRouters().isEmpty()) {
                        AccountManager.getInstance().listDevices(new AccountManager.DeviceListCallback() {

                            @Override
                            public void onDeviceList(boolean ok, int reason, List<RouterInfo> dList) {
                                if (ok) {
                                    myApplication.getInstance().setRouters(dList);
                                    subscribeDevices(dList);
                                }

                                fetchingDevices = false;
                            }

                        });

                    } else {

                        List<RouterInfo> dList = myApplication.getInstance().getRouters();
                        subscribeDevices(dList);

                        fetchingDevices = false;
                    }

                } else {
                    fetchingDevices = false;
                    stopSelf();
                }
            }

        });


    }

    /**
     * One-shot listener set by listDevices. handleIotList reports the new-device count to it and
     * then clears it.
     */
    public CountCallback countListener;

    public interface IrListCallback {
        public void onListed(boolean ok, List<ActionInfo> data);
    }

    public interface IrLearnCallback {
        public void onResult(boolean ok);
    }

    public interface CountCallback {
        public void onCount(boolean ok, int count);
    }


    /**
     * Without a client, the result is false at once. Otherwise the learn command is published, and
     * the result arrives later from a learned event through handleIrLearn.
     */
    public void startIrLearn(final RouterInfo router, final ActionInfo item, IrLearnCallback callback) {

        irLearnCallback = callback;

        if (messengerClient == null) {
            irLearnCallback.onResult(false);
            irLearnCallback = null;
        } else {
            cloudHandler.post(new Runnable() {
                @Override
                public void run() {
                    final String topic = String.format("/asrock/x10/%s/ir/cmd/learn/%s",
                            router.mac, String.format("0x%02X", item.level));
                    ZenvivioIOTManager.getInstance().MessengerPublish(
                            messengerClient, topic, "android action:IR Learn");
                }
            });
        }
    }

    public void clearPairCallback() {
        pairCallback = null;
    }

    /**
     * routerMac is used as given and is not checked against the known routers. The count arrives
     * through the listed reply and handleIotList.
     */
    public void listDevices(final String routerMac, CountCallback cb) {
        countListener = cb;

        if (messengerClient == null) {
            if (countListener != null) {
                countListener.onCount(false, 0);
            }
            countListener = null;
        } else {
            cloudHandler.post(new Runnable() {
                @Override
                public void run() {
                    final String topic = String.format("/asrock/x10/%s/zigbee/pair/list", routerMac);
                    ZenvivioIOTManager.getInstance().MessengerPublish(messengerClient, topic,
                            "android action:list device");

                }
            });
        }
    }

    /**
     * Completion comes from an unpaired pair event. Without a client, or when the device's router
     * is unknown, the listener receives false at once.
     */
    public void unpairDevice(final DeviceInfo iot, PairCallback cb) {

        pairCallback = cb;

        if (messengerClient == null) {
            notifyPairCallback(false, null);
        } else {
            cloudHandler.post(new Runnable() {
                @Override
                public void run() {
                    RouterInfo router = myApplication.getInstance().getRouterByType(iot.routerIndex);
                    if (router != null) {
                        final String topic = String.format(
                                "/asrock/x10/%s/zigbee/pair/unpair/%s",
                                router.mac, iot.location);

                        ZenvivioIOTManager.getInstance().MessengerPublish(
                                messengerClient, topic, "android action:unpair");
                    } else if (cb != null) {
                        notifyPairCallback(false, null);
                    }
                }
            });
        }
    }

    /**
     * Publishes a pair reset for the device's router. The resulting reset pair event later reports
     * success to the listener.
     */
    public void startPairing(final DeviceInfo iot, PairCallback cb) {
        pairCallback = cb;

        if (messengerClient == null) {
            notifyPairCallback(false, null);
        } else {
            cloudHandler.post(new Runnable() {
                @Override
                public void run() {
                    RouterInfo router = myApplication.getInstance().getRouterByType(iot.routerIndex);

                    if (router != null) {
                        final String topic = String.format(
                                "/asrock/x10/%s/zigbee/pair/reset", router.mac);
                        ZenvivioIOTManager.getInstance().MessengerPublish(
                                messengerClient, topic,
                                "android action:reset all hue");
                    }
                }
            });
        }
    }

    /**
     * Opens pairing on the device's router. A later new pair event delivers the joined device to
     * the listener.
     */
    public void enablePairing(final DeviceInfo iot, PairCallback cb) {
        pairCallback = cb;

        if (messengerClient == null) {
            notifyPairCallback(false, null);
        } else {
            cloudHandler.post(new Runnable() {
                @Override
                public void run() {
                    RouterInfo router = myApplication.getInstance().getRouterByType(iot.routerIndex);
                    if (router != null) {
                        final String topic = String.format(
                                "/asrock/x10/%s/zigbee/pair/enable", router.mac);

                        ZenvivioIOTManager.getInstance().MessengerPublish(
                                messengerClient, topic, "android action:enable");
                    } else if (cb != null) {
                        notifyPairCallback(false, null);
                    }
                }
            });
        }
    }

    public interface PairCallback {
        public void onPaired(boolean ok, DeviceInfo iot);
    }

    /**
     * Ten blank entries, so handleIrList can fill channels 0 to 9 by index.
     */
    public List<ActionInfo> createChannelList() {
        List<ActionInfo> data = new ArrayList<>();

        int i = 0;
        for (i = 0; i < 10; i++) {
            data.add(new ActionInfo());
        }

        return data;
    }

    private void publishIrSave(final RouterInfo router, final ActionInfo item) {
        cloudHandler.post(new Runnable() {
            @Override
            public void run() {
                final String topic = String.format("/asrock/x10/%s/ir/cmd/save/%s",
                        router.mac, String.format("0x%02X", item.level));
                ZenvivioIOTManager.getInstance().MessengerPublish(messengerClient, topic,
                        "android action:IR Save");

            }
        });
    }

    private void publishIrSend(final RouterInfo router, final String irInfo) {
        cloudHandler.post(new Runnable() {
            @Override
            public void run() {
                final String topic = String.format("/asrock/x10/%s/ir/cmd/send/%s",
                        router.mac, irInfo);
                ZenvivioIOTManager.getInstance().MessengerPublish(messengerClient, topic,
                        "android action:IR Send");

            }
        });
    }

    /**
     * Fire, test and clear use the same topic pattern as save and setname, with the channel taken
     * from level as 0x plus two hex digits.
     */
    private void publishIrFire(final RouterInfo router, final ActionInfo item) {
        cloudHandler.post(new Runnable() {
            @Override
            public void run() {
                final String topic = String.format("/asrock/x10/%s/ir/cmd/fire/%s",
                        router.mac, String.format("0x%02X", item.level));
                ZenvivioIOTManager.getInstance().MessengerPublish(messengerClient, topic,
                        "android action:IR Fire");

            }
        });
    }

    private void publishIrTest(final RouterInfo router, final ActionInfo item) {
        cloudHandler.post(new Runnable() {
            @Override
            public void run() {
                final String topic = String.format("/asrock/x10/%s/ir/cmd/test/%s",
                        router.mac, String.format("0x%02X", item.level));
                ZenvivioIOTManager.getInstance().MessengerPublish(messengerClient, topic,
                        "android action:IR Test");
            }
        });
    }

    private void publishIrClear(final RouterInfo router, final ActionInfo item) {
        cloudHandler.post(new Runnable() {
            @Override
            public void run() {
                final String topic = String.format("/asrock/x10/%s/ir/cmd/clear/%s",
                        router.mac, String.format("0x%02X", item.level));
                ZenvivioIOTManager.getInstance().MessengerPublish(messengerClient, topic,
                        "android action:IR Clear");
            }
        });
    }


}

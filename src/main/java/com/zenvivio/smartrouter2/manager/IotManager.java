/*
 * Connects the app to a remote device service and to a local MQTT service. REST calls list router
 * devices and event logs, add, update and delete devices, and register a push token. Each call
 * runs on AsyncTask's thread pool and reports back through a small callback interface. Listing
 * turns JSON replies into DeviceInfo or EventInfo objects and, for known device types, reads
 * hex-coded attribute values and records them through the application object. Device commands go
 * out as Intents to MQTTService, sent from the one background HandlerThread the singleton owns.
 * Add, update and delete find the router by the device's routerIndex, which listing fills from the
 * matching router's type.
 */
package com.zenvivio.smartrouter2.manager;

import a.q;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import com.zenvivio.liborbwebiot.APIResponse;
import com.zenvivio.smartrouter2.myApplication;
import com.zenvivio.smartrouter2.topic.DeviceInfo;
import com.zenvivio.smartrouter2.topic.EventInfo;
import com.zenvivio.smartrouter2.topic.ItemInfo;
import com.zenvivio.smartrouter2.topic.RouterInfo;
import com.zenvivio.smartrouter2.topic.SceneItem;
import com.zenvivio.smartrouter2.topic.TopicDetails;
import com.zenvivio.smartrouter2.util.UiUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class IotManager {
    /**
     * Background looper thread and its handler, both created once in getInstance; sendIotCommand
     * posts every command here, so commands run one at a time in the order they were posted.
     */
    private HandlerThread handlerThread;
    private Handler handler;

    private static IotManager instance = null;
    /**
     * Gates the verbose Log.v calls only; exception logs in the REST callbacks and the dumps in
     * extractIotList are written regardless.
     */
    public static boolean debugLog = false;

    /**
     * Creates the singleton lazily on the first call, starting the HandlerThread before asking for
     * its looper, because getLooper on an unstarted thread gives no looper to build the Handler
     * on; later calls return the same instance and thread.
     */
    public static IotManager getInstance() {
        if (instance == null) {
            instance = new IotManager();
            instance.handlerThread = new HandlerThread("IOTManagerCloudThread");
            instance.handlerThread.start();
            instance.handler = new Handler(instance.handlerThread.getLooper());
        }
        return instance;
    }

    // Escapes a value for use inside a JSON string literal; null stays null.
    private static String escapeJson(String value) {
        if (value == null) {
            return null;
        }
        // JSONObject.quote adds the surrounding quotes and escapes the content, so stripping the
        // first and last character leaves text ready to sit between quotes in a format string; for
        // example a"b is quoted as "a\"b" and returned as a\"b.
        String quoted = JSONObject.quote(value);
        return quoted.substring(1, quoted.length() - 1);
    }

    /**
     * Needs stored login credentials and a session token before any request; when either is
     * missing the callback runs with false, an empty list and -1. Otherwise it requests one page
     * of log entries starting at startId, and the reply's nextSearchId is passed on so the caller
     * can ask for the next page.
     */
    public void fetchLogs(final long startId, final long dateTimestamp, final String routerSid, final LogListCallback callback) {
        TopicDetails topicDetails = myApplication.getInstance().getKeepLoginCredentials();
        final List<EventInfo> eventInfoList = new ArrayList<>();
        if (topicDetails != null) {
            // The token lookup is asynchronous, so the log request is only built inside its
            // callback, once a token exists.
            AccountManager.getInstance().getSessionToken(topicDetails, new AccountManager.SessionTokenCallback() {
                @Override
                public void onResult(boolean ret, String sessionToken) {
                    if (debugLog) {
                        Log.v("IOTManager", "X10SignIn Retrievetoken: " + ret + " " + sessionToken);
                    }
                    if (ret) {
                        AsyncGetEventListTask asyncGetEventListTask = new AsyncGetEventListTask(new AsyncGetEventListTask.EventListResultCallback() {
                            @Override
                            public void onResult(boolean ret, String content, q mHeaders, int statusCode) {
                                APIResponse apiResponse = new APIResponse(content);
                                // Stays -1 unless the reply parses far enough to read
                                // nextSearchId, so -1 is what the caller sees on transport failure
                                // or a non-success response.
                                long nextSearchId = -1;
                                if (ret && apiResponse.isSuccess()) {
                                    int count = 0;
                                    nextSearchId = -1;
                                    try {
                                        JSONObject jsonObject = new JSONObject(content);

                                        // The reply's "messages" member must be an object with a
                                        // count, a nextSearchId and a content array; a missing or
                                        // differently typed member throws and is handled by the
                                        // catch below.
                                        JSONObject message = (JSONObject) jsonObject.get("messages");
                                        count = UiUtils.optInt("count", message);
                                        nextSearchId = UiUtils.optInt("nextSearchId", message);
                                        if (debugLog) {
                                            Log.v("IOTManager", ">>>count " + count + ", nextSearchId:" + nextSearchId);
                                        }
                                        // The content array is only read when count is positive,
                                        // so a page reporting zero entries yields an empty list
                                        // without touching "content".
                                        if (count > 0) {
                                            JSONArray contentArray = (JSONArray) message.get("content");
                                            if (contentArray != null && contentArray.length() > 0) {
                                                for (int i = 0; i < contentArray.length(); i++) {
                                                    JSONObject contentObj = (JSONObject) contentArray.get(i);
                                                    if (contentObj != null) {
                                                        EventInfo eventInfo = new EventInfo();
                                                        eventInfo.description = UiUtils.optUtf8String("id", contentObj);
                                                        eventInfo.location = UiUtils.optUtf8String("type", contentObj);
                                                        eventInfo.repeatRule = UiUtils.optString("status", contentObj);
                                                        // The server gives createdTimestamp in seconds and
                                                        // EventInfo keeps milliseconds; 1500 becomes
                                                        // 1500000.
                                                        eventInfo.timestamp = 1000L * UiUtils.optLong("createdTimestamp", contentObj);
                                                        eventInfo.deviceName = UiUtils.optUtf8String("routerSid", contentObj);
                                                        eventInfo.sceneName = UiUtils.optString("name", contentObj);
                                                        if (debugLog) {
                                                            Log.v("IOTManager", "_id " + eventInfo.description + " " + eventInfo.location + " " + eventInfo.repeatRule + " " + eventInfo.sceneName + " " + contentObj.toString());
                                                        }
                                                        if (eventInfo != null) {
                                                            eventInfoList.add(eventInfo);
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                        ret = true;
                                    } catch (Exception e) {
                                        Log.v("IOTManager", "Exception " + e.toString());
                                        ret = false;
                                    }
                                }
                                if (callback != null) {
                                    callback.onResult(ret, eventInfoList, nextSearchId);
                                }
                            }
                        });
                        // The query carries the page start id and the date timestamp.
                        String url = "https://api.router.example/v1.1/logworker?startId=" + startId + "&date_timestamp=%20" + dateTimestamp;
                        // The task receives its inputs positionally as url, client key, session
                        // token and router sid, in that order.
                        asyncGetEventListTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                                new String[]{url, AccountManager.clientKey, sessionToken, routerSid});

                    } else {
                        if (callback != null) {
                            callback.onResult(false, eventInfoList, -1);
                        }
                    }
                }
            });
        } else {
            if (callback != null) {
                callback.onResult(false, eventInfoList, -1);
            }
        }
    }

    /**
     * Reads attribute "0x0000" under key "0x0006" and maps exactly "0x00" to false and "0x01" to
     * true. Any other value gives null, and so does a missing key, because getJSONObject throws
     * and the catch swallows it. Callers treat null as "no reading".
     */
    private Boolean parseOnOff(JSONObject attributes2) {
        String mAttr;
        Boolean onoff = null;
        try {
            JSONObject mAttr001 = attributes2.getJSONObject("0x0006");
            if (mAttr001 != null) {
                mAttr = UiUtils.optUtf8String("0x0000", mAttr001);
                if (mAttr != null) {
                    if (mAttr.equals("0x00")) {
                        onoff = false;
                    } else if (mAttr.equals("0x01")) {
                        onoff = true;
                    }
                }
            }
        } catch (Exception e) {
            if (debugLog) {
                Log.v("IOTManager", "AttrGetONOff  Exception:" + e.toString());
            }
        }
        return onoff;
    }

    /**
     * Drops the first two characters, expected to be a 0x prefix, and parses the rest as base 16.
     * For example "0x00FE" becomes "00FE", which is 254. A string shorter than two characters or
     * with non-hex digits returns null.
     */
    private Integer parseHexValue(String attr) {
        Integer value = null;
        if (attr != null) {
            try {
                value = Integer.parseInt(attr.substring(2), 16);
            } catch (Exception e) {
                value = null;
            }
        }
        return value;
    }

    /**
     * Reads attribute "0x0002" under "0x0500" and maps "0x0030" and "0x0000" to false and
     * "0x0031", "0x0035" and "0x0001" to true. Other values or a missing key give null.
     */
    private Boolean parseLightOnOff(JSONObject attributes) {
        String attr;
        Boolean onoff = null;
        try {
            JSONObject mAttr001 = attributes.getJSONObject("0x0500");
            if (mAttr001 != null) {
                attr = UiUtils.optUtf8String("0x0002", mAttr001);
                if (attr != null) {
                    if (attr != null && (attr.equals("0x0030") || attr.equals("0x0000"))) {
                        onoff = false;
                    } else if (attr != null && (attr.equals("0x0031") || attr.equals("0x0035") || attr.equals("0x0001"))) {
                        onoff = true;
                    }
                }
            }
        } catch (Exception e) {
            if (debugLog) {
                Log.v("IOTManager", "AttrGetONOff  Exception:" + e.toString());
            }
        }
        return onoff;
    }

    /**
     * Uses the same "0x0500"/"0x0002" attribute as parseLightOnOff but accepts a wider set of
     * codes. Seven values map to false and seven to true, each true code being its false
     * counterpart plus one, so "0x0014" is false and "0x0015" true. Anything else gives null.
     */
    private Boolean parseSwitchOnOff(JSONObject attributes) {
        String attr;
        Boolean onoff = null;
        try {
            JSONObject mAttr001 = attributes.getJSONObject("0x0500");
            if (mAttr001 != null) {
                attr = UiUtils.optUtf8String("0x0002", mAttr001);
                if (attr != null) {
                    if (attr != null && (attr.equals("0x0014") || attr.equals("0x0010") || attr.equals("0x0030") || attr.equals("0x0034")
                            || attr.equals("0x0020") || attr.equals("0x0024") || attr.equals("0x0000"))) {
                        onoff = false;
                    } else if (attr != null && (attr.equals("0x0015") || attr.equals("0x0011") || attr.equals("0x0031") || attr.equals("0x0035")
                            || attr.equals("0x0021") || attr.equals("0x0025") || attr.equals("0x0001"))) {
                        onoff = true;
                    }
                }
            }
        } catch (Exception e) {
            if (debugLog) {
                Log.v("IOTManager", "AttrGetONOff  Exception:" + e.toString());
            }
        }
        return onoff;
    }

    /**
     * Returns -1 when no level can be read, so callers test for a value of zero or more.
     */
    private int parseLevel(JSONObject attributes2) {
        int value = -1;
        String mAttr;
        try {
            JSONObject mAttr001 = attributes2.getJSONObject("0x0008");
            if (mAttr001 != null) {
                mAttr = UiUtils.optUtf8String("0x0000", mAttr001);
                if (mAttr != null) {
                    // When parseHexValue returns null, unboxing it into the int throws before the
                    // assignment, so the catch leaves value at -1.
                    value = parseHexValue(mAttr);
                }
            }
        } catch (Exception e) {
            if (debugLog) {
                Log.v("IOTManager", "AttrGetLevel  Exception:" + e.toString());
            }
        }
        return value;
    }

    /**
     * Reads attribute "0x0003" under "0x0300" as hex. Like parseLevel it returns -1 on a missing
     * key or a null parse, because the unboxing throws inside the try.
     */
    private int parseColorX(JSONObject attributes) {
        int value = -1;
        String mAttr001;
        try {
            JSONObject mAttr003 = attributes.getJSONObject("0x0300");
            if (mAttr003 != null) {
                mAttr001 = UiUtils.optUtf8String("0x0003", mAttr003);
                if (mAttr001 != null) {
                    value = parseHexValue(mAttr001);
                }
            }
        } catch (Exception e) {
            if (debugLog) {
                Log.v("IOTManager", "AttrGetColorX  Exception:" + e.toString());
            }
        }
        return value;
    }

    /**
     * Same as parseColorX but for attribute "0x0004". handleAttribute records a color only when
     * both this and parseColorX succeed.
     */
    private int parseColorY(JSONObject attributes) {
        int value = -1;
        String mAttr001;
        try {
            JSONObject mAttr003 = attributes.getJSONObject("0x0300");
            if (mAttr003 != null) {
                mAttr001 = UiUtils.optUtf8String("0x0004", mAttr003);
                if (mAttr001 != null) {
                    value = parseHexValue(mAttr001);
                }
            }
        } catch (Exception e) {
            if (debugLog) {
                Log.v("IOTManager", "AttrGetColorY  Exception:" + e.toString());
            }
        }
        return value;
    }

    /**
     * Chooses which attributes to decode from iotInfo.state, the type code set by
     * fetchRouterDevices, and records each value it reads through the application object. Readings
     * that come back null or -1 are skipped, and any exception is swallowed, so a malformed
     * attribute block leaves the device without recorded values.
     */
    private void handleAttribute(DeviceInfo iotInfo, JSONObject attributes) {
        try {
            Boolean onoff = null;
            int value = 0;
            // States 1 and 2 carry on/off, level and a two-part color; each is read and recorded
            // independently, so one missing part does not block the others.
            if (iotInfo.state == 1 || iotInfo.state == 2) {
                onoff = parseOnOff(attributes);
                if (onoff != null) {
                    if (debugLog) {
                        Log.v("IOTManager", "HandleIOTArribute  onoff:" + iotInfo.name + " " + onoff);
                    }
                    myApplication.getInstance().recordOnOff(iotInfo, (onoff.booleanValue() ? 1 : 0));
                }
                value = parseLevel(attributes);
                if (value >= 0) {
                    if (debugLog) {
                        Log.v("IOTManager", "HandleIOTArribute  LeveL:" + iotInfo.name + " " + value);
                    }
                    myApplication.getInstance().recordColorLevel(iotInfo, value);
                }
                int colorX = parseColorX(attributes);
                int colorY = parseColorY(attributes);
                // Both coordinates must be valid; one alone records nothing.
                if (colorX >= 0 && colorY >= 0) {
                    if (debugLog) {
                        Log.v("IOTManager", "HandleIOTArribute  color:" + iotInfo.name + " " + colorX + "-" + colorY);
                    }
                    myApplication.getInstance().recordNoop(iotInfo, colorX);
                    myApplication.getInstance().recordUnused(iotInfo, colorY);
                }
            } else if (iotInfo.state == 4) {
                onoff = parseOnOff(attributes);
                if (onoff != null) {
                    if (debugLog) {
                        Log.v("IOTManager", "HandleIOTArribute  onoff:" + iotInfo.name + " " + onoff);
                    }
                    myApplication.getInstance().recordOnOff(iotInfo, (onoff.booleanValue() ? 1 : 0));
                }
            } else if (iotInfo.state == 0) {
                onoff = parseSwitchOnOff(attributes);
                if (onoff != null) {
                    if (debugLog) {
                        Log.v("IOTManager", "HandleIOTArribute  onoff:" + iotInfo.name + " " + onoff);
                    }
                    myApplication.getInstance().recordOnOff(iotInfo, (onoff.booleanValue() ? 1 : 0));
                }
            } else if (iotInfo.state == 3) {
                onoff = parseLightOnOff(attributes);
                if (onoff != null) {
                    if (debugLog) {
                        Log.v("IOTManager", "HandleIOTArribute  onoff:" + iotInfo.name + " " + onoff);
                    }
                    // For state 3 the decoded flag is recorded through recordMotion rather than
                    // recordOnOff.
                    myApplication.getInstance().recordMotion(iotInfo, (onoff.booleanValue() ? 1 : 0));
                }
            } else {
                if (debugLog) {
                    Log.v("IOTManager", "HandleIOTArribute  UnHandled:" + iotInfo.name + " " + attributes.toString());
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Collects the devices of one item's scene: the scene's own deviceInfos first, then each scene
     * item's devices in list order. Duplicates are kept and every device is logged. The returned
     * list is a new ArrayList, so adding to or removing from it does not change the scene's lists.
     */
    public static List<DeviceInfo> extractIotList(ItemInfo itemInfo) {
        Log.v("IOTManager", "ExtractIOTList " + itemInfo.scene.sceneItems.size() + " " + itemInfo.scene.deviceInfos.size());
        List<DeviceInfo> rspList = new ArrayList<>();
        if (!itemInfo.scene.deviceInfos.isEmpty()) {
            rspList.addAll(itemInfo.scene.deviceInfos);
        }
        for (SceneItem item : itemInfo.scene.sceneItems) {
            if (!item.devices.isEmpty()) {
                rspList.addAll(item.devices);
            }
        }
        for (DeviceInfo iotInfo : rspList) {
            Log.v("IOTManager", "dump iot:  " + iotInfo.createTime + ":" + iotInfo.name + " " + iotInfo.state);
        }
        return rspList;
    }

    /**
     * nextSearchId is -1 on every path where the reply was not parsed far enough to read it.
     */
    public interface LogListCallback {
        void onResult(boolean ret, List<EventInfo> list, long nextSearchId);
    }

    /**
     * Returns at once; the work runs later on the shared handler thread. iotInfo.online picks the
     * on or off command. States 1 and 2 send up to three Intents one second apart, and the sleeps
     * also hold back any commands queued after this one. States other than 0 to 6 listed below
     * send nothing.
     */
    public void sendIotCommand(final Context context, final DeviceInfo iotInfo) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (iotInfo.state == 4) {
                    Intent mqttIntent = new Intent(context, MQTTService.class);
                    // DeviceInfo goes into the Intent as an extra, so it has to be Parcelable or
                    // Serializable for putExtra to accept it.
                    mqttIntent.putExtra("cmd", (iotInfo.online ? "cmd_turn_on" : "cmd_turn_off"));
                    mqttIntent.putExtra("iot", iotInfo);
                    context.startService(mqttIntent);
                } else if (iotInfo.state == 1 || iotInfo.state == 2) {
                    Intent mqttIntent = new Intent(context, MQTTService.class);
                    mqttIntent.putExtra("cmd", (iotInfo.online ? "cmd_turn_on" : "cmd_turn_off"));
                    mqttIntent.putExtra("iot", iotInfo);
                    context.startService(mqttIntent);
                    // One second passes before the level command, so the on/off Intent is
                    // delivered to MQTTService first.
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    // Level and color follow only when the command turns the light on; turning it
                    // off sends the single on/off Intent.
                    if (iotInfo.online) {
                        Intent mqttIntent2 = new Intent(context, MQTTService.class);
                        mqttIntent2.putExtra("cmd", "cmd_level");
                        mqttIntent2.putExtra("iot", iotInfo);
                        context.startService(mqttIntent2);

                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }

                        // A color command is sent only for firmware that DeviceInfo.isColorLight
                        // accepts.
                        if (DeviceInfo.isColorLight(iotInfo.firmwareVersion)) {
                            Intent mqttIntent3 = new Intent(context, MQTTService.class);
                            mqttIntent3.putExtra("cmd", "cmd_color");
                            mqttIntent3.putExtra("iot", iotInfo);
                            context.startService(mqttIntent3);
                        }
                    }
                } else if (iotInfo.state == 6) {
                    Intent mqttIntent = new Intent(context, MQTTService.class);
                    mqttIntent.putExtra("cmd", (iotInfo.online ? "cmd_siren_start" : "cmd_siren_stop"));
                    mqttIntent.putExtra("iot", iotInfo);
                    context.startService(mqttIntent);
                }
            }
        });
    }


    public interface StatusCallback {
        void onResult(boolean ret, String content);
    }

    public interface DeviceListCallback {
        void onResult(boolean ret, List<DeviceInfo> deviceInfoList);
    }

    /**
     * Lists devices across all routers for the account. Each entry's routersid is matched to a
     * locally known router, and entries with no match, or whose manufacturer and model give type
     * -1, are left out. The raw reply is saved through saveThings only when the whole loop
     * finishes without an exception.
     */
    public void fetchRouterDevices(String clientKey, final String sessionToken, String email, final DeviceListCallback callback) {
        AsyncGetIOTListTask mGetIOTListTask = new AsyncGetIOTListTask(new AsyncGetIOTListTask.IOTListResultCallback() {
            @Override
            public void onResult(boolean ret, String content, q mHeaders, int statusCode) {
                APIResponse apiResponse = new APIResponse(content);
                List<DeviceInfo> deviceInfoList = new ArrayList<>();
                if (ret && apiResponse.isSuccess()) {
                    try {

                        JSONObject jsonObject = new JSONObject(content);

                        // Here "messages" must be a JSON array of device objects; anything else
                        // throws and the callback gets false.
                        JSONArray message = (JSONArray) jsonObject.get("messages");
                        if (message != null && message.length() > 0) {
                            for (int i = 0; i < message.length(); i++) {
                                JSONObject content0 = (JSONObject) message.get(i);
                                if (content0 != null) {
                                    DeviceInfo iotInfo = new DeviceInfo();

                                    iotInfo.createTime = UiUtils.optInt("id", content0);
                                    iotInfo.modelName = UiUtils.optString("name", content0);
                                    iotInfo.name = UiUtils.optUtf8String("email", content0);
                                    iotInfo.location = UiUtils.optUtf8String("zbDevice_id", content0);
                                    iotInfo.firmwareVersion = UiUtils.optUtf8String("model", content0);
                                    iotInfo.manufacturer = UiUtils.optUtf8String("manufacturer", content0);
                                    iotInfo.serialNumber = UiUtils.optUtf8String("cluster", content0);

                                    // The router is looked up by the MAC-style sid in the entry,
                                    // and its type becomes routerIndex, which add, update and
                                    // delete later use to find the router again.
                                    String routerSid = UiUtils.optUtf8String("routersid", content0);
                                    RouterInfo routerInfo = myApplication.getInstance().getRouterByMac(routerSid);
                                    if (routerInfo != null) {
                                        iotInfo.routerIndex = routerInfo.type;
                                        // mapping of iot
                                        iotInfo.state = DeviceInfo.getDeviceType(iotInfo.manufacturer, iotInfo.firmwareVersion);
                                        // deviceType and lastSeen get fixed values for every
                                        // listed device.
                                        iotInfo.deviceType = -1;
                                        iotInfo.lastSeen = 1L;
                                        if (iotInfo.state != -1) {
                                            try {
                                                // A missing or bad "attribute" member is ignored;
                                                // the device is still listed, just without recorded
                                                // attribute values.
                                                JSONObject mAttr = content0.getJSONObject("attribute");
                                                if (mAttr != null) {
                                                    handleAttribute(iotInfo, mAttr);
                                                }
                                            } catch (Exception e) {
                                            }
                                            deviceInfoList.add(iotInfo);
                                        } else {
                                            Log.v("IOTManager", "IOT type unknow: " + iotInfo.name);
                                        }
                                    }
                                }
                            }
                        }
                        // Reached only after every entry has been processed, so a parse failure
                        // partway skips the save, though devices built so far still reach the
                        // callback.
                        myApplication.getInstance().saveThings(content);
                        ret = true;
                    } catch (Exception e) {
                        ret = false;
                        Log.v("IOTManager", "Exception " + e.toString());
                    }
                } else {
                    ret = false;
                }

                if (callback != null) {
                    callback.onResult(ret, deviceInfoList);
                }
            }
        });
        String url = "https://api.router.example/v1.1/zigbee/device/list/allrouter";
        // This GET task takes url, client key, session token and email in that order, unlike the
        // body-sending tasks below, which put the body second.
        mGetIOTListTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                new String[]{url, clientKey, sessionToken, email});
    }

    /**
     * Fails synchronously with "Router not exists." when no local router has the device's
     * routerIndex, and then no request is made. Otherwise it posts the device fields and reports
     * success only when both the transport and APIResponse.isSuccess agree. The callback always
     * receives the raw reply text.
     */
    public void addDeviceToRouter(String email, String clientKey,
                                  String sessionToken, final DeviceInfo iotInfo, final StatusCallback callback) {
        RouterInfo rtInfo = myApplication.getInstance().getRouterByType(iotInfo.routerIndex);
        if (rtInfo == null) {
            Log.v("IOTManager", "IOT_Add2List: router not exists. ");
            if (callback != null) {
                callback.onResult(false, "Router not exists.");
            }
            return;
        }

        AsyncPostTask mTaskAddDevice = new AsyncPostTask(new AsyncPostTask.PostResultCallback() {
            @Override
            public void onResult(boolean ret, String content, q mHeaders, int statusCode) {
                APIResponse apiResponse = new APIResponse(content);
                List<DeviceInfo> deviceInfoList = new ArrayList<>();
                if (ret && apiResponse.isSuccess()) {
                    try {
                        // A non-empty messages value must parse as a JSON object; if it does not,
                        // the call is reported as failed even though the server reported success.
                        if (apiResponse.messages != null && !apiResponse.messages.isEmpty()) {
                            JSONObject message = new JSONObject(apiResponse.messages);

                        }
                        ret = true;
                    } catch (Exception e) {
                        ret = false;
                        Log.v("IOTManager", "Exception " + e.toString());
                    }
                } else {
                    ret = false;
                }

                if (callback != null) {
                    callback.onResult(ret, content);
                }
            }
        });

        // Every value goes through escapeJson so quotes or backslashes in names cannot break the
        // JSON. A null field is formatted by %s as the text null inside quotes, not as a JSON
        // null.
        String postBody = String.format(
                "{\"email\": \"%s\"," +
                        "\"routersid\": \"%s\", " +
                        "\"name\": \"%s\", " +
                        "\"zbDevice_id\": \"%s\", " +
                        "\"model\": \"%s\", " +
                        "\"manufacturer\": \"%s\", " +
                        "\"cluster\": \"%s\"}",
                escapeJson(email), escapeJson(rtInfo.mac), escapeJson(iotInfo.modelName), escapeJson(iotInfo.location),
                escapeJson(iotInfo.firmwareVersion), escapeJson(iotInfo.manufacturer), escapeJson(iotInfo.serialNumber));
        String url = "https://api.router.example/v1.1/zigbee/device";
        // Body-sending tasks take url, body, client key and session token in that order.
        mTaskAddDevice.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                new String[]{url, postBody, clientKey, sessionToken});
    }

    /**
     * Registers the push token with the server. No router lookup is needed. Success again requires
     * both the transport result and APIResponse.isSuccess.
     */
    public void setFirebaseToken(String firebaseToken, String clientKey,
                                 String sessionToken, final StatusCallback callback) {
        AsyncPostTask mTaskAddDevice = new AsyncPostTask(new AsyncPostTask.PostResultCallback() {
            @Override
            public void onResult(boolean ret, String content, q mHeaders, int statusCode) {
                APIResponse apiResponse = new APIResponse(content);
                List<DeviceInfo> deviceInfoList = new ArrayList<>();
                if (ret && apiResponse.isSuccess()) {
                    try {
                        if (apiResponse.messages != null) {
                            apiResponse.messages.isEmpty();
                        }
                        ret = true;
                    } catch (Exception e) {
                        Log.v("IOTManager", "Exception " + e.toString());
                        ret = false;
                    }
                } else {
                    ret = false;
                }

                if (callback != null) {
                    callback.onResult(ret, content);
                }
            }
        });

        // The token is escaped the same way as the device fields, and the platform is fixed to
        // android.
        String postBody = "{ \"platform\":\"android\",\"firebaseToken\":\"" + escapeJson(firebaseToken) + "\"}";
        String url = "https://api.router.example/v1.1/firebase/setToken";
        mTaskAddDevice.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                new String[]{url, postBody, clientKey, sessionToken});

    }

    /**
     * Shares the router lookup and the synchronous "Router not exists." failure of
     * addDeviceToRouter. The result is simply the transport result combined with
     * APIResponse.isSuccess, with no further parsing.
     */
    public void deleteDevice(String email, String clientKey,
                             String sessionToken, final DeviceInfo iotInfo, final StatusCallback callback) {
        RouterInfo rtInfo = myApplication.getInstance().getRouterByType(iotInfo.routerIndex);
        if (rtInfo == null) {
            Log.v("IOTManager", "IOT_Delete: router not exists. ");
            if (callback != null) {
                callback.onResult(false, "Router not exists.");
            }
            return;
        }
        AsyncDeleteTask deleteTask = new AsyncDeleteTask(new AsyncDeleteTask.DeleteResultCallback() {
            @Override
            public void onResult(boolean ret, String content, q mHeaders, int statusCode) {
                if (debugLog) {
                    Log.v("IOTManager", "RemoveDevice: " + ret + " " + content);
                }
                APIResponse apiResponse = new APIResponse(content);
                if (callback != null) {
                    callback.onResult(ret && apiResponse.isSuccess(), content);
                }
            }
        });
        String postBody = null;
        if (iotInfo == null) {
            postBody = String.format(
                    "{\"email\": \"%s\", \"routersid\": \"%s\"}",
                    escapeJson(email), escapeJson(rtInfo.mac));
        } else {
            // The device is identified to the server by its router's MAC and by iotInfo.location,
            // sent as zbDevice_id, the same field listing filled from the reply.
            postBody = String.format(
                    "{\"email\": \"%s\", \"routersid\": \"%s\", \"zbDevice_id\": \"%s\"}",
                    escapeJson(email), escapeJson(rtInfo.mac), escapeJson(iotInfo.location));
        }

        String url = "https://api.router.example/v1.1/zigbee/device";
        // The DELETE carries a body and passes its inputs in the same order as the POST task.
        deleteTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                new String[]{url, postBody, clientKey, sessionToken});
    }

    /**
     * Sends a PATCH with only email, router sid, name, device id and model. Manufacturer and
     * cluster, which the add call sends, are not part of an update. It fails synchronously when
     * the router is unknown.
     */
    public void updateDevice(String email, String clientKey,
                             String sessionToken, final DeviceInfo iotInfo, final StatusCallback callback) {
        RouterInfo rtInfo = myApplication.getInstance().getRouterByType(iotInfo.routerIndex);
        if (rtInfo == null) {
            Log.v("IOTManager", "IOT_Add2List: router not exists. ");
            if (callback != null) {
                callback.onResult(false, "Router not exists.");
            }
            return;
        }

        AsyncPatchTask mTaskUpdateDevice = new AsyncPatchTask(new AsyncPatchTask.PatchResultCallback() {
            @Override
            public void onResult(boolean ret, String content, q mHeaders, int statusCode) {
                APIResponse apiResponse = new APIResponse(content);
                List<DeviceInfo> deviceInfoList = new ArrayList<>();
                if (ret && apiResponse.isSuccess()) {
                    try {
                        if (apiResponse.messages != null && !apiResponse.messages.isEmpty()) {
                            JSONObject message = new JSONObject(apiResponse.messages);
                        }
                        ret = true;
                    } catch (Exception e) {
                        Log.v("IOTManager", "Exception " + e.toString());
                        ret = false;
                    }
                } else {
                    ret = false;
                }

                if (callback != null) {
                    callback.onResult(ret, content);
                }
            }
        });

        // zbDevice_id and routersid select the device, and name and model carry the new values.
        String postBody = String.format(
                "{\"email\": \"%s\", \"routersid\": \"%s\",\"name\": \"%s\", \"zbDevice_id\": \"%s\", \"model\": \"%s\"}",
                escapeJson(email), escapeJson(rtInfo.mac), escapeJson(iotInfo.modelName), escapeJson(iotInfo.location),
                escapeJson(iotInfo.firmwareVersion));
        String url = "https://api.router.example/v1.1/zigbee/device";
        mTaskUpdateDevice.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                new String[]{url, postBody, clientKey, sessionToken});
    }
}

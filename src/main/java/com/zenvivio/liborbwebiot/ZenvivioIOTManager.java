/*
 * Wraps three kinds of remote work behind one object: JSON REST calls to an account and device
 * backend, local HTTP requests to a device on a given port, and MQTT messaging. Each REST method
 * joins BackEndDomain with a path, builds a JSON body through jsonQuote, and runs ApiRequestTask,
 * HttpPutTask or HttpDeleteTask on the AsyncTask thread pool. Its callback wraps the reply in
 * APIResponse, folds transport and API success into one flag, parses resp.messages with the
 * jsonget helpers, then calls the caller's listener. init should run before any REST call, because
 * CTK and BackEndDomain are read when each request is built. MessengerCreate hands back an
 * MqttClientHolder as an opaque Object that the other Messenger methods cast back, and that
 * holder's saved topics are resubscribed after a reconnect on the shared handler thread.
 */
package com.zenvivio.liborbwebiot;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Base64;
import android.util.Log;

import com.squareup.okhttp.Headers;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.eclipse.paho.android.service.MqttAndroidClient;
import org.eclipse.paho.android.service.MqttTraceHandler;
import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttMessageListener;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.MqttSecurityException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Callers normally get the shared object from getInstance, but the constructor is public, so more
 * than one can exist. DEBUG, mThread and mThreadHandler are static and shared by every instance;
 * BackEndDomain and CTK belong to each instance.
 */
public class ZenvivioIOTManager {
    private final String TAG = "ZenvivioIOTManager";

    /**
     * Created lazily by getInstance and never reset.
     */
    private static ZenvivioIOTManager instance = null;

    /**
     * Static, so init on any instance switches logging for all of them. It gates most verbose
     * logs, but the trace handler and the JSON helper error paths log whether or not it is set.
     */
    public static boolean DEBUG = false;

    /**
     * Every REST path begins with "/", so this prefix must not end with a slash or URLs get a
     * doubled one. init replaces it only when it is given a non-empty value.
     */
    private String BackEndDomain = "https://auth.service.example";
    /**
     * Sent with every REST request as its own task argument, right after the URL and body. It
     * stays null until init sets it.
     */
    private String CTK;

    /**
     * This single background looper serves only MessengerCreate's reconnect resubscription. Posted
     * runnables run one at a time, so one that is still waiting for a connection delays any later
     * one by up to 300 seconds.
     */
    private static HandlerThread mThread;
    private static Handler mThreadHandler;

    public ZenvivioIOTManager() {
    }

    /**
     * Starts the handler thread before creating the instance, so mThreadHandler is ready before
     * any client can post to it. mThreadHandler is assigned only here, so the reconnect path in
     * MessengerCreate depends on getInstance having run at least once.
     */
    public static ZenvivioIOTManager getInstance() {
        if (instance == null) {
            mThread = new HandlerThread("mqtt_threadhandler");
            mThread.start();
            mThreadHandler = new Handler(mThread.getLooper());
            instance = new ZenvivioIOTManager();
        }
        return instance;
    }

    /**
     * A null or empty domain keeps the current BackEndDomain. ctk is stored as given, null
     * included, and debug overwrites the static flag shared by all instances.
     */
    public void init(boolean debug, String domain, String ctk) {
        DEBUG = debug;
        if (domain != null && !domain.isEmpty()) {
                BackEndDomain = domain;
        }
        CTK = ctk;
    }

    /**
     * Sends the phone's password, uuid and name for the given email. The final argument, which
     * signed-in calls fill with user.session_token, is null here. The listener gets true only when
     * both the task and APIResponse report success, and it always receives the raw reply text.
     */
    public void PhoneAddInfo(final PhoneInfo user, final CommonListener listener) {
        new ApiRequestTask(new ApiRequestTask.Callback() {
            @Override
            public void onPostComplete(boolean cmdsuccess, String error, Headers respHeaders, int statuscode) {
                if (DEBUG) {
                    Log.v(TAG, "PhoneAddInfo: " + cmdsuccess + " " + error);
                }
                if (listener != null) {
                    // APIResponse is built only when a listener exists, so without a listener the
                    // reply is never parsed.
                    APIResponse resp = new APIResponse(error);
                    if (!cmdsuccess || !resp.isSuccess()) {
                        cmdsuccess = false;
                    }
                    listener.onDone(cmdsuccess, error);
                }
            }
        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, BackEndDomain + String.format("/v1.1/mobile/app/info/%s/%s", "android", user.email), String.format("{\"password\":%s, \"uuid\":%s,\"phone_name\":%s}", jsonQuote(user.password), jsonQuote(user.uuid), jsonQuote(user.phone_name)), CTK, null);
    }

    /**
     * The URL and body come from phone, but the session token comes from user, so the two objects
     * must belong to the same account. A null pushtoken is sent as the JSON string "null" by
     * jsonQuote, not as JSON null.
     */
    public void PhoneUpdateInfo(final UserInfo user, final PhoneInfo phone, final CommonListener listener) {
        new HttpPutTask(new HttpPutTask.Callback() {
            @Override
            public void onPostComplete(boolean cmdsuccess, String error, Headers respHeaders, int statuscode) {
                if (DEBUG) {
                    Log.v(TAG, "PhoneUpdateInfo: " + cmdsuccess + " " + error);
                }
                // Unlike PhoneAddInfo, this parses the reply even when listener is null. The
                // result only matters inside the listener branch.
                APIResponse resp = new APIResponse(error);
                if (listener != null) {
                    if (!cmdsuccess || !resp.isSuccess()) {
                        cmdsuccess = false;
                    }
                    listener.onDone(cmdsuccess, error);
                }
            }
        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, BackEndDomain + String.format("/v1.1/mobile/app/info/%s/%s", "android", phone.email), String.format("{\"password\":%s,\"pushtoken\":%s,\"uuid\":%s,\"phone_name\":%s}", jsonQuote(phone.password), jsonQuote(phone.pushtoken), jsonQuote(phone.uuid), jsonQuote(phone.phone_name)), CTK, user.session_token);
    }

    /**
     * HttpDeleteTask takes its arguments in a different order from the other tasks: URL, CTK,
     * session token, and then the JSON body last. Swapping them sends the body where the token
     * belongs.
     */
    public void PhoneDelete(final UserInfo user, final PhoneInfo phone, final CommonListener listener) {
        new HttpDeleteTask(new HttpDeleteTask.CompletionListener() {
            @Override
            public void onComplete(boolean cmdsuccess, String error, Headers respHeaders, int statuscode) {
                if (DEBUG) {
                    Log.v(TAG, "PhoneDelete: " + cmdsuccess + " " + error);
                }
                APIResponse resp = new APIResponse(error);
                if (listener != null) {
                    if (!cmdsuccess || !resp.isSuccess()) {
                        cmdsuccess = false;
                    }
                    listener.onDone(cmdsuccess, error);
                }
            }
        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, BackEndDomain + String.format("/v1.1/mobile/app/info/%s/%s", "android", phone.email), CTK, user.session_token, String.format("{\"password\":%s, \"uuid\":%s}", jsonQuote(phone.password), jsonQuote(phone.uuid)));
    }

    public interface PhoneGetInfoListener {
        void onPhoneGetInfoDone(boolean cmdsuccess, List<PhoneInfo> devicelist);
    }

    /**
     * Fetches the phones stored for one email and uuid pair. It requires resp.messages to be a
     * JSON array of objects, and turns each object into a PhoneInfo. The listener always gets a
     * list and never null; the list is empty on failure.
     */
    public void PhoneGetInfo(final UserInfo user, final PhoneInfo phone, final PhoneGetInfoListener listener) {
        ApiRequestTask task = new ApiRequestTask(new ApiRequestTask.Callback() {
            @Override
            public void onPostComplete(boolean cmdsuccess, String error, Headers respHeaders, int statuscode) {
                if (DEBUG) {
                    Log.v(TAG, "PhoneGetList: " + cmdsuccess + " " + error);
                }

                // Created before parsing so every exit path passes the same non-null list. If
                // parsing fails partway, the phones added so far are still in it.
                List<PhoneInfo> phonelist = new ArrayList<PhoneInfo>();
                APIResponse resp = new APIResponse(error);
                if (cmdsuccess && resp.isSuccess()) {
                    try {
                        // If messages does not parse as an array, cmdsuccess becomes false and the
                        // list stays empty.
                        JSONArray jsonarray = new JSONArray(resp.messages);
                        if (jsonarray != null && jsonarray.length() > 0) {
                            for (int i = 0; i < jsonarray.length(); i++) {
                                PhoneInfo phone = new PhoneInfo();
                                try {
                                    JSONObject phoneobject = (JSONObject) jsonarray.get(i);
                                    phone.uuid = jsongetString("uuid", phoneobject);
                                    phone.platform = jsongetString("platform", phoneobject);
                                    phone.phone_name = jsongetString("phone_name", phoneobject);
                                    phone.pushtoken = jsongetString("pushtoken", phoneobject);
                                    phone.created_date = jsongetString("created_date", phoneobject);
                                    phone.updated_date = jsongetString("updated_date", phoneobject);
                                    // A missing field only leaves that PhoneInfo member null
                                    // through jsongetString, so the phone is still added.
                                    phonelist.add(phone);
                                } catch (JSONException e) {
                                    Log.v(TAG, "JSONException " + e.toString());
                                }
                            }
                        }
                    } catch (JSONException e) {
                        Log.v(TAG, "JSONException " + e.toString());
                        cmdsuccess = false;
                    }
                } else {
                    cmdsuccess = false;

                }
                if (listener != null) {
                    listener.onPhoneGetInfoDone(cmdsuccess, phonelist);
                }
            }
        });
        ////GET /v1.1/mobile/app/info/{platform}/{email}/{uuid}
        String cmdstr = BackEndDomain + String.format("/v1.1/mobile/app/info/%s/%s/%s", "android", phone.email, phone.uuid);
        // Uses the same four-slot layout as the varargs calls: URL, body, CTK, session token. The
        // body slot holds null here, while DeviceGetPairingToken passes an empty string in the
        // same slot.
        String[] df = new String[]{cmdstr, null, CTK, user.session_token};
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, df);
    }

    public interface DeviceGetPairingTokenListener {
        void onDeviceGetPairingTokenDone(boolean cmdsuccess, DeviceParingInfo deviceParingInfo, String error);
    }

    /**
     * Requests a pairing key for the signed-in user. The listener always receives a
     * DeviceParingInfo object. When the request or parsing fails, its pairing_key, created_at and
     * expired_at keep their initial values, and cmdsuccess is false.
     */
    public void DeviceGetPairingToken(final UserInfo user, final DeviceGetPairingTokenListener listener) {
        ApiRequestTask task = new ApiRequestTask(new ApiRequestTask.Callback() {
            @Override
            public void onPostComplete(boolean cmdsuccess, String error, Headers respHeaders, int statuscode) {
                if (DEBUG) {
                    Log.v(TAG, "DeviceGetPairingToken: " + cmdsuccess + " " + error);
                }
                APIResponse resp = new APIResponse(error);
                DeviceParingInfo deviceparinginfo = new DeviceParingInfo();
                // The raw reply is copied before the success check, so callers can read the
                // server's text even when the request fails.
                deviceparinginfo.error = error;

                if (cmdsuccess && resp.isSuccess()) {
                    try {
                        JSONObject obj = new JSONObject(resp.messages);
                        deviceparinginfo.pairing_key = jsongetString("pairing_key", obj);
                        deviceparinginfo.created_at = jsongetString("created_at", obj);
                        deviceparinginfo.expired_at = jsongetString("expired_at", obj);
                    } catch (Exception e) {
                        Log.v(TAG, "Exception " + e.toString());
                        cmdsuccess = false;
                    }
                } else {
                    cmdsuccess = false;
                }
                if (DEBUG) {
                    Log.v(TAG, "zenvivio_pairing_key: " + deviceparinginfo.pairing_key);
                }
                if (listener != null) {
                    listener.onDeviceGetPairingTokenDone(cmdsuccess, deviceparinginfo, error);
                }
            }
        });
        String cmdstr = BackEndDomain + String.format("/v1.1/users/%s/devices/pairing_key", user.email);
        String[] df = new String[]{cmdstr, "", CTK, user.session_token};
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, df);
    }

    /**
     * Takes the session token as a plain string instead of a UserInfo, and takes the email from
     * reginfo. The combined success flag is worked out even when there is no listener.
     */
    private void DeviceRegister(final String session_token, final DeviceRegisterInfo reginfo, final CommonListener listener) {
        ApiRequestTask task = new ApiRequestTask(new ApiRequestTask.Callback() {
            @Override
            public void onPostComplete(boolean cmdsuccess, String error, Headers respHeaders, int statuscode) {
                if (DEBUG) {
                    Log.v(TAG, "DeviceRegister: " + cmdsuccess + " " + error);
                }
                APIResponse resp = new APIResponse(error);
                if (!cmdsuccess || !resp.isSuccess()) {
                    cmdsuccess = false;
                }
                if (listener != null) {
                    listener.onDone(cmdsuccess, error);
                }
            }
        });
        // All four values are escaped by jsonQuote, so quotes or backslashes in a password cannot
        // break the JSON template.
        String body = String.format("{\"orbweb_pairing_key\":%s,\"orbweb_sid\":%s,\"mac_address\":%s,\"password\":%s}",
                jsonQuote(reginfo.pairing_key), jsonQuote(reginfo.sid), jsonQuote(reginfo.mac_address), jsonQuote(reginfo.password));
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, BackEndDomain + String.format("/v1.1/users/%s/devices", reginfo.email), body, CTK, session_token);
    }

    public interface DeviceGetListListener {
        void onDeviceGetListDone(boolean cmdsuccess, List<DeviceInfo> devicelist, String error);
    }

    /**
     * Expects messages to be an object with a "Device Numbers" count and a "Devices list" array,
     * and reads each entry's name and sid. For example, a count of 2 with two entries gives two
     * DeviceInfo items. A count of 0, or a missing count that jsongetInt reads as 0, gives an
     * empty list while still reporting success.
     */
    public void DeviceGetList(final UserInfo user, final DeviceGetListListener listener) {
        ApiRequestTask task = new ApiRequestTask(new ApiRequestTask.Callback() {
            @Override
            public void onPostComplete(boolean cmdsuccess, String error, Headers respHeaders, int statuscode) {
                if (DEBUG) {
                    Log.v(TAG, "GetDeviceList: " + cmdsuccess + " " + error);
                }
                List<DeviceInfo> devicelist = new ArrayList<DeviceInfo>();
                APIResponse resp = new APIResponse(error);
                if (cmdsuccess && resp.isSuccess()) {
                    try {
                        JSONObject jsonobject = new JSONObject(resp.messages);
                        int devicenumbers = jsongetInt("Device Numbers", jsonobject);
                        if (devicenumbers > 0) {
                            // jsongetJSONArray returns null when the key is missing or is not an
                            // array, and the null check below turns that into an empty list.
                            JSONArray devicearray = jsongetJSONArray("Devices list", jsonobject);
                            if (devicearray != null && devicearray.length() > 0) {
                                for (int i = 0; i < devicearray.length(); i++) {
                                    JSONObject sidobject = (JSONObject) devicearray.get(i);
                                    DeviceInfo devinfo = new DeviceInfo();
                                    devinfo.name = jsongetString("name", sidobject);
                                    devinfo.sid = jsongetString("sid", sidobject);
                                    devicelist.add(devinfo);
                                }
                            }
                        }
                    } catch (JSONException e) {
                        Log.v(TAG, "JSONException " + e.toString());
                        cmdsuccess = false;
                    }
                } else {
                    cmdsuccess = false;

                }
                if (listener != null) {
                    listener.onDeviceGetListDone(cmdsuccess, devicelist, error);
                }
            }
        });
        String cmdstr = BackEndDomain + String.format("/v1.1/users/%s/devices", user.email);
        String[] df = new String[]{cmdstr, null, CTK, user.session_token};
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, df);
    }

    /**
     * Deletes the device named by its sid for the user's email. Unlike PhoneDelete, no body
     * argument is passed, only URL, CTK and session token.
     */
    public void DeviceRemove(final UserInfo user, final DeviceInfo deviceinfo,final CommonListener listener) {
        new HttpDeleteTask(new HttpDeleteTask.CompletionListener() {
            @Override
            public void onComplete(boolean cmdsuccess, String error, Headers respHeaders, int statuscode) {
                if (DEBUG) {
                    Log.v(TAG, "RemoveDevice: " + cmdsuccess + " " + error);
                }
                APIResponse resp = new APIResponse(error);
                if (listener != null) {
                    if (!cmdsuccess || !resp.isSuccess()) {
                        cmdsuccess = false;
                    }
                    listener.onDone(cmdsuccess, error);
                }
            }
        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, BackEndDomain + String.format("/v1.1/users/%s/devices/%s", user.email, deviceinfo.sid), CTK, user.session_token);
    }

    /**
     * Unlike most methods here, the flag is not combined with APIResponse.isSuccess. It reflects
     * only the task's own result, so an error reported in a successful response still reaches the
     * listener as true.
     */
    public void DeviceSetName(final UserInfo user, final DeviceInfo deviceinfo, final CommonListener listener) {
        new HttpPutTask(new HttpPutTask.Callback() {
            @Override
            public void onPostComplete(boolean cmdsuccess, String error, Headers respHeaders, int statuscode) {
                if (DEBUG) {
                    Log.v(TAG, "SetDeviceName: " + cmdsuccess + " " + error);
                }
                if (listener != null) {
                    listener.onDone(cmdsuccess, error);
                }
            }
        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, BackEndDomain + String.format("/v1.1/users/%s/devices/name", user.email),
                String.format("{\"device_name\": %s, \"zenvivio_sid\": %s}", jsonQuote(deviceinfo.name), jsonQuote(deviceinfo.sid)), CTK, user.session_token);
    }

    /**
     * Sends only three arguments, with no session token, because the user has not activated yet.
     * As in DeviceSetName, the listener gets the task's flag without an APIResponse check.
     */
    public void ResendActivation(final UserInfo user, final CommonListener listener) {
        new ApiRequestTask(new ApiRequestTask.Callback() {
            @Override
            public void onPostComplete(boolean cmdsuccess, String error, Headers respHeaders, int statuscode) {
                if (DEBUG) {
                    Log.v(TAG, "ResendActivation: " + cmdsuccess + " " + error);
                }
                if (listener != null) {
                    listener.onDone(cmdsuccess, error);
                }
            }
        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, BackEndDomain + "/v1.1/users/activation/resendemail", String.format("{ \"email\": %s, \"password\": %s}", jsonQuote(user.email), jsonQuote(user.password)), CTK);
    }

    /**
     * user.password is the current password, and user.new_password fills both the new and the
     * confirmation fields, so the confirmation always matches.
     */
    public void UserChangePassword(final UserInfo user, final CommonListener listener) {
        new ApiRequestTask(new ApiRequestTask.Callback() {
            @Override
            public void onPostComplete(boolean cmdsuccess, String error, Headers respHeaders, int statuscode) {
                if (DEBUG) {
                    Log.v(TAG, "ChangePassword: " + cmdsuccess + " " + error);
                }
                if (listener != null) {
                    APIResponse resp = new APIResponse(error);
                    if (!cmdsuccess || !resp.isSuccess()) {
                        cmdsuccess = false;
                    }
                    listener.onDone(cmdsuccess, error);
                }
            }
        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, BackEndDomain + String.format("/v1.1/users/session/%s/password", user.email), String.format("{ \"password\": %s, \"new_password\": %s, \"confirmed_new_password\": %s}", jsonQuote(user.password), jsonQuote(user.new_password), jsonQuote(user.new_password)), CTK, user.session_token);
    }

    /**
     * Sends the password twice, as password and confirm_password. This is the only REST method
     * here that logs nothing, even under DEBUG, and it reports through UserCreateListener instead
     * of CommonListener.
     */
    public void UserCreate(final UserInfo user, final UserCreateListener listener) {
        new ApiRequestTask(new ApiRequestTask.Callback() {
            @Override
            public void onPostComplete(boolean cmdsuccess, String error, Headers respHeaders, int statuscode) {
                if (listener != null) {
                    APIResponse resp = new APIResponse(error);
                    if (!cmdsuccess || !resp.isSuccess()) {
                        cmdsuccess = false;
                    }
                    listener.onUserCreateDone(cmdsuccess, error);
                }
            }
        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, BackEndDomain + "/v1.1/users", String.format("{\"email\": %s, \"password\": %s, \"confirm_password\": %s}", jsonQuote(user.email), jsonQuote(user.password), jsonQuote(user.password)), CTK);
    }

    /**
     * Deactivation goes through HttpPutTask with an empty-string body, not through HttpDeleteTask.
     */
    public void UserDelete(final UserInfo user, final CommonListener listener) {
        new HttpPutTask(new HttpPutTask.Callback() {
            @Override
            public void onPostComplete(boolean cmdsuccess, String error, Headers respHeaders, int statuscode) {
                if (DEBUG) {
                    Log.v(TAG, "UserDelete: " + cmdsuccess + " " + error);
                }
                APIResponse resp = new APIResponse(error);
                if (listener != null) {
                    if (!cmdsuccess || !resp.isSuccess()) {
                        cmdsuccess = false;
                    }
                    listener.onDone(cmdsuccess, error);
                }
            }
        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, BackEndDomain + String.format("/v1.1/users/session/%s/deactivation", user.email), "", CTK, user.session_token);
    }

    public interface UserSigninStatusListener {
        void onUserSigninStatusDone(boolean cmdsuccess, SignInStatus signInStatus);
    }

    /**
     * The listener gets the parsed SignInStatus only when everything succeeds, and null otherwise.
     * is_verified and is_deleted are true only for a case-insensitive "yes": "YES" gives true,
     * "no" gives false.
     */
    public void UserGetSignInStatus(final UserInfo user, final UserSigninStatusListener listener) {
        ApiRequestTask task = new ApiRequestTask(new ApiRequestTask.Callback() {
            @Override
            public void onPostComplete(boolean result, String data, Headers respHeaders, int statuscode) {
                if (DEBUG) {
                    Log.v(TAG, "UserGetSignInStatus: " + result + " " + data);
                }
                APIResponse resp = new APIResponse(data);
                SignInStatus status = new SignInStatus();
                if (result && resp.isSuccess()) {
                    try {
                        JSONObject getobject = new JSONObject(resp.messages);
                        status.company = jsongetString("company", getobject);
                        status.email = jsongetString("email", getobject);
                        status.session_token = jsongetString("session_token", getobject);
                        status.session_issued_at = jsongetString("session_issued_at", getobject);
                        // If is_verified or is_deleted is missing, jsongetString returns null and
                        // toLowerCase throws. The broad catch turns that into result false with a
                        // null status.
                        status.is_verified = (jsongetString("is_verified", getobject).toLowerCase().equals("yes"));
                        status.is_deleted = (jsongetString("is_deleted", getobject).toLowerCase().equals("yes"));
                    } catch (Exception e) {
                        Log.v(TAG, "Exception " + e.toString());
                        result = false;
                    }
                } else {
                    result = false;
                }
                if (listener != null) {
                    listener.onUserSigninStatusDone(result, result ? status : null);
                }
            }
        });
        String cmdstr = BackEndDomain + String.format("/v1.1/users/session/%s", user.email);
        String[] df = new String[]{cmdstr, null, CTK, user.session_token};
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, df);
    }

    /**
     * Only the email is sent, with no token, so this works for a signed-out user.
     */
    public void UserResetPassword(final UserInfo user, final CommonListener listener) {
        new ApiRequestTask(new ApiRequestTask.Callback() {
            @Override
            public void onPostComplete(boolean cmdsuccess, String error, Headers respHeaders, int statuscode) {
                if (DEBUG) {
                    Log.v(TAG, "UserResetPassword: " + cmdsuccess + " " + error);
                }

                if (listener != null) {
                    APIResponse resp = new APIResponse(error);
                    if (!cmdsuccess || !resp.isSuccess()) {
                        cmdsuccess = false;
                    }
                    listener.onDone(cmdsuccess, error);
                }
            }
        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, BackEndDomain + "/v1.1/users/password", String.format("{\"email\": %s}", jsonQuote(user.email)), CTK);
    }

    public interface UserSigninListener {
        void onUserSigninDone(boolean cmdsuccess, UserInfo resultInfo);
    }

    /**
     * JSONObject.quote adds the surrounding quotes and escapes the value, so it can be dropped
     * straight into the format templates above; for example a"b becomes "a\"b". String.valueOf
     * turns null into the text null, which is then quoted as the JSON string "null", not JSON
     * null.
     */
    static String jsonQuote(String value) {
        return JSONObject.quote(String.valueOf(value));
    }

    /**
     * Returns null when the key is missing. The value is encoded to ISO-8859-1 bytes and those
     * bytes are decoded as UTF-8, so text whose characters each hold one UTF-8 byte is rebuilt:
     * "Ã©" (0xC3 0xA9) becomes "é". A character above U+00FF cannot be encoded in ISO-8859-1 and
     * becomes '?' before decoding.
     */
    public static String jsongetString(String name, JSONObject jsonobject) {
        String nameval = null;
        try {
            nameval = new String(jsonobject.getString(name).getBytes("ISO-8859-1"), "UTF-8");
        } catch (JSONException e) {

        } catch (UnsupportedEncodingException e) {

    	}
        return nameval;
    }

    /**
     * Returns 0 for a missing or non-numeric value, so callers cannot tell that apart from a real
     * 0. DeviceGetList and CGI_SendPairingReq both depend on this default.
     */
    public int jsongetInt(String name, JSONObject jsonobject) {
        int nameval = 0;
        try {
            nameval = jsonobject.getInt(name);
        } catch (JSONException e) {

        }
        return nameval;
    }

    /**
     * Same rule as jsongetInt: a missing or unreadable value gives 0.
     */
    public long jsongetLong(String name, JSONObject jsonobject) {
        long nameval = 0;
        try {
            nameval = jsonobject.getLong(name);
        } catch (JSONException e) {

        }
        return nameval;
    }


    /**
     * Reads the value through getString and then parses it as a double. A missing key gives 0.
     */
    public double jsongetDouble(String name, JSONObject jsonobject) {
        double nameval = 0;
        try {
            nameval = Double.parseDouble(jsonobject.getString(name));
        } catch (JSONException e) {

        }
        return nameval;
    }

    /**
     * Lowercases the stored value before comparing, so comp must already be lowercase. With comp
     * "yes", a value of "Yes" matches, but a comp of "Yes" would never match anything. A missing
     * key gives false.
     */
    public boolean jsongetBoolByString(String name, JSONObject jsonobject, String comp) {
        boolean nameval = false;
        try {
            String tmpval = jsonobject.getString(name);
            if ((tmpval != null) && (tmpval.toLowerCase().equals(comp))) {
                nameval = true;
            }
        } catch (JSONException e) {

        }
		if (DEBUG) {
		    Log.v(TAG, "jsongetBoolByString: " + name + " " + nameval);
		}
        return nameval;
    }


    /**
     * Reads with get and a cast instead of getJSONArray, so both a missing key and a value that is
     * not an array end in the broad catch and return null. The error log here is not gated by
     * DEBUG.
     */
    public JSONArray jsongetJSONArray(String name, JSONObject jsonobject) {
        JSONArray nameval = null;
		if (DEBUG) {
		    Log.d(TAG, "jsongetJSONArray " + name);
		}
        try {
            nameval = (JSONArray) jsonobject.get(name);
        } catch (Exception e2) {
			Log.d(TAG, "jsongetJSONArray Error = " + e2.toString());
        }
        return nameval;
    }

    /**
     * Appends each element, as a string, to the caller's list and keeps what the list already
     * holds. A missing key leaves the list unchanged. nameval must not be null, because only
     * JSONException is caught.
     */
    public void jsoninsertJSONArray(String name, JSONObject jsonobject, ArrayList<String> nameval) {
		if (DEBUG) {
		    Log.d(TAG, "jsoninsertJSONArray " + name);
		}
        try {
            JSONArray psj = jsonobject.getJSONArray(name);
            if (psj != null && psj.length() > 0) {
                for (int i = 0; i < psj.length(); i++) {
                    String x = psj.getString(i);
					if (DEBUG) {
					    Log.d(TAG, "Support " + name + ":" +  x);
					}
                    if (x != null) {
                        nameval.add(x);
                    }
                }
            }
        } catch (JSONException e2) {
			Log.d(TAG, "jsoninsertJSONArray Error = " + e2.toString());
        }
    }

    public interface CGI_GetDeviceInfoListener {
        void onDeviceInfoReady(boolean cmdsuccess, CGIDeviceInfo deviceinfo, String error);
    }

    /**
     * Builds a CgiRequest with type 1000 for the local port and runs CgiRequestTask with no extra
     * arguments. When the request fails, the listener gets false, an empty CGIDeviceInfo and the
     * raw data. When parsing fails, it gets false, a partly filled CGIDeviceInfo and the exception
     * text.
     */
    public void CGI_GetDeviceInfo(int port,final CGI_GetDeviceInfoListener listener) {
        if(DEBUG)
        {
            Log.v(TAG, "CGI_GetDeviceInfo ");
        }
        CgiRequest req = new CgiRequest();
        req.type=1000;
        req.port = port;
        req.listener = new CgiRequestTask.CgiCallback() {
            @Override
            public void onReqComplete(boolean result, String data) {
                if(DEBUG)
                {
                    Log.v(TAG, "onReqComplete "+data);
                }
                CGIDeviceInfo resultinfo = new CGIDeviceInfo();
                if (result == true) {
                    try {
                        JSONObject object = new JSONObject(data);

                        resultinfo.DeviceType = jsongetString("DeviceType", object);
                        resultinfo.DeviceName = jsongetString("DeviceName", object);
                        resultinfo.SerialNum = jsongetString("SerialNum", object);
                        resultinfo.HardwareVersion = jsongetString("HardwareVersion", object);
                        resultinfo.SoftwareVersion = jsongetString("SoftwareVersion", object);
                        // Capability is read by position: element 0 must hold PTZ, 1
                        // VIDEO_QUALITY, 2 PICTURE_ADJUSTMENT, and 3 to 5 the three SUPPORT flags.
                        // The array order from the device is part of the contract. A missing array
                        // or fewer than six elements throws into the catch below.
                        JSONArray capability = jsongetJSONArray("Capability", object);

                        jsoninsertJSONArray("PTZ", (JSONObject) capability.get(0), resultinfo.PTZ);
                        jsoninsertJSONArray("VIDEO_QUALITY", (JSONObject) capability.get(1), resultinfo.VIDEO_QUALITY);
                        jsoninsertJSONArray("PICTURE_ADJUSTMENT", (JSONObject) capability.get(2), resultinfo.PICTURE_ADJUSTMENT);

                        // Each flag is true only when its value, lowercased, equals "yes".
                        resultinfo.SUPPORT_NOTIFY = jsongetBoolByString("SUPPORT_NOTIFY", (JSONObject) capability.get(3), "yes");
                        resultinfo.SUPPORT_PUSHTOTALK = jsongetBoolByString("SUPPORT_PUSHTOTALK", (JSONObject) capability.get(4), "yes");
                        resultinfo.SUPPORT_FISHEYE = jsongetBoolByString("SUPPORT_FISHEYE", (JSONObject) capability.get(5), "yes");
                    } catch (Exception e) {
                        if (listener != null) {
                            listener.onDeviceInfoReady(false, resultinfo, e.toString());
                        }
                        // Returning here stops the listener from being called a second time by the
                        // shared call below.
                        return;
                    }
                }
                if (listener != null) {
                    listener.onDeviceInfoReady(result, resultinfo, data);
                }
            }
        };


        CgiRequestTask gt=new CgiRequestTask(req);
        gt.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

    }


    public interface CGI_GetRtspInfoListener {
       void onRtspInfoReady(boolean result, CGIRtspInfo rtspInfo,String data);
    }


    /**
     * Sends the CgiRequest with type 1004, and passes usr and psw as the task's two parameters. On
     * success it fills MAX_Channels, STATUS and AliveUrls. Only JSONException is caught here,
     * unlike CGI_GetDeviceInfo, which catches every Exception.
     */
    public void CGI_GetRTSPInfo(int port,String usr,String psw,final CGI_GetRtspInfoListener listener)
    {
       CgiRequest req= new CgiRequest();
       req.type=1004;
       req.port=port;
       req.listener=new CgiRequestTask.CgiCallback(){

            @Override
            public void onReqComplete(boolean result, String data) {
                CGIRtspInfo resultinfo = new CGIRtspInfo();
                if(DEBUG) {
                    Log.v(TAG, "CGI_GetRTSPInfo "+result + " " + data);
                }
                if(result==true) {
                    try {
                        JSONObject object = new JSONObject(data);
                        // A missing MAX_Channels or STATUS is read as 0 through jsongetInt.
                        resultinfo.MAX_Channels = jsongetInt("MAX_Channels", object);
                        resultinfo.STATUS = jsongetInt("STATUS", object);

                        // Each AliveUrl entry adds its URL under its CHANNEL_ID. An entry with no
                        // CHANNEL_ID is stored under 0. A missing AliveUrl array leaves AliveUrls
                        // untouched.
                        JSONArray arr = jsongetJSONArray("AliveUrl", object);
                        if (arr != null && arr.length() > 0) {
                            for (int i = 0; i < arr.length(); i++) {
                                JSONObject obj = (JSONObject) arr.get(i);
                                int channel_id = jsongetInt("CHANNEL_ID", obj);
                                String url = jsongetString("URL", obj);
                                resultinfo.AliveUrls.put(channel_id, url);

                            }
                        }
                    } catch (JSONException e) {
                        if (listener != null)
                            listener.onRtspInfoReady(false, resultinfo, e.toString());
                        return;
                    }
                }
                if(listener!=null)
                    listener.onRtspInfoReady(result, resultinfo, data);
            }
        };

        CgiRequestTask gt=new CgiRequestTask(req);
        gt.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,usr,psw);

    }

    public interface CGI_AuthListener{
        void onAuthDone(boolean cmdsuccess, String data);
    }

    /**
     * Sends the CgiRequest with type 1005 to the local port. The listener gets true only when the
     * request succeeds and the reply's STATUS is 0, and it always receives the raw data, or the
     * exception text when parsing fails.
     */
    public void CGI_Auth(int port,String serverId,String account,String password,final CGI_AuthListener listener)
    {
        if (DEBUG) {
            Log.v(TAG,"CGI_Auth "+port+" "+serverId+" "+password);
        }

        CgiRequest req= new CgiRequest();
        req.type=1005;
        req.port=port;
        req.listener=new CgiRequestTask.CgiCallback(){

            @Override
            public void onReqComplete(boolean result, String data) {
				 CGIRtspInfo resultinfo = new CGIRtspInfo();
		 		if (DEBUG) {
        		   Log.v(TAG, "CGI_Auth " + result + " " + data);
		 		}
		 		if(result==true) {
			 		try {
				 		JSONObject object = new JSONObject(data);
				 		// Uses getInt directly instead of jsongetInt, so a missing STATUS throws
				 		// and counts as a failure. With jsongetInt it would read as 0, which means
				 		// success.
				 		int ret = object.getInt("STATUS");
						if (ret == 0) {
							result = true;
						} else {
							result = false;
						} 
			        } catch (JSONException e) {
				        result = false;
				        if (listener != null)
				           listener.onAuthDone(false, e.toString());
				        return;
			        }
				}	
				if(listener!=null)
					listener.onAuthDone(result, data);
            }
        };

        CgiRequestTask gt=new CgiRequestTask(req);
        // The password goes to the task as the third argument, after the server id and account.
        gt.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,serverId,account,password);
    }

    /**
     * data is the raw reply text for REST calls, and a status number written as text for
     * CGI_SendPairingReq.
     */
    public interface CommonListener {
        void onDone(boolean cmdsuccess, String data);
    }

    /**
     * Sends the CgiRequest with type 1001. The listener gets a status string, not the raw reply.
     * STATUS 0 gives true with "0", and STATUS 3 gives false with "3". A failed request gives
     * false with "-1", and so does a reply that is not JSON, because status keeps its starting
     * value.
     */
    public void CGI_SendPairingReq(String pairingKey,String account, int port,final CommonListener listener) {
        CgiRequest req= new CgiRequest();
        req.type=1001;
        req.port =port;
        req.listener=new CgiRequestTask.CgiCallback(){
            @Override
            public void onReqComplete(boolean result, String data) {
                if(result==true) {
                    int status = -1;
                    try{
                        JSONObject jsonobj = new JSONObject(data);
                        // jsongetInt returns 0 for a missing STATUS, so a reply of {} is reported
                        // as success.
                        status = jsongetInt("STATUS",jsonobj);
                    }catch (JSONException e){
                        e.printStackTrace();
                    }
                    if(status!=0)
                    {
                        if(listener!=null)
                            listener.onDone(false,String.valueOf(status));
                    }
                    else {
                        if (listener != null)
                            listener.onDone(true, "0");
                    }

                }
                else{
                    if(listener!=null)
                        listener.onDone(false,"-1");
                }
            }
        };
        CgiRequestTask gt=new CgiRequestTask(req);
        // The task takes the account first, then the pairing key.
        gt.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,account,pairingKey);
    }
    public interface UserCreateListener {
        void onUserCreateDone(boolean cmdsuccess, String error);
    }

    /**
     * Works on a clone, so the caller's UserInfo is never changed. The listener always receives
     * the clone, with error set to the raw reply. On success its session_token holds the server
     * token in Base64 form; on failure the token is left as the clone had it.
     */
    public void UserSignIn(final UserInfo user, final UserSigninListener listener) {
        final UserInfo resultInfo = user.clone();
        new ApiRequestTask(new ApiRequestTask.Callback() {
            @Override
            public void onPostComplete(boolean cmdsuccess, String error, Headers respHeaders, int statuscode) {
                resultInfo.error = error;
                APIResponse resp = new APIResponse(error);
                if (cmdsuccess && resp.isSuccess()) {
                    try {
                        JSONObject obj = new JSONObject(resp.messages);
                        String tmpstr = jsongetString("session_token", obj);
                        if (tmpstr != null) {
                            // Stored in encoded form, which the other methods then send as
                            // user.session_token without change. For example, a token of abc is
                            // stored as YWJj. NO_WRAP keeps the result on one line with no
                            // trailing newline.
                            byte[] x = Base64.encode(tmpstr.getBytes(), Base64.NO_WRAP);
                            resultInfo.session_token = new String(x);
                        } else {
                            cmdsuccess = false;
                        }
                    } catch (JSONException e2) {
                        Log.v(TAG, "JSONException " + e2.toString());
                        cmdsuccess = false;
                    }
                } else {
                    cmdsuccess = false;
                }
                if (DEBUG) {
                    Log.v(TAG, "SignIn: " + cmdsuccess + " \n" + error);
                    resultInfo.dump();
                }

                if (listener != null) {
                    listener.onUserSigninDone(cmdsuccess, resultInfo);
                }
            }
        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, BackEndDomain + "/v1.1/users/session", String.format("{\"email\": %s, \"password\": %s}", jsonQuote(user.email), jsonQuote(user.password)), CTK);
    }

    /**
     * The body argument is null, and the listener gets only the task's flag, with no APIResponse
     * check.
     */
    public void UserSignOut(final UserInfo user, final CommonListener listener) {
        new HttpPutTask(new HttpPutTask.Callback() {
            @Override
            public void onPostComplete(boolean cmdsuccess, String error, Headers respHeaders, int statuscode) {
                if (DEBUG) {
                    Log.v(TAG, "UserSignOut: " + cmdsuccess + " " + error);
                }
                if (listener != null) {
                    listener.onDone(cmdsuccess, error);
                }
            }
        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, BackEndDomain + String.format("/v1.1/users/session/%s", user.email), null, CTK, user.session_token);
    }

    /**
     * onConnectDone receives the MqttClientHolder as data on success, or null with an error text
     * on failure. onReConnectDone gets the text of the trace message that reported the reconnect.
     * connectionLost gets the cause's text, or null.
     */
    public interface MessengerClientListener {
        void onConnectDone(boolean cmdsuccess, Object data, String error);

        void onReConnectDone(String data);

        void connectionLost(String cause);
    }

    /**
     * Creates an MqttAndroidClient with the application context, installs the connection callback
     * and the trace handler, sets TLS when the URI starts with "ssl", then connects
     * asynchronously. Every failure is reported through onConnectDone(false, null, text). password
     * must not be null.
     */
    public void MessengerCreate(final Context ctx, final String serveruri, String clientId, final String username, final String password, final String cafile, final String keyPass, final MessengerClientListener ClientListener) {
        // Made before the callbacks so they can share it: flags carries the reconnect countdown,
        // and topicListeners maps each subscribed topic to its listener.
        final MqttClientHolder mqttholder = new MqttClientHolder();
        mqttholder.client = new MqttAndroidClient(ctx.getApplicationContext(), serveruri, clientId);

        mqttholder.client.setCallback(new MqttCallback() {

            @Override
            public void connectionLost(Throwable cause) {
                String data = null;
                if (cause != null) {
                    data = cause.toString();
                }
                if (DEBUG) {
                    Log.v(TAG, "CreateMessengerClient connectionLost: " + data);
                }
                // Setting flags to 0 cancels a reconnect wait that is already running on the
                // handler thread. Its next decrement takes the value to -1, and it stops. The
                // saved topics are then passed one by one to the client, and each topic's
                // exception is swallowed so the rest still run.
                mqttholder.flags = 0;
                // The map entries are kept, not removed, so a later reconnect can subscribe to the
                // same topics again.
                if (!mqttholder.topicListeners.isEmpty()) {
                    for (Map.Entry<String, IMqttMessageListener> entry : mqttholder.topicListeners.entrySet()) {
                        try {
                            String topic = entry.getKey();
                            if (DEBUG) {
                                Log.v(TAG, "connectionLost UnSubscribe:  " + topic);
                            }
                            if (topic != null) {
                                mqttholder.client.a(topic);
                            }
                        } catch (Exception e) {
                            if (DEBUG) {
                                Log.v(TAG, "connectionLost Exception:  " + e.toString());
                            }
                        }
                    }
                }

                if (ClientListener != null) {
                    ClientListener.connectionLost(data);
                }
            }

            @Override
            public void messageArrived(String topic, MqttMessage message) {
                if (DEBUG) {
                    Log.v(TAG, "CreateMessengerClient messageArrived: " + topic + ":" + new String(message.getPayload()));
                }
            }

            @Override
            public void deliveryComplete(IMqttDeliveryToken token) {
                // getMessage on the token can throw MqttException, so the debug log is wrapped in
                // a try.
                try {
                    if (DEBUG) {
                        Log.v(TAG, "CreateMessengerClient deliveryComplete: " + token.getMessage());
                    }
                } catch (MqttException e1) {
                    e1.printStackTrace();
                }
            }
        });

        if (DEBUG) {
            Log.v(TAG, "CreateMessengerClient serverUri: " + serveruri);
            Log.v(TAG, "CreateMessengerClient ClientID: " + clientId);
            Log.v(TAG, "CreateMessengerClient username: " + username);
        }

        // The library's reconnect has no callback here, so reconnects are detected from trace
        // messages. traceDebug logs every message, whether or not DEBUG is set.
        mqttholder.client.setTraceCallback(new MqttTraceHandler() {

            @Override
            public void traceDebug(String tag, String message) {
                Log.v(TAG, "traceDebug: " + tag + "[" + message + "]");
                // Only a tag starting with "Reconnect" triggers the work below. The replay is
                // posted first, and onReConnectDone then runs at once on this thread, often before
                // the resubscription has finished.
                if (tag != null && tag.startsWith("Reconnect")) {
                    //// 5. 如果有遗留主题，重新订阅之
                    if (!mqttholder.topicListeners.isEmpty()) {
                        // The wait sleeps one second at a time, so it runs on the shared handler
                        // thread and not on the thread that reported the trace.
                        mThreadHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // The field doubles as a countdown: 300 one-second polls, about
                                // five minutes. connectionLost and MessengerFree set it to 0, so
                                // the next decrement takes it below zero and this wait gives up.
                                mqttholder.flags = 5 * 60;    ////300秒后抛弃该请求
                                //// 等待真正链接上
                                while (mqttholder.client.isConnected() == false) {
                                    if (DEBUG) {
                                        Log.v(TAG, "waiting connected...  ");
                                    }
                                    try {
                                        Thread.sleep(1000);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                    mqttholder.flags--;
                                    if (mqttholder.flags <= 0) {
                                        if (DEBUG) {
                                            Log.v(TAG, "no connection? ");
                                        }
                                        return;
                                    }
                                }
                                // Cleared once connected, so a later connectionLost or
                                // MessengerFree has no countdown left to cancel.
                                mqttholder.flags = 0;
                                // Subscribes each saved topic again with its saved listener at QoS
                                // 0, the same level MessengerSubscribe uses. A failure on one
                                // topic is logged and does not stop the others.
                                for (Map.Entry<String, IMqttMessageListener> entry : mqttholder.topicListeners.entrySet()) {
                                    try {
                                        String topic = entry.getKey();
                                        IMqttMessageListener myl = mqttholder.topicListeners.get(topic);
                                        if (myl != null) {
                                            if (DEBUG) {
                                                Log.v(TAG, "Reconnect subscribe:  " + topic);
                                            }
                                            mqttholder.client.subscribe(entry.getKey(), 0, myl);
                                        }
                                    } catch (Exception e) {
                                        if (DEBUG) {
                                            Log.v(TAG, "Reconnect Exception:  " + e.toString());
                                        }
                                    }
                                }
                            }
                        });
                    }

                    if (ClientListener != null) {
                        ClientListener.onReConnectDone(message);
                    }
                }
            }

            @Override
            public void traceException(String arg0, String arg1, Exception arg2) {
                Log.v(TAG, "traceException: " + arg0 + ":" + arg1);
            }

            @Override
            public void traceError(String arg0, String arg1) {
                Log.v(TAG, "traceError: " + arg0 + ":" + arg1);
            }
        });

        // Tracing must be on for traceDebug to be called, and the reconnect replay above depends
        // on traceDebug.
        mqttholder.client.setTraceEnabled(true);

        // Options for the connect call below. The username, the password and, for ssl URIs, the
        // socket factory are added further down.
        MqttConnectOptions op = new MqttConnectOptions();

        op.a(true);
        op.b(60);
        op.a(30);
        op.b(true);


        try {
            // Only URIs starting with "ssl" open the cafile asset, so cafile and keyPass are not
            // read for other schemes. The stream is closed in finally, even when building the
            // factory throws.
            if (serveruri.startsWith("ssl")) {
                InputStream asset = ctx.getApplicationContext().getAssets().open(cafile);
                try {
                    op.setSocketFactory(mqttholder.client.getSSLSocketFactory(asset, keyPass));
                } finally {
                    asset.close();
                }
            }
        } catch (IOException e) {
            // Returning here means connect is never attempted. The caller learns of the failure
            // only through onConnectDone.
            if (ClientListener != null) {
                ClientListener.onConnectDone(false, null, e.toString());
            }
            return;
        } catch (MqttSecurityException e1) {
            if (ClientListener != null) {
                ClientListener.onConnectDone(false, null, e1.toString());
            }
            return;
        }


        op.setUserName(username);
        // toCharArray throws if password is null, and this happens before any connection attempt.
        op.setPassword(password.toCharArray());

        try {
            // connect returns at once. The result arrives later through onFailure or onSuccess,
            // and the user context passed here is null.
            mqttholder.client.connect(op, null, new IMqttActionListener() {

                @Override
                public void onFailure(IMqttToken token, Throwable exception) {
                    if (DEBUG) {
                        Log.v(TAG, "CreateMessengerClient onFailure: " + exception.toString());
                    }
                    if (ClientListener != null) {
                        ClientListener.onConnectDone(false, null, exception.toString());
                    }
                }

                @Override
                public void onSuccess(IMqttToken token) {
                    if (DEBUG) {
                        Log.v(TAG, "CreateMessengerClient onSuccess: ");
                    }
                    if (ClientListener != null) {
                        // The holder goes back as an opaque handle. MessengerFree and the
                        // Messenger* methods cast their Object argument back to MqttClientHolder,
                        // so callers must pass exactly this object.
                        ClientListener.onConnectDone(true, mqttholder, null);
                    }
                }
            });
        } catch (MqttException e) {
            // connect can also throw before either callback runs, and that case is reported in the
            // same way: false, null and the exception text.
            if (ClientListener != null) {
                ClientListener.onConnectDone(false, null, e.toString());
            }
            mqttholder.client.c();
        }
    }

    /**
     * client must be the holder handed to onConnectDone, because any other object fails the cast.
     * null is ignored. The reconnect wait is cancelled and the callbacks are removed first, then
     * the saved topics are passed to the client and the map is cleared. Last comes client.d(),
     * whose exceptions are only logged.
     */
    public void MessengerFree(Object client) {
        if (client != null) {
            if (DEBUG) {
                Log.v(TAG, "MessengerFree");
            }
            MqttClientHolder mqttholder = (MqttClientHolder) client;
            mqttholder.flags = 0;
            // Removing the callback and the trace handler before teardown stops the handlers above
            // from being called for this client. In particular, a reconnect trace can no longer
            // queue a new replay.
            mqttholder.client.setCallback((MqttCallback) null);
            mqttholder.client.setTraceCallback((MqttTraceHandler) null);
            if (!mqttholder.topicListeners.isEmpty()) {
                for (Map.Entry<String, IMqttMessageListener> entry : mqttholder.topicListeners.entrySet()) {
                    try {
                        String topic = entry.getKey();
                        if (DEBUG) {
                            Log.v(TAG, "MessengerFree UnSubscribe:  " + topic);
                        }
                        if (topic != null) {
                            mqttholder.client.a(topic);
                        }
                    } catch (Exception e) {
                        if (DEBUG) {
                            Log.v(TAG, "MessengerFree Exception:  " + e.toString());
                        }
                    }
                }
            }
            // Clearing the map leaves nothing for a later replay to subscribe again.
            mqttholder.topicListeners.clear();
            try {
                mqttholder.client.d();
            } catch (Exception ex) {
                Log.v(TAG, "MessengerFree Exception: " + ex.toString());
            }
        }
    }

    /**
     * Returns true when publish does not throw, which means the message was handed to the client,
     * not that it was delivered. A null holder or a client that is not connected gives false
     * without trying. The message is sent at QoS 0, not retained, and encoded with the platform's
     * default charset.
     */
    public boolean MessengerPublish(Object client, String publishTopic, String message) {
        boolean ret = false;
        if (client != null) {
            MqttClientHolder mqttholder = (MqttClientHolder) client;
            if (mqttholder.client.isConnected()) {
                try {
                    mqttholder.client.publish(publishTopic, message.getBytes(), 0, false);
                    ret = true;
                } catch (MqttException e) {
                    if (DEBUG) {
                        Log.v(TAG, "MessengerPublish:  " + e.toString());
                    }
                }
            }
        }
        return ret;
    }

    public interface MessengerSubscribeListener {
        void onSubscribeDone(boolean cmdsuccess, String error);

        void onMessageArrived(String topic, String message);
    }

    /**
     * A null client gets "Invalid parameter.", and a client that is not connected gets "Not
     * connected.", both without saving the topic. Otherwise the topic and its listener are saved,
     * then subscribed at QoS 0. Success is reported as soon as subscribe returns without throwing.
     */
    public void MessengerSubscribe(Object client, final String subscribeTopic, final MessengerSubscribeListener listener) {

        if (client == null) {
            if (listener != null) {
                listener.onSubscribeDone(false, "Invalid parameter.");
            }
        } else {
            final MqttClientHolder mqttholder = (MqttClientHolder) client;
            if (DEBUG) {
                Log.v(TAG, "MessengerSubscribe: isConnected " + mqttholder.client.isConnected());
            }

            if (!mqttholder.client.isConnected()) {
                if (listener != null) {
                    listener.onSubscribeDone(false, "Not connected.");
                }
            } else {
                try {
                    IMqttMessageListener cb = new IMqttMessageListener() {

                        @Override
                        public void messageArrived(String topic, MqttMessage message) {
                            // A null payload arrives as an empty string. Other payloads are
                            // decoded with the platform's default charset.
                            String data = "";
                            if (message.getPayload() != null) {
                                data = new String(message.getPayload());
                            }
                            if (DEBUG) {
                                Log.v(TAG, "MessengerSubscribe: messageArrived " + data);
                            }
                            if (listener != null) {
                                listener.onMessageArrived(topic, data);
                            }
                        }

                    };


                    //// 2. 保存订阅的主题
                    mqttholder.topicListeners.put(subscribeTopic, cb);
                    mqttholder.client.subscribe(subscribeTopic, 0, cb);

                    if (listener != null) {
                        listener.onSubscribeDone(true, null);
                    }
                } catch (MqttException ex) {
                    if (listener != null) {
                        listener.onSubscribeDone(false, ex.toString());
                    }
                }
            }
        }
    }

    /**
     * The map entry is removed before the client call, so even if that call throws, the topic is
     * no longer replayed after a reconnect. Returns false for a null client or topic, and true
     * when nothing throws.
     */
    public boolean MessengerUnSubscribe(Object client, String subscribeTopic) {
        boolean ret = false;
        if (client != null) {
            if (subscribeTopic != null) {
                if (DEBUG) {
                    Log.v(TAG, "MessengerUnSubscribe:  " + subscribeTopic);
                }
                MqttClientHolder mqttholder = (MqttClientHolder) client;
                try {
                    mqttholder.topicListeners.remove(subscribeTopic);
                    mqttholder.client.a(subscribeTopic);
                    ret = true;
                } catch (Exception e) {
                    if (DEBUG) {
                        Log.v(TAG, "MessengerUnSubscribe Exception:  " + e.toString());
                    }
                }
            }
        }
        return ret;
    }

}

/*
 * Manages a user's cloud account and the routers bound to it, using background tasks that send
 * REST calls and report back through callback interfaces. Login stores the returned Authorization
 * value in authToken, and the device list, update and delete tasks read it, so login must succeed
 * before those calls. Each task runs on AsyncTask.THREAD_POOL_EXECUTOR and hands its result to its
 * callback in onPostExecute, but a cancelled task drops its callback and reports nothing. The
 * pairing, unbind, session and logout calls use the AsyncPostTask, AsyncDeleteTask and
 * AsyncPatchTask helpers, and the session token is cached until logout clears it. getLocalUrl
 * gives the URL for a router service, either straight to the router when it is the current local
 * one or through a relayed P2P connection.
 */
package com.zenvivio.smartrouter2.manager;

import a.q;
import a.s;
import a.t;
import a.u;
import a.x;
import a.y;
import a.z;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Base64;
import android.util.Log;

import com.zenvivio.liborbwebiot.APIResponse;
import com.zenvivio.liborbwebiot.DeviceParingInfo;
import com.zenvivio.liborbwebiot.ZenvivioIOTManager;
import com.zenvivio.liborbwebiot.ZenvivioP2PManager;
import com.zenvivio.m2m.P2PManager;
import com.zenvivio.smartrouter2.myApplication;
import com.zenvivio.smartrouter2.topic.RouterInfo;
import com.zenvivio.smartrouter2.topic.TopicDetails;
import com.zenvivio.smartrouter2.util.UiUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AccountManager {
    private static final String TAG = "AccountManager";
    /**
     * Created on the first getInstance call. The constructor is public, so other instances can
     * still exist alongside this one.
     */
    private static AccountManager instance = null;
    /**
     * The last task of each kind is kept so that the matching cancel method can stop it before a
     * new one of that kind starts.
     */
    private RegisterTask registerTask;
    private LoginTask loginTask;
    private UpdateDeviceTask updateTask;
    private DeleteDeviceTask deleteTask;
    /**
     * Sent as the third element of the params array to AsyncDeleteTask and AsyncPostTask. This
     * class only passes it on and never reads it.
     */
    public static String clientKey = "MTRiODAxZjg0NGY0YjE5NWNiODE3MzVkYjY1OWZhNWY2MzRiN2Q3YzQzODNiOWM2MDBlZjBiNmE0ZjVhNTFjOQ==";
    /**
     * Set only by LoginTask and cleared when a new LoginTask is built. Device tasks that find it
     * null fail with code 403 and the message "Auth code not exists!".
     */
    private String authToken = null;
    public TopicDetails accountInfo = new TopicDetails();
    /**
     * Base64 form of the last session_token, returned by getSessionToken without a request until
     * logout sets it back to null.
     */
    private String sessionToken = null;

    public AccountManager() {
    }

    /**
     * Returns the same instance on every call once it has been created.
     */
    public static AccountManager getInstance() {
        if (instance == null)
            instance = new AccountManager();
        return instance;
    }

    /**
     * httpCode is the HTTP status, or 400 or 403 when a task fails before sending, or 0 when an
     * exception is thrown before any status is read.
     */
    public static interface OperationCallback {

        public void onResult(boolean result, String messages, int httpCode);

    }

    /**
     * On success token is the Base64 (NO_WRAP) encoding of the session_token string, not the raw
     * value.
     */
    public static interface SessionTokenCallback {

        public void onResult(boolean result, String token);

    }

    public static interface UrlCallback {
        public void onUrlReady(boolean result, String url);
    }

    /**
     * devices is empty unless the list request returned 200 with a positive totalCount and at
     * least one object.
     */
    public static interface DeviceListCallback {

        public void onDeviceList(boolean result, int httpCode, List<RouterInfo> devices);

    }

    /**
     * POSTs a new user account built from a TopicDetails. On failure it reports the first message
     * in the response's "errors" object.
     */
    private class RegisterTask extends AsyncTask<String, Integer, Boolean> {

        private OperationCallback callback = null;
        private String errorMessage;
        private TopicDetails details;
        private int responseCode;

        public RegisterTask(TopicDetails account, OperationCallback callback) {
            this.details = account;
            this.callback = callback;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(String... params) {
            // The params are passed along but never read, and every caller in this class supplies
            // a single empty string.
            return registerRequest(params);
        }

        protected Boolean registerRequest(String... params) {
            Boolean result = true;

            String json = String.format("{\"email\": %s,\"password\": %s,\"first_name\": %s, \"last_name\": %s}",
                    JSONObject.quote(details.key), JSONObject.quote(details.label),
                    JSONObject.quote(details.address), JSONObject.quote(details.kind));

            String URL = String.format("https://%s/1/user/", "cloud.example");
            // The anonymous s rebuilds each outgoing request with JSON Content-Type and Accept
            // entries, keeping the original method and body through request.b() and request.d().
            u client = new u.a().a(new s() {
                @Override
                public z a(a chain) throws IOException {
                    x request = chain.a();
                    return chain.a(request.e()
                            .a("Content-Type", "application/json")
                            .a("Accept", "application/json")
                            .a(request.b(),
                                    request.d())
                            .b());
                }
            }).a();

            try {
                y body = y.a(t
                        .a("application/json"), json.getBytes());
                x request = new x.a().a(URL).a("POST", body).b();
                z response = client.a(request).a();

                // Stored before the status is checked so that the callback receives the real code
                // on both success and failure.
                responseCode = response.b();

                if (responseCode == 200 || responseCode == 201) {
                    // Both 200 and 201 count as success. The body is read only to consume it, and
                    // its content is ignored.
                    response.f().d();

                } else {

                    // An error body must be JSON with an "errors" object. Anything else throws,
                    // lands in the catch below, and leaves errorMessage null.
                    String errMsg = response.f().d();
                    JSONObject reader = new JSONObject(errMsg);
                    JSONObject errorsObj = ((JSONObject) reader.get("errors"));
                    Iterator<?> keys = errorsObj.keys();
                    List<String> list = new ArrayList<String>();
                    // Only the first key's value is kept. For example, errors
                    // {"email":"taken","password":"short"} gives "taken" under the usual org.json
                    // key order, which that library does not guarantee.
                    if (keys.hasNext()) {
                        String key = (String) keys.next();
                        errorMessage = getStringOrNull(key, errorsObj);
                    }

                    return false;
                }


            } catch (Exception e) {
                // Network and parsing failures both end here and return false. responseCode stays
                // 0 if no response arrived.
                e.printStackTrace();
                result = false;
            }

            return result;
        }


        @Override
        protected void onCancelled(Boolean result) {
            // Clearing the callback before the framework's onCancelled runs means a cancelled task
            // never reports a result.
            notifyResult(result);
        }

        @Override
        protected void onCancelled() {
            callback = null;
            super.onCancelled();
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // AsyncTask calls onPostExecute on the UI thread only when the task was not cancelled,
            // so a callback fires only after a completed run.
            deliverResult(result);
        }

        protected void notifyResult(Boolean result) {
            callback = null;
            super.onCancelled(result);
        }

        protected void deliverResult(Boolean result) {
            if (callback != null) {
                callback.onResult(result, errorMessage, responseCode);
            }
            super.onPostExecute(result);
        }
    }

    /**
     * Sends the account's email and password as Basic credentials. On success it stores the value
     * named Authorization from the response as the shared authToken.
     */
    private class LoginTask extends AsyncTask<String, Integer, Boolean> {

        private OperationCallback callback = null;
        private TopicDetails details;
        private String token = null;
        private int responseCode;

        public LoginTask(TopicDetails account, OperationCallback callback) {
            this.details = account;
            this.callback = callback;
            // Cleared at construction, not when the task runs. From the moment login() is called,
            // the device tasks fail with 403 until this login succeeds.
            authToken = null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(String... params) {
            return loginRequest(params);
        }

        protected Boolean loginRequest(String... params) {
            Boolean result = true;

            final String userPass = details.key + ':' + details.label;

            final String authString = "Basic " + new String(Base64.encode(
                    userPass.getBytes(), Base64.NO_WRAP));

            String URL = String.format("https://%s/1/user/login/", "cloud.example");
            u client = new u.a().a(new s() {
                @Override
                public z a(a chain) throws IOException {
                    x request = chain.a();
                    return chain.a(request.e()
                            .a("Authorization", authString)
                            .a("Accept", "application/json")
                            .a(request.b(),
                                    request.d())
                            .b());
                }
            }).a();

            try {
                // The credentials travel only in the Authorization header, so the POST body is an
                // empty string.
                y body = y.a(t.a("application/json; charset=utf-8")
                        , "");

                x request = new x.a()
                        .a(URL)
                        .a("POST", body).b();

                z response = client.a(request).a();

                responseCode = response.b();
                // Only the status and the Authorization value read below are used, so the body is
                // closed without being read.
                response.f().close();

                // Only 200 counts as success here, unlike registration, which also accepts 201.
                if (responseCode != 200) {
                    Log.v(TAG, "Send post data result failed: " + responseCode);
                    return false;
                }

                authToken = response.a("Authorization");
                token = authToken;
                if (token == null) {
                    // A 200 response without the Authorization value is reported as 403, and
                    // authToken stays null.
                    responseCode = 403;
                    return false;
                }

            } catch (Exception e) {
                Log.v(TAG, "Err 1: " + e.toString());
                result = false;
            }

            return result;
        }

        @Override
        protected void onCancelled(Boolean result) {
            notifyResult(result);
        }

        @Override
        protected void onCancelled() {
            callback = null;
            super.onCancelled();
        }

        @Override
        protected void onPostExecute(Boolean result) {
            deliverResult(result);
        }

        protected void notifyResult(Boolean result) {
            callback = null;
            super.onCancelled(result);
        }

        protected void deliverResult(Boolean result) {
            if (callback != null) {
                // For login, the messages argument of OperationCallback carries the token, not an
                // error text.
                callback.onResult(result, token, responseCode);
            }
            super.onPostExecute(result);
        }
    }

    /**
     * Returns null instead of throwing when getString raises JSONException, for example when the
     * key is absent.
     */
    private static String getStringOrNull(String name, JSONObject jsonObject) {
        String str = null;

        try {
            str = jsonObject.getString(name);

        } catch (JSONException e) {
        }

        return str;
    }

    /**
     * Falls back to 0 and logs the error, so a missing totalCount or id reads as zero.
     */
    private static int getIntOrZero(String name, JSONObject jsonObject) {
        int value = 0;
        try {
            value = jsonObject.getInt(name);

        } catch (JSONException e) {
            Log.d(TAG, "getInt Error = " + e.toString());
        }

        return value;
    }

    /**
     * GETs the account's devices with the shared authToken and converts each returned object into
     * a RouterInfo. The raw response is also handed to myApplication.saveRouters.
     */
    private class DeviceListTask extends AsyncTask<String, Integer, Boolean> {

        private DeviceListCallback callback = null;
        private int responseCode;
        private String errorMessage = null;
        private List<RouterInfo> devices = new ArrayList<RouterInfo>();

        public DeviceListTask(DeviceListCallback callback) {
            this.callback = callback;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(String... params) {
            return listRequest(params);
        }

        protected Boolean listRequest(String... params) {
            Boolean result = true;

            String URL = String.format("https://%s/1/device/", "cloud.example");
            // Checked before the client is built. Without a prior successful login, the callback
            // gets 403 and no request is sent.
            if (authToken == null) {
                errorMessage = "Auth code not exists!";
                responseCode = 403;
                return false;
            }

            // The s adds authToken under Authorization on each request. authToken is read when the
            // request is sent, not when the client is built.
            u client = new u.a().a(new s() {
                @Override
                public z a(a chain) throws IOException {
                    x request = chain.a();
                    return chain.a(request.e()
                            .a("Authorization", authToken)
                            .a("Accept", "application/json")
                            .a(request.b(),
                                    request.d())
                            .b());
                }
            }).a();

            try {
                x request = new x.a()
                        .a(URL).b();

                z response = client.a(request).a();

                responseCode = response.b();

                if (responseCode == 200) {
                    String resp = response.f().d();
                    String theJSON = resp;
                    JSONObject reader = new JSONObject(theJSON);

                    // reader.get throws when "meta" or "objects" is absent. That throw is caught
                    // below, and the task fails with the 200 code kept.
                    JSONObject meta = ((JSONObject) reader.get("meta"));
                    JSONArray objs = ((JSONArray) reader.get("objects"));

                    // An empty account still saves the raw JSON and succeeds with an empty device
                    // list.
                    if (getIntOrZero("totalCount", meta) <= 0 || objs == null || objs.length() <= 0) {
                        myApplication.getInstance().saveRouters(theJSON);
                        return true;
                    }

                    // Response fields are copied into RouterInfo fields as written here, for
                    // example serialNumber into hardwareVersion and name into password.
                    // UpdateDeviceTask sends name, serialNumber, brand and model back from those
                    // same fields, so both mappings must change together.
                    for (int i = 0; i < objs.length(); i++) {
                        JSONObject json_data = (JSONObject) objs.get(i);
                        RouterInfo device = new RouterInfo();

                        device.hardwareVersion = getStringOrNull("serialNumber", json_data);
                        device.ssid = getStringOrNull("status", json_data);
                        device.firmware = getStringOrNull("lastActivity", json_data);
                        device.serial = getStringOrNull("brand", json_data);
                        device.model = getStringOrNull("model", json_data);
                        device.region = getStringOrNull("version", json_data);
                        device.mac = getStringOrNull("m2mSid", json_data);
                        device.password = getStringOrNull("name", json_data);
                        device.type = getIntOrZero("id", json_data);

                        // The match ignores case: "Online" and "ONLINE" both set connected. A
                        // missing status leaves connected unchanged.
                        String statusStr = getStringOrNull("status", json_data);
                        if (statusStr != null && statusStr.toLowerCase().equals("online"))
                            device.connected = true;
                        devices.add(device);
                    }
                    // The full response text is saved, not the parsed list, after every object has
                    // been converted.
                    myApplication.getInstance().saveRouters(theJSON);

                } else {
                    String errMsg = response.f().d();
                    JSONObject reader = new JSONObject(errMsg);
                    JSONObject errorsObj = ((JSONObject) reader.get("errors"));
                    Iterator<?> keys = errorsObj.keys();
                    List<String> list = new ArrayList<String>();


                    if (keys.hasNext()) {
                        String key = (String) keys.next();
                        errorMessage = getStringOrNull(key, errorsObj);
                    }

                    return false;
                }


            } catch (Exception e) {
                Log.v(TAG, "Exception: " + e.toString());
                result = false;
            }

            return result;
        }

        @Override
        protected void onCancelled(Boolean result) {
            notifyResult(result);
        }

        @Override
        protected void onCancelled() {
            callback = null;
            super.onCancelled();
        }

        @Override
        protected void onPostExecute(Boolean result) {
            deliverResult(result);
        }

        protected void notifyResult(Boolean result) {
            callback = null;
            super.onCancelled(result);
        }

        protected void deliverResult(Boolean result) {
            if (callback != null) {
                callback.onDeviceList(result, responseCode, devices);
            }
            super.onPostExecute(result);
        }
    }

    /**
     * PUTs a device's name, serialNumber, brand and model to the device path keyed by its mac
     * field.
     */
    private class UpdateDeviceTask extends AsyncTask<String, Integer, Boolean> {

        private OperationCallback callback = null;
        private String errorMessage = null;
        private RouterInfo device;
        private int responseCode;

        public UpdateDeviceTask(OperationCallback callback, RouterInfo device) {
            this.callback = callback;
            this.device = device;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(String... params) {
            return updateRequest(params);
        }

        protected Boolean updateRequest(String... params) {
            Boolean result = true;
            // A null device is checked before the token, so it reports 400 even when no login has
            // happened.
            if (device == null) {
                responseCode = 400;
                return false;
            }

            String URL = String.format("https://%s/1/device/%s", "cloud.example", device.mac);
            if (authToken == null) {
                errorMessage = "Auth code not exists!";
                responseCode = 403;
                return false;
            }
            JSONObject json = new JSONObject();
            try {
                json.put("name", device.password);
                json.put("serialNumber", device.hardwareVersion);
                json.put("brand", device.serial);
                json.put("model", device.model);
            } catch (JSONException e) {
                e.printStackTrace();
            }


            // This client has no s added. Accept, Authorization and Content-Type are set directly
            // on the request builder below.
            u client = new u.a().a();

            try {
                y body = y.a(t.a("application/json")
                        , json.toString().getBytes());

                x request = new x.a()
                        .a("Accept", "*/*")
                        .a("Authorization", authToken)
                        .a("Content-Type", "application/json").a(URL).a("PUT", body).b();

                z response = client.a(request).a();

                responseCode = response.b();

                // 200 and 201 both count as success. The body is closed unread.
                if (responseCode == 200 || responseCode == 201) {
                    response.f().close();
                    return true;

                } else {

                    String errMsg = response.f().d();
                    JSONObject reader = new JSONObject(errMsg);
                    JSONObject errorsObj = ((JSONObject) reader.get("errors"));
                    Iterator<?> keys = errorsObj.keys();
                    List<String> list = new ArrayList<String>();


                    if (keys.hasNext()) {
                        String key = (String) keys.next();
                        errorMessage = getStringOrNull(key, errorsObj);
                    }

                    return false;
                }


            } catch (Exception e) {
                Log.v(TAG, "Exception: " + e.toString());
                result = false;
            }

            return result;
        }

        @Override
        protected void onCancelled(Boolean result) {
            notifyResult(result);
        }

        @Override
        protected void onCancelled() {
            callback = null;
            super.onCancelled();
        }

        @Override
        protected void onPostExecute(Boolean result) {
            deliverResult(result);
        }

        protected void notifyResult(Boolean result) {
            callback = null;
            super.onCancelled(result);
        }

        protected void deliverResult(Boolean result) {
            if (callback != null) {
                callback.onResult(result, errorMessage, responseCode);
            }
            super.onPostExecute(result);
        }
    }

    /**
     * Sends DELETE to the device path keyed by the device's mac field, authorised with authToken
     * through an s like the list task.
     */
    private class DeleteDeviceTask extends AsyncTask<String, Integer, Boolean> {

        private OperationCallback callback = null;
        private String errorMessage = null;
        private RouterInfo device;
        private int responseCode;

        public DeleteDeviceTask(OperationCallback callback, RouterInfo device) {
            this.callback = callback;
            this.device = device;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(String... params) {
            return deleteRequest(params);
        }

        protected Boolean deleteRequest(String... params) {
            Boolean result = true;
            if (device == null) {
                responseCode = 400;
                return false;
            }

            String URL = String.format("https://%s/1/device/%s", "cloud.example", device.mac);
            if (authToken == null) {
                errorMessage = "Auth code not exists!";
                responseCode = 403;
                return false;
            }

            u client = new u.a().a(new s() {
                @Override
                public z a(a chain) throws IOException {
                    x request = chain.a();
                    return chain.a(request.e()
                            .a("Authorization", authToken)
                            .a(request.b(),
                                    request.d())
                            .b());
                }
            }).a();

            try {
                x request = new x.a()
                        .a(URL).a("DELETE", (y) null).b();

                z response = client.a(request).a();

                responseCode = response.b();

                // Only 200 counts as success for delete. A 201 or 204 takes the error branch and
                // tries to parse the body as JSON.
                if (responseCode == 200) {
                    response.f().close();
                    return true;

                } else {

                    String errMsg = response.f().d();
                    JSONObject reader = new JSONObject(errMsg);
                    JSONObject errorsObj = ((JSONObject) reader.get("errors"));
                    Iterator<?> keys = errorsObj.keys();
                    List<String> list = new ArrayList<String>();


                    if (keys.hasNext()) {
                        String key = (String) keys.next();
                        errorMessage = getStringOrNull(key, errorsObj);
                    }

                    return false;
                }


            } catch (Exception e) {
                Log.v(TAG, "Exception: " + e.toString());
                result = false;
            }

            return result;
        }

        @Override
        protected void onCancelled(Boolean result) {
            notifyResult(result);
        }

        @Override
        protected void onCancelled() {
            callback = null;
            super.onCancelled();
        }

        @Override
        protected void onPostExecute(Boolean result) {
            deliverResult(result);
        }

        protected void notifyResult(Boolean result) {
            callback = null;
            super.onCancelled(result);
        }

        protected void deliverResult(Boolean result) {
            if (callback != null) {
                callback.onResult(result, errorMessage, responseCode);
            }
            super.onPostExecute(result);
        }
    }


    /**
     * A second register call cancels the first task, whose callback is then never invoked, and
     * only the new task reports back.
     */
    public void register(TopicDetails account, OperationCallback callback) {
        cancelRegister();
        registerTask = new RegisterTask(account, callback);
        // Build.VERSION.SDK is a numeric string. From API level 11 the task runs on the shared
        // thread pool, and below that it uses execute().
        if (Integer.valueOf(Build.VERSION.SDK) >= 11)
            registerTask.executeOnExecutor(android.os.AsyncTask.THREAD_POOL_EXECUTOR, "");
        else
            registerTask.execute("");
    }

    public void login(TopicDetails account, OperationCallback callback) {
        cancelLogin();
        loginTask = new LoginTask(account, callback);
        if (Integer.valueOf(Build.VERSION.SDK) >= 11)
            loginTask.executeOnExecutor(android.os.AsyncTask.THREAD_POOL_EXECUTOR, "");
        else
            loginTask.execute("");
    }

    public void updateDevice(OperationCallback callback, RouterInfo device) {
        cancelUpdate();
        updateTask = new UpdateDeviceTask(callback, device);
        if (Integer.valueOf(Build.VERSION.SDK) >= 11)
            updateTask.executeOnExecutor(android.os.AsyncTask.THREAD_POOL_EXECUTOR, "");
        else
            updateTask.execute("");
    }

    public void deleteDevice(OperationCallback callback, RouterInfo device) {
        cancelDelete();
        deleteTask = new DeleteDeviceTask(callback, device);
        if (Integer.valueOf(Build.VERSION.SDK) >= 11)
            deleteTask.executeOnExecutor(android.os.AsyncTask.THREAD_POOL_EXECUTOR, "");
        else
            deleteTask.execute("");
    }

    /**
     * No task field is kept here, so overlapping list calls are not cancelled and each one
     * delivers its own callback.
     */
    public void listDevices(DeviceListCallback callback) {
        DeviceListTask task = new DeviceListTask(callback);
        if (Integer.valueOf(Build.VERSION.SDK) >= 11)
            task.executeOnExecutor(android.os.AsyncTask.THREAD_POOL_EXECUTOR, "");
        else
            task.execute("");
    }

    /**
     * The userID and routerId go straight into the sign-in path, and the callback gets the raw
     * message.
     */
    public void unbindDevice(String token, String userID, String routerId, OperationCallback callback) {
        // The callback gets true only when the task succeeded and APIResponse judges the message a
        // success. With a null callback the result is dropped.
        AsyncDeleteTask asyncTask = new AsyncDeleteTask(new AsyncDeleteTask.DeleteResultCallback() {
            @Override
            public void onResult(boolean result, String message, q headers, int httpCode) {
                APIResponse response = new APIResponse(message);
                if (callback != null) {
                    result = result && response.isSuccess();
                    callback.onResult(result, message, httpCode);
                }
            }
        });
        String json = null;

        String URL = String.format("https://%s/1/device/%s", "cloud.example", routerId);
        URL = String.format("https://signin.example/v1.1/users/%s/devices/%s", userID, routerId);

        // The params are URL, a null JSON body, the client key and the caller's token, in that
        // order.
        asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{URL, json, AccountManager.clientKey, token});
    }

    /**
     * POSTs to the user's pairing_key path and passes pairing_key, created_at and expired_at from
     * the JSON response to the listener in a DeviceParingInfo.
     */
    public void requestPairingToken(ZenvivioIOTManager.DeviceGetPairingTokenListener listener, String userID, String token) {
        AsyncPostTask postTask = new AsyncPostTask(new AsyncPostTask.PostResultCallback() {
            @Override
            public void onResult(boolean result, String message, q headers, int httpCode) {
                APIResponse response = new APIResponse(message);
                DeviceParingInfo info = new DeviceParingInfo();
                // error is set to the raw message whatever the outcome, so it is also filled on
                // success.
                info.error = message;
                if (result && response.isSuccess()) {
                    try {
                        // A messages value that is not valid JSON turns the result false, and the
                        // pairing fields stay unset.
                        JSONObject json = new JSONObject(response.messages);
                        info.pairing_key = UiUtils.optUtf8String("pairing_key", json);
                        info.created_at = UiUtils.optUtf8String("created_at", json);
                        info.expired_at = UiUtils.optUtf8String("expired_at", json);
                    } catch (Exception e) {
                        result = false;
                        Log.v(TAG, "Exception " + e.toString());
                    }
                } else {
                    result = false;
                }

                if (listener != null) {
                    // The third argument is always null from this method.
                    listener.onDeviceGetPairingTokenDone(result, info, null);
                }
            }
        });

        // The POST sends an empty JSON string, and the user comes only from the userID in the
        // path.
        String json = "";
        String URL = String.format("https://signin.example/v1.1/users/%s/devices/pairing_key", userID);
        postTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{URL, json, AccountManager.clientKey, token});
    }



    /**
     * The account argument is not read when a token is already cached. Another account gets the
     * same token until logout clears it.
     */
    public void getSessionToken(TopicDetails account, final SessionTokenCallback callback) {
        if (sessionToken != null) {
            if (callback != null)
                callback.onResult(true, sessionToken);
            return;
        }

        AsyncPostTask task = new AsyncPostTask(new AsyncPostTask.PostResultCallback() {
            @Override
            public void onResult(boolean result, String message, q headers, int httpCode) {
                String token = null;

                APIResponse response = new APIResponse(message);
                if (result && response.isSuccess()) {
                    try {
                        JSONObject json = new JSONObject(response.messages);
                        token = UiUtils.optUtf8String("session_token", json);
                        if (token != null) {
                            // The token is cached and returned in Base64 NO_WRAP form. A missing
                            // session_token makes the call fail, and nothing is cached.
                            token = new String(Base64.encode(token.getBytes(), Base64.NO_WRAP));
                            sessionToken = token;
                        } else {
                            result = false;
                        }
                    } catch (JSONException e) {
                        Log.v(TAG, "JSONException " + e.toString());
                        result = false;
                    }
                } else {
                    result = false;
                }

                if (callback != null)
                    callback.onResult(result, token);

            }
        });


        String json = String.format("{\"email\": %s, \"password\": %s}",
                JSONObject.quote(account.key), JSONObject.quote(account.label));

        String URL = String.format("https://signin.example/v1.1/users/session");
        // Only three params are passed, with no token, because this call is what obtains one.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
               new String[]{URL, json, AccountManager.clientKey});


    }

    /**
     * PATCHes the session path for account.key with the account's data as phone_uuid, then clears
     * the cached session token.
     */
    public void logout(TopicDetails account, String token, String userID, final OperationCallback callback) {
        AsyncPatchTask task = new AsyncPatchTask(new AsyncPatchTask.PatchResultCallback() {
            @Override
            public void onResult(boolean result, String message, q headers, int httpCode) {
                if (callback != null)
                    callback.onResult(result, message, httpCode);

                // Cleared after the callback runs, whatever the result, so the next
                // getSessionToken always signs in again.
                sessionToken = null;
            }
        });

        String URL = String.format("https://signin.example/v1.1/users/session/%s", account.key);
        // account.data is placed inside the quotes without JSONObject.quote, unlike the other JSON
        // bodies in this class.
        String json = String.format("{\"phone_uuid\":\"%s\"}", account.data);

        // The param order differs from the post and delete helpers: URL, body, token, then userID,
        // with no client key.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{URL, json, token, userID});

    }

    /**
     * cancel(true) may interrupt the running request. The field is cleared so that a later call
     * does not cancel the same task twice.
     */
    public void cancelRegister() {
        if (registerTask != null) {
            registerTask.cancel(true);
            registerTask = null;
        }
    }

    public void cancelLogin() {
        if (loginTask != null) {
            loginTask.cancel(true);
            loginTask = null;
        }
    }

    public void cancelUpdate() {
        if (updateTask != null) {
            updateTask.cancel(true);
            updateTask = null;
        }
    }

    public void cancelDelete() {
        if (deleteTask != null) {
            deleteTask.cancel(true);
            deleteTask = null;
        }
    }


    /**
     * router and callback must be non-null, because router.mac and callback are used without
     * checks.
     */
    public void getLocalUrl(final Context context, final RouterInfo router, final int service, final UrlCallback callback) {
        //check if is local connection
        RouterInfo localRouter = myApplication.getInstance().getCurrentRouter(true);
        // A direct URL is used only when the current local router has a non-null authToken, model
        // type 0 and the same mac as the requested router.
        if (localRouter != null && localRouter.authToken != null &&
                localRouter.getModelType() == 0 && router.mac.equals(localRouter.mac)) {
            String url = "http://" + localRouter.authToken + ":" + service;
            callback.onUrlReady(true, url);
            return;
        }


        // Otherwise a P2P manager is created for the router's mac through the relay host with the
        // application's ports, and the URL is delivered later from onConnect.
        ZenvivioP2PManager.getInstance().CreateP2PManagerFromID(context, router.mac, 9, "relay.example",
                myApplication.getInstance().ports, new ZenvivioP2PManager.P2P_OnConnectionReadyListener() {
                    @Override
                    public void onConnect(int i, P2PManager p2PManager) {
                        String url = null;
                        // Status 0 means connected, and the service is reached on the loopback
                        // port that the P2PManager maps for it. Any other status reports failure
                        // with a null URL.
                        if (i == 0) {
                            url = "http://127.0.0.1:" + p2PManager.getLocalPort(service);
                            callback.onUrlReady(true, url);

                        } else {
                            callback.onUrlReady(false, null);
                        }
                    }
                }, new P2PManager.P2P_OnConnectionLostListener() {
                    // A lost connection triggers no callback, so a URL already handed out is not
                    // withdrawn here.
                    @Override
                    public void onConnectionLost(String s, int i) {

                    }
                });
    }

}

/*
 * Sends one request with the JSON body from params[0], off the main thread, and reports success
 * plus a text to the stored callback once onPostExecute calls deliverResult. sendRequest keeps the
 * same checks as the other rule tasks, a 200 result and an api_status of true. It differs only in
 * passing the body to the builder's c method. On success the callback's error argument holds the
 * full response body.
 */
package com.zenvivio.smartrouter2.remote;

import a.t;
import a.u;
import a.x;
import a.y;
import a.z;

import android.os.AsyncTask;
import android.util.Log;

import com.zenvivio.liborbwebiot.ZenvivioIOTManager;

import org.json.JSONObject;

public class RuleAsyncPutTask extends AsyncTask<String, Void, Boolean> {
    private Callback callback = null;
    private String errorMessage;
    private String token;
    private String url;

    public interface Callback {
        void onResult(boolean result, String error);
    }

    public RuleAsyncPutTask(String requestUrl, String tokenStr, Callback callerCallback) {
        this.url = requestUrl;
        this.token = tokenStr;
        this.callback = callerCallback;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    protected Boolean sendRequest(String... params) {
        String result = null;
        u client = new u();
        try {
            y requestBody = null;
            if (params[0] != null)
                requestBody = y.a(t.a("application/json; charset=utf-8"), params[0]);
            x request = new x.a_2()
                    .a(url)
                    .c(requestBody)
                    .b("Token", token)
                    .b();
            z response = client.a(request).a();
            if (response.b() != 200) {
                // Any value other than 200 fails: the body is closed unread and the text reads,
                // e.g., Http Error = 404[url].
                errorMessage = "Http Error = " + response.b() + "[" + url + "]";
                response.f().close();
            } else {
                result = response.f().d();
                try{
                    // A body that is not a JSON object throws here. The inner catch keeps only the
                    // exception text, and the task returns false.
                    JSONObject joObj = new JSONObject(result);
                    String status = ZenvivioIOTManager.jsongetString("api_status", joObj);
                    if(status.equals("true")){
                        errorMessage = result;
                        return true;
                    }
                    else{
                        errorMessage = status;
                    }

                }
                catch(Exception e){
                    Log.v("RuleAsyncPutTask", "Exception "+e.toString());
                    errorMessage = e.toString();
                }
            }
        } catch (Exception e) {
            Log.d("RuleAsyncPutTask", "Err1 " + e.toString());
            errorMessage = e.toString() + "[" + url + "]";
        }
        return false;
    }

    @Override
    protected Boolean doInBackground(String... params) {
        return sendRequest(params);
    }

    protected void onPostExecute(Boolean result) {
        deliverResult(result);
    }

    protected void deliverResult(Boolean result) {
        if (callback != null)
            callback.onResult(result, errorMessage);
    }
}

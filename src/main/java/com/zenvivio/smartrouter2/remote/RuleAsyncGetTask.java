/*
 * Sends a request built only from the stored url and token, off the main thread, and reports a
 * boolean and a text to the callback given at construction. doInBackground calls sendRequest, and
 * onPostExecute passes its result to deliverResult, which does nothing when the callback is null.
 * The arguments given to execute are never read.
 */
package com.zenvivio.smartrouter2.remote;

import a.u;
import a.x;
import a.z;

import android.os.AsyncTask;
import android.util.Log;

import com.zenvivio.liborbwebiot.ZenvivioIOTManager;

import org.json.JSONObject;

public class RuleAsyncGetTask extends AsyncTask<String, Void, Boolean> {
    private Callback callback = null;
    private String errorMessage;
    private String token;
    private String url;

    public interface Callback {
        void onResult(boolean result, String error);
    }

    public RuleAsyncGetTask(String requestUrl, String tokenStr, Callback callerCallback) {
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
            x request = new x.a_2()
                    .a(url)
                    .b("Token", token)
                    .b();
            z response = client.a(request).a();
            // Any value other than 200 counts as failure. The body is closed unread, and the error
            // text holds that value and the url, e.g. Http Error = 404[url].
            if (response.b() != 200) {
                this.errorMessage = "Http Error = " + response.b() + "[" + url + "]";
                response.f().close();
            } else {
                result = response.f().d();
                try{
                    JSONObject joObj = new JSONObject(result);
                    String status = ZenvivioIOTManager.jsongetString("api_status", joObj);
                    if(status.equals("true")){
                        // On success the callback's error argument carries the full response body,
                        // so callers read the payload from it.
                        this.errorMessage = result;
                        return true;
                    }
                    else{
                        this.errorMessage = status;
                    }

                }
                catch(Exception e){
                    Log.v("RuleAsyncGetTask", "Exception "+e.toString());
                    this.errorMessage = e.toString();
                }
            }
        } catch (Exception e) {
            Log.d("RuleAsyncGetTask", "Err1 " + e.toString());
            this.errorMessage = e.toString() + "[" + url + "]";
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
            callback.onResult(result, this.errorMessage);
    }
}

/*
 * Sends one request with an optional JSON body off the main thread and reports a boolean and a
 * text to the callback given at construction. execute passes the body string, doInBackground hands
 * it to sendRequest, and onPostExecute forwards the result through deliverResult. deliverResult
 * does nothing when the callback is null. The errorMessage field carries the text from the
 * background step to the delivery: the whole response body on success, an error description
 * otherwise.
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

public class RuleAsyncDeleteTask extends AsyncTask<String, Void, Boolean> {
    private Callback callback = null;
    private String errorMessage;
    private String token;
    private String url;

    public interface Callback {
        void onResult(boolean result, String error);
    }

    public RuleAsyncDeleteTask(String requestUrl, String tokenStr, Callback callerCallback) {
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
            // A null first argument leaves the body null. Calling execute with no arguments throws
            // an index exception here, and the outer catch turns it into false with the url
            // appended.
            if (params[0] != null)
                requestBody = y.a(t.a("application/json; charset=utf-8"), params[0]);
            x request = new x.a_2()
                    .a(url)
                    .b(requestBody)
                    .b("Token", token)
                    .b();
            z response = client.a(request).a();
            if (response.b() != 200) {
                this.errorMessage = "Http Error = " + response.b() + "[" + url + "]";
                response.f().close();
            } else {
                result = response.f().d();
                try{
                    JSONObject joObj = new JSONObject(result);
                    String status = ZenvivioIOTManager.jsongetString("api_status", joObj);
                    // Success needs both the 200 check above and an api_status of exactly the
                    // string true. Any other status text, such as false, becomes the error
                    // argument.
                    if(status.equals("true")){
                        this.errorMessage = result;
                        return true;
                    }
                    else{
                        this.errorMessage = status;
                    }

                }
                catch(Exception e){
                    Log.v("RuleAsyncDeleteTask", "Exception "+e.toString());
                    this.errorMessage = e.toString();
                }
            }
        } catch (Exception e) {
            Log.d("RuleAsyncDeleteTask", "Err1 " + e.toString());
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

/*
 * Sends one request carrying the JSON body given to execute, off the main thread, and reports a
 * boolean and a text to the callback from the constructor. sendRequest does all the work in
 * doInBackground, and onPostExecute hands its result to deliverResult on the main thread. It
 * matches the delete and put tasks except that the body goes to the builder's a method rather than
 * b or c.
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

public class RuleAsyncPostTask extends AsyncTask<String, Void, Boolean> {
    private RuleAsyncPostTask.Callback callback = null;
    private String errorMessage;
    private String token;
    private String url;

    public interface Callback {
        void onResult(boolean result, String error);
    }

    public RuleAsyncPostTask(String requestUrl, String tokenStr, RuleAsyncPostTask.Callback callerCallback) {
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
            // Only params[0] is read, and null sends no body. An empty argument list throws an
            // index exception, which the outer catch reports as false.
            if (params[0] != null)
                requestBody = y.a(t.a("application/json; charset=utf-8"), params[0]);
            x request = new x.a_2()
                    .a(url)
                    .a(requestBody)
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
                    if(status.equals("true")){
                        this.errorMessage = result;
                        return true;
                    }
                    else{
                        this.errorMessage = status;
                    }

                }
                catch(Exception e){
                    Log.v("RuleAsyncPostTask", "Exception "+e.toString());
                    this.errorMessage = e.toString();
                }
            }
        } catch (Exception e) {
            Log.d("RuleAsyncPostTask", "Err1 " + e.toString());
            // Failures while building or running the request land here with the url appended. JSON
            // errors from the inner catch carry no url. Either way the task returns false.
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

package com.zenvivio.liborbwebiot;

import android.os.AsyncTask;
import android.util.Log;

import com.squareup.okhttp.Headers;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

/**
 * Runs one request to the backend off the main thread. Params are the URL, the JSON body, the
 * client key (sent as Zenvivio-CTK) and an optional session token (sent as Zenvivio-UTK). A null
 * body makes a GET, any other body a POST. The result is reported on the UI thread.
 */
public class ApiRequestTask extends AsyncTask {
    private static final boolean debugEnabled = ZenvivioIOTManager.DEBUG;
    private final String tag = getClass().getSimpleName();

    public interface Callback {
        void onPostComplete(boolean success, String response, Headers headers, int code);
    }

    private Callback listener = null;
    private String responseBody = null;
    private Headers responseHeaders = null;
    private int responseCode = -1;

    public ApiRequestTask(Callback callback) {
        listener = callback;
    }

    /**
     * Sends the request with the given method; a null body sends none.
     */
    static Object[] perform(String method, String... params) {
        Object[] ret = new Object[]{false, null, null, -1};
        if ((params == null) || (params.length < 3)) {
            return ret;
        }
        String url = params[0];
        String json = params[1];
        String ctk = params[2];
        String utk = params.length > 3 ? params[3] : null;

        OkHttpClient client = new OkHttpClient();
        client.setConnectTimeout(30, TimeUnit.SECONDS);

        RequestBody body = null;
        if (json != null) {
            body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), json);
        }
        Request.Builder builder = new Request.Builder().url(url).method(method, body);
        if (ctk != null) builder.addHeader("Zenvivio-CTK", ctk);
        if (utk != null) builder.addHeader("Zenvivio-UTK", utk);

        try {
            Response response = client.newCall(builder.build()).execute();
            ret[2] = response.headers();
            ret[1] = response.body().string();
            ret[3] = response.code();
            ret[0] = response.isSuccessful();
        } catch (IOException e) {
            Log.v("ApiRequestTask", "IOException: " + e.toString());
            ret[1] = e.toString();
        }
        return ret;
    }

    @Override
    protected Object doInBackground(Object[] objects) {
        String[] params = java.util.Arrays.copyOf(objects, objects.length, String[].class);
        if (debugEnabled && params.length > 0) {
            Log.v(tag, "Request: " + params[0]);
        }
        Object[] ret = perform(params.length > 1 && params[1] != null ? "POST" : "GET", params);
        responseBody = (String) ret[1];
        responseHeaders = (Headers) ret[2];
        responseCode = (Integer) ret[3];
        return ret[0];
    }

    @Override
    protected void onPostExecute(Object aBoolean) {
        if (listener != null) {
            listener.onPostComplete((Boolean) aBoolean, responseBody, responseHeaders, responseCode);
        }
    }
}

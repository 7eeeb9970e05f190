package com.zenvivio.liborbwebiot;

import android.os.AsyncTask;

import com.squareup.okhttp.Headers;

/**
 * Runs one HTTP PUT off the main thread, with the same params as ApiRequestTask: URL, JSON body
 * (null sends an empty one), client key and optional session token.
 */
public class HttpPutTask extends AsyncTask {
    public interface Callback {
        void onPostComplete(boolean success, String response, Headers headers, int code);
    }

    private Callback listener = null;
    private String responseBody = null;
    private Headers responseHeaders = null;
    private int responseCode = -1;

    public HttpPutTask(Callback callback) {
        listener = callback;
    }

    @Override
    protected Object doInBackground(Object[] objects) {
        String[] params = java.util.Arrays.copyOf(objects, objects.length, String[].class);
        if (params.length > 1 && params[1] == null) {
            params[1] = "";
        }
        Object[] ret = ApiRequestTask.perform("PUT", params);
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

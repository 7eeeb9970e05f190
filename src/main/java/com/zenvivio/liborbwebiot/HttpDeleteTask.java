/*
 * Builds a fresh OkHttpClient for each call, adds a network interceptor that stamps the key
 * headers, and runs the DELETE synchronously on the background thread. The response headers, body
 * text and code are kept in fields, and notifyComplete passes them to the listener once
 * onPostExecute runs on the UI thread.
 */
package com.zenvivio.liborbwebiot;

import android.os.AsyncTask;
import android.util.Log;

import com.squareup.okhttp.Headers;
import com.squareup.okhttp.Interceptor;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

/**
 * Runs one HTTP DELETE off the main thread. Params are the URL, the client key (sent as
 * Zenvivio-CTK) and the session token (sent as Zenvivio-UTK; a null one is left off), plus an
 * optional JSON body; the result is reported to the listener on the UI thread.
 */
public class HttpDeleteTask extends AsyncTask {
    private static final boolean debugEnabled = ZenvivioIOTManager.DEBUG;
    private final String tag = getClass().getSimpleName();

    public interface CompletionListener {
        void onComplete(boolean status, String response, Headers headers, int code);
    }

    private CompletionListener listener = null;
    private String responseBody = null;
    private Headers responseHeaders = null;
    private String payload = null;
    /**
     * Stays -1 when no HTTP response was received, whether the params were too few or the call
     * threw.
     */
    private int responseCode = -1;

    public HttpDeleteTask(HttpDeleteTask.CompletionListener callback) {
        listener = callback;
    }

    protected Boolean performDelete(String... params) {
        Boolean bResult = false;

        // With fewer than three params no request is made; the listener then sees false, a null
        // body, null headers and code -1.
        if ((params == null) || (params.length < 3)) {
            return bResult;
        }

        String url = params[0];
        String ctk = params[1];
        String utk = params[2];
        // A fourth param, when present, becomes the JSON request body; without it the DELETE
        // carries no body.
        String json = params.length > 3 ? params[3] : null;

        OkHttpClient client = new OkHttpClient();
        if (debugEnabled) {
            Log.v(tag, "DELETE: " + url);
        }

        RequestBody body = null;
        if (json != null) {
            body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), json);
        }

        // The client key and session token go as headers, as in the manager's other requests.
        if (ctk != null) {
            // Installed only when ctk is non-null, so a utk given without a ctk is never sent.
            client.networkInterceptors().add(new Interceptor() {
                @Override
                public Response intercept(Chain chain) throws IOException {
                    Request request = chain.request();

                    // An existing Zenvivio-CTK header is never overwritten; one is only added
                    // when missing.
                    if (request.header("Zenvivio-CTK") == null) {
                        Request.Builder builder = request.newBuilder().addHeader("Zenvivio-CTK", ctk);
                        request = (utk == null ? builder : builder.addHeader("Zenvivio-UTK", utk)).build();
                    }

                    return chain.proceed(request);
                }
            });

        }

        // Only the connect timeout is changed; the read and write timeouts keep OkHttp's defaults.
        client.setConnectTimeout(30, TimeUnit.SECONDS);

        Request request;
        if (body == null) {
            request = new Request.Builder().delete().url(url).build();
        } else {
            request =
                    new Request.Builder().delete(body).url(url).build();
        }

        try {
            Response response = client.newCall(request).execute();

            responseHeaders = response.headers();
            // string() reads the whole body into memory and can throw IOException, so it stays
            // inside the try.
            responseBody = response.body().string();
            responseCode = response.code();

            if (debugEnabled) {
                Log.v(tag, "Response: " + responseCode);
            }
            if (debugEnabled) {
                Log.v(tag, "Response: " + responseBody);
            }

            // isSuccessful is true for 2xx codes only; a 404 still fills the body, headers and
            // code but reports false.
            bResult = response.isSuccessful();
        } catch (IOException e) {
            Log.v(tag, "IOException: " + e.toString());
            // On a network failure the exception text takes the body's place, and the headers stay
            // null.
            responseBody = e.toString();
            bResult = false;
        }

        return bResult;
    }

    protected void notifyComplete(Boolean success) {
        if (listener != null) {
            listener.onComplete(success, responseBody, responseHeaders, responseCode);
        }

        super.onPostExecute(success);
    }

    @Override
    protected Object doInBackground(Object[] objects) {
        // All execute arguments must be Strings, or copyOf throws ArrayStoreException.
        return performDelete(java.util.Arrays.copyOf(objects, objects.length, String[].class));
    }

    @Override
    protected void onPostExecute(Object aBoolean) {
        notifyComplete((Boolean)aBoolean);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }
}

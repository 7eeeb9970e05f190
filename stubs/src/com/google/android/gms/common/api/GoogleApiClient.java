// Stand-in for com.google.android.gms.common.api.GoogleApiClient (Google Play services): plain, connecting always
// succeeds and is reported on the main thread.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class GoogleApiClient {
    public interface ConnectionCallbacks {
        void onConnected(Bundle bundle);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(com.google.android.gms.common.ConnectionResult result);
    }

    private final List<ConnectionCallbacks> callbacks;
    private final Context context;
    private boolean connected;
    private boolean connecting;

    private GoogleApiClient(Context context, List<ConnectionCallbacks> callbacks) {
        this.context = context;
        this.callbacks = callbacks;
    }

    public Context getContext() {
        return context;
    }

    /** connect() */
    public void b() {
        if (connected || connecting) return;
        connecting = true;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (!connecting) return;
                connecting = false;
                connected = true;
                for (ConnectionCallbacks cb : callbacks) cb.onConnected(null);
            }
        });
    }

    /** disconnect() */
    public void c() {
        connecting = false;
        connected = false;
    }

    /** isConnected() */
    public boolean d() {
        return connected;
    }

    /** isConnecting() */
    public boolean e() {
        return connecting;
    }

    public static class Builder {
        private final List<ConnectionCallbacks> callbacks = new ArrayList<>();
        private final Context context;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks cb) {
            callbacks.add(cb);
            return this;
        }

        /**
         * The listener and the API are both dropped: connecting here never fails, so
         * onConnectionFailed is never called, and onConnectionSuspended never is either.
         */
        public Builder addOnConnectionFailedListener(OnConnectionFailedListener l) {
            return this;
        }

        public Builder addApi(Api api) {
            return this;
        }

        /** build() */
        public GoogleApiClient b() {
            return new GoogleApiClient(context, callbacks);
        }

        public GoogleApiClient build() {
            return b();
        }
    }
}

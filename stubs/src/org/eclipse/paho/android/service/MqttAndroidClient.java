// Stand-in for org.eclipse.paho.android.service.MqttAndroidClient (the Android service jar is not used): drives the
// real mqttv3 MqttAsyncClient in memory and, like the real one, hands every callback to the main thread. An automatic
// reconnect is traced under the tag "Reconnect".
package org.eclipse.paho.android.service;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttMessageListener;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.MqttSecurityException;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

import java.io.InputStream;
import java.security.KeyStore;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

/**
 * Unlike the library client, which runs the connection in a bound Android service with database
 * persistence, this one drives MqttAsyncClient directly in the calling process with
 * MemoryPersistence, so unacknowledged QoS 1 and 2 messages are lost when the process ends.
 */
public class MqttAndroidClient {
    private final Handler main = new Handler(Looper.getMainLooper());
    private final String serverURI;
    private final MqttAsyncClient client;
    private volatile MqttCallback callback;
    private volatile MqttTraceHandler traceHandler;
    private volatile boolean traceEnabled;

    public MqttAndroidClient(Context context, String serverURI, String clientId) {
        this.serverURI = serverURI;
        try {
            // An invalid serverURI fails here, at construction, with IllegalArgumentException; the
            // library client only stores it and reports the error from connect.
            client = new MqttAsyncClient(serverURI, clientId, new MemoryPersistence());
        } catch (MqttException e) {
            throw new IllegalArgumentException(e);
        }
        client.setCallback(new MqttCallbackExtended() {
            @Override
            public void connectComplete(final boolean reconnect, final String uri) {
                // A reconnect only reaches the trace handler here, while the library client also
                // passes connectComplete to a callback implementing MqttCallbackExtended, so such
                // a callback never learns of reconnects from this stub.
                if (reconnect) trace("Reconnect", "reconnected to " + uri);
            }

            @Override
            public void connectionLost(final Throwable cause) {
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        MqttCallback cb = callback;
                        if (cb != null) cb.connectionLost(cause);
                    }
                });
            }

            @Override
            public void messageArrived(final String topic, final MqttMessage message) {
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        MqttCallback cb = callback;
                        try {
                            if (cb != null) cb.messageArrived(topic, message);
                        } catch (Exception e) {
                            trace("MqttAndroidClient", e.toString());
                        }
                    }
                });
            }

            @Override
            public void deliveryComplete(final IMqttDeliveryToken token) {
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        MqttCallback cb = callback;
                        if (cb != null) cb.deliveryComplete(token);
                    }
                });
            }
        });
    }

    private void trace(final String tag, final String message) {
        if (!traceEnabled) return;
        main.post(new Runnable() {
            @Override
            public void run() {
                MqttTraceHandler h = traceHandler;
                if (h != null) h.traceDebug(tag, message);
            }
        });
    }

    public String getServerURI() {
        return serverURI;
    }

    public void setCallback(MqttCallback callback) {
        this.callback = callback;
    }

    public void setTraceCallback(MqttTraceHandler traceHandler) {
        this.traceHandler = traceHandler;
    }

    public void setTraceEnabled(boolean traceEnabled) {
        this.traceEnabled = traceEnabled;
    }

    public boolean isConnected() {
        return client.isConnected();
    }

    /** A trust store (the keystore type of this platform) read from keyStore opened with password. */
    public SSLSocketFactory getSSLSocketFactory(InputStream keyStore, String password) throws MqttSecurityException {
        try {
            KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
            ks.load(keyStore, password == null ? null : password.toCharArray());
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(ks);
            SSLContext ctx = SSLContext.getInstance("TLS");
            ctx.init(null, tmf.getTrustManagers(), null);
            return ctx.getSocketFactory();
        } catch (Exception e) {
            throw new MqttSecurityException(e);
        }
    }

    public IMqttToken connect(MqttConnectOptions options, Object userContext, final IMqttActionListener callback) throws MqttException {
        return client.connect(options, userContext, onMain(callback));
    }

    public IMqttToken subscribe(String topic, int qos, final IMqttMessageListener listener) throws MqttException {
        return client.subscribe(topic, qos, new IMqttMessageListener() {
            @Override
            public void messageArrived(final String t, final MqttMessage message) {
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            listener.messageArrived(t, message);
                        } catch (Exception e) {
                            trace("MqttAndroidClient", e.toString());
                        }
                    }
                });
            }
        });
    }

    public IMqttDeliveryToken publish(String topic, byte[] payload, int qos, boolean retained) throws MqttException {
        return client.publish(topic, payload, qos, retained);
    }

    /** unsubscribe(String) */
    public IMqttToken a(String topic) throws MqttException {
        return client.unsubscribe(topic);
    }

    /** close(): releases the client; a client still connected is dropped first. */
    public void c() {
        try {
            if (client.isConnected()) client.disconnectForcibly(0, 1000);
            client.close();
        } catch (MqttException e) {
            trace("MqttAndroidClient", e.toString());
        }
    }

    /** disconnect() */
    public IMqttToken d() throws MqttException {
        return client.disconnect();
    }

    private IMqttActionListener onMain(final IMqttActionListener l) {
        if (l == null) return null;
        return new IMqttActionListener() {
            @Override
            public void onSuccess(final IMqttToken token) {
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        l.onSuccess(token);
                    }
                });
            }

            @Override
            public void onFailure(final IMqttToken token, final Throwable exception) {
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        l.onFailure(token, exception);
                    }
                });
            }
        };
    }
}

// Stand-in for org.eclipse.paho.android.service.MqttTraceHandler (the Android service jar is not used).
package org.eclipse.paho.android.service;

public interface MqttTraceHandler {
    void traceDebug(String tag, String message);

    void traceError(String tag, String message);

    void traceException(String tag, String message, Exception e);
}

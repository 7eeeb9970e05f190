/*
 * Groups one Paho MqttAndroidClient with a map from String keys to message listeners and an int
 * flags value that starts at 0.
 */
package com.zenvivio.liborbwebiot;

import java.util.HashMap;

import org.eclipse.paho.android.service.MqttAndroidClient;

public class MqttClientHolder {
    public MqttAndroidClient   client;
    public HashMap<String, org.eclipse.paho.client.mqttv3.IMqttMessageListener> topicListeners = new HashMap<>();
    public int                 flags = 0;
}

// Stand-in for org.eclipse.paho.client.mqttv3.MqttConnectOptions: takes the real class's place (same name), with
// the obfuscated setters the app calls and the getters the real mqttv3 client reads, with the real defaults.
package org.eclipse.paho.client.mqttv3;

import java.util.Properties;

import javax.net.SocketFactory;
import javax.net.ssl.HostnameVerifier;

/**
 * Unlike the library class, no will message, server URI list, SSL properties or hostname verifier
 * can be set, so their getters always give null and a connection built from these options never
 * carries a will.
 */
public class MqttConnectOptions {
    private int keepAliveInterval = 60;
    private int maxInflight = 10;
    private String userName;
    private char[] password;
    private SocketFactory socketFactory;
    private boolean cleanSession = true;
    private int connectionTimeout = 30;
    private int mqttVersion = 0;
    private boolean automaticReconnect = false;
    private int maxReconnectDelay = 128000;
    private int executorServiceTimeout = 1;

    /** setCleanSession(boolean) */
    public void a(boolean cleanSession) {
        this.cleanSession = cleanSession;
    }

    /** setKeepAliveInterval(int), in seconds */
    public void b(int keepAliveInterval) {
        if (keepAliveInterval < 0) throw new IllegalArgumentException();
        this.keepAliveInterval = keepAliveInterval;
    }

    /** setConnectionTimeout(int), in seconds */
    public void a(int connectionTimeout) {
        if (connectionTimeout < 0) throw new IllegalArgumentException();
        this.connectionTimeout = connectionTimeout;
    }

    /** setAutomaticReconnect(boolean) */
    public void b(boolean automaticReconnect) {
        this.automaticReconnect = automaticReconnect;
    }

    public void setSocketFactory(SocketFactory socketFactory) {
        this.socketFactory = socketFactory;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public void setPassword(char[] password) {
        this.password = password;
    }

    public void setMqttVersion(int mqttVersion) {
        if (mqttVersion != 0 && mqttVersion != 3 && mqttVersion != 4) throw new IllegalArgumentException();
        this.mqttVersion = mqttVersion;
    }

    public int getConnectionTimeout() { return connectionTimeout; }
    public Properties getCustomWebSocketHeaders() { return null; }
    public int getExecutorServiceTimeout() { return executorServiceTimeout; }
    public int getKeepAliveInterval() { return keepAliveInterval; }
    public int getMaxInflight() { return maxInflight; }
    public int getMaxReconnectDelay() { return maxReconnectDelay; }
    public int getMqttVersion() { return mqttVersion; }
    public char[] getPassword() { return password; }
    public HostnameVerifier getSSLHostnameVerifier() { return null; }
    public Properties getSSLProperties() { return null; }
    public String[] getServerURIs() { return null; }
    public SocketFactory getSocketFactory() { return socketFactory; }
    public String getUserName() { return userName; }
    public String getWillDestination() { return null; }
    public MqttMessage getWillMessage() { return null; }
    public boolean isAutomaticReconnect() { return automaticReconnect; }
    public boolean isCleanSession() { return cleanSession; }
    public boolean isHttpsHostnameVerificationEnabled() { return true; }

    public Properties getDebug() {
        Properties p = new Properties();
        p.put("MqttVersion", Integer.valueOf(mqttVersion));
        p.put("CleanSession", Boolean.valueOf(cleanSession));
        p.put("ConTimeout", Integer.valueOf(connectionTimeout));
        p.put("KeepAliveInterval", Integer.valueOf(keepAliveInterval));
        p.put("UserName", userName == null ? "null" : userName);
        p.put("WillDestination", "null");
        p.put("SocketFactory", socketFactory == null ? "null" : socketFactory);
        p.put("SSLProperties", "null");
        return p;
    }
}

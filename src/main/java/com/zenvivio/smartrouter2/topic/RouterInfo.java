/*
 * Serializable, cloneable record of one router's connection, identity and pairing state. The
 * constructor fills fixed defaults, with n/a for most text fields, so getModelType on a fresh
 * instance returns -1.
 */
package com.zenvivio.smartrouter2.topic;

import java.io.Serializable;

public class RouterInfo implements Serializable, Cloneable {
    public static String TAG = "RouterInfo";

    public int type;
    public String hardwareVersion;
    public String mac;
    public String host;
    public int port;
    public int heartbeatInterval;
    public String password;
    public String model;
    public String ssid;
    public String firmware;
    public String serial;
    public String region;
    public String username;
    public String authToken;
    public boolean connected;
    public boolean paired;
    public int retryCount;

    public RouterInfo() {
        // host, port and heartbeatInterval get fixed starting values here that callers may
        // overwrite, since all fields are public.
        this.type = 0;
        this.mac = null;
        this.password = null;
        this.hardwareVersion = "n/a";
        this.model = "n/a";
        this.host = "relay.example";
        this.port = 445;
        this.heartbeatInterval = 11;
        this.ssid = "n/a";
        this.firmware = "n/a";
        this.serial = "n/a";
        this.region = "n/a";
        this.username = null;
        this.authToken = null;
        this.connected = false;
        this.paired = false;
        this.retryCount = 0;
    }

    public RouterInfo copy() throws CloneNotSupportedException {
        // TODO: copy mutable state here, so the clone can't change the internals of the original
        return (RouterInfo) super.clone();
    }

    public int getModelType() {
        int type = -1;
        // Case-insensitive substring test, with g10 checked before x10. A model such as X10-Pro
        // gives 1, one containing both gives 0, and a null model throws.
        if (model.toLowerCase().contains("g10"))
            type = 0;
        else if (model.toLowerCase().contains("x10"))
            type = 1;
        return type;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return copy();
    }
}

package com.zenvivio.liborbwebiot;

/**
 * A pairing key handed out by the sign-in service, with its creation and expiry times.
 */
public class DeviceParingInfo {
    public String pairing_key;
    public String created_at;
    public String expired_at;
    public String error;
}

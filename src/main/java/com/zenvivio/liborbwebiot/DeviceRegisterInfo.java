/*
 * Plain holder for the fields sent to register a device.
 */
package com.zenvivio.liborbwebiot;

public class DeviceRegisterInfo {
    public String pairing_key;
    public String sid;
    public String mac_address;
    public String password;
    public String email;
}

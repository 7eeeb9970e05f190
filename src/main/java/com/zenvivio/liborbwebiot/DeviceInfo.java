package com.zenvivio.liborbwebiot;

/**
 * A device of the account as the sign-in service lists it.
 */
public class DeviceInfo {
    public String name;
    public String sid;
}

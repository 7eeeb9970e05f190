/*
 * Serializable record of a phone's account and registration details: email, password, uuid, phone
 * name, push token, platform, timestamps and an error string. clone() gives a shallow copy and
 * toString() lists every field except error.
 */
package com.zenvivio.liborbwebiot;

import java.io.Serializable;

public class PhoneInfo implements Serializable, Cloneable {
    private final String TAG = getClass().getSimpleName();

    public String email;
    public String password;
    public String uuid;
    public String phone_name;
    public String pushtoken;
    public String platform;
    public String created_date;
    public String updated_date;
    public String error;

    /**
     * Shallow copy through Object.clone(), so the copy shares the String instances; the catch
     * cannot fire because the class implements Cloneable.
     */
    public PhoneInfo clone() {
        PhoneInfo clone = null;
        try {
            clone = (PhoneInfo) super.clone();
        } catch (CloneNotSupportedException e) {
        }
        return clone;
    }

    public String toString() {
        return "email:" + email + "\npassword:" + password +
                "\nuuid:" + uuid + "\nphone_name:" + phone_name + "\n" + "pushtoken:" + pushtoken +
                "\nplatform:" + platform + "\ncreated_date:" + created_date + "\n" + "updated_date:" + updated_date;
    }


}

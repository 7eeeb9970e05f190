/*
 * Serializable record of a user's email, session token, passwords and an error string, with a
 * shallow clone and a log dump.
 */
package com.zenvivio.liborbwebiot;

import android.util.Log;

import java.io.Serializable;

public class UserInfo implements Serializable, Cloneable {
    private final String TAG = getClass().getSimpleName();

	public String email;
	public String session_token;
	public String password;
	public String new_password;
	public String error;

	/**
	 * Object.clone() copies the references field by field, and the class implements Cloneable, so
	 * the empty catch is never reached.
	 */
	public UserInfo clone() {
		UserInfo clone = null;
		try {
			clone = (UserInfo) super.clone();
		} catch (CloneNotSupportedException e) {
		}
		return clone;
	}

    public void dump() {
        Log.v(TAG, "email:" + email);
        // the token itself is a credential and is not written to the log
        Log.v(TAG, "session_token:" + (session_token != null ? "<set>" : null));
        Log.v(TAG, "error:" + error);
    }
	
}

/*
 * Represents one key of one remote by its IR code. The format id, custom code and key code are
 * never assigned in Java, so they stay null and -1 unless the native load sets them. isEqual
 * compares keys by that code, and the remote and key id are kept so a key can be traced back to
 * its remote.
 */
package com.pridaza.remote_nat.picker;

import com.pridaza.remote_nat.irdata.IRRemote;
import com.pridaza.remote_nat.remote.IFormatConstants;

import java.io.Serializable;

public class IRPickerKey implements IFormatConstants, Serializable {
	private static final long serialVersionUID = 4005305917596445301L;
	private IRRemote mIRRemote = null;		
	private String mKeyId = null;
	private String mFormatId = null;
	private long mCustomCode = -1;
	private int mKeyCode = -1;
	
	private static final native void natInit();
	static {
		natInit();
	}
		
	private native boolean natLoad(IRRemote irRemote, String keyId);
		
	public long getCustomCode() {
		return mCustomCode;
	}
	
	public String getFormatId() {
		return mFormatId;
	}
	
	public IRRemote getIRRemote() {
		return mIRRemote;
	}
	
	public int getKeyCode() {
		return mKeyCode;
	}
	
	public String getKeyId() {
		return mKeyId;
	}
	
	public String getRemoteId() {
		return mIRRemote != null ? mIRRemote.getID() : null;
	}
	
	/**
	 * Format ids compare ignoring case; the other key's format id must not be null, while a null
	 * one here just gives false.
	 */
	public Boolean isEqual(IRPickerKey other) {
		if (other.getFormatId().equalsIgnoreCase(mFormatId) &&
			other.getCustomCode() == mCustomCode &&
			other.getKeyCode() == mKeyCode)
			return true;
		else
			return false;
	}
	
	/**
	 * Stores the remote and key id before the native load, so they are kept even when it returns
	 * false.
	 */
	public Boolean load(IRRemote irRemote, String keyId) {	
		Boolean bRc = false;
		
		mIRRemote = irRemote;
		mKeyId = keyId;
		bRc = natLoad(irRemote, keyId);						
		
		return bRc;
	}
}

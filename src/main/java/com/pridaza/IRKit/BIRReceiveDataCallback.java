/*
 * Callback that is given each block of raw bytes that arrives.
 */
package com.pridaza.IRKit;

public interface BIRReceiveDataCallback {
	public void onDataReceived(byte[] data);
}

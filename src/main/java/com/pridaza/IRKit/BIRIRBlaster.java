/*
 * Contract for hardware that reports its link state, sends raw bytes and passes on the bytes it
 * receives.
 */
package com.pridaza.IRKit;

public interface BIRIRBlaster {
	public int isConnection();
	public int sendData(byte[] data);
	public void setReceiveDataCallback(BIRReceiveDataCallback callback);
}

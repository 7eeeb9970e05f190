/*
 * Picker contract like BIRACPicker, except that begin returns only a key name and the result is an
 * array of remote identities.
 */
package com.pridaza.IRKit;

public interface BIRTVPicker {
	public String begin();
	public String getNextKey();
	public RemoteUID[] getPickerResult();
	public int keyResult(boolean success);
	public int transmitIR();
}

/*
 * Callback that receives a firmware version as a string.
 */
package com.pridaza.IRKit;

public interface BIRReadFirmwareVersionCallback {
	public void onFirmwareVersionReceived(String version);
}

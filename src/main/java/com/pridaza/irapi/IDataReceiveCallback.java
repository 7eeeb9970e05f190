package com.pridaza.irapi;

/**
 * Data receive callback function interface.
 * 
 *
 */

@SuppressWarnings("nls")
public interface IDataReceiveCallback {

	/**
	 * Return data received by IR blaster.
	 * @param data Binary data received by IR blaster.
	 */
	public void onDataReceived(byte[] data);
	
}

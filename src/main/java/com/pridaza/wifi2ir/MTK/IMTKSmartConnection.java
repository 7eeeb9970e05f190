package com.pridaza.wifi2ir.MTK;

/**
 * Sends the Wi-Fi credentials to the module over the air (MediaTek smart connection). Both calls
 * return -1 when no SDK object exists.
 */
public interface IMTKSmartConnection {
	int startSmartConnection(String ssid, String pw, byte reserved);

	int stopSmartConnection();
}

package com.pridaza.wifi2ir;

public class WiFiAuthMode {

	private String mWiFiCapabilityString;	
	private byte mAuthMode;
	private String mAuthString;
	public static byte AuthModeOpen = 0;
	public static byte AuthModeShared = 1;
	public static byte AuthModeAutoSwitch = 2;
	public static byte AuthModeWPA = 3;
	public static byte AuthModeWPAPSK = 4;
	public static byte AuthModeWPANone = 5;
	public static byte AuthModeWPA2 = 6;
	public static byte AuthModeWPA2PSK = 7;
	public static byte AuthModeWPA1WPA2 = 8;
	public static byte AuthModeWPA1PSKWPA2PSK = 9;
	
	/**
	 * capString must be non-null. It is parsed once, here.
	 */
	public WiFiAuthMode(String capString)
	{
		mWiFiCapabilityString = capString;
		parseCapString(mWiFiCapabilityString);
	}
	
	/**
	 * Check order matters: WEP overrides everything, then PSK beats EAP, then WPA plus WPA2 beats
	 * either alone. "WPA2-PSK" does not contain "WPA-PSK", so each test is independent. Example:
	 * "[WPA-PSK-CCMP][WPA2-PSK-CCMP]" gives AuthModeWPA1PSKWPA2PSK (9).
	 */
	private void parseCapString(String capString)
	{
		boolean pos;
		boolean pos1;
		boolean pos2;
		boolean pos3;
		pos = capString.contains("WPA-PSK");
		pos1 = capString.contains("WPA2-PSK");
		pos2 = capString.contains("WPA-EAP");
		pos3 = capString.contains("WPA2-EAP");
		if (capString.contains("WEP")) {
			mAuthString = "OPEN-WEP";
			mAuthMode = AuthModeOpen;
		} else {
			if (pos && pos1) {
				mAuthString = "WPA-PSK WPA2-PSK";
				mAuthMode = AuthModeWPA1PSKWPA2PSK;
			} else if (pos1) {
				mAuthString = "WPA2-PSK";
				mAuthMode = AuthModeWPA2PSK;
			} else if (pos) {
				mAuthString = "WPA-PSK";
				mAuthMode = AuthModeWPAPSK;
			} else if (pos2 && pos3) {
				mAuthString = "WPA-EAP WPA2-EAP";
				mAuthMode = AuthModeWPA1WPA2;
			} else if (pos3) {
				mAuthString = "WPA2-EAP";
				mAuthMode = AuthModeWPA2;
			} else if (pos2) {
				mAuthString = "WPA-EAP";
				mAuthMode = AuthModeWPA;
			} else {
				mAuthString = "OPEN";
				mAuthMode = AuthModeOpen;
			}
		}
	}
	
	public byte getAuthMode() {
		return mAuthMode;
	}
	
	public String getAuthModeString() {
		return mAuthString;
	}
}

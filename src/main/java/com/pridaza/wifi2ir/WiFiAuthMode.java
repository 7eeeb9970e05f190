/*
 * Turns a Wi-Fi capability string into an authentication mode byte and a label by looking for
 * substrings, once, in the constructor.
 */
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
	
	public WiFiAuthMode(String capString)
	{
		mWiFiCapabilityString = capString;
		parseCapString(mWiFiCapabilityString);
	}
	
	private void parseCapString(String capString)
	{
		boolean hasWpaPsk;
		boolean hasWpa2Psk;
		boolean hasWpaEap;
		boolean hasWpa2Eap;
		// A null capability string throws NullPointerException here.
		hasWpaPsk = capString.contains("WPA-PSK");
		hasWpa2Psk = capString.contains("WPA2-PSK");
		hasWpaEap = capString.contains("WPA-EAP");
		hasWpa2Eap = capString.contains("WPA2-EAP");
		// WEP takes priority over everything; otherwise PSK is checked before EAP, and a string
		// listing both the WPA and WPA2 forms of one kind gets the combined mode, so
		// "[WPA-PSK-CCMP][WPA2-PSK-CCMP]" gives 9.
		if (capString.contains("WEP")) {
			mAuthString = "OPEN-WEP";
			mAuthMode = AuthModeOpen;
		} else {
			if (hasWpaPsk && hasWpa2Psk) {
				mAuthString = "WPA-PSK WPA2-PSK";
				mAuthMode = AuthModeWPA1PSKWPA2PSK;
			} else if (hasWpa2Psk) {
				mAuthString = "WPA2-PSK";
				mAuthMode = AuthModeWPA2PSK;
			} else if (hasWpaPsk) {
				mAuthString = "WPA-PSK";
				mAuthMode = AuthModeWPAPSK;
			} else if (hasWpaEap && hasWpa2Eap) {
				mAuthString = "WPA-EAP WPA2-EAP";
				mAuthMode = AuthModeWPA1WPA2;
			} else if (hasWpa2Eap) {
				mAuthString = "WPA2-EAP";
				mAuthMode = AuthModeWPA2;
			} else if (hasWpaEap) {
				mAuthString = "WPA-EAP";
				mAuthMode = AuthModeWPA;
			} else {
				// A string without any of these tokens, including an empty one, is OPEN and shares
				// mode 0 with WEP.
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

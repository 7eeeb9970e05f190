// Stand-in for the MediaTek "Elian" smart-connection SDK class com.mediatek.elian.ElianNative
// (a JNI wrapper around the vendor's native library, not available here). A plain device
// stand-in: a() reports the library as loaded, and the smart-connection calls report success (0)
// without sending the credentials over the air.
package com.mediatek.elian;

public class ElianNative {

	/** Stands in for the SDK's check that its native library was loaded. */
	public static boolean a() {
		return true;
	}

	public int InitSmartConnection(String target, int sendV1, int sendV4) {
		return 0;
	}

	public int StartSmartConnection(String ssid, String password, String custom, byte authMode) {
		return 0;
	}

	public int StopSmartConnection() {
		return 0;
	}
}

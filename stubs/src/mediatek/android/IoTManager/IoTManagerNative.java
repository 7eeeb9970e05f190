// Stand-in for the MediaTek IoT smart-connection SDK class mediatek.android.IoTManager.IoTManagerNative
// (a JNI wrapper around the vendor's native library, not available here). A plain device
// stand-in: the smart-connection calls report success (0) without sending the credentials over
// the air.
package mediatek.android.IoTManager;

public class IoTManagerNative {

	public int StartSmartConnection(String ssid, String password, byte authMode) {
		return 0;
	}

	public int StopSmartConnection() {
		return 0;
	}
}

package com.pridaza.wifi2ir;

/**
 * Reports a device query: state 6 when it starts, 7 when a device answered, 8 when none did; and
 * each device that answered.
 */
public interface ISmartLinkCallback {
	void onStateChanged(int state);

	void onDeviceFound(ModuleInfo info);
}

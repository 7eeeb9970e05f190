/*
 * Adds online and remembered flags to a NetworkDevice, either copying another device's five fields
 * or taking them directly.
 */
package com.pridaza.wifi2ir;

public class SearchedNetworkDevice extends NetworkDevice {
	private Boolean mIsOnline = false;
	private Boolean mIsRemembered = false;

	/**
	 * Copies the field values through the getters, so later setter calls on either object do not
	 * affect the other; the flags are stored as given and may be null.
	 */
	public SearchedNetworkDevice(NetworkDevice device, Boolean isOnline,
			Boolean isRemembered) {
		super(device.getNameString(), device.getIpAddressString(), device
				.getMacAddressString(), device.getVersionString(), device
				.getExtraInfo());
		mIsOnline = isOnline;
		mIsRemembered = isRemembered;
	}

	public SearchedNetworkDevice(String name, String ip, String mac,
			String version, String extra) {
		super(name, ip, mac, version, extra);
		mIsOnline = false;
		mIsRemembered = false;
	}

	public Boolean isOnline() {
		return mIsOnline;
	}

	public Boolean isRemembered() {
		return mIsRemembered;
	}

	public void setOnline(Boolean isOnline) {
		mIsOnline = isOnline;
	}

	public void setRemembered(Boolean isRemembered) {
		mIsRemembered = isRemembered;
	}
}

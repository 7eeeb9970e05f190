/*
 * Holds the fields describing one module found on the network, as MTKWiFi2IrParser builds them
 * from a discover reply: a display name, a dotted IP string, an uppercase hex MAC string, a
 * version and extra-info text.
 */
package com.pridaza.wifi2ir;

public class NetworkDevice {
	protected String mDeviceName;
	protected String mDeviceIpAddress;
	protected String mDeviceMacAddress;
	protected String mDeviceVersionString;
	protected String mDeviceExtraInfo;

	/**
	 * Stores each argument as given, with no checks, so any of them may be null; the parser passes
	 * an empty string, not null, when version or extra info is absent.
	 */
	public NetworkDevice(String name, String ip, String mac, String version,
			String extra) {
		mDeviceName = name;
		mDeviceIpAddress = ip;
		mDeviceMacAddress = mac;
		mDeviceVersionString = version;
		mDeviceExtraInfo = extra;
	}

	/**
	 * use to get device extra info
	 * @return
		获取设备扩展信息
	 */
	public String getExtraInfo() {
		return mDeviceExtraInfo;
	}


	public String getIpAddressString() {
		return mDeviceIpAddress;
	}

	public String getMacAddressString() {
		return mDeviceMacAddress;
	}
	/**
	 * use to get device name string
	 * @return
		// 获取设备名字符串
	 */
	public String getNameString() {
		return mDeviceName;
	}
	/**
	 * use get device version string
	 * @return
		// 获取设备版本字符串
	 */
	public String getVersionString() {
		return mDeviceVersionString;
	}

	public void setExtraInfo(String extra) {
		mDeviceExtraInfo = extra;
	}

	public void setIpAddressString(String ip) {
		mDeviceIpAddress = ip;
	}

	public void setMacAddressString(String mac) {
		mDeviceMacAddress = mac;
	}

	public void setNameString(String name) {
		mDeviceName = name;
	}

	public void setVersionString(String available) {
		mDeviceVersionString = available;
	}
}

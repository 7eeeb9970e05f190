package com.pridaza.wifi2ir;

import java.io.Serializable;

/**
 * Serializable holder built from a discover reply. MTKWiFi2IrManager fills IP, MAC and extra info
 * but never calls setMid.
 */
public class ModuleInfo implements Serializable {

	/**
	 * Changing this value makes instances serialized earlier fail to deserialize.
	 */
	private static final long serialVersionUID = 6499081428616958714L;
	
	private String mid;
	private String ModuleIP;
	private String mac;
	private String extraInfo;

	/**
	 * to get extra info which is for extension
	 * @return
		获取扩展信息
	 */
	public String getExtraInfo() {
		return extraInfo;
	}

	/**
	 * to get the module mac address of this module
	 * @return
		这个模块的MAC地址
	 */
	public String getMac() {
		return mac;
	}

	public String getMid() {
		return mid;
	}

	/**
	 * to get the module ip address from this module
	 * @return
		获取这个模块的ip地址
	 */
	public String getModuleIP() {
		return ModuleIP;
	}

	public void setExtraInfo(String extraInfo) {
		this.extraInfo = extraInfo;
	}

	public void setMac(String mac) {
		this.mac = mac;
	}

	public void setMid(String mid) {
		this.mid = mid;
	}

	public void setModuleIP(String moduleIP) {
		ModuleIP = moduleIP;
	}
}

/*
 * Operations on a created remote: listing keys and models, choosing key options, timing and repeat
 * settings, saving and restoring air-conditioner state, and transmitting a key. ACSmartPicker
 * calls transmitIR with a key and either an option name or null.
 */
package com.pridaza.IRKit;

public interface BIRRemote {
	public int beginTransmitIR(String key);
	public void endTransmitIR();
	public ACStoreDataItem[] getACStoreDatas();
	public String[] getActiveKeys();
	public String[] getAllKeys();
	public String getBrandName();
	public BIRGUIFeature getGuiFeature();
	public BIRKeyOption getKeyOption(String key);
	public String[] getMachineModels();
	public String getModuleName();
	public int getRepeatCount();
	public String[] getTimerKeys();
	public boolean restoreACStoreDatas(ACStoreDataItem[] data);
	public int setKeyOption(String key, String optName);
	public void setOffTime(int key_down_time, int dis_time, int release_time);
	public void setOnTime(int key_down_time, int dis_time, int release_time);
	public void setRepeatCount(int ticks);
	public int transmitIR(String key, String optName);
}

/*
 * Stub remote: every query gives null, an empty array, the brand and module name or 0, every
 * setter does nothing, and each call that returns a status gives 3, so IRRemote turns those into
 * false.
 */
package com.pridaza.IRKit;

/**
 * Remote made for createRemote("TEST"). It has no keys, so nothing is sent: transmits give 3
 * (unsupported) as the other remotes do for what they lack.
 */
class TestRemote implements BIRRemote, ConstValue, ConstValueInt {

	@Override
	public int beginTransmitIR(String key) {
		return 3;
	}

	@Override
	public void endTransmitIR() {
	}

	@Override
	public ACStoreDataItem[] getACStoreDatas() {
		return null;
	}

	/**
	 * Null here, unlike the empty array from getAllKeys, so IRRemote.acGetActiveKeys hands null on
	 * to its caller.
	 */
	@Override
	public String[] getActiveKeys() {
		return null;
	}

	@Override
	public String[] getAllKeys() {
		return new String[0];
	}

	@Override
	public String getBrandName() {
		return "TEST";
	}

	/**
	 * Null makes ACGUIFeatures fall back to the no-display mode.
	 */
	@Override
	public BIRGUIFeature getGuiFeature() {
		return null;
	}

	@Override
	public BIRKeyOption getKeyOption(String key) {
		return null;
	}

	@Override
	public String[] getMachineModels() {
		return new String[0];
	}

	@Override
	public String getModuleName() {
		return "TEST";
	}

	@Override
	public int getRepeatCount() {
		return 0;
	}

	@Override
	public String[] getTimerKeys() {
		return null;
	}

	/**
	 * False, so IRRemote.acSetStateData reports the restore as failed.
	 */
	@Override
	public boolean restoreACStoreDatas(ACStoreDataItem[] data) {
		return false;
	}

	@Override
	public int setKeyOption(String key, String optName) {
		return 3;
	}

	@Override
	public void setOffTime(int key_down_time, int dis_time, int release_time) {
	}

	@Override
	public void setOnTime(int key_down_time, int dis_time, int release_time) {
	}

	@Override
	public void setRepeatCount(int ticks) {
	}

	@Override
	public int transmitIR(String key, String optName) {
		return 3;
	}
}

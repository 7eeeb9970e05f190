/*
 * Implements ACFun by delegating to a native engine set up from a loaded ACRemoteData. The
 * constructor creates the native object and then calls natSetup with the data, so later calls work
 * on that data; finalize releases the native object. Most methods pass through unchanged.
 * GetActiveKeys wraps key ids in ActiveKey objects, KeyHit turns a false native result into
 * ACFunError, and GetGuiFeature maps a numeric display code to an enum. KeyRelease does nothing,
 * and IsKeyEnable always returns false.
 */
package com.pridaza.remote_nat.ac.engine;

import com.pridaza.remote_nat.ac.api.ACFun;
import com.pridaza.remote_nat.ac.api.ACFunError;
import com.pridaza.remote_nat.ac.api.ACRemoteInfo;
import com.pridaza.remote_nat.ac.api.ActiveKey;
import com.pridaza.remote_nat.ac.api.GUIFeature;
import com.pridaza.remote_nat.ac.api.KeyOption;
import com.pridaza.remote_nat.ac.api.StoreData;
import com.pridaza.remote_nat.ac.api.TimerRange;
import com.pridaza.remote_nat.ac.irdata.ACRemoteData;

public class ACEng implements ACFun {
	private int mNativeContext = 0;

	static {
		natInit();
	}

	private final static native void natInit();
	
	public ACEng(ACRemoteData data) {
		if (!nativeConstruct())
			throw new RuntimeException("can't creat native Obj of ACRemoteData");
		// Setup runs only after native construction succeeds, because a failed construct throws
		// before the data is passed on.
		natSetup(data);
	}
	private final native boolean nativeConstruct();
	private final native void nativeFinalize();
	@Override
	protected void finalize() {
		nativeFinalize();
	}
	
	private native void natSetup(ACRemoteData data);
	
	private native String[] natGetActiveKeys();
	@Override
	public ActiveKey[] GetActiveKeys() {
		// Each id becomes an ActiveKey marked enabled; for example, ids {"a","b"} give two enabled
		// keys with those ids.
		String[] keys = natGetActiveKeys();
		ActiveKey[] k = new ActiveKey[keys.length];
		for (int i = 0; i < keys.length; i++) {
			k[i] = new ActiveKey();
			k[i].enable = true;
			k[i].keyId = keys[i];
		}
		return k;
	}
	
	private final native String[] natGetAllKeys();
	@Override
	public String[] GetAllKeys() {
		return natGetAllKeys();
	}
	
	private final native int natGetFreq();
	@Override
	public int GetFreq() {
		return natGetFreq();
	}
	
	private final native int natGetKeyCurrentOption(String KeyID);
	private final native String[] natGetKeyOption(String KeyID);
	@Override
	public KeyOption GetKeyOption(String KeyID) {
		KeyOption ko = new KeyOption();
		// Fills in the current option, the option list and the key id, in the same way as
		// ACCombine.GetKeyOption.
		ko.currentOtpion = natGetKeyCurrentOption(KeyID);
		ko.options = natGetKeyOption(KeyID);
		ko.keyId = KeyID;
		return ko;
	}
	
	private final native boolean natKeyHit(String keyid, String option);
	@Override
	public void KeyHit(String keyid, String option) throws ACFunError {
		boolean iret = natKeyHit(keyid, option);
		if (!iret) {
			// The message names the option only when one was passed; for example, key "x" with a
			// null option reports "Hit key x without option".
			if(option==null)
				throw new ACFunError(ACFunError.Error.KeyHitFail, String.format("Hit key %s without option", keyid));
			else
				throw new ACFunError(ACFunError.Error.KeyHitFail, String.format("Hit key %s with option %s", keyid, option));
		}
	}
	
	@Override
	public void KeyRelease() {
		
	}
	
	private native StoreData[] natGetRestoreData();
	@Override
	public StoreData[] GetRestoreData() {
		return natGetRestoreData();
	}
	
	private native boolean natRestoreData(StoreData[] data);
	@Override
	public boolean RestoreData(StoreData[] data) {
		return natRestoreData(data);
	}
	
	private final native boolean natIsKeyActive(String KeyID);
	@Override
	public boolean IsKeyActive(String KeyID) {
		return natIsKeyActive(KeyID);
	}
	
	@Override
	public boolean IsKeyEnable(String KeyID) {
		return false;
	}
	
	private final native int[] natGetIRWave();
	@Override
	public int[] GetIRWave() {
		return natGetIRWave();
	}
	
	@Override
	public String[] GetActiveKeys_str() {
		// Uses the same native list as GetActiveKeys, returned as raw id strings instead of
		// ActiveKey objects.
		return natGetActiveKeys();
	}
	
	private final native ACRemoteInfo natGetRemoteInfo();
	@Override
	public ACRemoteInfo GetRemoteInfo() {
		return natGetRemoteInfo();
	}
	
	private native GUIDisplayF_xxx natGetGuiFeature();
	@Override
	public GUIFeature GetGuiFeature() {
		// The native object is returned as the GUIFeature, so its type must extend or implement
		// GUIFeature.
		GUIDisplayF_xxx gui = natGetGuiFeature();
		
		// Codes 0, 1 and 2 map to NO, Yes and Always; any other code leaves displayType as the
		// native call set it.
		switch(gui.idisplayType) {
		case 0: gui.displayType = GUIFeature.Display.NO;     break;
		case 1: gui.displayType = GUIFeature.Display.Yes;    break;
		case 2: gui.displayType = GUIFeature.Display.Always; break;
		}
		
		return gui;
	}
	
	private native TimerRange[] natGetTimerRange();
	@Override
	public TimerRange[] GetTimerRange() {
		return natGetTimerRange();
	}
	
	private native void natSetRTC(int year, int month, int day);
	@Override
	public void SetRTC(int year, int month, int day) {
		// The date is passed to native code unchecked.
		natSetRTC(year, month, day);
	}
	
	private native void natSetOnTime(int hour, int min, int sec);
	@Override
	public void SetOnTime(int hour, int min, int sec) {
		natSetOnTime(hour, min, sec);
	}
	
	private native void natSetOffTime(int hour, int min, int sec);
	@Override
	public void SetOffTime(int hour, int min, int sec) {
		natSetOffTime(hour, min, sec);
	}

	private native String[] natGetAllTimers();
	@Override
	public String[] GetAllTimers() {
		return natGetAllTimers();
	}
}

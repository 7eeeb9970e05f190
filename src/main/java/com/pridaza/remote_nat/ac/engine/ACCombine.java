/*
 * Wraps a native object and exposes key listing, key options, key hits, state save and restore,
 * waveform output and creation from identifiers, mostly by passing calls straight to native
 * methods. The static block runs natInit once when the class loads. The constructor throws if
 * native construction fails, and finalize releases the native object.
 */
package com.pridaza.remote_nat.ac.engine;

import com.pridaza.remote_nat.ac.api.KeyOption;
import com.pridaza.remote_nat.ac.api.StoreData;

public class ACCombine {
	/**
	 * Java sets this handle only to 0 here; no Java code in the class changes it after that.
	 */
	private int mNativeContext = 0;

	static {
		natInit();
	}
	
	private final static native void natInit();
	
	public ACCombine() {
		if (!nativeConstruct())
			throw new RuntimeException("can't creat native Obj of ACCombine");
	}
	private final native boolean nativeConstruct();
	private final native void nativeFinalize();
	@Override
	protected void finalize() {
		nativeFinalize();
	}
	
	private final native String[] natGetAllKeys();
	public String[] GetAllKeys() {
		return natGetAllKeys();
	}
	
	private final native void natGetIRWave(int freq, WaveData wave);
	/**
	 * The waveform is written into the caller's WaveData rather than returned.
	 */
	public void GetIRWave(int freq, WaveData wave) {
		natGetIRWave(freq, wave);
	}
	
	private final native int natGetKeyCurrentOption(String KeyID);
	private final native String[] natGetKeyOption(String KeyID);
	/**
	 * Builds a KeyOption from two native calls, one for the current option and one for the list of
	 * options, and fills in the key id it was asked for.
	 */
	public KeyOption GetKeyOption(String KeyID) {
		KeyOption ko = new KeyOption();
		ko.currentOtpion = natGetKeyCurrentOption(KeyID);
		ko.options = natGetKeyOption(KeyID);
		ko.keyId = KeyID;
		return ko;
	}
	
	private native StoreData[] natGetRestoreData();
	public StoreData[] GetRestoreData() {
		return natGetRestoreData();
	}
	
	private final native void natKeyHit(String keyid, String option);
	public void KeyHit(String keyid, String option) {
		natKeyHit(keyid, option);
	}
	
	private native boolean natRestoreData(StoreData[] data);
	public boolean RestoreData(StoreData[] data) {
		return natRestoreData(data);
	}
	
	private final native int natGetLength();
	private final native boolean natCreate(String[] uuid, boolean lock);
	public boolean create(String[] uuid, boolean lock) {
		return natCreate(uuid, lock);
	}
	public int length() {
		return natGetLength();
	}
}

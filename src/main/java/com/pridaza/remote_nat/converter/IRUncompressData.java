/*
 * Wraps a native decompressor and caches its output: load passes compressed bytes to native code
 * and, on success, copies the carrier frequency and data into fields the getters return without
 * further native calls.
 */
package com.pridaza.remote_nat.converter;

public class IRUncompressData {
	private long mNativeClass = 0;
	private int mCarrierFrequency = -1;
	private int[] mUncompressedData = null;
	
	public IRUncompressData() {
		if( !nativeConstruct()) {
			throw new RuntimeException("Can't create native object!");
		}
	}
	
	private static final native void natInit();
	private final native boolean nativeConstruct();
	private final native void nativeFinalize();
	
	private final native boolean natLoad(byte[] compressedData);
	private final native int natGetCarrierFrequency();
	private final native int[] natGetUncompressedData();
	
	static
	{
		natInit();
	}
	
	@Override
	protected void finalize() {
		nativeFinalize();
	}
	
	public boolean load(byte[] compressedData) {
		if( natLoad(compressedData)) {
			mCarrierFrequency = natGetCarrierFrequency();
			mUncompressedData = natGetUncompressedData();
			return true;
		} else {
			// A failed load resets both fields, so earlier results never survive it; -1 and null
			// mean nothing is loaded.
			mCarrierFrequency = -1;
			mUncompressedData = null;
			return false;
		}
	}
	
	public int getCarrierFrequency() {
		return mCarrierFrequency;
	}
	
	public int[]  getUncompressedData() {
		return mUncompressedData;
	}

	
	
}

/*
 * Wraps a native compressor: load hands it a carrier frequency and an uncompressed int array, and
 * getCompressedData then fetches the packed bytes.
 */
package com.pridaza.remote_nat.converter;

public class IRCompressData {

	private long mNativeClass = 0;
	
	public IRCompressData() {
		if( !nativeConstruct()) {
			throw new RuntimeException("Can't create native object!");
		}
	}
	
	private static final native void natInit();
	private final native boolean nativeConstruct();
	private final native void nativeFinalize();
	private final native boolean natLoad(int carrierFrequency, int[] uncompressedData);
	private final native byte[] natGetCompressedData();
	
	static
	{
		natInit();
	}

	@Override
	protected void finalize() {
		nativeFinalize();
	}
	
	public boolean load(int carrierFrequency, int[] uncompressedData) {
		return natLoad(carrierFrequency, uncompressedData);
	}
	
	/**
	 * Nothing is cached in Java; each call asks the native object again.
	 */
	public byte[] getCompressedData() {
		return natGetCompressedData();
	}
}

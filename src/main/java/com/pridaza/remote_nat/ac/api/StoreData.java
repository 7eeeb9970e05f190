package com.pridaza.remote_nat.ac.api;

/**
 * One saved entry of an AC remote's state, as the native engine hands it out and takes it back.
 */
public class StoreData
{
	static {
		// Runs once when the class loads, like its siblings; IRRemoteAPI creates one instance for
		// this.
		natInit();
	}

	private final static native void natInit();

	public int mode;
	public int value;
	public String state;
}

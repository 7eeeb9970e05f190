package com.pridaza.IRKit;

/**
 * One item of an AC remote's saved state.
 */
public class ACStoreDataItem {
	public int mode;
	public int value;
	public String state;
}

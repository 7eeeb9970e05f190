package com.pridaza.IRKit;

/**
 * Key found by voice search. name is the English name and locationName the localized one.
 */
public class KeyItem {
	public String keyId;
	public String locationName;
	public String name;

	public KeyItem(String keyId, String localName, String enName) {
		this.keyId = keyId;
		this.locationName = localName;
		this.name = enName;
	}
}

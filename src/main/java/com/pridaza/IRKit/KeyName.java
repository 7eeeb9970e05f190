/*
 * Plain holder of a key's type, id and name; the no-argument constructor leaves all three null.
 */
package com.pridaza.IRKit;

/**
 * 
 * remote key
 */
public class KeyName {
	public KeyName() {
	}

	public KeyName(String keyType, String keyID, String keyName) {
		type = keyType;
		this.keyId = keyID;
		this.name = keyName;
	}

	public String type;

	public String keyId;

	public String name;
}

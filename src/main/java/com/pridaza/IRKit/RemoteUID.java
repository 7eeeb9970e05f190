/*
 * Plain holder naming a remote by type, brand and model ids; the empty constructor leaves all
 * three null.
 */
package com.pridaza.IRKit;

/**
 * remote control identify
 */
public class RemoteUID {
	public RemoteUID() {
	}

	public RemoteUID(String typeID, String brandID, String modelID) {
		this.typeID = typeID;
		this.brandID = brandID;
		this.modelID = modelID;
	}

	public String typeID;
	public String brandID;
	public String modelID;
}

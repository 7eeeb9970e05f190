package com.pridaza.IRKit;

/**
 * Device type. name is the English name and locationName the localized one.
 */
public class TypeItem {
	public String typeId;
	public String locationName;
	public String name;

	public TypeItem(String typeId, String locationName, String name) {
		this.typeId = typeId;
		this.locationName = locationName;
		this.name = name;
	}
}

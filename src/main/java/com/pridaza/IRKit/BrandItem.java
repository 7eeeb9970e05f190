package com.pridaza.IRKit;

/**
 * Brand. name is the English name and locationName the localized one.
 */
public class BrandItem {
	public String brandId;
	public String locationName;
	public String name;

	public BrandItem(String brandId, String locationName, String name) {
		this.brandId = brandId;
		this.locationName = locationName;
		this.name = name;
	}
}

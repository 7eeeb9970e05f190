package com.pridaza.irapi;

import com.pridaza.IRKit.BrandItem;

/**
 * Brand information
 * 
 * 
 **/
@SuppressWarnings("nls")
public class BrandInfo {

	/**
	 * name becomes the English name and local the localized one.
	 */
	public BrandInfo(String id, String name,String local) {
		this.brandId=id;
		this.brandNameEN=name;
		brandNameLocalized=local;
	}

	public BrandInfo(BrandItem b) {
		this.brandId=b.brandId;
		this.brandNameEN=b.name;
		// The item's locationName becomes the localized brand name.
		brandNameLocalized=b.locationName;
	}

	/**
	 * Brand unique ID string
	 */
	public String	brandId;
	/** Brand name in English */
	public String	brandNameEN;
	/** Brand name in localized language */
	public String	brandNameLocalized;
}

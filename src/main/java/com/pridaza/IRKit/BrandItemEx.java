package com.pridaza.IRKit;

/**
 * Brand found by voice search, with the type it belongs to.
 */
public class BrandItemEx extends BrandItem {
	public String typeId;

	public BrandItemEx(String brandId, String localName, String enName, String typeId) {
		super(brandId, localName, enName);
		this.typeId = typeId;
	}
}

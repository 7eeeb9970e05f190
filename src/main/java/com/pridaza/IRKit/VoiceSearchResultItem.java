/*
 * Public mutable holder grouping a type, brand and key item; the no-arg constructor leaves all
 * three null.
 */
package com.pridaza.IRKit;

public class VoiceSearchResultItem {
	public TypeItem typeItem;
	public BrandItemEx brandItem;
	public KeyItem keyItem;
	
	public VoiceSearchResultItem() {}
	public VoiceSearchResultItem(TypeItem tI, BrandItemEx bI, KeyItem kI){
		typeItem = tI;
		brandItem = bI;
		keyItem = kI;
	}
}

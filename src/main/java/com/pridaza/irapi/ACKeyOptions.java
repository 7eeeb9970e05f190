/*
 * Copies the current option index, the option strings and the enable flag out of a BIRKeyOption
 * into this API-side class.
 */
package com.pridaza.irapi;

import com.pridaza.IRKit.BIRKeyOption;

/**
 * AC Key options
 * 
 */
@SuppressWarnings("nls")
public class ACKeyOptions {

	public int							currentOption;
	public String						options[];
	public boolean						enable;

	public ACKeyOptions(BIRKeyOption option) {
		this.currentOption = option.currentOption;
		// Only the array reference is copied, so changes to the elements show through both
		// objects.
		this.options = option.options;
		this.enable = option.enable;
	}

}

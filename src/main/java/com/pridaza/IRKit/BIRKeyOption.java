package com.pridaza.IRKit;

/**
 * Options of an AC key and the index of the current one.
 */
public class BIRKeyOption {
	public int currentOption;
	public String[] options;
	public boolean enable = true;

	public BIRKeyOption(int currentOption, String[] options) {
		this.currentOption = currentOption;
		this.options = options;
	}
}

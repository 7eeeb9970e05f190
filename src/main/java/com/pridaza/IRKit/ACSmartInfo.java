/*
 * Holds the key name to test and the model it belongs to.
 */
package com.pridaza.IRKit;

public class ACSmartInfo {
	public String key = null;
	public ModelItem remote=null;
	
	public ACSmartInfo(String key,ModelItem remote){
		this.key = key;
		this.remote = remote;
	}
}

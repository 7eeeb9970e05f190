/*
 * Collects picker keys that send the same IR code, each joining only if it equals the first key.
 * The getters read the code fields from that first key and return -1 or null while the set is
 * empty.
 */
package com.pridaza.remote_nat.picker;

import java.util.ArrayList;

public class IRPickerKeySet {
	private ArrayList<IRPickerKey> mIrPickerKeyList = new ArrayList<IRPickerKey>();
	
	/**
	 * Returns false for null or for a key whose code differs from the first one; an empty set
	 * always accepts its first key.
	 */
	public Boolean addIfEqual(IRPickerKey newKey) {
		if (newKey != null) {
			if (mIrPickerKeyList.size() == 0) {
				mIrPickerKeyList.add(newKey);
				return true;
			}
			else {
				if (mIrPickerKeyList.get(0).isEqual(newKey)) {
					mIrPickerKeyList.add(newKey);
					return true;
				}
			}
		}
		return false;
	}
	
	public long getCustomCode() {
		return getRemoteCount() > 0 ? mIrPickerKeyList.get(0).getCustomCode() : -1;
	}
	
	public String getFormatId() {
		return getRemoteCount() > 0 ? mIrPickerKeyList.get(0).getFormatId() : null;
	}
	
	public int getKeyCode() {
		return getRemoteCount() > 0 ? mIrPickerKeyList.get(0).getKeyCode() : -1;
	}
	
	public String getKeyId() {
		return getRemoteCount() > 0 ? mIrPickerKeyList.get(0).getKeyId() : null;
	}
	
	/**
	 * Returns the live list; keys added through it skip the equality check.
	 */
	public ArrayList<IRPickerKey> getPickerKeyList() {
		return mIrPickerKeyList;
	}
	
	public int getRemoteCount() {
		return mIrPickerKeyList.size();
	}
	
	/**
	 * Builds a new list on each call, one id per key, which can include null for a key with no
	 * remote.
	 */
	public ArrayList<String> getRemoteIDList() {
		ArrayList<String> remoteIdList = new ArrayList<String>();
		for (IRPickerKey pickKey : mIrPickerKeyList) {
			remoteIdList.add(pickKey.getRemoteId());
		}
		return remoteIdList;
	}
}

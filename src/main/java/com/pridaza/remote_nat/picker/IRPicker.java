/*
 * Narrows a set of TV remotes down to candidates by the IR codes their keys send. load builds a
 * table that maps each key id found in any remote to one picker key per remote that can load it,
 * and puts the common keys first. getPickerKeySetList groups the keys of the remotes still valid
 * by identical code. setSelectedKeySet or removeSelectedKeySet then keep or drop the remotes of
 * one group, and resetPicker starts over. load must run before the other public methods, which
 * read the table and key sequence it builds.
 */
package com.pridaza.remote_nat.picker;

import com.pridaza.remote_nat.api.IRRemoteAPI;
import com.pridaza.remote_nat.irdata.IRRemote;
import com.pridaza.remote_nat.remotesets.IRTVRemoteSets;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Hashtable;

public class IRPicker {
	/**
	 * Keys listed here lead the key sequence in this order; any other key id follows after them.
	 */
	private static String[] mDefKeySequence = {"IR_KEY_VOLUME_UP",
	 										   "IR_KEY_VOLUME_DOWN",
	 										   "IR_KEY_TV_AV",
	 										   "IR_KEY_MENU",
	 										   "IR_KEY_BACK",
												   "IR_KEY_CHANNEL_UP", 
												   "IR_KEY_CHANNEL_DOWN",
												   "IR_KEY_POWER_TOGGLE"};
	private IRTVRemoteSets mRemoteSets = null;
	/**
	 * Every key id from any loaded remote, deduplicated ignoring case and ordered by
	 * reorderKeySequence; null until load runs.
	 */
	private ArrayList<String> mKeySequence = null;
	/**
	 * Maps each key id in mKeySequence to the picker keys of the remotes that loaded it, in remote
	 * order.
	 */
	private Hashtable<String,ArrayList<IRPickerKey>> mPickerKeyTable = null; 
	/**
	 * Remote ids still in the running; getPickerKeySetList only shows keys of these remotes.
	 */
	private ArrayList<String> mValidRemoteIdList = new ArrayList<String>();

		
	/**
	 * Appends each source id not yet in the destination, ignoring case; because the destination
	 * grows as it goes, repeats inside the source are dropped too, e.g. src [A, a, B] into [b]
	 * gives [b, A].
	 */
	private void addNonDuplicatedItems(ArrayList<String> destArray, ArrayList<String> srcArray) {
		Boolean bExisted = false;
		for (String s1 : srcArray) {			
			bExisted = false;
			for (String s2 : destArray) {
				if (s1.equalsIgnoreCase(s2)) {
					bExisted = true;
					break;
				}
			}
			if (!bExisted)
				destArray.add(s1);			
		}		
	}	
	
	private ArrayList<String> getAllKeyIDs(IRTVRemoteSets irRemoteSets) {
		ArrayList<String> idList = new ArrayList<String>();
		
		for(IRRemote remote : irRemoteSets.getAll()) 
		{
			addNonDuplicatedItems(idList, remote.getAllKeyIDs());
		}
		return idList;
	}
	
	/**
	 * Rebuilds the key table from scratch; mRemoteSets must already be assigned, as the remote
	 * list is read from it rather than from the argument.
	 */
	private void initPickerKeys(IRTVRemoteSets irRemoteSets) {
		mPickerKeyTable = new Hashtable<String,ArrayList<IRPickerKey>>();
		mKeySequence = reorderKeySequence(getAllKeyIDs(irRemoteSets), true);
		if (mKeySequence.size() > 0) {
			ArrayList<IRPickerKey> pickerKeys = null;
			ArrayList<IRRemote> remoteList = mRemoteSets.getAll();
			for (String keyId : mKeySequence) {												
				pickerKeys = new ArrayList<IRPickerKey> (); 
				for(IRRemote remote : remoteList) 
				{
					IRPickerKey pickKey = new IRPickerKey();
					Boolean bRc = pickKey.load(remote, keyId);
					// A remote whose key fails to load is left out of this key's list, so lists
					// for different keys can cover different remotes.
					if (bRc)
						pickerKeys.add(pickKey);
				}
				mPickerKeyTable.put(keyId, pickerKeys);
			}
		}
	}
	
	/**
	 * Example: [IR_KEY_POWER_TOGGLE, ir_key_volume_up, IR_KEY_MUTE] gives [ir_key_volume_up,
	 * IR_KEY_POWER_TOGGLE, IR_KEY_MUTE]: default ids come first in table order with the input
	 * spelling kept, then the rest in input order.
	 */
	private ArrayList<String> reorderKeySequence(ArrayList<String> allKeyIds, Boolean bGoup) {
		ArrayList<String> inKeyIds = new ArrayList<String> (allKeyIds);
		ArrayList<String> outKeyIds = new ArrayList<String> ();
		
		for (String defKeyId : mDefKeySequence) {
			for (int i=0; i<inKeyIds.size(); i++) {
				if (inKeyIds.get(i).equalsIgnoreCase(defKeyId)) {
					outKeyIds.add(inKeyIds.get(i));
					// Removing the match keeps it out of the trailing leftovers; the break takes
					// only the first match per default id.
					inKeyIds.remove(i);
					break;
				}				
			}
		}
		// put the none-specific keys
		if (inKeyIds.size() > 0) {
			outKeyIds.addAll(inKeyIds);
		}
		return outKeyIds;
	}	
	
	/**
	 * Returns the live list, not a copy.
	 */
	public ArrayList<String> getKeyIdList() {
		return mKeySequence;
	}
	
	/**
	 * Returns an empty list for an unknown key id. Otherwise it keeps only keys whose remote id is
	 * in mValidRemoteIdList, ignoring case, and groups them so that each set holds keys with the
	 * same format id, custom code and key code; sets come out in the order of their first key.
	 */
	public ArrayList<IRPickerKeySet> getPickerKeySetList(String keyId) {
		ArrayList<IRPickerKeySet> pickerKeySetList =  new ArrayList<IRPickerKeySet> ();		
		ArrayList<IRPickerKey> keySet = mPickerKeyTable.get(keyId);
		if (keySet != null) {
			ArrayList<IRPickerKey> validKeySet = new ArrayList<IRPickerKey>();
			
			// check if the pick id is existed in the valid id list.
			for (IRPickerKey pickKey : keySet) {
				String remoteId = pickKey.getRemoteId();
				for (String validRemoteId : mValidRemoteIdList) {					
					if (validRemoteId.equalsIgnoreCase(remoteId)) {
						validKeySet.add(pickKey);
						break;
					}
				}
			}
			// group the pick keys
			for (IRPickerKey pickKey : validKeySet) {
				Boolean match = false;
				for (IRPickerKeySet pickerKeySet : pickerKeySetList) 
				{
					// A key joins the first set whose first key it equals; if none matches, it
					// starts a new set.
					match = pickerKeySet.addIfEqual(pickKey);					
					if (match) break;
				}
				if (!match) {
					IRPickerKeySet pickerKeySet = new IRPickerKeySet();
					pickerKeySet.addIfEqual(pickKey);
					pickerKeySetList.add(pickerKeySet);
				}
			}
		}
		return pickerKeySetList;
	}
	
	/**
	 * removeSelectedKeySet and setSelectedKeySet replace this list object, so a reference taken
	 * earlier stops tracking later changes.
	 */
	public ArrayList<String> getValidRemoteIdList() {
		return mValidRemoteIdList;
	}
	
	public Boolean load(IRTVRemoteSets irRemoteSets) {
		Boolean bRc = false;
		
		if (irRemoteSets != null) {
			mRemoteSets = irRemoteSets;
			// get all key ids
			initPickerKeys(mRemoteSets);
			// resetPicker reads the first key id, so with no keys the valid list is only cleared.
			if (mKeySequence.size() > 0)
				resetPicker();
			else
				mValidRemoteIdList.clear();
			bRc = true; 
		}
		return bRc;
	}
	
	/**
	 * Unlike the other load, this runs resetPicker even with no keys; that failure and any read or
	 * parse error is printed and returns false.
	 */
	public Boolean load(InputStream xmlStream)
	{
		try {
			// 0. Prepare
			mRemoteSets = IRRemoteAPI.readIRRemoteSetsXML(xmlStream);
			// get all key ids
			initPickerKeys(mRemoteSets);
			resetPicker();
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}
	
	/**
	 * Drops from the valid list every remote id in the set, ignoring case, and keeps the order of
	 * the rest; null does nothing.
	 */
	public void removeSelectedKeySet(IRPickerKeySet pickKeySet) {
		if (pickKeySet != null) {
			ArrayList<String> validRemoteId = new ArrayList<String>();
			Boolean bRemove;
			
			for (String rid : mValidRemoteIdList) {
				bRemove = false;
				for (String removeId : pickKeySet.getRemoteIDList()) {
					if (removeId.equalsIgnoreCase(rid)) {
						bRemove = true;
						break;
					}
				}
				if (!bRemove)
					validRemoteId.add(rid);
			}
			
			mValidRemoteIdList = validRemoteId;
		}		
	}	
	
	/**
	 * Makes every remote that loaded the first key in the sequence valid again; throws if the
	 * sequence is empty, as get(0) has nothing to read.
	 */
	public void resetPicker() {
		mValidRemoteIdList.clear();		
		ArrayList<IRPickerKey> keySet = mPickerKeyTable.get(mKeySequence.get(0));
		for (IRPickerKey pickKey : keySet) {
			mValidRemoteIdList.add(pickKey.getRemoteId());
		}
	}	
	
	/**
	 * Keeps only the valid ids that are in the set, ignoring case, in the set's order and
	 * spelling; an id matching several valid entries is added once per match.
	 */
	public void setSelectedKeySet(IRPickerKeySet pickKeySet) {
		if (pickKeySet != null) {
			ArrayList<String> validRemoteId = new ArrayList<String>();
			
			for (String selectId : pickKeySet.getRemoteIDList()) {
				for (String validId : mValidRemoteIdList) {
					if (selectId.equalsIgnoreCase(validId)) {
						validRemoteId.add(selectId);
					}
				}
			}
			mValidRemoteIdList = validRemoteId;
		}
	}
}

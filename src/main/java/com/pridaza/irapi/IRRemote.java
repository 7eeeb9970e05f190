/*
 * Wraps a kit BIRRemote together with the brand and remote id it was created from, and forwards
 * each call to it. Kit status codes become Booleans: 0 is true and any other code is false. AC
 * state goes out and comes back in as a Java-serialized ACStateData array, so the bytes
 * acSetStateData takes are the ones acGetStateData produced.
 */
package com.pridaza.irapi;

import com.pridaza.IRKit.ACStoreDataItem;
import com.pridaza.IRKit.BIRRemote;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * {@link IIRRemote} over a created kit remote.
 */
public class IRRemote implements IIRRemote {
	private BIRRemote mRemote;
	private String mBrandId;
	/**
	 * Null when IRAPI created the brand's combined remote.
	 */
	private String mRemoteId;

	public IRRemote(BIRRemote remote, String brandId, String remoteId) {
		mRemote = remote;
		mBrandId = brandId;
		mRemoteId = remoteId;
	}

	public String getRemoteId() {
		return mRemoteId;
	}

	public String getBrandId() {
		return mBrandId;
	}

	public String[] getKeyList() {
		return mRemote.getAllKeys();
	}

	public Boolean transmitIR(String keyId) {
		// Passes a null option name. On a TestRemote the kit answers 3, so this gives false.
		return transmitIR(keyId, null);
	}

	public Boolean transmitIR(String keyId, String modeId) {
		return mRemote.transmitIR(keyId, modeId) == 0;
	}

	/**
	 * Pair this with endTransmitRepeatedIR. True only when the kit answers 0.
	 */
	public Boolean startTransmitRepeatedIR(String keyId) {
		return mRemote.beginTransmitIR(keyId) == 0;
	}

	public void endTransmitRepeatedIR() {
		mRemote.endTransmitIR();
	}

	public void setRepeatCount(int times) {
		mRemote.setRepeatCount(times);
	}

	public int getRepeatCount() {
		return mRemote.getRepeatCount();
	}

	public String[] getModels() {
		return mRemote.getMachineModels();
	}

	public void acSetOnTime(int hour, int minute, int second) {
		mRemote.setOnTime(hour, minute, second);
	}

	public void acSetOffTime(int hour, int minute, int second) {
		mRemote.setOffTime(hour, minute, second);
	}

	public String[] acGetActiveKeys() {
		return mRemote.getActiveKeys();
	}

	public String[] acGetTimerKeys() {
		return mRemote.getTimerKeys();
	}

	/**
	 * The state items, serialized as an array of {@link ACStateData}; null when the remote keeps
	 * no state.
	 */
	public byte[] acGetStateData() {
		ACStoreDataItem[] items = mRemote.getACStoreDatas();
		if (items == null)
			return null;
		ACStateData[] data = new ACStateData[items.length];
		for (int i = 0; i < items.length; i++)
			data[i] = new ACStateData(items[i]);
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			// close() runs before toByteArray so that the stream's buffered bytes reach bos. Read
			// any earlier, the array could be cut short.
			ObjectOutputStream os = new ObjectOutputStream(bos);
			os.writeObject(data);
			os.close();
			return bos.toByteArray();
		} catch (Exception e) {
			// A failure also gives null, so a caller cannot tell it apart from a remote that keeps
			// no state.
			e.printStackTrace();
			return null;
		}
	}

	public Boolean acSetStateData(byte[] data) {
		try {
			// data must be bytes acGetStateData wrote. A null array, other bytes or another class
			// all end in the catch and give false.
			ACStateData[] states = (ACStateData[]) new ObjectInputStream(new ByteArrayInputStream(data)).readObject();
			ACStoreDataItem[] items = new ACStoreDataItem[states.length];
			for (int i = 0; i < states.length; i++)
				items[i] = states[i].convertToACStoreDataItem();
			// The kit's answer is the result, for example false on a TestRemote.
			return mRemote.restoreACStoreDatas(items);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	public ACKeyOptions acGetKeyOption(String key) {
		return new ACKeyOptions(mRemote.getKeyOption(key));
	}

	public Boolean acSetKeyOption(String key, String option) {
		// Only a kit code of 0 counts as set. A TestRemote's 3 gives false.
		return mRemote.setKeyOption(key, option) == 0;
	}

	public ACGUIFeatures acGetGuiFeatures() {
		return new ACGUIFeatures(mRemote.getGuiFeature());
	}
}

/*
 * Sends one key to several TV models at once. It keeps one IRTVRemote per model of a brand, plus
 * the parsed set they came from. On transmitIR it builds the wave for the requested key on every
 * model that has that key and sends them all in one sendMultipIR call. Key names, brand and models
 * are read from the set. Hold-to-send, key options, repeat counts, timers and stored AC data are
 * not supported, so those methods do nothing or return null, false, 0 or 3.
 */
package com.pridaza.IRKit;

import com.pridaza.remote_nat.irdata.IRRemote;
import com.pridaza.remote_nat.irformat.IRFormat;
import com.pridaza.remote_nat.remote.IRTVRemote;
import com.pridaza.remote_nat.remotesets.IRTVRemoteSets;

import java.util.ArrayList;

public class TVCombineRemote implements BIRRemote, ConstValue, ConstValueInt {

	/**
	 * Holds one entry per remote of _tvRemoteFormats, in the order getAll returned them.
	 */
	private IRTVRemote[] _tvRemoteSet;
	private IRTVRemoteSets _tvRemoteFormats;

	TVCombineRemote(IRTVRemote[] tvRemoteSet, IRTVRemoteSets tvRemoteSets) {

		super();
		this._tvRemoteSet = tvRemoteSet;
		this._tvRemoteFormats = tvRemoteSets;
	}

	@Override
	public int beginTransmitIR(String ir_KeyID) {

		return 3;
	}

	@Override
	public void endTransmitIR() {

	}

	@Override
	public ACStoreDataItem[] getACStoreDatas() {

		return null;
	}

	@Override
	public String[] getActiveKeys() {

		return null;
	}

	@Override
	public String[] getAllKeys() {
		return this._tvRemoteFormats.getKeyIDs();
	}

	@Override
	public String getBrandName() {

		return this._tvRemoteFormats.getBrandName();
	}

	@Override
	public BIRGUIFeature getGuiFeature() {

		return null;
	}

	@Override
	public BIRKeyOption getKeyOption(String ir_KeyID) {

		return null;
	}

	@Override
	public String[] getMachineModels() {

		// Concatenates the models of all remotes in set order; duplicate model names are kept.
		ArrayList<IRRemote> irRemoteList = this._tvRemoteFormats.getAll();
		ArrayList<String> tmpModels = new ArrayList<String>();

		for (IRRemote irRemote : irRemoteList) {
			String current[] = irRemote.getModels();
			for (String md : current) {
				tmpModels.add(md);
			}
		}

		return tmpModels.toArray(new String[tmpModels.size()]);
	}

	@Override
	public String getModuleName() {

		return null;
	}

	@Override
	public int getRepeatCount() {

		return 0;
	}

	@Override
	public String[] getTimerKeys() {

		return null;
	}

	@Override
	public boolean restoreACStoreDatas(ACStoreDataItem[] acStoreDatas) {

		return false;
	}

	@Override
	public int setKeyOption(String ir_KeyID, String option) {

		return 3;
	}

	@Override
	public void setOffTime(int hour, int minute, int second) {

	}

	@Override
	public void setOnTime(int hour, int minute, int second) {

	}

	@Override
	public void setRepeatCount(int count) {

	}

	/**
	 * Returns null when this remote has no format for the key. Otherwise the wave is the normal
	 * frame, then exactly two repeat frames only if the format id is listed in
	 * Global.IRFormatRequestRepeat, then the release frame when one exists. For example, a listed
	 * format with a release frame gives normal + repeat + repeat + release, and an unlisted one
	 * without a release frame gives the normal frame alone.
	 */
	private int[] IrWaveWithRepeat(String keyID, IRTVRemote tvRemote) {

		int[] ret = null;
		IRFormat ifmFormat = tvRemote.getFormatByKeyID(keyID);
		if (ifmFormat == null)
			ret = null;
		else {

			String formatId = ifmFormat.getFormatID();

			int lRepeat = 0;

			ret = tvRemote.getKeyDataArrayByKeyID(keyID, IRTVRemote.KEY_TYPE_NORMAL);

			if (Global.IRFormatRequestRepeat != null && Global.IRFormatRequestRepeat.contains(formatId))
				lRepeat = 2;

			if (lRepeat > 0) {
				int[] lArray_Repeat = tvRemote.getKeyDataArrayByKeyID(keyID, IRTVRemote.KEY_TYPE_REPEAT);
				for (int i = 0; i < lRepeat; i++) {
					ret = util.CombineIRWave(ret, lArray_Repeat);
				}
			}

			if (tvRemote.hasReleaseFrame(keyID))
				ret = util.CombineIRWave(ret, tvRemote.getKeyDataArrayByKeyID(keyID, IRTVRemote.KEY_TYPE_RELEASE));

		}
		return ret;
	}

	@Override
	public int transmitIR(String ir_KeyID, String option) {

		// Sized for the case where every remote has the key. lForCount marks the last filled slot,
		// so frequency i always belongs to wave i in tmpKeydatas.
		int[] carrier_frequency_array = new int[this._tvRemoteSet.length];
		int lForCount = -1;
		ArrayList<int[]> tmpKeydatas = new ArrayList<int[]>();
		for (IRTVRemote irTvRemote : this._tvRemoteSet) {
			int[] lArray = IrWaveWithRepeat(ir_KeyID, irTvRemote);
			if (lArray != null) {
				carrier_frequency_array[++lForCount] = irTvRemote.getCarrierFrequencyByKeyID(ir_KeyID);
				tmpKeydatas.add(lArray);
			}
		}

		// Copies only the lForCount + 1 filled frequencies. With no matching remote, both this
		// array and tmpKeydatas are empty. The option argument and the result of sendMultipIR are
		// not used, so this method returns 0 in every case.
		int[] livingCarrier_frequency_array = new int[(lForCount + 1)];
		for (int i = 0; i < (lForCount + 1); i++) {
			livingCarrier_frequency_array[i] = carrier_frequency_array[i];
		}

		IRKit._irHw.sendMultipIR(livingCarrier_frequency_array, tmpKeydatas);

		return 0;
	}

}

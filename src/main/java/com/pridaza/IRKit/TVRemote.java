/*
 * Drives a single TV model through a wrapped IRTVRemote. transmitIR sends one assembled wave.
 * beginTransmitIR sends the wave once, then resends it from a background thread every 300 ms until
 * endTransmitIR clears the shared _continueSend flag. The number of repeat frames in the wave
 * comes from _repeatCount, which setRepeatCount changes.
 */
package com.pridaza.IRKit;

import com.pridaza.remote_nat.irformat.IRFormat;
import com.pridaza.remote_nat.remote.IRTVKey;
import com.pridaza.remote_nat.remote.IRTVRemote;

import java.util.ArrayList;

class TVRemote implements BIRRemote, ConstValue, ConstValueInt {

	private String _module;
	private String _brand;
	private IRTVRemote _tvRemote;
	private int _repeatCount = 1;
	/**
	 * Volatile so the sender thread sees the false written by endTransmitIR on another thread.
	 * Every thread started by beginTransmitIR reads this one flag, so a single endTransmitIR stops
	 * all of them.
	 */
	private volatile boolean _continueSend;

	TVRemote(String module, String brand, IRTVRemote tvRemote) {

		super();

		this._module = module;
		this._brand = brand;
		this._tvRemote = tvRemote;
	}

	@Override
	public int beginTransmitIR(final String ir_KeyID) {

		int[] irWave = IrWaveWithRepeat(ir_KeyID);
		// Returns 16 when the remote has no format for the key, and in that case no thread is
		// started.
		if (irWave == null)
			return 16;

		final int carrierFreq = this._tvRemote.getCarrierFrequencyByKeyID(ir_KeyID);
		final int[] lFinalIrWave = irWave;
		IRKit._irHw.SendIR(carrierFreq, lFinalIrWave);

		this._continueSend = true;
		new Thread(new Runnable() {

			public void run() {

				// The flag is checked before the sleep, so a stop that arrives during the 300 ms
				// wait still lets one more frame go out.
				while (TVRemote.this._continueSend != false) {

					try {
						Thread.sleep(300);
					} catch (InterruptedException e) {
						e.printStackTrace();
						break;
					}
					IRKit._irHw.SendIR(carrierFreq, lFinalIrWave);

				}

			}

		}).start();

		return 0;
	}

	@Override
	public void endTransmitIR() {

		this._continueSend = false;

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

		ArrayList<IRTVKey> tmpKeys = this._tvRemote.getAllSupportedKeys();
		String[] result = new String[tmpKeys.size()];
		int i = 0;
		for (IRTVKey irtvKey : tmpKeys) {
			result[i++] = irtvKey.getKeyName();
		}
		return result;

	}

	@Override
	public String getBrandName() {

		return this._brand;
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

		return this._tvRemote.getMachineModels();
	}

	@Override
	public String getModuleName() {

		return this._module;
	}

	@Override
	public int getRepeatCount() {

		return this._repeatCount;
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

		this._repeatCount = count;

	}

	@Override
	public int transmitIR(String ir_KeyID, String option) {

		int[] irWave = IrWaveWithRepeat(ir_KeyID);
		if (irWave == null)
			return 16;

		int carrier_frequency = this._tvRemote.getCarrierFrequencyByKeyID(ir_KeyID);
		return IRKit._irHw.SendIR(carrier_frequency, irWave);
	}

	/**
	 * The number of repeat frames is _repeatCount, raised to at least 3 when the format id is in
	 * Global.IRFormatRequestRepeat, then reduced by one if above 1. Worked values: count 0 gives
	 * none, counts 1 and 2 give one, count 3 gives two, and a listed format with count 1 becomes 3
	 * and gives two. A negative count skips the loop. The release frame, if any, goes last.
	 */
	private int[] IrWaveWithRepeat(String ir_KeyID) {

		int[] ret = null;
		IRFormat ifmFormat = this._tvRemote.getFormatByKeyID(ir_KeyID);
		if (ifmFormat == null)
			return null;

		String formatId = ifmFormat.getFormatID();

		int lRepeat = this._repeatCount;

		if (Global.IRFormatRequestRepeat != null && Global.IRFormatRequestRepeat.contains(formatId)) {
			if (lRepeat < 3)
				lRepeat = 3;
		}

		if (lRepeat > 1)
			--lRepeat;

		ret = this._tvRemote.getKeyDataArrayByKeyID(ir_KeyID, IRTVRemote.KEY_TYPE_NORMAL);

		if (lRepeat != 0) {
			int[] lArray_Repeat = this._tvRemote.getKeyDataArrayByKeyID(ir_KeyID, IRTVRemote.KEY_TYPE_REPEAT);
			for (int i = 0; i < lRepeat; i++) {
				ret = util.CombineIRWave(ret, lArray_Repeat);
			}
		}

		if (this._tvRemote.hasReleaseFrame(ir_KeyID))
			ret = util.CombineIRWave(ret, this._tvRemote.getKeyDataArrayByKeyID(ir_KeyID, IRTVRemote.KEY_TYPE_RELEASE));

		return ret;
	}

}

/*
 * Presents a combined air-conditioner remote, built by ACCombine from several per-model XML files,
 * through the BIRRemote interface. create must succeed before keys, options or waves are read.
 * After that, setKeyOption only changes the engine's state, while transmitIR also sends every
 * frame the engine produces in one hardware call. Timers, repeat counts, the module name and GUI
 * features are not supported and give null, zero or nothing.
 */
package com.pridaza.IRKit;

import com.pridaza.remote_nat.ac.api.KeyOption;
import com.pridaza.remote_nat.ac.api.StoreData;
import com.pridaza.remote_nat.ac.engine.ACCombine;

import java.util.ArrayList;

class ACCombinRemote implements BIRRemote, ConstValue, ConstValueInt {
    private ACCombine _acCombine = new ACCombine();
    private String _brandName;
    /**
     * The model list from the server, read only by getMachineModels.
     */
    private ModelItem[] _modelItems;

    public ACCombinRemote(String brandName, ModelItem[] modelItems) {
        this._brandName = brandName;
        this._modelItems = modelItems;
    }

    boolean create(String[] xmlPath, boolean isNewBMAC) {
        return _acCombine.create(xmlPath, isNewBMAC);
    }

    @Override
    public String[] getAllKeys() {
        return this._acCombine.GetAllKeys();
    }

    @Override
    public String[] getActiveKeys() {
        // Returns the same array as getAllKeys, so every key is reported as active.
        return this._acCombine.GetAllKeys();
    }

    @Override
    public String[] getTimerKeys() {
        return null;
    }

    @Override
    public void setOnTime(int hour, int min, int sec) {
    }

    @Override
    public void setOffTime(int hour, int min, int sec) {
    }

    @Override
    public BIRKeyOption getKeyOption(String key) {
        KeyOption kp = this._acCombine.GetKeyOption(key);
        return new BIRKeyOption(kp.currentOtpion, kp.options);
    }

    @Override
    public int beginTransmitIR(String key) {
        // Returns code 3 without touching the engine or the hardware.
        return 3;
    }

    @Override
    public void endTransmitIR() {
    }

    @Override
    public int setKeyOption(String key, String option) {
        return transmitIR(key, option, false);
    }

    @Override
    public int transmitIR(String key, String option) {
        return transmitIR(key, option, true);
    }

    @Override
    public int getRepeatCount() {
        return 0;
    }

    @Override
    public void setRepeatCount(int second) {
    }

    @Override
    public String[] getMachineModels() {
        if (this._modelItems.length == 0) {
            return new String[0];
        }
        // Each MACHINE_MODEL value may hold a comma-separated list; the parts are trimmed and
        // empty ones dropped, so " A, B,,C " gives A, B and C.
        ArrayList<String> result = new ArrayList();
        for (ModelItem item : this._modelItems) {
            String m = item.machineModel.trim();
            if (m.length() != 0) {
                if (m.contains(",")) {
                    String[] strArr = m.split(",");
                    for (String str : strArr) {
                        if (str.trim().length() > 0) {
                            result.add(str.trim());
                        }
                    }
                } else {
                    result.add(m.trim());
                }
            }
        }
        return result.toArray(new String[result.size()]);
    }

    @Override
    public String getBrandName() {
        return this._brandName;
    }

    @Override
    public String getModuleName() {
        return null;
    }

    /**
     * KeyHit updates the engine state first, so even when send is false the next key option and
     * wave reflect the new option.
     */
    private int transmitIR(String key, String option, Boolean send) {
        this._acCombine.KeyHit(key, option);
        if (send.booleanValue()) {
            int n;
            // The engine can yield several frames; each frame's carrier frequency and timing array
            // are collected at index n and sent together through sendMultipIR.
            int counts = this._acCombine.length();
            int[] freqs = new int[counts];
            ArrayList<int[]> times = new ArrayList();
            com.pridaza.remote_nat.ac.engine.WaveData waveData = new com.pridaza.remote_nat.ac.engine.WaveData();
            for (n = 0; n < counts; n++) {
                this._acCombine.GetIRWave(n, waveData);
                freqs[n] = waveData.freq;
                times.add(waveData.wave);
            }
            // The hardware call's outcome is not read; this method returns 0 on both branches.
            IRKit._irHw.sendMultipIR(freqs, times);
            return 0;
        }
        return 0;
    }

    @Override
    public ACStoreDataItem[] getACStoreDatas() {
        // Copies each engine record into the interface's item type field by field;
        // restoreACStoreDatas does the reverse mapping.
        StoreData[] sds = this._acCombine.GetRestoreData();
        ACStoreDataItem[] vals = new ACStoreDataItem[sds.length];
        for (int i = 0; i < sds.length; i++) {
            ACStoreDataItem item = new ACStoreDataItem();
            item.mode = sds[i].mode;
            item.value = sds[i].value;
            item.state = sds[i].state;
            vals[i] = item;
        }
        return vals;
    }

    @Override
    public boolean restoreACStoreDatas(ACStoreDataItem[] datas) {
        StoreData[] sds = new StoreData[datas.length];
        for (int i = 0; i < sds.length; i++) {
            StoreData sd = new StoreData();
            sd.mode = datas[i].mode;
            sd.state = datas[i].state;
            sd.value = datas[i].value;
            sds[i] = sd;
        }
        return this._acCombine.RestoreData(sds);
    }

    @Override
    public BIRGUIFeature getGuiFeature() {
        return null;
    }
}

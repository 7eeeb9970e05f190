/*
 * Adapts a single ACFun air-conditioner engine to the BIRRemote interface. Each call is forwarded
 * to the engine, and an ACFunError is caught there and turned into a fallback: null for lookups,
 * false for restore, code 1 for transmit, and nothing for the timer setters. Brand, model and
 * module ID all come from the engine's remote info. setKeyOption and transmitIR share one path
 * that updates the engine state and sends the resulting wave only for transmitIR.
 */
package com.pridaza.IRKit;

import com.pridaza.remote_nat.ac.api.ACFun;
import com.pridaza.remote_nat.ac.api.ACFunError;
import com.pridaza.remote_nat.ac.api.GUIFeature;
import com.pridaza.remote_nat.ac.api.KeyOption;
import com.pridaza.remote_nat.ac.api.StoreData;

import java.util.ArrayList;

class ACRemote implements BIRRemote, ConstValue, ConstValueInt {
    /**
     * All key, option, timer and store state is held by this engine; this class keeps none of its
     * own.
     */
    private ACFun _acFun;

    public ACRemote(ACFun acFun) {
        this._acFun = acFun;
    }

    @Override
    public String[] getAllKeys() {
        try {
            return this._acFun.GetAllKeys();
        } catch (ACFunError e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public String[] getActiveKeys() {
        try {
            return this._acFun.GetActiveKeys_str();
        } catch (ACFunError e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public String[] getTimerKeys() {
        try {
            return this._acFun.GetAllTimers();
        } catch (ACFunError e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public void setOnTime(int hour, int min, int sec) {
        try {
            // Engine errors are printed and not passed on; the method returns normally either way.
            this._acFun.SetOnTime(hour, min, sec);
        } catch (ACFunError e) {
            e.printStackTrace();
        }
    }

    @Override
    public void setOffTime(int hour, int min, int sec) {
        try {
            this._acFun.SetOffTime(hour, min, sec);
        } catch (ACFunError e) {
            e.printStackTrace();
        }
    }

    @Override
    public BIRKeyOption getKeyOption(String key) {
        try {
            KeyOption kp = this._acFun.GetKeyOption(key);
            return new BIRKeyOption(kp.currentOtpion, kp.options);
        } catch (ACFunError e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public int beginTransmitIR(String key) {
        // Returns code 3 without touching the engine or the hardware; endTransmitIR likewise does
        // nothing.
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
        String m = this._acFun.GetRemoteInfo().model;
        ArrayList<String> result = new ArrayList();
        // With a comma, each part is trimmed but kept even when empty, so "A,,B" gives A, an empty
        // string and B; without one, a blank value gives an empty array.
        if (m.contains(",")) {
            String[] strArr = m.split(",");
            for (String str : strArr) {
                result.add(str.trim());
            }
        } else if (m.trim().length() > 0) {
            result.add(m.trim());
        }
        return result.toArray(new String[result.size()]);
    }

    @Override
    public String getBrandName() {
        return this._acFun.GetRemoteInfo().maker;
    }

    @Override
    public String getModuleName() {
        return this._acFun.GetRemoteInfo().id;
    }

    private int transmitIR(String key, String option, Boolean send) {
        int result = 0;
        try {
            this._acFun.KeyHit(key, option);
            if (send.booleanValue()) {
                // SendIR's return value becomes the result only for transmitIR; setKeyOption stops
                // after KeyHit and returns 0 unless the engine throws.
                result = IRKit._irHw.SendIR(this._acFun.GetFreq(), this._acFun.GetIRWave());
            }
        } catch (ACFunError e) {
            e.printStackTrace();
            // Code 1 is returned for any ACFunError from KeyHit, GetFreq or GetIRWave.
            result = 1;
        }
        return result;
    }

    @Override
    public ACStoreDataItem[] getACStoreDatas() {
        ACStoreDataItem[] vals;
        try {
            StoreData[] sds = this._acFun.GetRestoreData();
            vals = new ACStoreDataItem[sds.length];
            for (int i = 0; i < sds.length; i++) {
                ACStoreDataItem item = new ACStoreDataItem();
                item.mode = sds[i].mode;
                item.value = sds[i].value;
                item.state = sds[i].state;
                vals[i] = item;
            }
        } catch (ACFunError e) {
            // A null return separates an engine error from an empty store list, which gives an
            // empty array.
            vals = null;
        }
        return vals;
    }

    @Override
    public boolean restoreACStoreDatas(ACStoreDataItem[] datas) {
        boolean result = false;
        try {
            StoreData[] sds = new StoreData[datas.length];
            for (int i = 0; i < sds.length; i++) {
                StoreData sd = new StoreData();
                sd.mode = datas[i].mode;
                sd.state = datas[i].state;
                sd.value = datas[i].value;
                sds[i] = sd;
            }
            // Returns the engine's answer directly; result stays false and is returned only when
            // the engine throws.
            return this._acFun.RestoreData(sds);
        } catch (ACFunError e) {
        }
        return result;
    }

    @Override
    public BIRGUIFeature getGuiFeature() {
        // Display mapping: NO gives 0, Yes keeps the default 1 and any other value gives 2; the
        // RTC and timer fields pass through unchanged.
        int displayType = 1;
        try {
            GUIFeature gf = this._acFun.GetGuiFeature();
            if (gf.displayType == GUIFeature.Display.NO) {
                displayType = 0;
            } else if (gf.displayType != GUIFeature.Display.Yes) {
                displayType = 2;
            }
            return new BIRGUIFeature(displayType, gf.RTC, gf.timerMode, gf.timerCountDown, gf.timerClock);
        } catch (ACFunError e) {
            return null;
        }
    }
}

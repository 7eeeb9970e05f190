/*
 * Stand-in for libIR_JNI's ACCombine natives: several AC remotes of a brand pressed together; keys,
 * options and saved state are the first one's.
 */
package host;

import com.pridaza.remote_nat.ac.api.StoreData;
import com.pridaza.remote_nat.ac.engine.ACCombine;
import com.pridaza.remote_nat.ac.engine.WaveData;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps one IrAc state per code path given to natCreate: key hits and restores go to every entry,
 * while keys, options and saved state come from the first, and wave n comes from the n-th.
 */
@Implements(ACCombine.class)
public class ShadowACCombine {
    List<IrAc> acs = new ArrayList<>();

    @Implementation
    protected boolean nativeConstruct() {
        return true;
    }

    @Implementation
    protected boolean natCreate(String[] uuid, boolean lock) {
        for (String path : uuid) {
            IrAc ac = IrAc.load(IrCode.read(path));
            if (ac == null)
                return false;
            acs.add(ac);
        }
        return !acs.isEmpty();
    }

    @Implementation
    protected int natGetLength() {
        return acs.size();
    }

    @Implementation
    protected String[] natGetAllKeys() {
        return acs.get(0).allKeys();
    }

    @Implementation
    protected int natGetKeyCurrentOption(String keyId) {
        return ShadowACEng.currentOption(acs.get(0), keyId);
    }

    @Implementation
    protected String[] natGetKeyOption(String keyId) {
        return ShadowACEng.options(acs.get(0), keyId);
    }

    @Implementation
    protected void natKeyHit(String keyid, String option) {
        for (IrAc ac : acs)
            ac.hit(keyid, option);
    }

    @Implementation
    protected void natGetIRWave(int n, WaveData wave) {
        wave.freq = acs.get(n).format.freq;
        wave.wave = acs.get(n).wave();
    }

    @Implementation
    protected StoreData[] natGetRestoreData() {
        return ShadowACEng.store(acs.get(0));
    }

    @Implementation
    protected boolean natRestoreData(StoreData[] data) {
        boolean ok = true;
        for (IrAc ac : acs)
            ok &= ShadowACEng.restore(ac, data);
        return ok;
    }
}

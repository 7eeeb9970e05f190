/* Stand-in for libIR_JNI's ACEng natives: one AC remote's state machine (IrAc). */
package host;

import com.pridaza.remote_nat.ac.api.ACRemoteInfo;
import com.pridaza.remote_nat.ac.api.GUIFeature;
import com.pridaza.remote_nat.ac.api.StoreData;
import com.pridaza.remote_nat.ac.engine.ACEng;
import com.pridaza.remote_nat.ac.irdata.ACRemoteData;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.List;

/**
 * Holds one IrAc loaded by natSetup from the XML of the data's ShadowACRemoteData, and every other
 * call reads or drives it, so natSetup must run first. Its static helpers are shared with
 * ShadowACCombine, and an unknown key gives -1 or null. The on and off times keep only
 * hour*60+min, so seconds are dropped. The GUI feature is built by reflection from IrAc's display
 * number, its RTC key and its timers.
 */
@Implements(ACEng.class)
public class ShadowACEng {
    IrAc ac;

    @Implementation
    protected boolean nativeConstruct() {
        return true;
    }

    @Implementation
    protected void natSetup(ACRemoteData data) {
        ac = IrAc.load(((ShadowACRemoteData) Shadow.extract(data)).xml);
    }

    @Implementation
    protected String[] natGetActiveKeys() {
        return ac.activeKeys();
    }

    @Implementation
    protected String[] natGetAllKeys() {
        return ac.allKeys();
    }

    @Implementation
    protected int natGetFreq() {
        return ac.format.freq;
    }

    static int currentOption(IrAc ac, String keyId) {
        IrAc.AcKey k = ac.key(keyId);
        return k == null ? -1 : k.cur;
    }

    static String[] options(IrAc ac, String keyId) {
        IrAc.AcKey k = ac.key(keyId);
        return k == null ? null : k.options.clone();
    }

    @Implementation
    protected int natGetKeyCurrentOption(String keyId) {
        return currentOption(ac, keyId);
    }

    @Implementation
    protected String[] natGetKeyOption(String keyId) {
        return options(ac, keyId);
    }

    @Implementation
    protected boolean natKeyHit(String keyid, String option) {
        return ac.hit(keyid, option);
    }

    static StoreData[] store(IrAc ac) {
        List<Object[]> items = ac.store();
        StoreData[] r = new StoreData[items.size()];
        for (int i = 0; i < r.length; i++) {
            r[i] = new StoreData();
            r[i].state = (String) items.get(i)[0];
            r[i].value = (Integer) items.get(i)[1];
            r[i].mode = (Integer) items.get(i)[2];
        }
        return r;
    }

    static boolean restore(IrAc ac, StoreData[] data) {
        for (StoreData d : data)
            if (!ac.restore(d.state, d.value, d.mode))
                return false;
        return true;
    }

    @Implementation
    protected StoreData[] natGetRestoreData() {
        return store(ac);
    }

    @Implementation
    protected boolean natRestoreData(StoreData[] data) {
        return restore(ac, data);
    }

    @Implementation
    protected int[] natGetIRWave() {
        return ac.wave();
    }

    @Implementation
    protected ACRemoteInfo natGetRemoteInfo() {
        ACRemoteInfo info = new ACRemoteInfo();
        info.id = ac.id;
        info.maker = ac.maker;
        info.model = ac.models;
        return info;
    }

    /** The engine's GUIDisplayF_xxx (package class) with the display number from the XML. */
    @Implementation
    protected Object natGetGuiFeature() throws Exception {
        Class<?> c = Class.forName("com.pridaza.remote_nat.ac.engine.GUIDisplayF_xxx", true, ACEng.class.getClassLoader());
        Constructor<?> ctor = c.getDeclaredConstructor();
        ctor.setAccessible(true);
        GUIFeature g = (GUIFeature) ctor.newInstance();
        Field f = c.getDeclaredField("idisplayType");
        f.setAccessible(true);
        f.setInt(g, ac.display);
        g.RTC = ac.key("IR_ACKEY_RTC") != null;
        g.timerMode = ac.timers().length;
        g.timerCountDown = ac.timers().length > 0;
        return g;
    }

    @Implementation
    protected void natSetOnTime(int hour, int min, int sec) {
        ac.onMinutes = hour * 60 + min;
    }

    @Implementation
    protected void natSetOffTime(int hour, int min, int sec) {
        ac.offMinutes = hour * 60 + min;
    }

    @Implementation
    protected String[] natGetAllTimers() {
        return ac.timers();
    }
}

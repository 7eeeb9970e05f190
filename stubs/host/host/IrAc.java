/*
 * Stand-in for the AC engine of the native IR library (libIR_JNI): one AC remote read from its
 * `<ac>` XML (stubs/host/IR-XML.md), its key state, timers and the frame made from that state.
 */
package host;

import java.util.ArrayList;
import java.util.List;

public class IrAc {
    public String id, maker, models;
    public int display;
    public IrCode.Format format;
    public List<AcKey> keys = new ArrayList<>();
    public int onMinutes, offMinutes;

    public static class AcKey {
        public String id;
        public String[] options;
        public int cur;
        public boolean timer;
    }

    /** The AC remote of an XML document, or null when it holds none. */
    public static IrAc load(String xml) {
        List<IrCode.El> els = IrCode.parse(xml);
        if (els == null || !els.get(0).name.equals("ac"))
            return null;
        IrAc ac = new IrAc();
        IrCode.El root = els.get(0);
        ac.id = root.get("id", "");
        ac.maker = root.get("maker", "");
        ac.models = root.get("models", "");
        ac.display = Integer.parseInt(root.get("display", "0"));
        for (IrCode.El e : els) {
            if (e.name.equals("format"))
                ac.format = IrCode.Format.of(e);
            else if (e.name.equals("key")) {
                AcKey k = new AcKey();
                k.id = e.get("id", "");
                k.timer = "1".equals(e.get("timer", "0"));
                if (e.a.containsKey("from")) {
                    int from = Integer.parseInt(e.get("from", "0")), to = Integer.parseInt(e.get("to", "0"));
                    k.options = new String[to - from + 1];
                    for (int t = from; t <= to; t++)
                        k.options[t - from] = e.get("prefix", "") + t;
                } else
                    k.options = e.get("options", "").split(",");
                k.cur = Integer.parseInt(e.get("current", "0"));
                ac.keys.add(k);
            }
        }
        return ac.format == null ? null : ac;
    }

    public AcKey key(String id) {
        for (AcKey k : keys)
            if (k.id.equals(id))
                return k;
        return null;
    }

    /** Off is a power option ending in OFF; while off only the power key can be pressed. */
    boolean isOn() {
        AcKey p = key("IR_ACKEY_POWER");
        return p == null || !p.options[p.cur].endsWith("OFF");
    }

    public String[] allKeys() {
        String[] r = new String[keys.size()];
        for (int i = 0; i < r.length; i++)
            r[i] = keys.get(i).id;
        return r;
    }

    /** Every key of the remote, on or off: the app labels them all when the remote is made (off). */
    public String[] activeKeys() {
        return allKeys();
    }

    public String[] timers() {
        List<String> r = new ArrayList<>();
        for (AcKey k : keys)
            if (k.timer)
                r.add(k.id);
        return r.toArray(new String[0]);
    }

    /**
     * With an option the key takes it; without, temperature steps up to its top and other keys go
     * to their next option. Unknown keys, unknown options and inactive keys fail.
     */
    public boolean hit(String keyId, String option) {
        AcKey k = key(keyId);
        if (k == null || !(isOn() || keyId.equals("IR_ACKEY_POWER")))
            return false;
        if (option != null) {
            for (int i = 0; i < k.options.length; i++)
                if (k.options[i].equals(option)) {
                    k.cur = i;
                    return true;
                }
            return false;
        }
        if (keyId.equals("IR_ACKEY_TEMP"))
            k.cur = Math.min(k.cur + 1, k.options.length - 1);
        else
            k.cur = (k.cur + 1) % k.options.length;
        return true;
    }

    int minutes(AcKey k) {
        return k.id.contains("OFF") ? offMinutes : onMinutes;
    }

    /** Every key's option index (a timer also its minutes while on, 11 bits), then an 8-bit sum. */
    public int[] wave() {
        List<Long> v = new ArrayList<>();
        List<Integer> w = new ArrayList<>();
        long sum = 0;
        for (AcKey k : keys) {
            v.add((long) k.cur);
            w.add(32 - Integer.numberOfLeadingZeros(Math.max(1, k.options.length - 1)));
            sum += k.cur;
            if (k.timer) {
                int m = k.cur > 0 ? minutes(k) : 0;
                v.add((long) m);
                w.add(11);
                sum += m;
            }
        }
        v.add(sum & 0xff);
        w.add(8);
        long[] values = new long[v.size()];
        int[] widths = new int[w.size()];
        for (int i = 0; i < values.length; i++) {
            values[i] = v.get(i);
            widths[i] = w.get(i);
        }
        return format.frame(values, widths);
    }

    /** State as (key id, option index, timer minutes) triples. */
    public List<Object[]> store() {
        List<Object[]> r = new ArrayList<>();
        for (AcKey k : keys)
            r.add(new Object[] { k.id, k.cur, k.timer ? minutes(k) : 0 });
        return r;
    }

    public boolean restore(String keyId, int value, int minutes) {
        AcKey k = key(keyId);
        if (k == null || value < 0 || value >= k.options.length)
            return false;
        k.cur = value;
        if (k.timer) {
            if (k.id.contains("OFF"))
                offMinutes = minutes;
            else
                onMinutes = minutes;
        }
        return true;
    }
}

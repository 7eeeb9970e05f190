/*
 * Stand-in for libIR_JNI's IRUncompressData natives: reads the compressed form, the blaster's IR
 * block (IrLearningFormat layout), back into a frequency and µs timings.
 */
package host;

import com.pridaza.remote_nat.converter.IRUncompressData;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(IRUncompressData.class)
public class ShadowIRUncompressData {
    int freq;
    int[] wave;

    @Implementation
    protected boolean nativeConstruct() {
        return true;
    }

    static int u16(byte[] b, int i) {
        return (b[i] & 0xff) | ((b[i + 1] & 0xff) << 8);
    }

    @Implementation
    protected boolean natLoad(byte[] b) {
        if (b == null || b.length < 8)
            return false;
        int low = b[4] & 0xff, comb = b[5] & 0xff, end = b[2] & 0xff;
        if (b[3] != 6 || low < 6 || comb < low || end < comb || b.length < end + 2)
            return false;
        int count = u16(b, end);
        if (b.length < end + 2 + (count + 1) / 2)
            return false;
        freq = u16(b, 0);
        wave = new int[count * 2];
        for (int i = 0; i < count; i++) {
            int pair = (b[end + 2 + i / 2] >> (i % 2 == 0 ? 0 : 4)) & 0x0f;
            if (comb + pair >= end)
                return false;
            int hl = b[comb + pair] & 0xff;
            int hi = 6 + 2 * (hl & 0x0f), lo = low + 2 * (hl >> 4);
            if (hi >= low || lo >= comb)
                return false;
            int l = u16(b, lo);
            wave[2 * i] = u16(b, hi);
            wave[2 * i + 1] = (l & 0x8000) != 0 ? (l & 0x7fff) * 8 : l;
        }
        return true;
    }

    @Implementation
    protected int natGetCarrierFrequency() {
        return freq;
    }

    @Implementation
    protected int[] natGetUncompressedData() {
        return wave;
    }
}

/*
 * Stand-in for libIR_JNI's FormatMatcher natives: decodes learned data with every TV format added
 * and keeps those that read a whole custom code and key code.
 */
package host;

import com.pridaza.remote_nat.ir_reader.FormatMatcher;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;

@Implements(FormatMatcher.class)
public class ShadowFormatMatcher {
    List<IrCode.Format> formats = new ArrayList<>();
    List<Object[]> best = new ArrayList<>();

    @Implementation
    protected boolean nativeConstruct() {
        return true;
    }

    /** The string is a file path, or the XML itself when it starts with '<'. */
    @Implementation
    protected boolean natAddFormat(String xmlContent, boolean isContent) {
        IrCode.Format f = IrCode.Format.load(xmlContent.startsWith("<") ? xmlContent : IrCode.read(xmlContent));
        if (f == null)
            return false;
        formats.add(f);
        return true;
    }

    @Implementation
    protected void natLoadLearningData(byte[] rawBytes) {
        best.clear();
        int[] us = IrCode.learnedWave(rawBytes);
        int freq = IrCode.learnedFrequency(rawBytes);
        for (IrCode.Format f : formats) {
            if (f.ac || Math.abs(freq - f.freq) > f.freq / 10)
                continue;
            Long v = f.decode(us, f.customBits + f.codeBits);
            if (v != null)
                best.add(new Object[] { f.id, v & ((1L << f.customBits) - 1), v >> f.customBits });
        }
    }

    @Implementation
    protected int natGetNumberOfBestMatches() {
        return best.size();
    }

    @Implementation
    protected String natGetBestMatchFormatId(int index) {
        return (String) best.get(index)[0];
    }

    @Implementation
    protected long natGetCustomCodeOfBestMatch(int index) {
        return (Long) best.get(index)[1];
    }

    @Implementation
    protected long natGetKeyCodeOfBestMatch(int index) {
        return (Long) best.get(index)[2];
    }
}

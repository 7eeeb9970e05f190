/* Stand-in for libIR_JNI's ACMatcher natives: the AC format whose header and bits read the learned data. */
package host;

import com.pridaza.remote_nat.ac.matcher.ACMatcher;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;

@Implements(ACMatcher.class)
public class ShadowACMatcher {
    List<IrCode.Format> formats = new ArrayList<>();

    @Implementation
    protected boolean nativeConstruct() {
        return true;
    }

    @Implementation
    protected boolean natAddIRFormat(String xmlPath, boolean format1) {
        IrCode.Format f = IrCode.Format.load(IrCode.read(xmlPath));
        if (f == null || !f.ac)
            return false;
        formats.add(f);
        return true;
    }

    /** Matches when the header and at least 8 bits decode. */
    @Implementation
    protected String natMatch(byte[] ir) {
        int[] us = IrCode.learnedWave(ir);
        for (IrCode.Format f : formats)
            if (f.decode(us, 8) != null)
                return f.id;
        return null;
    }
}

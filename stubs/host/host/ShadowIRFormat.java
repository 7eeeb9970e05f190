/* Stand-in for libIR_JNI's IRFormat natives: an IR format read from its XML by IrCode. */
package host;

import com.pridaza.remote_nat.irformat.IRFormat;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(IRFormat.class)
public class ShadowIRFormat {
    IrCode.Format format;

    @Implementation
    protected boolean nativeConstruct() {
        return true;
    }

    @Implementation
    protected boolean loadXmlFile2(String fileName, boolean bResource) {
        format = IrCode.Format.load(IrCode.read(fileName));
        return format != null;
    }

    @Implementation
    protected String natGetFormatID() {
        return format.id;
    }

    @Implementation
    protected int natGetCarrierFrequency() {
        return format.freq;
    }

    @Implementation
    protected boolean natHasReleaseFrame() {
        return format.release.length > 0;
    }
}

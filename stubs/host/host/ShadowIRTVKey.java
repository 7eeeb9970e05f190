/* Stand-in for libIR_JNI's IRTVKey natives: a key's name and codes. */
package host;

import com.pridaza.remote_nat.remote.IRTVKey;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(IRTVKey.class)
public class ShadowIRTVKey {
    IrCode.Key key;
    IrCode.Format format;

    @Implementation
    protected boolean nativeConstruct() {
        return true;
    }

    @Implementation
    protected int natGetCustomCode() {
        return (int) key.custom;
    }

    @Implementation
    protected int natGetCustomCodeBitCount() {
        return format.customBits;
    }

    /** With the flag the custom code stands above the key code. */
    @Implementation
    protected int natGetKeyCode(boolean bCustomCodeFlag) {
        return (int) (bCustomCodeFlag ? (key.custom << format.codeBits) | key.code : key.code);
    }

    @Implementation
    protected int natGetKeyCodeCount() {
        return 1;
    }

    @Implementation
    protected String natGetKeyName() {
        return key.id;
    }
}

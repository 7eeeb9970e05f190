/*
 * Stand-in for libIR_JNI's IRCompressData construction (IRRemoteAPI makes one at load). No job
 * reaches its compression: the blaster sends learned data already in the compressed form, the IR
 * block that ShadowIRUncompressData reads.
 */
package host;

import com.pridaza.remote_nat.converter.IRCompressData;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(IRCompressData.class)
public class ShadowIRCompressData {
    @Implementation
    protected boolean nativeConstruct() {
        return true;
    }
}

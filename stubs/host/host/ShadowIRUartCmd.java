/*
 * Stand-in for libIR_JNI's IRUartCmd construction. The kit reads only its constants and builds
 * frames with the pure-Java IRUARTCommand, so no other native is reached.
 */
package host;

import com.pridaza.remote_nat.converter.IRUartCmd;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(IRUartCmd.class)
public class ShadowIRUartCmd {
    @Implementation
    protected boolean nativeConstruct() {
        return true;
    }
}

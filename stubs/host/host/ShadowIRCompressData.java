/*
 * Stand-in for libIR_JNI's IRCompressData natives: compresses a frequency and µs timings into the
 * blaster's IR block, the layout that the pure-Java IrLearningFormat writes and ShadowIRUncompressData reads.
 */
package host;

import com.pridaza.irblaster.command.IrLearningFormat;
import com.pridaza.remote_nat.converter.IRCompressData;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(IRCompressData.class)
public class ShadowIRCompressData {
    byte[] block;

    @Implementation
    protected boolean nativeConstruct() {
        return true;
    }

    @Implementation
    protected boolean natLoad(int carrierFrequency, int[] uncompressedData) {
        if (uncompressedData == null || uncompressedData.length < 2)
            return false;
        block = new IrLearningFormat(carrierFrequency, uncompressedData).getLearningArray();
        return block != null;
    }

    @Implementation
    protected byte[] natGetCompressedData() {
        return block;
    }
}

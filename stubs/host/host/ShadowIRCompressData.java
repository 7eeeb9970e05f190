package host;

import com.pridaza.irblaster.command.IrLearningFormat;
import com.pridaza.remote_nat.converter.IRCompressData;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for libIR_JNI's IRCompressData natives. The compressed form is the blaster's IR block
 * (IrLearningFormat: frequency, tables of distinct highs/lows/pairs, pair indices), which the
 * device also sends back when learning; ShadowIRUncompressData reverses it.
 */
@Implements(IRCompressData.class)
public class ShadowIRCompressData {
    byte[] data;

    @Implementation
    protected boolean nativeConstruct() {
        return true;
    }

    @Implementation
    protected boolean natLoad(int carrierFrequency, int[] uncompressedData) {
        if (uncompressedData == null || uncompressedData.length < 2)
            return false;
        data = new IrLearningFormat(carrierFrequency, uncompressedData).getLearningArray();
        return true;
    }

    @Implementation
    protected byte[] natGetCompressedData() {
        return data;
    }
}

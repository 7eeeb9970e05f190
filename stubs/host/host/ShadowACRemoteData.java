/* Stand-in for libIR_JNI's ACRemoteData natives: keeps the AC remote XML an ACEng is set up from. */
package host;

import com.pridaza.remote_nat.ac.irdata.ACRemoteData;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(ACRemoteData.class)
public class ShadowACRemoteData {
    String xml;

    @Implementation
    protected boolean nativeConstruct() {
        return true;
    }

    @Implementation
    protected boolean loadXmlFile2(String path, boolean issinglebrand) {
        xml = IrCode.read(path);
        return IrAc.load(xml) != null;
    }
}

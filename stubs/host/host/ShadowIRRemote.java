/* Stand-in for libIR_JNI's IRRemote natives: a TV remote read from its XML by IrCode. */
package host;

import com.pridaza.remote_nat.irdata.IRRemote;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(IRRemote.class)
public class ShadowIRRemote {
    IrCode.Remote remote;

    @Implementation
    protected boolean nativeConstruct() {
        return true;
    }

    @Implementation
    protected boolean loadXmlFile2(String fileName, boolean bResource) {
        java.util.List<IrCode.Remote> list = IrCode.remotes(IrCode.read(fileName));
        remote = list == null ? null : list.get(0);
        return remote != null;
    }

    @Implementation
    protected String[] natRequiredIRFormatIds() {
        return remote.formatIds();
    }

    @Implementation
    public String getID() {
        return remote.id;
    }

    @Implementation
    public String[] getModels() {
        return remote.models;
    }

    @Implementation
    public String getMaker() {
        return remote.maker;
    }
}

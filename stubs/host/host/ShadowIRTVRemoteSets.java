/* Stand-in for libIR_JNI's IRTVRemoteSets natives: a brand's remote set read by IrCode. */
package host;

import com.pridaza.remote_nat.irdata.IRRemote;
import com.pridaza.remote_nat.remotesets.IRTVRemoteSets;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

import java.util.ArrayList;
import java.util.List;

@Implements(IRTVRemoteSets.class)
public class ShadowIRTVRemoteSets {
    String brand;
    List<IrCode.Remote> remotes;

    @Implementation
    protected boolean nativeConstruct() {
        return true;
    }

    @Implementation
    protected boolean loadXmlFile2(String fileName, boolean asset) {
        String xml = IrCode.read(fileName);
        remotes = IrCode.remotes(xml);
        brand = IrCode.brand(xml);
        return remotes != null;
    }

    @Implementation
    protected String natGetBrandName() {
        return brand;
    }

    @Implementation
    protected String[] natGetKeyIDs() {
        List<String> ids = new ArrayList<>();
        for (IrCode.Remote r : remotes)
            for (IrCode.Key k : r.keys)
                if (!ids.contains(k.id))
                    ids.add(k.id);
        return ids.toArray(new String[0]);
    }

    @Implementation
    protected IRRemote[] natGetRemote() {
        IRRemote[] r = new IRRemote[remotes.size()];
        for (int i = 0; i < r.length; i++) {
            r[i] = new IRRemote((Object) null);
            ((ShadowIRRemote) Shadow.extract(r[i])).remote = remotes.get(i);
        }
        return r;
    }

    @Implementation
    protected String[] natGetRequiredIRFormatIds() {
        List<String> ids = new ArrayList<>();
        for (IrCode.Remote r : remotes)
            for (String id : r.formatIds())
                if (!ids.contains(id))
                    ids.add(id);
        return ids.toArray(new String[0]);
    }
}

/*
 * Stand-in for libIR_JNI's IRTVRemote natives: a remote joined with its formats; a key's frame is
 * made from its codes by its format (normal), or is the format's repeat or release frame.
 */
package host;

import com.pridaza.remote_nat.irdata.IRRemote;
import com.pridaza.remote_nat.irformat.IRFormat;
import com.pridaza.remote_nat.remote.IRTVKey;
import com.pridaza.remote_nat.remote.IRTVRemote;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@Implements(IRTVRemote.class)
public class ShadowIRTVRemote {
    IrCode.Remote remote;
    Map<String, IRFormat> formats = new HashMap<>();

    @Implementation
    protected boolean nativeConstruct() {
        return true;
    }

    @Implementation
    protected boolean natInitThis(IRRemote irBaseRemote, IRFormat[] irFormatArray) {
        remote = ((ShadowIRRemote) Shadow.extract(irBaseRemote)).remote;
        for (IRFormat f : irFormatArray)
            formats.put(format(f).id, f);
        return true;
    }

    static IrCode.Format format(IRFormat f) {
        return ((ShadowIRFormat) Shadow.extract(f)).format;
    }

    @Implementation
    protected IRTVKey[] natGetAllSupportKeys() {
        List<IRTVKey> keys = new ArrayList<>();
        for (IrCode.Key k : remote.keys)
            if (formats.containsKey(k.format)) {
                IRTVKey key = new IRTVKey((Object) null);
                ShadowIRTVKey s = Shadow.extract(key);
                s.key = k;
                s.format = format(formats.get(k.format));
                keys.add(key);
            }
        return keys.toArray(new IRTVKey[0]);
    }

    @Implementation
    protected IRFormat natGetIRFormatByKeyId(String id) {
        IrCode.Key k = remote.key(id);
        return k == null ? null : formats.get(k.format);
    }

    @Implementation
    protected int natGetCarrierFrequencyByKeyId(String id) {
        IRFormat f = natGetIRFormatByKeyId(id);
        return f == null ? 0 : format(f).freq;
    }

    @Implementation
    protected int[] natGetGeneralKeyDataArrayByKeyID(String id, int type) {
        IRFormat irf = natGetIRFormatByKeyId(id);
        if (irf == null)
            return null;
        IrCode.Format f = format(irf);
        if (type == IRTVRemote.KEY_TYPE_REPEAT)
            return f.repeat.clone();
        if (type == IRTVRemote.KEY_TYPE_RELEASE)
            return f.release.clone();
        IrCode.Key k = remote.key(id);
        return f.frame(new long[] { k.custom, k.code }, new int[] { f.customBits, f.codeBits });
    }
}

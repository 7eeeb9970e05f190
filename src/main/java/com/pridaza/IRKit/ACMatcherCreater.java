/*
 * Builds an ACMatcher from every AC IR format the web API lists. The IDs are fetched first, then
 * each format file is downloaded and added in order. A failed download or add, or a cancellation
 * seen through progress, records an error in Global and returns null.
 */
package com.pridaza.IRKit;

import com.pridaza.remote_nat.ac.matcher.ACMatcher;

import java.net.MalformedURLException;

public class ACMatcherCreater implements ConstValue {
    public static ACMatcher Create(boolean isNewAC, IWebAPIProgress progress) {
        ACMatcher ret = null;
        String[] formatIDS = BomWebAPIS.getAllACFormatIDs(isNewAC, progress);
        if (formatIDS == null) {
            return null;
        }
        if (progress == null || !progress.isCancelled()) {
            ret = new ACMatcher();
            int length = formatIDS.length;
            int i = 0;
            while (i < length) {
                String id = formatIDS[i];
                try {
                    FileFatchResult rel = IRXMLManage.fatchIRFormatFromServer(id, isNewAC, null);
                    if (rel.error != 0) {
                        Global.setError(rel.error, String.format("can't get %s", new Object[]{id}));
                        return null;
                    }
                    // Cancellation is checked after each download, so a fetch that has started
                    // still completes before the build stops.
                    if (progress != null && progress.isCancelled()) {
                        Global.setError(102, "User cancal");
                        return null;
                    }
                    if (progress != null) {
                        progress.postProgress(-1);
                    }
                    if (ret.addFormatByPath(rel.path)) {
                        // i advances only after a successful add; every other path returns, so the
                        // loop never repeats an ID.
                        i++;
                    } else {
                        Global.setError(7, rel.path);
                        return null;
                    }
                } catch (MalformedURLException e) {
                    Global.setError(500, null);
                    return null;
                }
            }
            return ret;
        }
        // Reached only when cancellation is seen before any download; ret is still null here.
        Global.setError(102, null);
        return ret;
    }
}

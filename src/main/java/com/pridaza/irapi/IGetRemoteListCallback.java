package com.pridaza.irapi;

import java.util.List;

/**
 * Get remote list callback function interface.
 * 
 *
 */

@SuppressWarnings("nls")
public interface IGetRemoteListCallback {

    /**
     * Return remote list.
     * @param remotes Remote list.
     */
    public void onDataReceived(List<RemoteInfo> remotes);

    /**
     * Get remote list failed.
     * @param errorCode Error code of {@link ERROR_CODE}.
     */
    public void onError(int errorCode);

}

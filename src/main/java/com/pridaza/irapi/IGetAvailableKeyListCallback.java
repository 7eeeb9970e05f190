package com.pridaza.irapi;

import java.util.List;

/**
 * Get available key list callback function interface.
 * 
 * 
 **/
@SuppressWarnings("nls")
public interface IGetAvailableKeyListCallback {
	
	/**
	 * Return available key.
	 * @param keys Available key list.
	 */
	public void onDataReceived(List<KeyInfo2> keys);
	
	/**
	 * Get available key list failed.
	 * @param errorCode Error code of {@link ERROR_CODE}.
	 */
	public void onError(int errorCode);
	
}

package com.pridaza.irapi;

import java.util.List;

/**
 * Get smart picker key list callback function interface.
 * 
 * 
 **/
@SuppressWarnings("nls")
public interface IGetSmartPickerKeysCallback {

	/**
	 * Return smart picker keys.
	 * @param keys Key list.
	 */
	public void onDataReceived(List<String> keys);
	
	/**
	 * Get smart picker key list failed.
	 * @param errorCode Error code of {@link ERROR_CODE}.
	 */
	public void onError(int errorCode);
}

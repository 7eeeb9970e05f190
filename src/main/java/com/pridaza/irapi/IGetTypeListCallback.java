package com.pridaza.irapi;

import java.util.List;

/**
 * Get type list callback function interface.
 * 
 * 
 **/
@SuppressWarnings("nls")
public interface IGetTypeListCallback {
	
	/**
	 * Return type list.
	 * @param types Type list.
	 */
	public void onDataReceived(List<TypeInfo> types);

	/**
	 * Get type list failed.
	 * @param errorCode Error code of {@link ERROR_CODE}.
	 */
	public void onError(int errorCode);
}

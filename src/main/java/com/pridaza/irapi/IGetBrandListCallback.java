package com.pridaza.irapi;

import java.util.List;

/**
 * Get brand list callback function interface.
 * 
 * 
 */

@SuppressWarnings("nls")
public interface IGetBrandListCallback {
	
	/**
	 * Return brand list.
	 * @param brands Brand list.
	 */
	public void onDataReceived(List<BrandInfo> brands);
	
	/**
	 * Get brand list failed.
	 * @param errorCode Error code of {@link ERROR_CODE}.
	 */
	public void onError(int errorCode);
	
}

/*
 * Callback that receives either an error code or a built ACSmartPicker.
 */
package com.pridaza.IRKit;

public interface IRemoteACCreateCallBack {

	public void onError(int errorCode);
	public void onDataReceived(ACSmartPicker acSmartPicker);

}

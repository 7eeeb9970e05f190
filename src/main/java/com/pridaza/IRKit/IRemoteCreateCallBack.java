/*
 * Callback hooks for a create task's start, progress updates and final object with error code.
 */
package com.pridaza.IRKit;

public interface IRemoteCreateCallBack {

	public void onPreCreate();

	public void onProgressUpdate(Integer... progress);

	public void onCreateResult(Object obj, int error);

}

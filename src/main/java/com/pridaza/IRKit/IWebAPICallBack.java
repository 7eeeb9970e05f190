package com.pridaza.IRKit;

/**
 * Web counterpart of IRemoteCreateCallBack: before the request, progress, then the result with an
 * error code (0 for success).
 */
public interface IWebAPICallBack {

	public void onPreExecute();

	public void onProgressUpdate(Integer... progress);

	public void onPostExecute(Object result, int error);

}

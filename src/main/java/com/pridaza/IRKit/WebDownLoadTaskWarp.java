/*
 * AsyncTask base that runs the subclass's doWhat on the background thread with a progress adapter,
 * then forwards the result and lifecycle events to IWebAPICallBack.
 */
package com.pridaza.IRKit;

import android.os.AsyncTask;

abstract class WebDownLoadTaskWarp extends AsyncTask<String, Integer, CreateResultWeb> {
	private IWebAPICallBack _userIf;
	
	public WebDownLoadTaskWarp(IWebAPICallBack userIf) {
		_userIf = userIf;
	}
	
	@Override
	protected CreateResultWeb doInBackground(String... params) {
		return doWhat(new IWebAPIProgress() {
			
			@Override
			public void postProgress(int iProgress) {
				// The reported value is discarded: every report publishes -1, and postLimit
				// reports nothing.
				publishProgress(-1);
			}
			
			@Override
			public void postLimit(int iLimit) {}
			
			@Override
			public boolean isCancelled() {
				// Lets doWhat poll this task's cancellation.
				return WebDownLoadTaskWarp.this.isCancelled();
			}
		});
	}
	
	abstract CreateResultWeb doWhat(IWebAPIProgress postProgress);
	
	@Override
	protected void onPostExecute(CreateResultWeb result) {
		_userIf.onPostExecute(result.obj, result.error);
	}
	
	@Override
	protected void onPreExecute() {
		_userIf.onPreExecute();
	}
	
	@Override
	protected void onProgressUpdate(Integer... values) {
		_userIf.onProgressUpdate(values);
	}
}

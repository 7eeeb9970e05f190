/*
 * Follows the same flow as HttpGetTask: doInBackground runs the request for the constructor's url
 * through u and fills result and the 401 flag, and onPostExecute passes them to the Callback.
 * Unlike HttpGetTask, it adds no Connection header and has no socket fallback, so any exception
 * returns false with the exception text.
 */
package com.zenvivio.smartrouter2.manager;

import a.u;
import a.x;
import a.z;

import android.os.AsyncTask;
import android.util.Log;

public class HttpPostTask extends AsyncTask<String, Object, Boolean> {

	public interface Callback {
  	
		void onResult(boolean success, String result);
		
		void onUnauthorized();
	}

	private String url;
	private String result;
	private Callback callback = null;
	private boolean unauthorized = false;

	public HttpPostTask(String url, Callback callback) {
		this.url = url;
		this.callback = callback;
	}

	protected Boolean sendRequest(String... urls) {
		try {
			u client = new u();
			x request = new x.a_2()
				.a(url)
				.b();
			z response = client.a(request).a();
			if (response.b() != 200) {
				result = "Http Error = " + response.b() + "[" + url + "]";
				if (response.b() == 401) unauthorized = true; 
				response.f().close();
				return false;
			}
			result = response.f().d();
			// A 200 body containing "-1" or "990" anywhere is reported as a failure.
			return result.contains("-1") || result.contains("990") ? false : true;
		} catch (Exception e) {

			Log.d("HttpPostTask", "Err1 " + e.toString());
			result = e.toString() + "[" + url + "]";
			return false;
		}

	}

	/**
	 * Clearing callback makes deliverResult do nothing, so no result reaches the caller even if
	 * the task finishes.
	 */
	public void cancelRequest() {
		cancel(true);
		callback = null;
	}
	
	protected void deliverResult(Boolean result) {
		if (this.callback != null) {
			this.callback.onResult(result.booleanValue(), this.result);
			if (unauthorized) this.callback.onUnauthorized();
		}
	}

	@Override
	protected Boolean doInBackground(String... params) {
		return sendRequest(params);
	}

	@Override
	protected void onPostExecute(Boolean result) {
		deliverResult(result);
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}

}

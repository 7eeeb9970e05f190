/*
 * Sends one request to the given URL off the main thread. getIOTList, called from doInBackground,
 * adds the CTK, UTK, email and Accept values to the request builder. It keeps the response
 * headers, body text and status code in fields, which onPostExecute passes to the
 * IOTListResultCallback.
 */
package com.zenvivio.smartrouter2.manager;

import a.q;
import a.u;
import a.x;
import a.z;

import android.os.AsyncTask;
import android.util.Log;

public class AsyncGetIOTListTask extends AsyncTask<String, Void, Boolean> {

	private final String tag = "AsyncGetIOTListTask";
	private IOTListResultCallback listener = null;
	private String responseBody = null;
	private q headers = null;
	/**
	 * Stays -1 unless a response was read.
	 */
	private int responseCode = -1;

	public AsyncGetIOTListTask(IOTListResultCallback listener) {
		this.listener = listener;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}

	/*
	 * parm[0]: request url parm[1]: CTK access token parm[2]: UTK
	 * access token parm[3]: email
	 */
	protected Boolean getIOTList(String... parm) {
		Boolean result = false;

		// All four arguments, including email, are required; with fewer, the method returns false
		// with null headers, a null body and code -1.
		if (parm == null || parm.length < 4)
			return result;

		String request_url = parm[0];
		String ctk = parm[1];
		String utk = parm[2];
		String email = parm[3];

		u client = new u();
		z response;

		try {
			response = client.a(new x.a_2().a(request_url).a("Zenvivio-CTK", ctk)
					.a("Zenvivio-UTK", utk).a("email", email)
					.a("Accept", "application/json").b()).a();

			headers = response.e();
			responseBody = response.f().d();
			responseCode = response.b();

			result = response.c();
		} catch (Exception e) {
			Log.v(tag, "Exception: " + e.toString());
			responseBody = e.toString();
		}
		return result;
	}

	/**
	 * Called on the main thread from onPostExecute; a null listener means the outcome is not
	 * reported.
	 */
	protected void notifyResult(Boolean result) {
		if (listener != null)
			listener.onResult(result, responseBody, headers, responseCode);
		super.onPostExecute(result);
	}

	@Override
	protected Boolean doInBackground(String... parm) {
		return getIOTList(parm);
	}

	@Override
	protected void onPostExecute(Boolean result) {
		notifyResult(result);
	}

	public interface IOTListResultCallback {
		public void onResult(boolean result, String responseBody, q headers,
				int code);
	}
}

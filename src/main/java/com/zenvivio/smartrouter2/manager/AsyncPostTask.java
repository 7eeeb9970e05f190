/*
 * Sends a JSON request off the main thread. postRequest, called from doInBackground, builds one of
 * four requests depending on whether a JSON string and a UTK token were given, and sends it
 * through a new okclient. It stores the response headers, body text and status code in fields, and
 * onPostExecute hands them to the PostResultCallback with the boolean result.
 */
package com.zenvivio.smartrouter2.manager;

import a.q;
import a.t;
import a.u;
import a.x;
import a.y;
import a.z;

import android.os.AsyncTask;
import android.util.Log;

public class AsyncPostTask extends AsyncTask<String, Void, Boolean> {

	private final String tag = "AsyncPostTask";
	private PostResultCallback listener = null;
	private String responseBody = null;
	private q headers = null;
	private String token = null;
	/**
	 * Stays -1 unless a response was read.
	 */
	private int responseCode = -1;

	public AsyncPostTask(PostResultCallback listener) {
		this.listener = listener;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}

	/*
	 * parm[0]: request url parm[1]: JSON string parm[2]: CTK access
	 * token parm[3]: optional UTK access token
	 */
	protected Boolean postRequest(String... parm) {
		Boolean result = false;

		// The URL, JSON string and CTK slots must exist; with fewer than three arguments the
		// method returns false with null headers, a null body and code -1.
		if (parm == null || parm.length < 3)
			return result;

		String request_url = parm[0];
		String json_body = parm[1];
		String ctk = parm[2];
		// With only three arguments UTK is null, and the Zenvivio-UTK header is left off.
		String utk = parm.length > 3 ? parm[3] : null;

		u okclient = new u();
		y body = null;
		// A null JSON string leaves body null, which selects the branches below that never pass a
		// body to the builder.
		if (json_body != null)
			body = y.a(t.a("application/json; charset=utf-8"), json_body);

		try {
			z response;

			// The four branches differ only in whether body is passed and whether the UTK value is
			// added; the CTK value is added in every branch.
			if (body == null) {
				if (utk == null)
					response = okclient.a(new x.a_2().a(request_url).a("Zenvivio-CTK", ctk)
						.b()).a();
				else
					response = okclient.a(new x.a_2().a(request_url).a("Zenvivio-CTK", ctk).a("Zenvivio-UTK", utk)
						.b()).a();
			} else if (utk == null)
				response = okclient.a(new x.a_2().a(request_url).a(body)
					.a("Zenvivio-CTK", ctk).b()).a();
			else
				response = okclient.a(new x.a_2().a(request_url).a(body)
					.a("Zenvivio-CTK", ctk).a("Zenvivio-UTK", utk).b()).a();  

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
	 * Called on the main thread from onPostExecute; with a null listener the outcome is discarded.
	 */
	protected void notifyResult(Boolean result) {
		if (listener != null)
			listener.onResult(result, responseBody, headers, responseCode);
		super.onPostExecute(result);
	}

	@Override
	protected Boolean doInBackground(String... parm) {
		return postRequest(parm);
	}

	@Override
	protected void onPostExecute(Boolean result) {
		notifyResult(result);
	}

	public interface PostResultCallback {
		public void onResult(boolean result, String responseBody, q headers, int code);
	}
}

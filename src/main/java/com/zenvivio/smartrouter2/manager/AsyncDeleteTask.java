/*
 * Runs the delete request off the main thread. doInBackground hands the string arguments to
 * deleteRequest, which builds the request and sends it through a new okclient. deleteRequest
 * stores the response headers, body text and status code in fields. onPostExecute then passes
 * those fields and the boolean result to the DeleteResultCallback through notifyResult.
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

import com.zenvivio.liborbwebiot.ZenvivioIOTManager;

import java.io.IOException;

/**
 * Async task to do delete operation
 */
public class AsyncDeleteTask extends AsyncTask<String, Void, Boolean> {

	private static final boolean debug = ZenvivioIOTManager.DEBUG;
	private final String tag = this.getClass().getSimpleName();
	private DeleteResultCallback listener = null;
	/**
	 * Stays null when no response is read, for example when there are too few arguments or an
	 * IOException is thrown.
	 */
	private String responseBody = null;
	private q headers = null;
	private String token = null;
	/**
	 * A value of -1 means that no status code was read from a response.
	 */
	private int responseCode = -1;

	public AsyncDeleteTask(DeleteResultCallback listener) {
		this.listener = listener;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}

	/*
	 * parm[0]: request url parm[1]: json request body parm[2]: CTK
	 * access token parm[3]: optional UTK access token
	 */
	protected Boolean deleteRequest(String... parm) {
		Boolean result = false;

		// With fewer than three arguments the method returns false before building anything, so
		// the callback receives a null body, null headers and code -1.
		if (parm == null || parm.length < 3)
			return result;

		String request_url = parm[0];
		String json_body = parm[1];
		String ctk = parm[2];
		// The fourth argument is optional; with exactly three arguments utk is null.
		String utk = parm.length > 3 ? parm[3] : null;

		u okclient = new u();
		y body = null;
		// A null JSON string leaves body null, which picks the bodiless branch of the builder
		// below.
		if (json_body != null)
			body = y.a(t.a("application/json; charset=utf-8"), json_body);

		if (debug)
			Log.v(tag, "delete: " + request_url + "\n" + json_body);
		if (debug)
			Log.v(tag, "CTK: " + ctk + "\nUTK: " + utk);

		try {
			z response;

			// A null JSON string selects the delete without a body. Both add the same CTK header,
			// and the UTK header is added only when one was given.
			x.a builder = body != null ? new x.a_2().a(request_url).b(body)
							.a("Zenvivio-CTK", ctk) : 
								new x.a_2().a(request_url).a().a("Zenvivio-CTK", ctk);
			if (utk != null)
				builder.a("Zenvivio-UTK", utk);
			// This runs on the AsyncTask worker thread, because doInBackground is the only caller
			// shown.
			response = okclient.a(builder.b()).a();

			headers = response.e();
			responseBody = response.f().d();
			responseCode = response.b();
			if (debug)
				Log.v(tag, "Response: " + responseCode);
			if (debug)
				Log.v(tag, "Response: " + responseBody);
			result = response.c();
		} catch (IOException e) {
			Log.v(tag, "IOException: " + e.toString());
		}
		return result;
	}

	/**
	 * Reached from onPostExecute on the main thread; with a null listener the result is dropped.
	 */
	protected void notifyResult(Boolean result) {
		if (listener != null)
			listener.onResult(result, responseBody, headers, responseCode);
		super.onPostExecute(result);
	}

	@Override
	protected Boolean doInBackground(String... parm) {
		return deleteRequest(parm);
	}

	@Override
	protected void onPostExecute(Boolean result) {
		notifyResult(result);
	}

	public interface DeleteResultCallback {
		public void onResult(boolean result, String responseBody, q headers, int code);
	}
}

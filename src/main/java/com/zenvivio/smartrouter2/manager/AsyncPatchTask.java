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
 * Async task that sends a JSON request with a CTK and an optional UTK header
 */
public class AsyncPatchTask extends AsyncTask<String, Void, Boolean> {

	/**
	 * This is read once when the class loads, so later changes to ZenvivioIOTManager.DEBUG do not
	 * reach it.
	 */
	private static final boolean debug = ZenvivioIOTManager.DEBUG;
	private final String tag = this.getClass().getSimpleName();
	private PatchResultCallback listener = null;
	private String responseBody = null;
	private q headers = null;
	private String token = null;
	/**
	 * The callback receives -1 when no response was read.
	 */
	private int responseCode = -1;

	public AsyncPatchTask(PatchResultCallback listener) {
		this.listener = listener;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}

	public static String bodyToString(final x request){

	    // This is a debug helper called before sending. On IOException it returns the fixed text
	    // "did not work" instead of throwing.
	    try {
	        final x copy = request.e().b();
	        final b.c buffer = new b.c();
	        copy.d().a(buffer);
	        return buffer.n();
	    } catch (final IOException e) {
	        return "did not work";
	    }
	}
	
	/*
	 * parm[0]: request url parm[1]: JSON string parm[2]: CTK access token
	 * parm[3]: optional UTK access token
	 */
	protected Boolean patchRequest(String... parm) {
		Boolean result = false;

		// With fewer than three arguments no request is made, and the callback gets false, null
		// body and headers, and code -1.
		if (parm == null || parm.length < 3)
			return result;

		String request_url = parm[0];
		String json_body = parm[1];
		String ctk = parm[2];
		String utk = parm.length > 3 ? parm[3] : null;

		u okclient = new u();
		y body = null;
		if (json_body != null)
			body = y.a(t.a("application/json; charset=utf-8"), json_body);

		if (debug)
			Log.v(tag, "patch: " + request_url + "\n" + json_body);

		try {
			z response;
			x request;

			// There are four request shapes: with a JSON body or an empty one, each with or without
			// UTK. The Zenvivio-UTK header is added only when utk is non-null.
			if (body == null) {
				if (utk == null)
					request = new x.a_2().a(request_url).d(y.a(null, new byte[0])).a("Zenvivio-CTK", ctk).b();
				else 
					request = new x.a_2().a(request_url).d(y.a(null, new byte[0])).a("Zenvivio-CTK", ctk).a("Zenvivio-UTK", utk).b();
			} else if (utk == null)
				request = new x.a_2().a(request_url).d(body).a("Zenvivio-CTK", ctk).b();
			else {
				// Tokens are logged only in the body-plus-UTK branch, and only when debug is set.
				if (debug) Log.v(tag, "CTK: " + ctk);
				if (debug) Log.v(tag, "UTK: " + utk);
				request = new x.a_2().a(request_url).d(body).a("Zenvivio-CTK", ctk)
							.a("Zenvivio-UTK", utk).b();
			}
			// This is skipped for requests built without a body.
			if (debug && body != null) Log.v(tag, "Body:" + bodyToString(request));
			response = okclient.a(request).a();
			
			headers = response.e();
			responseBody = response.f().d();
			responseCode = response.b();
			if (debug)
				Log.v(tag, "Response Code: " + responseCode);
			if (debug)
				Log.v(tag, "Response: " + responseBody);

			result = response.c();
		} catch (Exception e) {
			Log.v(tag, "Exception: " + e.toString());
			// On any exception the error text replaces the body, and the callback receives it with
			// result false.
			responseBody = e.toString();
		}
		return result;
	}

	protected void notifyResult(Boolean result) {
		if (listener != null)
			listener.onResult(result, responseBody, headers, responseCode);
		// The listener is notified before the base onPostExecute runs.
		super.onPostExecute(result);
	}

	@Override
	protected Boolean doInBackground(String... parm) {
		return patchRequest(parm);
	}

	@Override
	protected void onPostExecute(Boolean result) {
		notifyResult(result);
	}

	public interface PatchResultCallback {
		public void onResult(boolean result, String responseBody, q headers, int code);
	}
}

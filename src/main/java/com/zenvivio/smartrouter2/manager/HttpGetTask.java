/*
 * Requests the constructor's url on a background thread and reports the outcome to a Callback on
 * the UI thread. doInBackground runs sendRequest, which fills the shared result field with the
 * reply body or an error text and sets unauthorized on a 401. onPostExecute then passes the
 * Boolean and that text to deliverResult. If the request run through u throws, readRawResponse
 * retries with a fixed request over a plain socket, and its text becomes the result.
 */
package com.zenvivio.smartrouter2.manager;

import a.u;
import a.x;
import a.z;

import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URL;

public class HttpGetTask extends AsyncTask<String, Object, Boolean> {

	public interface Callback {
  	
		void onResult(boolean success, String result);
		
		void onUnauthorized();
	}

	private String url;
	/**
	 * Written on the background thread before onPostExecute reads it. It holds the reply body, an
	 * "Http Error = <code>[url]" text, or an exception text followed by the url.
	 */
	private String result;
	private Callback callback = null;
	/**
	 * Set only when the reply code is 401. deliverResult then calls onUnauthorized after onResult.
	 */
	private boolean unauthorized = false;

	public HttpGetTask(String url, Callback callback) {
		this.url = url;
		this.callback = callback;
	}

	/**
	 * Ignores the path and port of url2. It connects to the host on port 80, sends a fixed request
	 * line with Host and Connection: close headers, and returns every line of the reply, headers
	 * included, joined with no separators. On any exception it returns null.
	 */
	private String readRawResponse(String url2) {
		// fallback: send the request by hand over a plain socket on port 80
		StringBuilder sb = new StringBuilder();
		Socket sock = null;
        try {
			URL url = new URL(url2);
		    sock = new Socket(InetAddress.getByName(url.getHost()), 80);
		    PrintWriter wr = new PrintWriter(sock.getOutputStream());
		    String temp = "GET /cgiapp?action=read HTTP/1.1";
		    wr.println(temp);
		    wr.println("Host: " + url.getHost());
		    wr.println("Connection: close");
		    wr.println("");
		    wr.flush();
		    
		    BufferedReader rd = new BufferedReader(new InputStreamReader(sock.getInputStream()));
			String line;
			while ((line = rd.readLine()) != null) {
				sb.append(line);
		    }
			temp = sb.toString();
		    // Closing the reader closes the socket's input stream, which also closes the socket.
		    rd.close();
		    return temp;
		} catch (Exception e) {
			Log.e("HttpGetRouterInfoTask", "Failed to send HTTP request due to: " + e);
			if (sock != null) try { sock.close(); } catch (Exception ignored) { }
			return null;
		}
	}
	
	protected Boolean sendRequest(String... urls) {

		try {
			u client = new u();
			x request = new x.a_2()
				.a(url)
				.b("Connection", "close")
				.b();
			z response = client.a(request).a();
			// Any code other than 200 counts as failure. The body is closed unread, and result
			// carries the code and url, e.g. "Http Error = 404[url]".
			if (response.b() != 200) {
				result = "Http Error = " + response.b() + "[" + url + "]";
				if (response.b() == 401) unauthorized = true; 
				response.f().close();
				return false;
			}
			result = response.f().d();
			// A 200 reply still fails if the body contains "-1" or "990" anywhere, so bodies such
			// as "id=-12" or "x1990" also count as failures.
			return result.contains("-1") || result.contains("990") ? false : true;
		} catch (Exception e) {

			Log.d("HttpGetRouterInfoTask", "Err1 " + e.toString());
			result = e.toString() + "[" + url + "]";

			String str = readRawResponse(url);
			if (str != null) {
				result = str;
				// Fallback text counts as success whatever it contains, even when empty, because
				// the "-1"/"990" check is not applied here.
				return true;
			} else {
				return false;
			}
		}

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

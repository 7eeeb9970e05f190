/*
 * AsyncTask base that downloads a JSON response into a temp file and reads it back. It checks the
 * response's "status" flag and hands the parsed object to the subclass's afterDownLoad. params are
 * the URL, the temp file path, and an optional third "YES" to force a fresh download. Lifecycle
 * callbacks are forwarded to the IWebAPICallBack.
 */
package com.pridaza.IRKit;

import android.os.AsyncTask;

import com.pridaza.tools.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

abstract class WebDownLoadTask extends AsyncTask<String, Integer, CreateResultWeb> {
	private IWebAPICallBack _userIf;
	
	public WebDownLoadTask(IWebAPICallBack userIf) {
		_userIf = userIf;
	}
	
	@Override
	protected CreateResultWeb doInBackground(String... params) {

		boolean userRqForceNew = false;
		// Forcing only happens with exactly three params whose third is "yes" in any case.
		if(params.length == 3){
			if(params[2].equalsIgnoreCase("YES")){
				userRqForceNew = true;
			}else{
				userRqForceNew = false;
			}
		}else{
			userRqForceNew = false;
		}
		
		String url = params[0];
		String tmpFileUrl = params[1];

		try {
			FileFatchResult result = IRXMLManage.fatchDataFromServer(new URL(url), tmpFileUrl, userRqForceNew, this);
			// A non-zero fetch error ends the task with that code before the file is read.
			if (result.error != 0) {
				return new CreateResultWeb(result.error);
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
			return new CreateResultWeb(500);
		}

		FileInputStream stream = null;
		String bufString;
		try {
			stream = new FileInputStream(new File(tmpFileUrl));
			// A null result here is reported below as code 8.
			bufString = Utils.inputStreamToString(stream);
		}
		
		catch (FileNotFoundException e) {
			e.printStackTrace();
			return new CreateResultWeb(12);
		}
		
		finally {
			if (stream != null) {
				try {
					stream.close();
				} catch (IOException e) {
					e.printStackTrace();
					return new CreateResultWeb(500);
				}
			}
		}

		// the downloaded file is removed unless the server reported success
		boolean status = false;
		// status becomes true only once the JSON says so. A null buffer, a missing or false
		// "status" key, or bad JSON all lead to deletion. An error returned by afterDownLoad does
		// not delete the file, because status is already true by then.
		try {
			if (bufString == null) {
				return new CreateResultWeb(8);
			}
			JSONObject jObj = new JSONObject(bufString);
			status = jObj.getBoolean("status");
			if (!status) {
				return new CreateResultWeb(9);
			}
			return afterDownLoad(jObj);
		} catch (JSONException e) {
			e.printStackTrace();
			return new CreateResultWeb(8);
		} finally {
			if (!status) {
				new File(tmpFileUrl).delete();
			}
		}
	}
	
	abstract CreateResultWeb afterDownLoad(JSONObject jObj);
	
	@Override
	protected void onPostExecute(CreateResultWeb result) {
		// Assumes a non-null result; on errors obj is typically null and only error is meaningful.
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

/*
 * Caches remote-control data from a web API as files in a BXML folder under the app cache
 * directory. Fetch methods derive a file name from type, brand, model or format ids and build a
 * GET URL, or a JSON POST body for a smart picker with button keys. Most go through
 * fatchDataFromServer_VS: with API version 3 or more the reply is a JSON envelope whose base64
 * "data" is decoded into the file, otherwise the bytes are saved as sent. Apart from the raw POST
 * helper, an existing file with reload false skips the request; results return as a
 * FileFatchResult with the path and an error code, 0 meaning success.
 */
package com.pridaza.IRKit;

import android.net.Uri;
import android.os.AsyncTask;
import android.util.Base64;
import android.util.Log;

import com.pridaza.tools.Utils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * XML file management: local cache of the remote control data fetched from
 * the web API.
 */
class IRXMLManage implements ConstValue, ConstValueInt {
	private static final String tag = "IRXMLmanage";
	private static int WEBAPI = 3;

	static {
		// Fixed once at class load: a reported version of 3 or more is kept, anything lower, e.g.
		// 1, becomes 2, and fatchDataFromServer_VS branches on it.
		if (WebAPIUrl.RemoteAPIVersion() >= 3)
			WEBAPI = WebAPIUrl.RemoteAPIVersion();
		else
			WEBAPI = 2;
	}

	/**
	 * Global._context must already be set, since every cache path starts from its cache directory.
	 */
	private static File rootCachePath() {
		File cacheDir = Global._context.getCacheDir();
		return new File(cacheDir, xmlCachePath);
	}

	private static final String xmlCachePath = "/BXML";

	/**
	 * Returns true when the folder already exists as a directory or mkdirs made it, false when the
	 * path is a plain file or creation failed. The writers below open files straight in this
	 * folder, so a missing folder makes their output stream fail and they return an error code.
	 */
	static boolean createCacheDir() {
		File rootPath = rootCachePath();
		Log.i(tag, rootPath.getPath());
		if (!rootPath.exists())
			return rootPath.mkdirs();
		return rootPath.isDirectory();
	}

	/**
	 * The name is appended as given, so callers add any extension; the result is absolute.
	 */
	private static String LocalFullPath(String blxmlFile) {
		File rootPath = rootCachePath();
		return new File(rootPath, blxmlFile).getAbsolutePath();
	}

	public static String BrandItemLocalPath(String brandId) {
		// NO_WRAP | URL_SAFE gives one line using '-' and '_' instead of '+' and '/', so the
		// name never holds a path separator. The four ...LocalPath methods give the same file for
		// the same id string.
		String bName = String.format("%s.json",
				Base64.encodeToString(brandId.getBytes(), Base64.NO_WRAP | Base64.URL_SAFE));
		return LocalFullPath(bName);
	}

	public static String KeyListLocalPath(String typeId) {
		String bName = String.format("%s.json",
				Base64.encodeToString(typeId.getBytes(), Base64.NO_WRAP | Base64.URL_SAFE));
		return LocalFullPath(bName);
	}

	public static String TypeItemLocalPath(String typeId) {
		String bName = String.format("%s.json",
				Base64.encodeToString(typeId.getBytes(), Base64.NO_WRAP | Base64.URL_SAFE));
		return LocalFullPath(bName);
	}

	public static String RemotItemLocalPath(String remoteId) {
		String bName = String.format("%s.json",
				Base64.encodeToString(remoteId.getBytes(), Base64.NO_WRAP | Base64.URL_SAFE));
		return LocalFullPath(bName);
	}

	/**
	 * Passes no AsyncTask, so the download can't be cancelled midway, and it saves the raw
	 * response whatever WEBAPI is.
	 */
	public static FileFatchResult fatchDataFromServer(URL url, String localPath,
			boolean reload) {
		return fatchDataFromServer(url, localPath, reload, null);
	}

	public static FileFatchResult fatchIRFormatFromServer(String irFormatId,
			boolean reload, AsyncTask<?, ?, ?> asyncTask)
			throws MalformedURLException {
		// Cached as "<id>.xml" with the raw id, the same name saveCodedFormatXmlToFile writes, so
		// a saved file answers this fetch when reload is false.
		String localXMLPath = LocalFullPath(irFormatId + ".xml");
		String irFormatRemoteURL = String.format("%s&irformat=%s",
				WebAPIUrl
						.getURL(WebAPIUrl.URL_FORMAT_XML_API, true),
				Uri.encode(irFormatId));

		URL url = new URL(irFormatRemoteURL);

		return fatchDataFromServer_VS(url, localXMLPath, reload, asyncTask);
	}

	static public FileFatchResult fatchRemoteDataFromServer(String typeId,
			String brandId, String modelId, boolean reload,
			AsyncTask<?, ?, ?> asyncTask) throws MalformedURLException {
		// The name is the URL-safe base64 of "type_brand_model" with no extension, e.g. ids "1",
		// "5", "A1" encode the string "1_5_A1".
		String localXMLPath = LocalFullPath(makeRemoteLocalFileName(typeId,
				brandId, modelId));
		String irFormatRemoteURL = String.format("%s&%s",
				WebAPIUrl.getURL(WebAPIUrl.URL_REMOTE_XML_API, true),
				makeRemoteURLCommand(typeId, brandId, modelId));
		URL url = new URL(irFormatRemoteURL);
		return fatchDataFromServer_VS(url, localXMLPath, reload, asyncTask);
	}

	static public FileFatchResult fatchACXMLDataFromServer(String brandId,
			String modelId, boolean reload, AsyncTask<?, ?, ?> asyncTask)
			throws MalformedURLException {
		// Uses the same naming, so type "2" with the same brand and model reuses a file cached by
		// fatchRemoteDataFromServer.
		return fatchRemoteDataFromServer("2", brandId, modelId, reload,
				asyncTask);
	}

	static public FileFatchResult fatchTVSmartPickerXML(String typeId,
			String brandId, String[] buttonKeys, boolean reload,
			AsyncTask<?, ?, ?> asyncTask) throws MalformedURLException {
		// Both branches share this file (model part "picker"), so with reload false an existing
		// file is returned whatever buttonKeys holds.
		String localXMLPath = LocalFullPath(makeRemoteLocalFileName(typeId,
				brandId, "picker"));
		FileFatchResult fetchResult = null;

		// Without keys a GET fetches the picker data; with keys a JSON POST goes to the dynamic
		// endpoint, and its reply gets the same status and data unwrapping.
		if (buttonKeys == null || buttonKeys.length == 0) {
			String getXMLRemoteURL = String.format("%s&type=%s&brand=%s",
					WebAPIUrl.getURL(WebAPIUrl.URL_COMBINE_XML_API,
							true), typeId, Uri.encode(brandId));
			URL url = new URL(getXMLRemoteURL);
			fetchResult = fatchDataFromServer_VS(url, localXMLPath, reload,
					asyncTask);
		} else {
			String getXMLRemoteURL = WebAPIUrl.getURL(
					WebAPIUrl.URL_COMBINE_XML_DYNAMIC_API, false);
			URL url = new URL(getXMLRemoteURL);
			String poststr = getPostStringForDynamicSmartPicker(typeId,
					brandId, buttonKeys);
			fetchResult = fetchJsonDataFromServerUsingPOST(url, poststr,
					localXMLPath, reload, asyncTask);
		}

		return fetchResult;
	}

	static public FileFatchResult fatchRCombineFromServer(String typeId,
			String brandId, boolean brandLoad, boolean reload,
			AsyncTask<?, ?, ?> asyncTask) throws MalformedURLException {
		// brandLoad picks both the endpoint (B or S) and the file suffix, so the two variants keep
		// separate cache files.
		String localName = makeCombineLocalFileName(typeId, brandId, brandLoad);
		String localXMLPath = LocalFullPath(localName);
		String getXMLRemoteURL = null;
		if (brandLoad) {
			getXMLRemoteURL = String.format("%s&type=%s&brand=%s",
					WebAPIUrl.getURL(WebAPIUrl.URL_COMBINE_XML_B_API,
							true), typeId, Uri.encode(brandId));
		} else {
			getXMLRemoteURL = String.format("%s&type=%s&brand=%s",
					WebAPIUrl.getURL(WebAPIUrl.URL_COMBINE_XML_S_API,
							true), typeId, Uri.encode(brandId));
		}
		URL url = new URL(getXMLRemoteURL);

		return fatchDataFromServer_VS(url, localXMLPath, reload, asyncTask);
	}

	protected static FileFatchResult fatchDataFromServer_VS(URL url,
			String localPath, boolean reload, AsyncTask<?, ?, ?> asyncTask) {
		// 3 or more unwraps a JSON envelope into the file; below that the response bytes are
		// stored unchanged.
		if (WEBAPI >= 3)
			return fatchJsonDataFromServer(url, localPath, reload, asyncTask);
		else
			return fatchDataFromServer(url, localPath, reload, asyncTask);
	}

	public static FileFatchResult fatchDataFromServer(URL url, String localXMLpath,
			boolean reload, AsyncTask<?, ?, ?> asyncTask) {

		FileFatchResult rtn = new FileFatchResult();
		File localPath = new File(localXMLpath);
		// A cached file with reload false means no network call: the path returns with error 0.
		if (reload || !localPath.exists()) {
			OutputStream os = null;
			HttpURLConnection conn = null;
			InputStream is = null;
			// set once the whole response has been written
			boolean completed = false;
			try {
				conn = (HttpURLConnection) url
						.openConnection();
				conn.connect();
				// A non-200 reply returns 6 before any output file is opened, so nothing is
				// written.
				if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
					rtn.error = 6;
					return rtn;
				}

				is = conn.getInputStream();
				os = new FileOutputStream(localXMLpath);
				byte[] buffer = new byte[4096];
				int len;
				while ((len = is.read(buffer)) != -1) {
					// Cancellation is checked between 4096-byte chunks; returning 102 here leaves
					// completed false, so the finally block deletes the partial file.
					if ((asyncTask != null) && asyncTask.isCancelled()) {
						is.close();
						rtn.error = 102;
						return rtn;
					}
					os.write(buffer, 0, len);
				}
				completed = true;

			} catch (Exception e) {
				e.printStackTrace();
				// Connection and I/O failures return 12; if the output file was already opened,
				// completed stays false and it is deleted below.
				rtn.error = 12;
				return rtn;
			} finally {
				if (is != null) {
					try {
						is.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				if (conn != null)
					conn.disconnect();
				if (os != null) {
					try {
						os.close();
						// drop the partially written file
						if (!completed)
							localPath.delete();
					} catch (IOException e) {
						e.printStackTrace();
						rtn.error = 12;
					}
				}
			}
		}
		rtn.path = localXMLpath;
		rtn.error = 0;
		return rtn;
	}

	public static FileFatchResult fatchJsonDataFromServer(URL url,
			String localXMLpath, boolean reload, AsyncTask<?, ?, ?> asyncTask) {

		FileFatchResult rtn = new FileFatchResult();
		// The envelope lands in a sibling "<path>.j" temp file; the real file is written only
		// after the envelope checks out, so a failed refresh leaves an existing cache file
		// untouched.
		String tmpfile = localXMLpath + ".j";

		FileFatchResult jfr = null;
		File tmppath = new File(tmpfile);
		File localPath = new File(localXMLpath);
		String jsonstring = null;
		if (reload || !localPath.exists()) {
			OutputStream os = null;

			// Forces the download with reload true, because the freshness check was already made
			// above on the final file.
			jfr = fatchDataFromServer(url, tmpfile, true, asyncTask);
			if (jfr.error != 0) {
				tmppath.delete();
				return jfr;
			}
			FileInputStream fis = null;
			try {
				fis = new FileInputStream(tmppath);
				jsonstring = Utils.inputStreamToString(fis);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				return new FileFatchResult(12);
			} finally {
				if (fis != null) {
					try {
						fis.close();
						// The temp file is removed once read and closed, before parsing, so a
						// parse error leaves no temp file.
						tmppath.delete();
					} catch (IOException e) {
						e.printStackTrace();
						return new FileFatchResult(500);
					}
				}
			}

			JSONObject jbase;

			try {
				if (jsonstring == null)
					return new FileFatchResult(8);

				jbase = new JSONObject(jsonstring);
				// The envelope needs a true "status": false returns 9, a missing one or unparsable
				// text returns 8. E.g. {"status":true,"data":"<base64>"} passes on.
				if (!jbase.getBoolean("status"))
					return new FileFatchResult(9);

			} catch (JSONException e) {
				e.printStackTrace();
				return new FileFatchResult(8);
			}
			byte[] jdata;
			try {
				// The decoded bytes, not the base64 text, become the cached file; a missing "data"
				// key or bad base64 returns 8.
				jdata = Base64.decode(jbase.getString("data"),
						Base64.DEFAULT);
			} catch (JSONException e) {
				e.printStackTrace();
				return new FileFatchResult(8);
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
				return new FileFatchResult(8);
			}

			try {
				os = new FileOutputStream(localPath);
				os.write(jdata, 0, jdata.length);

			} catch (Exception e) {
				e.printStackTrace();
				// Write or close failures return 13.
				return new FileFatchResult(13);
			} finally {
				if (os != null) {
					try {
						os.close();
					} catch (IOException e) {
						e.printStackTrace();
						return new FileFatchResult(13);
					}
				}
			}

		}
		rtn.path = localXMLpath;
		rtn.error = 0;
		return rtn;
	}

	public static FileFatchResult fetchDataFromServerUsingPOST(URL url,
			String postString, String localXMLpath, boolean reload,
			AsyncTask<?, ?, ?> asyncTask) {
		FileFatchResult rtn = new FileFatchResult();
		// Sends a synchronous POST with a UTF-8 JSON body; a null reply returns 6, and any text
		// received is saved as it is.
		String x = WebUtils.retrieveStringPost(url.toString(), postString,
				WebUtils.ContentType.JSON_UTF8);

		if (x != null) {
			BufferedWriter bw = null;
			Boolean createok = false;
			try {
				bw = new BufferedWriter(new FileWriter(localXMLpath));
				bw.write(x);
			} catch (Exception e) {
			} finally {
				if (bw != null) {
					try {
						bw.close();
						createok = true;
					} catch (Exception e) {
					}
				}
			}
			// Also 6 when the file writer could not be opened or closed.
			if (!createok) {
				rtn.error = 6;
				return rtn;
			}
		} else {
			rtn.error = 6;
			return rtn;
		}
		rtn.path = localXMLpath;
		rtn.error = 0;

		return rtn;
	}

	public static FileFatchResult fetchJsonDataFromServerUsingPOST(URL url,
			String postData, String localXMLpath, boolean reload,
			AsyncTask<?, ?, ?> asyncTask) {
		FileFatchResult rtn = new FileFatchResult();
		// Same envelope handling as fatchJsonDataFromServer, except the temp file comes from a
		// POST of postData.
		String tmpfile = localXMLpath + ".j";

		FileFatchResult jfr = null;
		File tmppath = new File(tmpfile);
		File localPath = new File(localXMLpath);
		String jsonstring = null;
		if (reload || !localPath.exists()) {
			OutputStream os = null;

			jfr = fetchDataFromServerUsingPOST(url, postData, tmpfile, reload,
					asyncTask);
			if (jfr.error != 0) {
				tmppath.delete();
				return jfr;
			}
			FileInputStream fis = null;
			try {
				fis = new FileInputStream(tmppath);
				jsonstring = Utils.inputStreamToString(fis);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				return new FileFatchResult(12);
			} finally {
				if (fis != null) {
					try {
						fis.close();
						tmppath.delete();
					} catch (IOException e) {
						e.printStackTrace();
						return new FileFatchResult(500);
					}
				}
			}

			JSONObject jbase;

			try {
				if (jsonstring == null)
					return new FileFatchResult(8);

				jbase = new JSONObject(jsonstring);
				if (!jbase.getBoolean("status"))
					return new FileFatchResult(9);

			} catch (JSONException e) {
				e.printStackTrace();
				return new FileFatchResult(8);
			}
			byte[] jdata;
			try {
				jdata = Base64.decode(jbase.getString("data"),
						Base64.DEFAULT);
			} catch (JSONException e) {
				e.printStackTrace();
				return new FileFatchResult(8);
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
				return new FileFatchResult(8);
			}

			try {
				os = new FileOutputStream(localPath);
				os.write(jdata, 0, jdata.length);

			} catch (Exception e) {
				e.printStackTrace();
				return new FileFatchResult(13);
			} finally {
				if (os != null) {
					try {
						os.close();
					} catch (IOException e) {
						e.printStackTrace();
						return new FileFatchResult(13);
					}
				}
			}

		}

		rtn.path = localXMLpath;
		rtn.error = 0;

		return rtn;
	}

	/**
	 * 
	 * @param typeId
	 *            type id, e.g. "2" for air conditioners
	 * @param brandId
	 *            brand id
	 * @param brandLoad
	 *            whether the brand combine file is wanted
	 * @return filename
	 */
	private static String makeCombineLocalFileName(String typeId,
			String brandId, boolean brandLoad) {
		String rtn = "";
		if (brandLoad) {
			// brandId goes first here, so the encoded string is brand, type, suffix: type "2",
			// brand "7", brandLoad true gives "7_2_combine_b".
			rtn = makeRemoteLocalFileName(brandId, typeId, "combine_b");
		} else {
			rtn = makeRemoteLocalFileName(brandId, typeId, "combine_s");
		}
		return rtn;
	}

	/**
	 * Joins the three ids with "_" and encodes them URL-safe on one line, giving a file name with
	 * no path separator and no extension.
	 */
	private static String makeRemoteLocalFileName(String typeId,
			String brandId, String modelId) {
		String data = String.format("%s_%s_%s", typeId, brandId, modelId);
		String bName = Base64.encodeToString(data.getBytes(), Base64.NO_WRAP | Base64.URL_SAFE);
		return bName;
	}

	private static String makeRemoteURLCommand(String typeId, String brandId,
			String modelId) {
		// typeId is inserted unencoded, while brand and model go through Uri.encode.
		String rtn = String
				.format("type=%s&brand=%s&remote_model=%s", typeId,
						Uri.encode(brandId), Uri.encode(modelId));
		return rtn;
	}

	private static String getPostStringForDynamicSmartPicker(String typeId,
			String brandId, String[] buttonKeys) {
		// Built by concatenation: api_key and each button key are quoted, while type and brand go
		// in bare as JSON numbers, so they must be numeric strings.
		String rtn = "{";
		// 1. api_key
		rtn += String.format("\"api_key\": \"%s\",", WebAPIUrl._apiKey);
		// 2. type
		rtn += String.format("\"type\": %s,", typeId);
		// 3. brand
		rtn += String.format("\"brand\": %s,", brandId);
		// 4. button keys
		rtn += "\"button_key\": [";

		// E.g. keys {"power","mute"} leave the text ending in "power","mute", and the trim below
		// ends it as ["power","mute"]}; with no keys nothing ends in a comma and the list stays
		// [].
		for (int i = 0; i < buttonKeys.length; i++)
			rtn += String.format("\"%s\",", buttonKeys[i]);

		// exclude last ","
		if (rtn.endsWith(","))
			rtn = rtn.substring(0, rtn.length() - 1);

		rtn += "]}";
		return rtn;
	}

	/**
	 * Decodes base64 text into "<catkey>.xml" in the cache and returns that path, or null if
	 * decoding, writing or closing fails.
	 */
	public static String saveCodedFormatXmlToFile(String catkey,
			String codedData) {
		String rtn = null;
		String brandPath = LocalFullPath(catkey + ".xml");
		File target = new File(brandPath);
		FileOutputStream os = null;
		byte[] data;
		try {
			data = Base64.decode(codedData, Base64.DEFAULT);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
			return rtn;
		}
		try {
			os = new FileOutputStream(target);
			os.write(data, 0, data.length);
			rtn = brandPath;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (os != null)
				try {
					os.close();
				} catch (IOException e) {
					e.printStackTrace();
					rtn = null;
				}
		}
		return rtn;
	}

}

/*
 * Static entry points for web-service lookups of remote-control data (brand, top-brand, model,
 * type, key-name, smart-picker key and voice-search queries) plus remote matching from captured IR
 * keys. Every method returning an AsyncTask rejects a null IWebAPICallBack by recording error 15
 * and returning null. Where a country is taken, null falls back to util.VerifyCountry on the
 * device locale. Most methods build a query URL, derive a local cache path from it before
 * WebAPIUrl.getURL rewrites it, and start a task that turns the JSON reply into a CreateResultWeb.
 * Matching instead posts a JSON body built by hand and reports through a
 * BIRReaderRemoteMatchCallback.
 */
package com.pridaza.IRKit;

import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import com.pridaza.tools.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class BomWebAPI {
	private final static String tag = BomWebAPI.class.getSimpleName();

	/**
	 * Posts postString to requestUrl and reports the outcome to callback; with a null callback the
	 * outcome is dropped.
	 */
	@SuppressWarnings("deprecation")
	private static void RetrieveFormatMatchResponse(final String requestUrl, final String postString,
			final BIRReader.BIRReaderRemoteMatchCallback callback) {

		// matchedRemoteList is filled in doInBackground and read in onPostExecute, which AsyncTask
		// runs only after the background step ends, so the list is never touched by two threads at
		// once.
		new AsyncTask<String, Integer, Boolean>() {
			ArrayList<BIRReader.RemoteMatchResult> matchedRemoteList = new ArrayList<BIRReader.RemoteMatchResult>();

			@Override
			protected Boolean doInBackground(String... params) {

				try {
					JSONObject jsonData = WebUtils.retrieveJsonPost(requestUrl, postString,
							WebUtils.ContentType.JSON_UTF8);

					// A reply without status, with status false, or any exception from the request
					// or from parsing ends as false, which onPostExecute reports as NoValidMatch.
					if (!jsonData.has("status"))
						return false;

					boolean status = jsonData.getBoolean("status");
					if (!status)
						return false;

					if (jsonData.has("data")) {
						JSONArray list = jsonData.getJSONArray("data");
						for (int i = 0; i < list.length(); i++) {
							JSONObject oneObject = list.getJSONObject(i);
							// Missing fields default to empty strings, so an entry holding none of
							// them still counts as a match.
							String typeId = "", makeId = "", remoteName = "";

							if (oneObject.has("remote_type_id"))
								typeId = oneObject.getString("remote_type_id");

							if (oneObject.has("remote_make_id"))
								makeId = oneObject.getString("remote_make_id");

							// read but not used; a malformed value still fails the whole match
							if (oneObject.has("remote_id"))
								oneObject.getString("remote_id");

							if (oneObject.has("remote_name"))
								remoteName = oneObject.getString("remote_name");

							matchedRemoteList.add(new BIRReader.RemoteMatchResult(typeId, makeId, remoteName));
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
					return false;
				}
				return true;
			}

			protected void onPostExecute(Boolean result) {
				if (callback != null) {
					// A true status with no data array or an empty one also fails, because success
					// needs at least one entry.
					if (result && matchedRemoteList.size() > 0) {
						callback.onRemoteMatchSucceeded(matchedRemoteList);
					} else {
						callback.onRemoteMatchFailed(BIRReader.CloudMatchErrorCode.NoValidMatch);
					}
				}
			}
		}.execute();
	}

	/**
	 * Starts a brand-list download; brand, when given, is URI-encoded and added as a filter.
	 */
	public static AsyncTask<?, ?, ?> getBrandList(String typeId, int start, int total, String country, String brand,
			boolean isPriority, IWebAPICallBack userIf) {
		AsyncTask<String, Integer, CreateResultWeb> ret = null;
		if (userIf == null) {
			IRKit.setError(15, "userIf can't be null");
		} else {
			if (country == null)
				country = util.VerifyCountry(Locale.getDefault().getCountry().toLowerCase(Locale.US));

			WebDownLoadTask task;
			task = new WebDownLoadTask(userIf) {

				@Override
				CreateResultWeb afterDownLoad(JSONObject result) {
					try {
						JSONArray ary = result.getJSONArray("data");
						BrandItem[] brands = new BrandItem[ary.length()];
						for (int i = 0; i < ary.length(); i++) {
							JSONObject obj = ary.getJSONObject(i);
							brands[i] = new BrandItem(obj.getString("BRAND_ID"), obj.getString("BRAND"),
									obj.getString("BRAND_EN"));
						}
						return new CreateResultWeb(brands);
					} catch (JSONException e) {
						e.printStackTrace();
						return new CreateResultWeb(8);
					}
				}
			};

			String urlTmp;
			if (brand != null)
				urlTmp = String.format("%s?type=%s&s=%d&num=%d&lang=%s&brand=%s", WebAPIUrl.URL_BRAND_API, typeId,
						start, total, country, Uri.encode(brand));
			else
				urlTmp = String.format("%s?type=%s&s=%d&num=%d&lang=%s", WebAPIUrl.URL_BRAND_API, typeId, start, total,
						country);

			// The cache path comes from the query before getURL rewrites it, so it depends only on
			// the values built above; isPriority reaches the task as the string YES or NO.
			String localPath = IRXMLManage.BrandItemLocalPath(urlTmp);
			urlTmp = WebAPIUrl.getURL(urlTmp, true);
			Log.i(tag, String.format("brand url = %s", urlTmp));
			ret = task.execute(new String[] { urlTmp, localPath, (isPriority) ? "YES" : "NO" });
			if (ret == null)
				IRKit.setError(10, "");
		}
		return ret;
	}

	public static AsyncTask<?, ?, ?> getKeyName(final String type, String country, final boolean isPriority,
			IWebAPICallBack userIf) {
		AsyncTask<String, Integer, CreateResultWeb> ret = null;

		if (userIf == null) {
			IRKit.setError(15, "userIf can't be null");
		} else {
			// lang is final because the anonymous task captures it.
			final String lang = ((country == null)
					? util.VerifyCountry(Locale.getDefault().getCountry().toLowerCase(Locale.US))
					: country);

			WebDownLoadTaskWarp task = new WebDownLoadTaskWarp(userIf) {
				@Override
				CreateResultWeb doWhat(IWebAPIProgress progress) {
					KeyName[] info = BomWebAPIS.getKeyName(type, lang, isPriority, progress);
					return (info != null) ? (new CreateResultWeb(info)) : (new CreateResultWeb(IRKit.getErrorCode()));
				}
			};
			ret = task.execute(new String[] { "" });
			if (ret == null)
				IRKit.setError(10, "");
		}
		return ret;
	}

	/**
	 * TRUE only means the match request was started; whether a remote was found arrives later
	 * through callback.
	 */
	public static Boolean getRemoteByKeys(List<BIRReader.ReaderMatchResult> keys,
			BIRReader.BIRReaderRemoteMatchCallback callback) {
		Boolean ret = Boolean.FALSE;
		if (keys == null || keys.size() == 0) {
			IRKit.setError(15, "null or empty list");
		} else {
			String postString = getSearchKeyJsonString(keys);
			RetrieveFormatMatchResponse(WebAPIUrl.getURL(WebAPIUrl.URL_GET_MATCH_REMOTE_API, false), postString,
					callback);
			ret = Boolean.TRUE;
		}
		return ret;
	}

	/**
	 * Array variant: the keys are posted as numbered format fields to the AC match URL rather than
	 * as a search_data array.
	 */
	public static Boolean getRemoteByKeys(String[] keys, BIRReader.BIRReaderRemoteMatchCallback callback) {
		Boolean ret = Boolean.FALSE;
		if (keys == null || keys.length == 0) {
			IRKit.setError(15, "null or empty list");
		} else {
			String postString = getSearchKeyJsonString(keys);
			RetrieveFormatMatchResponse(WebAPIUrl.getURL(WebAPIUrl.URL_GET_MATCH_AC_REMOTE_API, false), postString,
					callback);
			ret = Boolean.TRUE;
		}
		return ret;
	}

	public static AsyncTask<?, ?, ?> getRemoteModelList(String type_id, String key, boolean isPriority,
			IWebAPICallBack userIf) {
		AsyncTask<String, Integer, CreateResultWeb> ret = null;
		if (userIf == null) {
			IRKit.setError(15, "userIf can't be null");
		} else {
			WebDownLoadTask task = new WebDownLoadTask(userIf) {

				@Override
				CreateResultWeb afterDownLoad(JSONObject result) {
					try {
						JSONArray ary = result.getJSONArray("data");
						ModelItem[] models = new ModelItem[ary.length()];
						for (int i = 0; i < ary.length(); i++) {
							JSONObject obj = ary.getJSONObject(i);
							models[i] = new ModelItem(obj.getString("MODEL"), obj.getString("MACHINE_MODEL"),
									obj.getString("CONUTRY"), obj.getString("RELEASE_TIME"));
						}
						return new CreateResultWeb(models);
					} catch (JSONException e) {
						e.printStackTrace();
						return new CreateResultWeb(8);
					}
				}
			};
			// Unlike the brand queries, key goes into the URL without URI encoding, and no default
			// country is applied.
			String urlTmp = String.format("%s?type=%s&brand=%s", WebAPIUrl.URL_MODEL_API, type_id, key);
			String localPath = IRXMLManage.RemotItemLocalPath(urlTmp);
			urlTmp = WebAPIUrl.getURL(urlTmp, true);
			ret = task.execute(new String[] { urlTmp, localPath, (isPriority) ? "YES" : "NO" });
			if (ret == null)
				IRKit.setError(10, "");
		}
		return ret;
	}

	/**
	 * Example: one key with formatId F, customCode 255 and keyCode 16, with API key K, gives
	 * {"api_key":"K","search_data":[{"irformat":"F","customer_code":"0xFF","button_key_code":"0x10"}]}.
	 */
	private static String getSearchKeyJsonString(List<BIRReader.ReaderMatchResult> keys) {
		String postString = "{";
		// api_key
		postString = postString + String.format("\"api_key\":\"%s\",", IRKit.getAPIKey());
		// keys
		postString = postString + "\"search_data\":[";
		for (BIRReader.ReaderMatchResult key : keys) {
			postString = postString + "{";
			postString = postString + String.format("\"irformat\":\"%s\",", key.formatId);
			postString = postString + String.format("\"customer_code\":\"0x%X\",", Long.valueOf(key.customCode));
			postString = postString + String.format("\"button_key_code\":\"0x%X\"", Long.valueOf(key.keyCode));
			postString = postString + "},";
		}
		// Removes the comma after the last object; callers pass at least one key, so the string
		// ends in "}," here.
		if (postString.endsWith(","))
			postString = postString.substring(0, postString.length() - 1);
		postString = postString + "]";
		postString = postString + "}";

		return postString;
	}

	/**
	 * Example: keys {"a","b"} give {"api_key":"K","type":"2","format1":"a","format2":"b"}; callers
	 * pass at least one key, and commas go only between entries.
	 */
	private static String getSearchKeyJsonString(String[] keys) {
		String str = "{";
		// api_key
		str = str + String.format("\"api_key\":\"%s\",", IRKit.getAPIKey());
		str = str + "\"type\":\"2\",";

		for (int i = 0; i < keys.length; i++) {
			str = str + String.format("\"format%d\":\"%s\"", i + 1, keys[i]);
			if (i < keys.length - 1)
				str = str + ",";
		}
		str = str + "}";
		return str;
	}

	/**
	 * Synchronous helper for GetSmartPickerKeyList. It fetches the key-list file through
	 * IRXMLManage, reads it and maps each device type to its button keys. The returned
	 * CreateResultWeb holds that map or an error code; progress is passed through to the fetch.
	 */
	static CreateResultWeb getSmartPickerKeyList(boolean isPriority, AsyncTask<?, ?, ?> progress)
			throws MalformedURLException {
		String url = WebAPIUrl.URL_KEY_LIST;
		String localPath = IRXMLManage.KeyListLocalPath(url);
		url = WebAPIUrl.getURL(url, true);
		FileFatchResult res = IRXMLManage.fatchDataFromServer(new URL(url), localPath, isPriority, progress);
		CreateResultWeb ret;
		// A non-zero fetch error is returned as is, without opening any file.
		if (res.error == 0) {
			FileInputStream fin = null;
			File file = new File(res.path);
			String data = null;
			try {
				fin = new FileInputStream(file);
				data = Utils.inputStreamToString(fin);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				ret = new CreateResultWeb(12);
				return ret;
			} finally {
				if (fin != null) {
					try {
						fin.close();
					} catch (IOException e) {
						e.printStackTrace();
						return new CreateResultWeb(500);
					}
				}
			}
			JSONObject jObj = null;
			try {
				// When status is false or the text is not valid JSON, the downloaded file is
				// deleted so the bad copy is not left at res.path.
				if (data == null) {
					return new CreateResultWeb(8);
				}
				jObj = new JSONObject(data);
				if (!jObj.getBoolean("status")) {
					file.delete();
					return new CreateResultWeb(9);
				}
			} catch (JSONException e) {
				e.printStackTrace();
				file.delete();
				ret = new CreateResultWeb(8);
				return ret;
			}
			HashMap<String, String[]> resultMap = new HashMap<String, String[]>();
			try {
				JSONArray list = jObj.getJSONArray("data");
				for (int i = 0; i < list.length(); i++) {
					JSONObject oneObj = list.getJSONObject(i);
					String type = oneObj.getString("type");
					JSONArray keys = oneObj.getJSONArray("button_key");
					String[] stringKeys = new String[keys.length()];
					for (int j = 0; j < keys.length(); j++) {
						// optString does not throw, so an entry that is not a string is kept in
						// string form rather than failing the whole list.
						stringKeys[j] = keys.optString(j);
					}
					// A type listed twice keeps the keys of its last entry.
					resultMap.put(type, stringKeys);
				}
				ret = new CreateResultWeb(resultMap);
			} catch (JSONException e) {
				e.printStackTrace();
				file.delete();
				ret = new CreateResultWeb(8);
			}
		} else {
			ret = new CreateResultWeb(res.error);
		}
		return ret;
	}

	public static AsyncTask<?, ?, ?> getSmartPickerKeyListByType(String typeId, boolean isPriority,
			IWebAPICallBack userIf) {
		AsyncTask<String, Integer, CreateResultWeb> ret = null;
		if (userIf == null) {
			IRKit.setError(15, "userIf can't be null");
		} else {
			// Keeps the callback and isPriority as fields and passes itself to
			// getSmartPickerKeyList as the progress source.
			class GetSmartPickerKeyList extends AsyncTask<String, Integer, CreateResultWeb> {

				private IWebAPICallBack _userIf;
				private boolean _isPriority;

				GetSmartPickerKeyList(IWebAPICallBack userIf, boolean isPriority) {
					this._userIf = userIf;
					this._isPriority = isPriority;
				}

				@SuppressWarnings("unchecked")
				@Override
				protected CreateResultWeb doInBackground(String... params) {
					CreateResultWeb res = null;
					String typeId = params[0];
					// Global._smartPickerAllTypeKeys caches the keys of every type and is shared
					// across tasks. It is downloaded only while still null or when isPriority asks
					// for a reload. A failed download returns its error and leaves the old cache
					// untouched.
					if (Global._smartPickerAllTypeKeys == null || this._isPriority) {
						HashMap<String, String[]> allResult = null;
						try {
							res = getSmartPickerKeyList(this._isPriority, this);
						} catch (MalformedURLException e) {
							e.printStackTrace();
							res = new CreateResultWeb(500);
							return res;
						}
						if (res.error == 0) {
							allResult = (HashMap<String, String[]>) res.obj;
							Global._smartPickerAllTypeKeys = allResult;
						} else {
							return res;
						}
					}
					// An unknown typeId yields an empty key array rather than an error result.
					String[] result = Global._smartPickerAllTypeKeys.get(typeId);
					if (result != null)
						res = new CreateResultWeb(result);
					else
						res = new CreateResultWeb(new String[0]);
					return res;
				}

				@Override
				protected void onPostExecute(CreateResultWeb result) {
					// Each lifecycle step is forwarded to the caller's IWebAPICallBack;
					// onPostExecute splits the result into its object and error code.
					this._userIf.onPostExecute(result.obj, result.error);
				}

				@Override
				protected void onPreExecute() {
					this._userIf.onPreExecute();
				}

				@Override
				protected void onProgressUpdate(Integer... progress) {
					this._userIf.onProgressUpdate(progress);
				}
			}
			GetSmartPickerKeyList task = new GetSmartPickerKeyList(userIf, isPriority);
			ret = task.execute(new String[] { typeId });
			if (ret == null)
				IRKit.setError(10, "");
		}
		return ret;
	}

	public static AsyncTask<?, ?, ?> getTopBrandList(String typeId, int start, int total, String country,
			boolean isPriority, IWebAPICallBack userIf) {
		AsyncTask<String, Integer, CreateResultWeb> ret = null;
		if (userIf == null) {
			IRKit.setError(15, "userIf can't be null");
		} else {
			if (country == null)
				country = util.VerifyCountry(Locale.getDefault().getCountry().toLowerCase(Locale.US));

			WebDownLoadTask task;
			task = new WebDownLoadTask(userIf) {

				@Override
				CreateResultWeb afterDownLoad(JSONObject result) {
					try {
						JSONArray ary = result.getJSONArray("data");
						BrandItem[] brands = new BrandItem[ary.length()];
						for (int i = 0; i < ary.length(); i++) {
							JSONObject obj = ary.getJSONObject(i);
							brands[i] = new BrandItem(obj.getString("BRAND_ID"), obj.getString("BRAND"),
									obj.getString("BRAND_EN"));
						}
						return new CreateResultWeb(brands);
					} catch (JSONException e) {
						e.printStackTrace();
						return new CreateResultWeb(8);
					}
				}
			};

			// Same parsing as getBrandList, but the query carries weighting=1 and has no brand
			// filter.
			String urlTmp = String.format("%s?type=%s&s=%d&num=%d&lang=%s&weighting=1", WebAPIUrl.URL_BRAND_API,
					typeId, start, total, country);
			String localPath = IRXMLManage.BrandItemLocalPath(urlTmp);
			ret = task.execute(new String[] { WebAPIUrl.getURL(urlTmp, true), localPath, (isPriority) ? "YES" : "NO" });
			if (ret == null)
				IRKit.setError(10, "");
		}
		return ret;
	}

	public static AsyncTask<?, ?, ?> getTypeList(String country, boolean isPriority, IWebAPICallBack userIf) {
		AsyncTask<String, Integer, CreateResultWeb> ret = null;
		if (userIf == null) {
			IRKit.setError(15, "userIf can't be null");
		} else {
			if (country == null)
				country = util.VerifyCountry(Locale.getDefault().getCountry().toLowerCase(Locale.US));
			// Parsing the reply is left to WebTypeItemGet; only the URL and cache path are built
			// here.
			String urlTmp = String.format("%s?&lang=%s", WebAPIUrl.URL_CATEGORY_API, country);
			String localPath = IRXMLManage.TypeItemLocalPath(urlTmp);
			urlTmp = WebAPIUrl.getURL(urlTmp, true);
			Log.i(tag, String.format("type list url = %s", urlTmp));
			ret = (new WebTypeItemGet(userIf)).execute(new String[] { urlTmp, localPath, (isPriority) ? "YES" : "NO" });
			if (ret == null)
				IRKit.setError(10, "");
		}
		return ret;
	}

	public static AsyncTask<?, ?, ?> voiceSearch(String key, String country, IWebAPICallBack userIf) {
		AsyncTask<String, Integer, CreateResultWeb> ret = null;
		if (userIf == null) {
			IRKit.setError(15, "userIf can't be null");
		} else {

			if (country == null)
				country = util.VerifyCountry(Locale.getDefault().getCountry().toLowerCase(Locale.US));

			WebDownLoadTask task = new WebDownLoadTask(userIf) {

				@Override
				CreateResultWeb afterDownLoad(JSONObject result) {
					try {
						JSONObject obj = result.getJSONObject("data");
						// a boolean value means "not found"; otherwise it is an object
						TypeItem type = null;
						// getBoolean succeeds for a boolean and leaves type null; otherwise the
						// object is read, and if that fails too, the outer catch returns error
						// code 8 for the whole reply. Example:
						// {"type":false,"brand":{...},"button":false} yields a result with only
						// brand set.
						try {
							obj.getBoolean("type");
						} catch (JSONException e) {
							JSONObject objBrand = obj.getJSONObject("type");
							type = new TypeItem(objBrand.getString("md_type_id"), objBrand.getString("md_name"),
									objBrand.getString("md_name_en"));
						}
						BrandItemEx brand = null;
						try {
							obj.getBoolean("brand");
						} catch (JSONException e) {
							JSONObject objBrand = obj.getJSONObject("brand");
							brand = new BrandItemEx(objBrand.getString("make_id"), objBrand.getString("make_name"),
									objBrand.getString("make_name_en"), objBrand.getString("make_type_id"));
						}

						KeyItem button = null;
						try {
							obj.getBoolean("button");
						} catch (JSONException e) {
							JSONObject objKey = obj.getJSONObject("button");
							button = new KeyItem(objKey.getString("button_key"), objKey.getString("button_name"),
									objKey.getString("button_name_en"));
						}
						CreateResultWeb ret = new CreateResultWeb(new VoiceSearchResultItem(type, brand, button));
						return ret;
					} catch (JSONException e) {
						e.printStackTrace();
						return new CreateResultWeb(8);
					}
				}
			};

			String urlTmp = String.format("%s?skey=%s&lang=%s", WebAPIUrl.URL_V_SEARCH_API, Uri.encode(key), country);
			String localPath = IRXMLManage.BrandItemLocalPath(urlTmp);
			// Priority is always YES here, and the cache path reuses BrandItemLocalPath on the
			// query built before getURL.
			ret = task.execute(new String[] { WebAPIUrl.getURL(urlTmp, true), localPath, "YES" });
			if (ret == null)
				IRKit.setError(10, "");
		}
		return ret;
	}
}

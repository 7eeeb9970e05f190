package com.pridaza.IRKit;

import android.net.Uri;

import com.pridaza.tools.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * @brief classes to get data from remote server. this class declear the common interface to communicate with IREngine WEB API.
 */
public class BomWebAPIS implements ConstValue, ConstValueInt {
	
	/**
	 * @brief get last error code.
	 * @return error code, ref: define error code.
	 */
	public static int getErrorCode() {
		// The shown methods set this only on failure and never clear it on success, so it is
		// meaningful only after a call returned null.
		return Global._lastError;
	}
	
	/**
	 * @brief get last error message.
	 * @return error message.
	 */
	public static String getErrorMsg() {
		return Global._lastErrorMsg;
	}

	/////////////////////
	// Basic API Getvalue
	/**
	 * @brief get current brand list.
	 * @param type Type ID.
	 * @param s offset of start.
	 * @param num max number.
	 * @param country which country suffix, if null use default country (check Locale).
	 * @param dbkey Optional brand keyword, not sent when null.
	 * @param forceDownload if true, will download data from server and replace cache, else use cache data if cache exist.
	 * @param progress object of IWebAPIProgress to callback progress and event.
	 * @return if error return null.
	 */
	public static BrandItem[] getBrandList(String type, int s, int num, String country, String dbkey, boolean forceDownload, IWebAPIProgress progress) {
		BrandItem[] list = null;
		if (country == null)
			country = util.VerifyCountry(Locale.getDefault().getCountry().toLowerCase(Locale.US));

		String act;
		if (dbkey != null)
			act = String.format("%s?type=%s&s=%d&num=%d&lang=%s&brand=%s", WebAPIUrl.URL_BRAND_API, type, s, num, country, Uri.encode(dbkey));
		else
			act = String.format("%s?type=%s&s=%d&num=%d&lang=%s", WebAPIUrl.URL_BRAND_API, type, s, num, country);

		// The cache file name is derived from the full query string, so each combination of type,
		// offset, count, country and keyword is cached separately.
		String filePath = IRXMLManage.BrandItemLocalPath(act);
		String url = WebAPIUrl.getURL(act, true);

		CreateResultWeb ret = fatchJsonData(url, filePath, forceDownload, progress);

		if (ret.error != 0) {
			Global.setError(ret.error, null);
		} else {
			JSONObject jobj = (JSONObject) ret.obj;
			try {
				JSONArray arr = jobj.getJSONArray("data");
				
				// An empty data array yields an empty array, not null; null means failure.
				list = new BrandItem[arr.length()];
				
				for (int i = 0; i < arr.length(); ++i) {
					JSONObject b = arr.getJSONObject(i);
					list[i] = new BrandItem(b.getString("BRAND_ID"),
											b.getString("BRAND"),
											b.getString("BRAND_EN"));
				}				
			} catch (JSONException e) {
				e.printStackTrace();
				Global.setError(8, null);
				// The partly filled array is dropped, so callers never see null entries.
				list = null;
			}
		}

		return list;
	}
	
	
	/**
	 * @brief get current brand list with weighting, the top number may be less than required.
	 * @param type Type ID.
	 * @param s offset of start.
	 * @param num max number.
	 * @param country which country suffix, if null use default country (check Locale).
	 * @param forceDownload if true, will download data from server and replace cache, else use cache data if cache exist.
	 * @param progress object of IWebAPIProgress to callback progress and event.
	 * @return if error return null.
	 */
	public static BrandItem[] getTopBrandList(String type, int s, int num, String country, boolean forceDownload, IWebAPIProgress progress) {
		BrandItem[] list = null;
		if (country == null)
			country = util.VerifyCountry(Locale.getDefault().getCountry().toLowerCase(Locale.US));

		String act;
		// weighting=1 makes the query string, and so the cache file, differ from getBrandList
		// called with the same arguments.
		act = String.format("%s?type=%s&s=%d&num=%d&lang=%s&weighting=1", WebAPIUrl.URL_BRAND_API, type, s, num, country);

		String filePath = IRXMLManage.BrandItemLocalPath(act);
		String url = WebAPIUrl.getURL(act, true);

		CreateResultWeb ret = fatchJsonData(url, filePath, forceDownload, progress);

		if (ret.error != 0) {
			Global.setError(ret.error, null);
		} else {
			JSONObject jobj = (JSONObject) ret.obj;
			try {
				JSONArray arr = jobj.getJSONArray("data");
				
				list = new BrandItem[arr.length()];
				
				for (int i = 0; i < arr.length(); ++i) {
					JSONObject b = arr.getJSONObject(i);
					list[i] = new BrandItem(b.getString("BRAND_ID"),
											b.getString("BRAND"),
											b.getString("BRAND_EN"));
				}				
			} catch (JSONException e) {
				e.printStackTrace();
				Global.setError(8, null);
				list = null;
			}
		}

		return list;
	}
	
	/**
	 * @brief get current model list.
	 * @param type Type ID.
	 * @param brand Brand ID.
	 * @param forceDownload if true, will download data from server and replace cache, else use cache data if cache exist.
	 * @param progress object of IWebAPIProgress to callback progress and event.
	 * @return if error return null.
	 */
	public static ModelItem[] getRemoteModelList(String type, String brand, boolean forceDownload, IWebAPIProgress progress) {
		ModelItem[] list = null;
				
		// type and brand are inserted unencoded, and the query string names the cache file.
		String act = String.format("%s?type=%s&brand=%s", WebAPIUrl.URL_MODEL_API, type, brand);

		String filePath = IRXMLManage.RemotItemLocalPath(act);
		
		String url = WebAPIUrl.getURL(act, true);

		CreateResultWeb ret = fatchJsonData(url, filePath, forceDownload, progress);

		if (ret.error != 0) {
			Global.setError(ret.error, null);
		} else {
			JSONObject jobj = (JSONObject) ret.obj;
			try {
				JSONArray arr = jobj.getJSONArray("data");
				
				list = new ModelItem[arr.length()];
				
				for (int i = 0; i < arr.length(); ++i) {
					JSONObject b = arr.getJSONObject(i);
					list[i] = new ModelItem(b.getString("MODEL"),
							b.getString("MACHINE_MODEL"),
							b.getString("CONUTRY"),
							b.getString("RELEASE_TIME"));
				}				
			} catch (JSONException e) {
				e.printStackTrace();
				Global.setError(8, null);
				list = null;
			}
		}

		return list;
	}

	/**
	 * @brief get the key list of each type, kept in memory after the first successful load.
	 * @param forceDownload if true, will download data from server and replace cache, else use cache data if cache exist.
	 * @param progress object of IWebAPIProgress to callback progress and event.
	 * @return map of type to key list, if error return null.
	 */
	public static HashMap<String, String[]> getSmartPickerKeyList(boolean forceDownload, IWebAPIProgress progress) {
		HashMap<String, String[]> map = null;
		
		// The in-memory map is reused only when not forced. A forced call always goes to the
		// server, even if a map is held.
		if (!forceDownload) {
			if (Global._smartPickerAllTypeKeys != null) {
				return Global._smartPickerAllTypeKeys;
			}
		}
		
		String act = WebAPIUrl.URL_KEY_LIST;

		String filePath = IRXMLManage.KeyListLocalPath(act);
		
		String urlStr = WebAPIUrl.getURL(act, true);
		
		FileFatchResult ret = null;
		try {
			URL url = new URL(urlStr);
			
			ret = fatchDataFromServer(url, filePath, forceDownload, progress);
			
			if (ret.error != 0) {
				Global.setError(ret.error, null);
				return map;
			}
			
			InputStream is = null;
			File jsonFile = new File(ret.path);
			String json;
			try {
				is = new FileInputStream(jsonFile);
				json = Utils.inputStreamToString(is);
			}
			catch (FileNotFoundException e) {
				e.printStackTrace();
				Global.setError(12, null);
				return map;
			}
			finally
			{
				if (is != null) {
					try {
						is.close();
					} catch (IOException e) {
						e.printStackTrace();
						Global.setError(500, null);
						return map;
					}					
				}
			}
				
			if (json == null) {
				Global.setError(8, null);
				// Deleting the cache file makes the next non-forced call download again; the same
				// holds for the deletes below.
				jsonFile.delete(); 
				return map;
			}
			
			JSONObject jobj;
			try {
				jobj = new JSONObject(json);
				
				boolean bSucc = jobj.getBoolean("status");
				if (!bSucc) {
					jsonFile.delete(); 
					Global.setError(9, null);
					return map;
				}
			}
			catch (JSONException e) {
				e.printStackTrace();
				jsonFile.delete(); 
				Global.setError(8, null);
				return map;
			}
				
			map = new HashMap<String, String[]>();
			try {
				JSONArray arr = jobj.getJSONArray("data");
				for (int i = 0 ; i < arr.length() ; ++i) {
					JSONObject objTmp = arr.getJSONObject(i);
					String key = objTmp.getString("type");
					JSONArray btArr = objTmp.getJSONArray("button_key");
					String[] btKey = new String[btArr.length()];
					for (int j = 0 ; j < btArr.length() ; ++j) {
						// optString yields an empty string for a null or missing entry instead of
						// throwing.
						btKey[j] = btArr.optString(j);
					}
					// A repeated type overwrites the earlier key list.
					map.put(key, btKey);
				}

				// The map is stored only after every entry parsed, so a failed call never replaces
				// an earlier map, although it returns null. Callers receive this same instance, so
				// changes they make show up in later non-forced calls.
				Global._smartPickerAllTypeKeys = map; 
				return map;
			}
			catch (JSONException e) {
				e.printStackTrace();
				jsonFile.delete(); 
				Global.setError(8, null);
				map = null;
			}
		} catch (MalformedURLException e) {
			Global.setError(500, null);
			return map;
		}
		
		return map;
	}
	
	/**
	 * @brief get current type list.
	 * @param country which country suffix, if null use default country (check Locale).
	 * @param forceDownload if true, will download data from server and replace cache, else use cache data if cache exist.
	 * @param progress object of IWebAPIProgress to callback progress and event.
	 */
	public static TypeItem[] getTypeList(String country, boolean forceDownload, IWebAPIProgress progress) {
		TypeItem[] types = null;
		
		if (country == null)
			country = util.VerifyCountry(Locale.getDefault().getCountry().toLowerCase(Locale.US));
			
		String act = String.format("%s?&lang=%s", WebAPIUrl.URL_CATEGORY_API, country);

		String filePath = IRXMLManage.TypeItemLocalPath(act);
		String url = WebAPIUrl.getURL(act, true);

		if (progress != null)
			progress.postLimit(-1);
		CreateResultWeb ret = fatchJsonData(url, filePath, forceDownload, progress);

		if (ret.error != 0) {
			Global.setError(ret.error, null);
		} else {
			JSONObject jobj = (JSONObject) ret.obj, arrObj;
			try {
				JSONArray arr = jobj.getJSONArray("data");
				
				types = new TypeItem[arr.length()];
				
				for (int i = 0; i < arr.length(); ++i) {
					arrObj = arr.getJSONObject(i);
					types[i] = new TypeItem(arrObj.getString("md_type_id"), arrObj.getString("md_name"), arrObj.getString("md_name_en"));
				}
			} catch (JSONException e) {
				Global.setError(8, null);
				types = null;
			}
		}
		
		return types;
	}
	
	/**
	 * @brief get current key name list.
	 * @param type Type ID.
	 * @param country which country suffix, if null use default country (check Locale).
	 * @param forceDownload if true, will download data from server and replace cache, else use cache data if cache exist.
	 * @param progress object of IWebAPIProgress to callback progress and event.
	 * @return return key list.
	 */
	public static KeyName[] getKeyName(String type, String country, boolean forceDownload, IWebAPIProgress progress) {
		KeyName[] keys = null;
		
		if (country == null)
			country = util.VerifyCountry(Locale.getDefault().getCountry().toLowerCase(Locale.US));

		if (type == null)
			type = "";

		String act = String.format("%s?type=%s&lang=%s", WebAPIUrl.URL_KEY_NAME_API, type, country);

		String filePath = IRXMLManage.RemotItemLocalPath(act);
		
		String url = WebAPIUrl.getURL(act, true);

		CreateResultWeb ret = fatchJsonData(url, filePath, forceDownload, progress);

		if (ret.error != 0) {
			Global.setError(ret.error, null);
		} else {
			JSONObject jobj = (JSONObject) ret.obj;
			try {
				JSONArray arr = jobj.getJSONArray("data");
				
				keys = new KeyName[arr.length()];
				
				for (int i = 0; i < arr.length(); ++i) {
					JSONObject b = arr.getJSONObject(i);
					keys[i] = new KeyName(b.getString("button_type"),
										  b.getString("button_key"),
										  b.getString("button_name"));
				}				
			} catch (JSONException e) {
				e.printStackTrace();
				Global.setError(8, null);
				keys = null;
			}
		}

		return keys;
	}

	
	/**
	 * @brief get voice serach result, get type, brand, key information.
	 * @param vstr voice input string.
	 * @param country which country suffix, if null use default country (check Locale).
	 * @param progress object of IWebAPIProgress to callback progress and event.
	 * @return return VoiceSearchResultItem object which contains the found type, brand and key, if error return null.
	 */
	public static VoiceSearchResultItem voiceSearch(String vstr, String country, IWebAPIProgress progress) {
		VoiceSearchResultItem results = null;
		if (country == null)
			country = util.VerifyCountry(Locale.getDefault().getCountry().toLowerCase(Locale.US));

		String act = String.format("%s?skey=%s&lang=%s", WebAPIUrl.URL_V_SEARCH_API, Uri.encode(vstr), country);

		String filePath = IRXMLManage.BrandItemLocalPath(act);
		String url = WebAPIUrl.getURL(act, true);

		// Always forced, so each query goes to the server and overwrites the file cached under
		// this query string.
		CreateResultWeb ret = fatchJsonData(url, filePath, true, progress);

		if (ret.error != 0) {
			Global.setError(ret.error, null);
		} else {
			JSONObject jobj = (JSONObject) ret.obj;
			try {
				JSONObject data = jobj.getJSONObject("data");

				TypeItem type = null;
				BrandItemEx brand = null;
				KeyItem key = null;
				
				// getBoolean succeeds when the field is a boolean (or the string true/false), and
				// type then stays null. Any other value throws and is read as an object. If the
				// field is missing, getJSONObject throws into the outer catch, so the whole result
				// is null with error 8.
				try {
					data.getBoolean("type");
				}
				catch (JSONException e) {
					JSONObject b = data.getJSONObject("type");
					type = new TypeItem(b.getString("md_type_id"), 
										b.getString("md_name"), 
										b.getString("md_name_en"));
				}
				
				// Same rule as for type: a boolean leaves brand null.
				try {
					data.getBoolean("brand");
				}
				catch (JSONException e) {
					JSONObject b = data.getJSONObject("brand");
					brand = new BrandItemEx(b.getString("make_id"), 
											b.getString("make_name"), 
											b.getString("make_name_en"),
											b.getString("make_type_id"));
				}
				
				// Same rule as for type: a boolean leaves key null.
				try {
					data.getBoolean("button");
				}
				catch (JSONException e) {
					JSONObject b = data.getJSONObject("button");
					key = new KeyItem(b.getString("button_key"), 
									  b.getString("button_name"), 
									  b.getString("button_name_en"));
				}
				
				results = new VoiceSearchResultItem(type, brand, key);
			} catch (JSONException e) {
				e.printStackTrace();
				Global.setError(8, null);
			}
		}

		return results;
	}

	/**
	 * @brief Downlaod AC IR format id list. 
	 * @param forceDownload if true, will download data from server and replace cache, else use cache data if cache exist.
	 * @param progress object of IWebAPIProgress to callback progress object.
	 * @return return IR format id list, if error return null.
	 */
	public static String[] getAllACFormatIDs(boolean forceDownload, IWebAPIProgress progress) {
		return getAllFormatIDs(forceDownload, true, progress);
	}

	/**
	 * @brief Downlaod TV IR format id list. 
	 * @param forceDownload if true, will download data from server and replace cache, else use cache data if cache exist.
	 * @param progress object of IWebAPIProgress to callback progress object.
	 * @return return IR format id list, if error return null.
	 */
	public static String[] getAllTVFormatIDs(boolean forceDownload, IWebAPIProgress progress) {
		return getAllFormatIDs(forceDownload, false, progress);
	}

	/**
	 * @brief get IR format id list(AC or TV). 
	 * @param forceDownload if true, will download data from server and replace cache, else use cache data if cache exist.
	 * @param isAc Set as true to get the format of AC, false to get the format of TV. 
	 * @param progress object of IWebAPIProgress to callback progress object.
	 * @return return IR format id list, if error return null.
	 */
	private static String[] getAllFormatIDs(boolean forceDownload, boolean isAc, IWebAPIProgress progress) {
		String[] ids = null;
		String url;
		try {
			JSONArray arr = null;
			String act = String.format("%s?ac=%d", WebAPIUrl.URL_FORMAT_API, isAc ? 1 : 0);

			url = WebAPIUrl.getURL(act, true);

			// Unlike the list methods, the cache path is derived from the full URL, not only the
			// query string.
			String filePath = IRXMLManage.RemotItemLocalPath(url);
			
			CreateResultWeb ret = fatchJsonData(url, filePath, forceDownload, progress);
			
			if (ret.error != 0) {
				Global.setError(ret.error, null);
			} else {
				JSONObject jobj = (JSONObject) ret.obj;
				arr = jobj.getJSONArray("data");
				ids = new String[arr.length()];
				
				for (int i = 0; i < arr.length(); ++i) {
					ids[i] = arr.getString(i);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();			
			Global.setError(8, null);
			ids = null;
		}
		return ids;
	}
	
	/**
	 * @brief get all AC XML format content. 
	 * @param forceDownload if true, will download data from server and replace cache, else use cache data if cache exist.
	 * @param progress object of IWebAPIProgress to callback progress and event.
	 * @return return all AC format dictionary, Key as format ID, Value as XML description, if error return null.
	 */
	public static Map<String, String> getAllACFormatContents(boolean forceDownload, IWebAPIProgress progress) {		
		return getAllFormatContents(forceDownload, true, progress);
	}

	/**
	 * @brief get all TV XML format content. 
	 * @param forceDownload if true, will download data from server and replace cache, else use cache data if cache exist.
	 * @param progress object of IWebAPIProgress to callback progress and event.
	 * @return return all TV format dictionary, Key as format ID, Value as XML description, if error return null.
	 */
	public static Map<String, String> getAllTVFormatContents(boolean forceDownload, IWebAPIProgress progress) {
		return getAllFormatContents(forceDownload, false, progress);
	}

	/**
	 * @brief get all XML format content, TV or AC. 
	 * @param forceDownload if true, will download data from server and replace cache, else use cache data if cache exist.
	 * @param isAc Set as true to get the format of AC, false to get the format of TV. 
	 * @param progress object of IWebAPIProgress to callback progress object.
	 * @return return all TV or AC format dictionary, Key as format ID, Value as XML description, if error return null.
	 */
	private static Map<String, String> getAllFormatContents(boolean forceDownload, boolean isAc, IWebAPIProgress progress) {
		Map<String, String> formats = null;
		String url;
		JSONArray arr = null;

		try {
			String act = String.format("%s?ac=%d", WebAPIUrl.URL_GET_ALL_FORMAT_CONTENT, isAc ? 1 : 0);

			url = WebAPIUrl.getURL(act, true);

			String filePath = IRXMLManage.RemotItemLocalPath(url);
		
			CreateResultWeb ret = fatchJsonData(url, filePath, forceDownload, progress);
			
			if (ret.error != 0) {
				Global.setError(ret.error, null);
			} else {
				JSONObject jobj = (JSONObject) ret.obj;
				arr = jobj.getJSONArray("data");
				
				formats = new HashMap<String, String>();
			
				for (int i = 0; i < arr.length(); ++i) {
					// A repeated ir_format keeps the last XML content.
					formats.put(((JSONObject)arr.get(i)).getString("ir_format"), ((JSONObject)arr.get(i)).getString("xmlcontent"));
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
			Global.setError(8, null);
			formats = null;
		}

		return formats;
	}

///////////////////////
//  Basic interface
	
	/**
	 * @brief download file from remote server.
	 * @param forceDownload if true, will download data from server and replace cache, else use cache data if cache exist.
	 * @param progress object of IWebAPIProgress to callback progress and event.
	 * @return return download result, fill in event code if error, or path if not.
	 */
	static protected FileFatchResult fatchDataFromServer(URL urlString, String localPath, boolean forceDownload, IWebAPIProgress progress) {
        // Error codes set here: 6 for a non-200 reply, 102 for cancel, 12 for any other failure
        // while downloading or closing.
        FileFatchResult r = new FileFatchResult();
		File tmpFile = new File(localPath);
		
		// The network is used only when forced or when no cache file exists. Otherwise the
		// existing file is handed back as is, whatever its content.
		if (forceDownload || !tmpFile.exists()) {			
			OutputStream output = null;
			InputStream input = null;
			HttpURLConnection urlConnection = null;
			boolean completed = false;
			try {
				urlConnection = (HttpURLConnection) urlString.openConnection();
				urlConnection.connect();
				
				// This leaves before the output file is opened. On a non-200 reply an existing
				// cache file at localPath stays unchanged, but the result carries error 6 and no
				// path.
				if(urlConnection.getResponseCode() != HttpURLConnection.HTTP_OK) {
					r.error = 6;
					return r;
				}
	
				input = urlConnection.getInputStream();
	
				output = new FileOutputStream(localPath);
	
				byte[] buffer = new byte[4096];
				int ret;
				while ((ret = input.read(buffer)) != -1) {
					if (progress != null) {
						// Cancel is checked once per chunk of up to 4096 bytes, and only when
						// progress is given. Leaving here keeps completed false, so the finally
						// block closes and deletes the partial file.
						if (progress.isCancelled()) {
							input.close();
							r.error = 102;
							return r;
						}
						
						progress.postProgress(-1);
					}
					
					output.write(buffer, 0, ret);
				}

				completed = true;
	        } catch (Exception e) {
	        	e.printStackTrace();
	            r.error = 12;
	        } finally {
	            if (input != null) {
	                try {
	                    input.close();
	                } catch (IOException e) {
	                    e.printStackTrace();
	                }
	            }
	            if (urlConnection != null)
	                urlConnection.disconnect();
	            if (output != null) {
	                try {
	                    output.close();
	                    // a partly written file is removed
	                    if (!completed)
	                    	tmpFile.delete();
	                } catch (IOException e) {
	                	e.printStackTrace();
	                    r.error = 12;
	                }
	            }

	        }

			// completed is false here only after an exception, so error then stays 12 and path
			// stays unset.
			if (completed) {
				r.path = localPath;
				r.error = 0;
			}
		}
		else {
			r.path = localPath;
			r.error = 0;
		}
		
		return r;
	}
	
	/**
	 * @brief download json file from remote server.
	 * @param forceDownload if true, will download data from server and replace cache, else use cache data if cache exist.
	 * @param progress object of IWebAPIProgress to callback progress and event.
	 * @return return download result object.
	 */
	static protected CreateResultWeb fatchJsonData(String urlStr, String filePath, boolean forceDownload, IWebAPIProgress progress) {
		URL url;
		
		try {
			url = new URL(urlStr);
		} catch (MalformedURLException e) {
			e.printStackTrace();
			// 500 marks a malformed URL, as in getSmartPickerKeyList.
			return new CreateResultWeb(500);
		}
		
		FileFatchResult ret = fatchDataFromServer(url, filePath, forceDownload, progress);
		
		if (ret.error != 0) {
			return new CreateResultWeb(ret.error);
		}
		
		InputStream is = null;
		File jsonFile = new File(filePath);
		String json;
		
		try {
			is = new FileInputStream(jsonFile);
			json = Utils.inputStreamToString(is);
		}
		catch (FileNotFoundException e) {
			e.printStackTrace();
			// This returns before bSucc is tested, so a file that cannot be opened is not deleted
			// here.
			return new CreateResultWeb(12);
		}
		finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
					// A return inside finally replaces whatever the try block produced, so a
					// failed close yields error 500 even after a good read.
					return new CreateResultWeb(500);
				}					
			}
		}

		JSONObject jobj;
		boolean bSucc = false;
		
		// Everything that can fail after the file is read sits inside this try. The finally below
		// therefore deletes the cached file for null text, status false and unparsable JSON alike,
		// so the next non-forced call downloads again instead of reusing bad data.
		try {
			if (json == null) {
				return new CreateResultWeb(8);
			}
			
			jobj = new JSONObject(json);
			// A missing or non-boolean status raises JSONException, which gives error 8 rather
			// than 9.
			bSucc = jobj.getBoolean("status");
			
			if (!bSucc) {
				// file format invalid, delete
				return new CreateResultWeb(9);
			} else {
				return new CreateResultWeb(jobj);
			}
		}
		catch (JSONException e) {
			e.printStackTrace();
			return new CreateResultWeb(8);
		}
		finally {
			// data invalid, delete data file
			if (!bSucc) {
				jsonFile.delete();
			}
		}
	}	
}

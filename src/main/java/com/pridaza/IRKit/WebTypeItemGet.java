/*
 * Turns the "data" array of a successful download into TypeItem objects built from each entry's
 * id, name and English name.
 */
package com.pridaza.IRKit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class WebTypeItemGet extends WebDownLoadTask
{
	WebTypeItemGet(IWebAPICallBack userIf) {
		super(userIf);
		
	}

	@Override
	CreateResultWeb afterDownLoad(JSONObject jObj) {
		try {
			JSONArray obj = jObj.getJSONArray("data");
			
			TypeItem[] items = new TypeItem[obj.length()];
			
			// One missing field or non-object entry fails the whole list with code 8; an empty
			// array yields a zero-length result.
			for (int i = 0; i < obj.length(); i++) {
				JSONObject item = obj.getJSONObject(i);
				items[i] = new TypeItem(item.getString("md_type_id"), item.getString("md_name"), item.getString("md_name_en"));
			}
			
			return new CreateResultWeb(items);
			
		} catch (JSONException e) {
			e.printStackTrace();
			return new CreateResultWeb(8);
		}	
	}
}

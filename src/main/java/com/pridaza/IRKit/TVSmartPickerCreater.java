/*
 * Builds a TV smart picker on a background task for the type and brand in params[0] and params[1].
 * It first makes sure the shared type-to-key map in Global is loaded, reloading it when getNew is
 * set. It then fetches the smart-picker remote XML and downloads and parses every IR format that
 * XML requires. Each remote is wrapped with those formats, and the remotes go to
 * TVSmartPicker.setupMe. Every failure returns a CreateResult holding a numeric code instead of a
 * picker.
 */
package com.pridaza.IRKit;

import com.pridaza.remote_nat.irdata.IRRemote;
import com.pridaza.remote_nat.irformat.IRFormat;
import com.pridaza.remote_nat.remote.IRTVRemote;
import com.pridaza.remote_nat.remotesets.IRTVRemoteSets;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParserException;

public class TVSmartPickerCreater extends FileDownLoadTask implements ConstValue, ConstValueInt {

	private boolean _getNew;
	/**
	 * Optional key ids passed to the XML fetch; when non-null and non-empty they also replace the
	 * type's key list from the shared map.
	 */
	private String[] _keyIdList;
	
	public TVSmartPickerCreater(IRemoteCreateCallBack callback, boolean getNew) {
		this(callback, null, getNew);
	}
	
	public TVSmartPickerCreater(IRemoteCreateCallBack callback, String[] keyIdList, boolean getNew) {
		super(callback);
		_getNew = getNew;
		_keyIdList = keyIdList;
	}

	@Override
	protected CreateResult doInBackground(String... params) {
		// Callers must pass at least two params or these reads throw. Type "2" is turned away with
		// code 3, the same code as an unknown type.
		String typeId = params[0];
		String brandId = params[1];
		if (typeId.equals("2")) {
			return new CreateResult(3);
		}
		
		//get smart picker key list
		if( Global._smartPickerAllTypeKeys == null ||		//check is already get the key list
			_getNew == true) {								//check user want use new XML file
			CreateResultWeb result = null;
			try {
				result = BomWebAPI.getSmartPickerKeyList(_getNew, this);
				if(result.error != 0) {
					return new CreateResult(result.error);
				}
				// The map is static and shared, so later tasks reuse it without a network call
				// until one runs with getNew set.
				Global._smartPickerAllTypeKeys = (HashMap<String,String[]>) result.obj;
			} catch (MalformedURLException e) {
				e.printStackTrace();
				return new CreateResult(500);
			}
		}
		
		//get key for this type
		String[] tvSmartPickerKeys = Global._smartPickerAllTypeKeys.get(typeId);
		if(tvSmartPickerKeys == null) {			//check type is in smart picker list or not
			return new CreateResult(3);
		}

		FileFatchResult xmlResult;
		try {
			xmlResult = IRXMLManage.fatchTVSmartPickerXML(typeId, brandId, _keyIdList, _getNew, this);
		} catch (MalformedURLException e) {
			return new CreateResult(500);
		}
		
		if(xmlResult.error != 0) {
			return new CreateResult(xmlResult.error);
		}
		
		IRTVRemoteSets loadedRemoteSets;
		try {
			loadedRemoteSets = new IRTVRemoteSets();
			// The flag is true when the API version is 3 or higher, which the "/v4/" base
			// currently gives.
			loadedRemoteSets.loadFile(xmlResult.path, (WebAPIUrl.RemoteAPIVersion() >= 3));
		} catch (XmlPullParserException e) {
			e.printStackTrace();
			return new CreateResult(7);
		}
		
		//get all need format
		ArrayList<String> allNeedFormatIDList = loadedRemoteSets.getRequiredIRFormatIds();
		//download all need format
		IRFormat[] loadedFormatSets = new IRFormat[allNeedFormatIDList.size()];
		// Fills loadedFormatSets in the same order as the required id list.
		int count = 0;
		for(String formatId: allNeedFormatIDList){
			try {
				xmlResult = IRXMLManage.fatchIRFormatFromServer(formatId, _getNew, this);
				if (xmlResult.error != 0) {
					return new CreateResult(xmlResult.error);
				}
				IRFormat newFormat = new IRFormat();
				newFormat.loadFile(xmlResult.path, (WebAPIUrl.RemoteAPIVersion() >= 3));
				loadedFormatSets[count] = newFormat;
			}catch(IOException e){
				return new CreateResult(12);
			}catch(XmlPullParserException e){
				e.printStackTrace();
				(new File(xmlResult.path)).delete();
				return new CreateResult(7);
			}
			
			count++;
			// Cancellation is only checked after a format has been fully fetched and parsed, so an
			// in-flight download is not interrupted.
			if(isCancelled())
			{
				return new CreateResult(102);
			}
		}
		
		ArrayList<IRRemote> alIRRemote = loadedRemoteSets.getAll();
		
		IRTVRemote[] _remoteSets = new IRTVRemote[alIRRemote.size()];
		
		// Every remote receives the same full list of downloaded formats.
		ArrayList<IRFormat> alFormat = new ArrayList<IRFormat>(Arrays.asList(loadedFormatSets));
		
		int tempIndex = 0;
		for (IRRemote r : alIRRemote) {
			_remoteSets[tempIndex] = new IRTVRemote(r, alFormat);
			tempIndex++;
		}
		
		TVSmartPicker tempSmartPicker = new TVSmartPicker(typeId, brandId);
		String[] keyIdList = tvSmartPickerKeys;
		
		// For example, a caller list {"a","b"} overrides the map's keys for this type, while null
		// or an empty array falls back to the map's list.
		if(_keyIdList != null && _keyIdList.length > 0) {
			keyIdList = _keyIdList;
		}
		// A false result from setupMe is reported as code 500.
		if(tempSmartPicker.setupMe(_remoteSets, keyIdList)) {
			return new CreateResult(tempSmartPicker);
		}
		else {
			return new CreateResult(500);
		}
	}

}

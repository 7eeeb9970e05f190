/*
 * Static entry point that loads the IR_JNI native library and builds the object models from XML
 * streams. The static block loads the library before anything else, then creates one throwaway
 * instance of each wrapper class so their native setup runs at once; SetupJNI does nothing, so
 * calling it only triggers that class initialization.
 */
package com.pridaza.remote_nat.api;

import com.pridaza.remote_nat.ac.api.StoreData;
import com.pridaza.remote_nat.ac.matcher.ACMatcher;
import com.pridaza.remote_nat.converter.IRCompressData;
import com.pridaza.remote_nat.converter.IRUartCmd;
import com.pridaza.remote_nat.converter.IRUncompressData;
import com.pridaza.remote_nat.ir_reader.FormatMatcher;
import com.pridaza.remote_nat.irdata.IRRemote;
import com.pridaza.remote_nat.irformat.IRFormat;
import com.pridaza.remote_nat.picker.IRPicker;
import com.pridaza.remote_nat.picker.IRPickerKey;
import com.pridaza.remote_nat.picker.IRPickerKeySet;
import com.pridaza.remote_nat.remote.IRTVKey;
import com.pridaza.remote_nat.remote.IRTVRemote;
import com.pridaza.remote_nat.remotesets.IRTVRemoteSets;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParserException;

public class IRRemoteAPI {
	
	static {
		System.loadLibrary("IR_JNI");
		
		new IRRemote();
		new IRFormat();
		new IRPicker();
		new IRPickerKey();
		new IRPickerKeySet();
		new IRTVKey();
		new IRTVRemote();
		new IRTVRemoteSets();
		new StoreData();
		new FormatMatcher();
		// The ACMatcher, FormatMatcher and converter constructors throw when native construction
		// fails, which would make this class fail to initialize.
		new ACMatcher();
		new IRUartCmd();
		new IRCompressData();
		new IRUncompressData();
	}
	
	public static void SetupJNI(){
		return;
	}
	
	public static IRRemote readIRDataXML(InputStream is) throws IOException, XmlPullParserException {
		IRRemote remote = new IRRemote();
		remote.load(is);		
		return remote;
	}

	public static IRFormat readIRFormatXML(InputStream is) throws IOException, XmlPullParserException {
		IRFormat format = new IRFormat();
		format.load(is);
		return format;
	}

	public static IRTVRemoteSets readIRRemoteSetsXML(InputStream is) throws IOException, XmlPullParserException {
		IRTVRemoteSets rs = new IRTVRemoteSets();
		rs.load(is);
		return rs;
	}
	
	public static ArrayList<String> getRequiredIRFormatList(InputStream is){
		IRRemote remote = new IRRemote();
		try {
			remote.load(is);
			return remote.getRequiredIRFormatIds();
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
				
		// Parse or read errors are printed and become a null return, unlike the other readers,
		// which pass them to the caller.
		return null;
	}

}

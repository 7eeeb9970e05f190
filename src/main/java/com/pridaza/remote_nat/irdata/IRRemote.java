package com.pridaza.remote_nat.irdata;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;

import org.xmlpull.v1.XmlPullParserException;

/**
 * Java wrapper over a native remote object; natInit in the static block runs once, before any
 * native call on this class.
 */
public class IRRemote implements Serializable {
	private static final long serialVersionUID = 157752991491507247L;
	
	private int mNativeContext = 0;
	private final native boolean nativeConstruct();
	private final native boolean loadXmlFile(byte[] buffer);
	private final native boolean loadXmlFile2(String fileName, boolean bResource);
	private final native void nativeFinalize();	
	private native String[] natGetAllKeyIDs();
	private native String[] natRequiredIRFormatIds();
	public native String getID();
	public native String[] getModels();
	public native String getMaker();
	
	public IRRemote() {
		if (!nativeConstruct())
			throw new RuntimeException("can't creat native Obj");
	}
	
	/**
	 * Skips nativeConstruct, so no native object is created here and mNativeContext stays 0.
	 */
	public IRRemote(Object IRRemoteThis) 
	{
	    mNativeContext = 0;
	}
	
	public enum RemoteCategory { TV, AC, UNKNOWN }
	
	private static final native void natInit();
	static {
		natInit();
	}
		
    /**
     * Native memory is released only when the garbage collector finalizes this object.
     */
    protected void finalize() {
    	nativeFinalize();
    }
	
	
	
	public RemoteCategory getCategory() {
		return RemoteCategory.TV;
	}
	
	/**
	 * Builds a new list on each call, so callers may change it without affecting the remote.
	 */
	public ArrayList<String> getAllKeyIDs() {		
		String[] r = natGetAllKeyIDs();
		ArrayList<String> keyIds = new ArrayList<String>();
		for (String keyId : r) {
			keyIds.add(keyId);
		}
		return keyIds;
	}
	
	public ArrayList<String> getRequiredIRFormatIds() {		
		String[] r = natRequiredIRFormatIds();
		ArrayList<String> ids = new ArrayList<String>();
		for (String id : r) {
			ids.add(id);
		}
		return ids;
	}
	
	/**
	 * Loads and parses the remote xml data stream.
	 * @param stream - InputStream for reading from source.
	 * @throws IOException - if there's any error while reading from the stream.
	 * @throws XmlPullParserException - if there's any error while paring xml data.
	 */
	public void load(InputStream stream) throws IOException, XmlPullParserException
	{
		// 1. read all data
		@SuppressWarnings("rawtypes")
		ArrayList dataList = new ArrayList();
		byte[] readBuf = new byte[1024];
		int r = 0;
		int total = 0;
		// An empty stream fails here with IOException, before the native parser ever sees zero
		// bytes.
		r = stream.read(readBuf);
		if (r == -1) {
			throw new IOException("xml read error: no data in stream");
		}
		while (r != -1) {
			// keep only the bytes actually read, reads may return partial chunks
			dataList.add(Arrays.copyOf(readBuf, r));
			readBuf = new byte[1024];
			total = total + r;
			r = stream.read(readBuf);
		}
		// Chunks were trimmed to their read count, so they sum exactly to total; e.g. reads of
		// 1024, 1024 and 452 give 2500. The stream is left open for the caller.
		byte[] readData = new byte[total];
		int start = 0;
		for (Object d : dataList) {
			byte[] d1 = (byte[])d;			
			for (byte b : d1) {
				readData[start] = b;
				start++;
				if (start>=total) break;
			}
		}
		// 2. load remote
		if (!loadXmlFile(readData))
			throw new XmlPullParserException("xml parse error");
	}
	
	/**
	 * Loads and parses the remote xml data file.
	 * @param fileName - full path file name of the remote.
	 * @param bResource - true for resource file.
	 * @throws XmlPullParserException - if there's any error while parsing xml data.
	 */
	public void loadFile(String fileName, boolean bResource) throws XmlPullParserException 
	{
		if (!loadXmlFile2(fileName, bResource))
			throw new XmlPullParserException("xml parse error");
	}

}

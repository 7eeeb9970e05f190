/*
 * Holds a native remote-data object loaded from XML, either from an InputStream read fully into
 * one byte array or from a file path, and then queried for its name info and ID. A false result
 * from either native loader surfaces as XmlPullParserException. The no-argument constructor
 * creates the native object and finalize releases it.
 */
package com.pridaza.remote_nat.ac.irdata;

import com.pridaza.remote_nat.ac.api.ACRemoteInfo;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;

import org.xmlpull.v1.XmlPullParserException;

public class ACRemoteData {
	private int mNativeContext = 0;
	
	static {
		natInit();
	}
		
	private final static native void natInit();
	
	public ACRemoteData() {
		if (!nativeConstruct())
			throw new RuntimeException("can't creat native Obj of ACRemoteData");
	}

	public ACRemoteData(Object o) {
		// This constructor skips native construction and leaves the handle at 0.
		mNativeContext = 0;
	}

	private final native boolean nativeConstruct();
	private final native void nativeFinalize();
	@Override
	protected void finalize() {
		nativeFinalize();
	}
	
	private final native boolean natLoadXmlBuffer(byte[] b);
	public void load(InputStream is) throws IOException, XmlPullParserException {

		byte[] buffer;
		int readlen;
		int countallsize = 0;
		ArrayList<byte[]> arr = new ArrayList<byte[]>();		
		
		buffer =  new byte[1024];
		// An empty stream is rejected before any parsing is attempted.
		readlen = is.read(buffer);
		if(readlen==-1)
			throw new IOException("xml read error: no data in stream");				
		
		while(readlen!= -1){
			// keep only the bytes actually read
			arr.add(Arrays.copyOf(buffer, readlen));

			// The running total sizes the final array; for example, reads of 1024 and 300 bytes
			// give a total of 1324.
			countallsize += readlen;
			buffer = new byte[1024];
			readlen = is.read(buffer);
		}
		
		
		byte[] data = new byte[countallsize];
		int i=0;
		// The chunks are concatenated in the order they were read, which rebuilds the stream's
		// bytes in order.
		for( byte[] b : arr){
			for(byte bb : b){
				data[i] = bb;
				i++;
				if( i>=countallsize )
					break;
			}
		}
		
		// The whole document goes to the native parser in one call.
		boolean bret =  natLoadXmlBuffer(data);
		if(bret==false)
			throw new XmlPullParserException("xml parse error");		
		
	}
	
	private final native boolean loadXmlFile2(String path, boolean issinglebrand);
	public void loadFile(String path, boolean issinglebrand) throws XmlPullParserException{

		// issinglebrand is passed through unchanged to the native loader.
		boolean bret =  loadXmlFile2(path,issinglebrand);
		if(bret==false)
			throw new XmlPullParserException("xml parse error");
		
		return;
		
	}
	
	private final native ACRemoteInfo natGetACName();
	public ACRemoteInfo getACName() {
		return natGetACName();
	}
	
	private native String natGetID();
	public String getID() {
		return natGetID();
	}
}

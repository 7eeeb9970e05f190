package com.pridaza.remote_nat.irformat;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;

import org.xmlpull.v1.XmlPullParserException;

/**
 * Java wrapper over a native IR format object; natInit in the static block runs once, before any
 * native call on this class.
 */
public class IRFormat implements Serializable {
	private static final long serialVersionUID = 1011290691718667149L;
	private int mNativeContext = 0;	
	private final native boolean nativeConstruct();
	private final native boolean loadXmlFile(byte[] buffer);	
	private final native boolean loadXmlFile2(String fileName, boolean bResource);
	private native String natGetFormatID();
	private native int natGetCarrierFrequency();
	private native boolean natHasRepeatFrame();
	private native boolean natHasReleaseFrame();
	private final native void nativeFinalize();
	
	public IRFormat() {
		if (!nativeConstruct())
			throw new RuntimeException("can't creat native Obj");
	}
	
	/**
	 * Skips nativeConstruct, so mNativeContext stays 0 and no native object is created.
	 */
	public IRFormat(Object SdkIRFormat) 
	{
		mNativeContext = 0;    		
	}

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
	
	public String getFormatID() {
		return natGetFormatID();
	}
	
	public int getCarrierFrequency() {
		return natGetCarrierFrequency();		
	}
	
	public boolean hasRepeatFrame() {
		return natHasRepeatFrame();		
	}
	
	public boolean hasReleaseFrame() {
		return natHasReleaseFrame();	
	}

	/**
	 * Loads and parses the ir format xml data stream.
	 * @param stream - InputStream for reading from source.
	 * @throws IOException - if there's any error while reading from the stream.
	 * @throws XmlPullParserException - if there's any error while paring xml data.
	 */
	public void load(InputStream stream) throws IOException, XmlPullParserException
	{
		// 1. read all data
		@SuppressWarnings("rawtypes")
		ArrayList dataList = new ArrayList ();
		byte[] readBuf = new byte[1024];
		int r = 0;
		int total = 0;
		// An empty stream fails here with IOException instead of reaching the parser.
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
		// Each chunk holds exactly its read count, so the chunks fill readData with no gap or
		// overflow. The stream is left open for the caller.
		byte[] readData = new byte[total];
		int start = 0;
		for (Object d : dataList) {
			byte[] d1 = (byte[])d;			
			for (byte b : d1) {
				readData[start] = b;
				start++;
				// Only ends the inner loop; it fires on the last byte of the last chunk, so
				// nothing is skipped.
				if (start>=total) break;
			}
		}
		// 2. load ir format
		if (!loadXmlFile(readData)) {
			throw new XmlPullParserException("xml parse error");
		}
	}
	
	
	
	
	/**
	 * Loads and parses the ir format xml data file.
	 * @param fileName - full path file name of the ir format.
	 * @param bResource - true for resource file.
	 * @throws XmlPullParserException - if there's any error while parsing xml data.
	 */
	public void loadFile(String fileName, boolean bResource) throws XmlPullParserException 
	{		
		if (!loadXmlFile2(fileName, bResource))
			throw new XmlPullParserException("xml parse error");
	}
}

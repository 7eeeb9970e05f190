package com.pridaza.remote_nat.remotesets;

import com.pridaza.remote_nat.irdata.IRRemote;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParserException;

/**
 * 
 * This is an <code>IRTVRemote</code> sets that wrapped a sets of IR TV remote control.
 * 
 */
public class IRTVRemoteSets implements Serializable{
	/**
	 * Streams written with this value stop deserializing if it changes.
	 */
	private static final long serialVersionUID = -8700210945780823266L;

	private ArrayList<IRRemote> fRemoteSets = null;
	// Handle of the native object, managed by the native side.
	private int mNativeContext;

	/**
	 * Create an empty TV remote sets backed by a native object.
	 */	
	public IRTVRemoteSets(){
		mNativeContext = 0;
		if( !nativeConstruct() ) 
			throw new RuntimeException("can't creat native Obj");
	}
	
	private final native boolean nativeConstruct();
	private final native void nativeFinalize();
	private native String natGetBrandName();
	private native String[] natGetKeyIDs();
	private native IRRemote[] natGetRemote();
	private native String[] natGetRequiredIRFormatIds();
    private native boolean loadXmlFile( byte[] fileBuffer );
    private native boolean loadXmlFile2( String fileName, boolean asset );

    @Override protected void finalize() { 
    	nativeFinalize(); 
    }
	
    private static final native void natInit(); 
	static {
        natInit();	
    }

	private void getAllRemote(){
		// Each call rebuilds the list from the most recently loaded file.
		fRemoteSets = null;
		if( fRemoteSets == null){
    		
			IRRemote[] remoteArray = natGetRemote();
    		
    		// Leaves fRemoteSets null, so getAll returns null and getRemoteCount returns 0.
    		if( remoteArray == null ) {
    			fRemoteSets = null;
    			return;
    		} else {
    			fRemoteSets = new ArrayList<IRRemote>();
    			
    			for( int i=0; i<remoteArray.length; ++i )
    				fRemoteSets.add( remoteArray[i] );
    		}
		}
	}
	
	/**
	 * Get all remotes in a array list.
	 */	
	public ArrayList<IRRemote> getAll(){
		// Null until load or loadFile succeeds and the native side returns remotes.
		return fRemoteSets;
	}	
	
	public String getBrandName(){
		return natGetBrandName();
	}
	
	public String[] getKeyIDs(){
		return natGetKeyIDs();
	}
	
	/**
	 * To get the number of remotes.
	 */
	public int getRemoteCount(){
		if( fRemoteSets == null)
			return 0;
		else
			return fRemoteSets.size();
	}
	
	public ArrayList<String> getRequiredIRFormatIds() {
		String[] strArray = natGetRequiredIRFormatIds();
		ArrayList<String> listIdStr = new ArrayList<String>();
		
		// A null native array throws NullPointerException; an empty one gives an empty list.
		for(String str : strArray){
			listIdStr.add(str);
		}
		
		return listIdStr;
	}
	
    /**
	 * Beware that this function will read the whole file in a time. <br>
	 * This will take more memory .
	 * @throws XmlPullParserException 
	 * @throws IOException 
	 */
	public void load(InputStream ins) throws IOException, XmlPullParserException {
		byte[] buffer = new byte[1024];
		int i;
		
		ArrayList<byte[]> listBuffer = new ArrayList<byte[]>();
		ArrayList<Integer> listLength = new ArrayList<Integer>();
		int totalSize = 0;
		
		i = ins.read(buffer);
		
		// An empty stream is rejected before anything is parsed.
		if( i == -1 ){
			throw new IOException( "xml read error: no data in stream" );
		}
		
		while( i != -1 ){
			// Each chunk is stored with its own read length because a read may fill fewer than
			// 1024 bytes; a new buffer per read keeps stored chunks from being overwritten.
			listBuffer.add(buffer);
			listLength.add(i);
			totalSize += i;
			buffer = new byte[1024];
			i = ins.read(buffer);
		}
		
		// Reads of 1024, 1024 and 300 bytes give totalSize 2348.
		byte[] fileBuffer = new byte[totalSize];
		
		i = 0;
		
		for( int n = 0; n < listBuffer.size(); n++ ){
			byte[] buf = listBuffer.get(n);
			int length = listLength.get(n);
			for( int j = 0; j < length; j++ ){
				fileBuffer[i++] = buf[j];
			}
		}
		
		// getAllRemote runs only after the native parse succeeds.
		if( !loadXmlFile( fileBuffer ) )
			throw new XmlPullParserException("xml parse error");
		
		getAllRemote();
	}
	
	public void loadFile( String fileName, boolean fromAsset ) throws XmlPullParserException{
		
		if( !loadXmlFile2( fileName, fromAsset ) )
			throw new XmlPullParserException("xml parse error");
		getAllRemote();
	}
}

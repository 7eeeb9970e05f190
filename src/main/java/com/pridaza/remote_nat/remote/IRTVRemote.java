/*
 * Wraps a native remote built from an IRRemote and its IRFormat list, and answers per-key queries:
 * supported keys, carrier frequency, IR format, timing data, and whether a key has repeat or
 * release frames. Each constructor must create the native object first. The two-argument
 * constructor then hands the formats to natInitThis as an array and keeps the model ID and models
 * on the Java side. The per-key queries pass the key ID straight to native methods.
 */
package com.pridaza.remote_nat.remote;

import com.pridaza.remote_nat.irdata.IRRemote;
import com.pridaza.remote_nat.irformat.IRFormat;

import java.util.ArrayList;

public class IRTVRemote {
	static public int KEY_TYPE_NORMAL = 0;
	static public int KEY_TYPE_REPEAT = 1;
	static public int KEY_TYPE_RELEASE = 2;
	
	private ArrayList<IRFormat> fIrFormatList = null;
	
	private String _modelId;
	private String[] _machineModels;
	// Handle of the native object, managed by the native side.
	private int mNativeContext;
	private ArrayList<IRTVKey> fAllkeys  = null;
	
	private static final native void natInit();
	
	static {
        natInit();	
    }
	
	/**
	 * No IRRemote is supplied here, so natInitThis is not called and getModelId and
	 * getMachineModels return null for this instance.
	 */
	public IRTVRemote() {
		mNativeContext = 0;
		
		if( !nativeConstruct() ) 
			throw new RuntimeException("can't creat native Obj");
		
		fIrFormatList = null;
	}
	
	public IRTVRemote(IRRemote irBaseRemote, ArrayList<IRFormat> listFormat){
		
		mNativeContext = 0;
		
		if( !nativeConstruct() ) 
			throw new RuntimeException("can't creat native Obj");
		
		
		// natInitThis takes an array, so the list is copied; sizing the array to listFormat.size()
		// lets toArray fill it in place.
		IRFormat[] irFormatArray = new IRFormat[listFormat.size()];
		listFormat.toArray(irFormatArray);
		_modelId = irBaseRemote.getID();
		_machineModels = irBaseRemote.getModels();
		// The model ID and models are already stored, but a failed init throws, so the caller
		// never receives the partly set-up object.
		if( !natInitThis(irBaseRemote, irFormatArray) )
			throw new RuntimeException("can't init native Obj");
		
		fIrFormatList = listFormat;
		
	}
	
	private final native boolean nativeConstruct();
	private final native void nativeFinalize();
    @Override protected void finalize() { 
    	nativeFinalize(); 
    }
	
    private final native IRTVKey[] natGetAllSupportKeys();
	private final native int natGetCarrierFrequencyByKeyId(String id);
	private final native IRFormat natGetIRFormatByKeyId(String id);
	private final native boolean natInitThis(IRRemote irBaseRemote, IRFormat[] irFormatArray);
	private final native int[] natGetGeneralKeyDataArrayByKeyID(String id, int type);
	
    public ArrayList<IRTVKey> getAllSupportedKeys(){
		ArrayList<IRTVKey> list;
		// When fAllkeys is null, the native key array is copied into a new ArrayList and that list
		// is returned.
		if( fAllkeys == null ) {
			IRTVKey[] allKey = natGetAllSupportKeys();
			list = new ArrayList<IRTVKey>();
		
			for( IRTVKey key : allKey ) 
				list.add(key);
			
			return list;
		}
		
		return fAllkeys;
	}
	
	public int getCarrierFrequencyByKeyID( String keyID ){
		// The native value goes through getConvertedCarrierFrequency, which returns it unchanged.
		int originalValue = natGetCarrierFrequencyByKeyId(keyID);
		return getConvertedCarrierFrequency(originalValue);
	}
	
	private int getConvertedCarrierFrequency( int originalValue ) {
		return originalValue;
	}
	
	public IRFormat getFormatByKeyID(String keyID){
		return natGetIRFormatByKeyId(keyID);
	}
	
	public int[] getKeyDataArrayByKeyID( String keyID, int type ){
		return getGeneralKeyDataArrayByKeyID(keyID, type);
	}
	
	private int[] getPridazaDataArrayByKeyID( String keyID, int type ){
		
		return null;
	}
	
	private int[] getGeneralKeyDataArrayByKeyID( String keyID, int type ){
		return natGetGeneralKeyDataArrayByKeyID(keyID, type);
	}

	private int[] getHTCDataArrayByKeyID( String keyID, int type ){
		int[] data = getGeneralKeyDataArrayByKeyID(keyID, type );
		
		if( data.length != 0 ){
			int frequency = getConvertedCarrierFrequency( getCarrierFrequencyByKeyID( keyID ) );
				
			// Convert durations in microseconds to carrier cycle counts
			for( int i=0; i<data.length; i++) {
				double v = (double)data[i] * (double)frequency/(double)1000000.0;
				data[i] =  ((int)Math.round(v));
				
				if(data[i] == 0)
					data[i] = 1;
			}
			
			return data;
		}
		
		return data;	
	}
	
	private IRFormat getIRFormatByKeyId(String keyID){
		return natGetIRFormatByKeyId(keyID);
	}
	
	public String[] getMachineModels(){
		return _machineModels;
	}
	
	public String getModelId(){
		return _modelId;
	}
	
	/**
	 * Returns false, rather than throwing, when no format is found for the key.
	 */
	public boolean hasReleaseFrame(String keyID){
		IRFormat irformat = getIRFormatByKeyId(keyID);
		
		if( irformat == null )
			return false;
		
		return irformat.hasReleaseFrame();
	}
	
	/**
	 * Same null guard as hasReleaseFrame, applied to repeat frames.
	 */
	public boolean hasRepeatFrame(String keyID){
		IRFormat irformat = getIRFormatByKeyId(keyID);
		
		if( irformat == null )
			return false;
		
		return irformat.hasRepeatFrame();
	}
}

/*
 * Wraps one native IR key object. The no-argument constructor must create the native counterpart,
 * the static block runs natInit once when the class loads, and finalize releases the native side.
 * Each getter forwards to a native call that reads the key's custom code, that code's bit count,
 * its key codes and its name.
 */
package com.pridaza.remote_nat.remote;

public class IRTVKey {
	// Handle of the native object, managed by the native side.
	private int mNativeContext;
	
	public IRTVKey() {
		mNativeContext = 0;
		if( !nativeConstruct() ) 
			throw new RuntimeException("can't creat native Obj");
	}

	public IRTVKey(Object p){
		
	}
	
	private static final native void natInit();    
    
	static {
        natInit();	
    }
	
	private final native boolean nativeConstruct();
	private final native void nativeFinalize();
    @Override protected void finalize() { 
    	nativeFinalize(); 
    }
    
    private native int natGetCustomCode();
    private native int natGetCustomCodeBitCount();
    private native int natGetKeyCode(boolean bCustomCodeFlag);
    private native int natGetKeyCodeCount();
    private native String natGetKeyName();
    

    
	public int getCustomCode() {
		return natGetCustomCode(); 
	}
	
	public int getCustomCodeBitCount() {
		return natGetCustomCodeBitCount(); 
	}
    
	/**
	 * Unboxes the flag before the native call, so a null argument throws NullPointerException.
	 */
	public int getKeyCode(Boolean bCustomCodeFlag) {
		return natGetKeyCode(bCustomCodeFlag.booleanValue()); 
	}
	
	public int getKeyCodeCount() {
		return natGetKeyCodeCount();
	}
	
	public String getKeyName() {
		return natGetKeyName();
	}
	
}

/*
 * Wraps a native matcher: the static block runs natInit once when the class loads, the constructor
 * builds the native object, formats are added by path, and each match call stores its native
 * result in matchFormat for getMatchFormat.
 */
package com.pridaza.remote_nat.ac.matcher;

public class ACMatcher {
	
	private long mNativeContext = 0;
	
	private String matchFormat;

    	public ACMatcher() {
    	// A false result from native construction throws, so this constructor only completes with
    	// a native object in place.
    	if( !nativeConstruct()) {
    		throw new RuntimeException("can't creat native Obj of ACMatcher");
    	}
    }

	// creates an instance without a native object
	public ACMatcher(Object o) {
		mNativeContext = 0;
	}

    private static final native void  natInit();
    
	private final native boolean nativeConstruct();
	
	private final native boolean natAddIRFormat(String xmlPath, boolean format1);
	
	private final native int natGetAllIRFormatCount();
	
	private final native String natMatch(byte ir[]);
	
	private final native String natMatch(int ir[], int len);
	
	private final native void nativeFinalize();

    static
    {
        natInit();
    }

	public boolean addFormatByPath(String xmlPath) {
		return natAddIRFormat(xmlPath, true);
	}
	
	@Override
	protected void finalize() {
		nativeFinalize();
	}
	
	public int getAllIRFormatCount() {
		return natGetAllIRFormatCount();
	}
	
	public String getMatchFormat() {
		return matchFormat;
	}
	
	public String match(byte ir[]) {
		// Replaces the stored result on every call, so getMatchFormat reflects only the latest
		// match from either overload.
		matchFormat = natMatch(ir);
		return matchFormat;
	}
	
	public String match(int data[], int len) {
		matchFormat = natMatch(data, len);
		return matchFormat;
	}

	public static void TestCode(){
	}


	static final native void natTT();

};

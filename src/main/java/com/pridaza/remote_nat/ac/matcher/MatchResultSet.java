/*
 * Reads match results out of a native result set one index at a time; getResult copies the format
 * id and every data block of an entry into plain Java holders, each block labelled KEY_CODE.
 */
package com.pridaza.remote_nat.ac.matcher;

public class MatchResultSet {
	private long mNativeContext = 0;

    private static final native void  natInit();
    
	private final native int natGetTotalMatchCount();
	private native int natGetDataBlockCount(int resultIndex);
	private native String natGetFormatId(int resultIndex);
	private native int natGetDataBlockBit(int resultIndex, int dataBlockIndex);
	private native int[] natGetDataBlock(int resultIndex, int dataBlockIndex);
	
	private final native boolean nativeConstruct();
	private final native void nativeFinalize();
	
    static
    {
        natInit();
    }

    MatchResultSet() {
	if( !nativeConstruct()) {
	    throw new RuntimeException("can't creat native Obj of MatchResultSet");
	}
    }

	// creates an instance without a native object
	public MatchResultSet(Object o) {
		mNativeContext = 0;
	}
	
	@Override
	protected void finalize() {
		nativeFinalize();
	}
	
	int getTotalMatchCount() {
		return natGetTotalMatchCount();
	}
	
	MatchResult getResult(int resultIndex) {
		// Indexes at or past the native total yield null; the total is re-read from native code on
		// each call.
		if( resultIndex >= natGetTotalMatchCount()) {
			return null;
		}
		
		MatchResult mr = new MatchResult();
		int dataBlockCount = natGetDataBlockCount(resultIndex);
		mr.formatId = natGetFormatId(resultIndex);
		// Sized by the native block count first, then filled in index order with each block's bit
		// count and data.
		mr.dataBlock = new DataBlock[dataBlockCount];
		for( int i=0; i<dataBlockCount; i++) {
			DataBlock db = new DataBlock();
			db.name = "KEY_CODE";
			db.bitCount = natGetDataBlockBit(resultIndex, i);
			db.data = natGetDataBlock(resultIndex, i);
			mr.dataBlock[i] = db;
		}
		
		return mr;
	}
}

/*
 * Matches captured learning data against formats registered with a native matcher. Formats are
 * added first through addFormatByPath, then match hands the raw bytes to native code, which holds
 * the outcome; getBestMatches and getPossibleMatches read that stored outcome afterwards, one
 * FormatMatchResult per index, so they reflect the latest match call on this instance.
 */
package com.pridaza.remote_nat.ir_reader;

import java.util.ArrayList;

public class FormatMatcher {
	private static final String LOG_TAG = "remote_nat.ir_reader.FormatMatcher"; 
	private long mNativeClass = 0;
	
	
	/* ************************************************************* */
	/*                                                               */
	/* Native codes for communication with the JNI library           */
	/*                                                               */
	/* ************************************************************* */
    private static final native void  natInit();
	private final native boolean nativeConstruct();
	private final native void nativeFinalize();
	private native boolean natAddFormat(String xmlContent, boolean isContent);
	private native void natLoadLearningData(byte[] rawBytes);
	private native int natGetNumberOfBestMatches();
	private native int natGetNumberOfPossibleMatches();
	
	private native String natGetBestMatchFormatId(int index);
	private native long natGetCustomCodeOfBestMatch(int index);
	private native long natGetKeyCodeOfBestMatch(int index);
	
	private native String natGetPossibleMatchFormatId(int index);
	private native long natGetCustomCodeOfPossibleMatch(int index);
	private native long natGetKeyCodeOfPossibleMatch(int index);
	
    static
    {
    	natInit();
    }
	
	public FormatMatcher() {
		// A failed native construction throws, so no instance exists without its native object.
		if( !nativeConstruct()) {
			throw new RuntimeException("Can't create native object!");
		}
	}

	@Override
	protected void finalize() {
		nativeFinalize();
	}
	
	/* ************************************************************* */
	/*                                                               */
	/* Public interface                                              */
	/*                                                               */
	/* ************************************************************* */
	public boolean addFormatByPath(String xmlPath) {
		return natAddFormat(xmlPath, true);
	}
	
	public void match(byte[] rawBytes) {
		// Returns nothing; the results stay inside the native object until read by the two
		// getters.
		natLoadLearningData(rawBytes);
	}
	
	public ArrayList<FormatMatchResult> getBestMatches() {
		ArrayList<FormatMatchResult> results = new ArrayList<FormatMatchResult>();
		// The count is read once, then each index fetches id, custom code and key code in three
		// separate native calls; with a count of zero the list is empty, never null.
		int resultCount = natGetNumberOfBestMatches();
		for( int i=0; i<resultCount; i++) {
			FormatMatchResult formatMatchResult = new FormatMatchResult();
			formatMatchResult.formatId = natGetBestMatchFormatId(i);
			formatMatchResult.customCode = natGetCustomCodeOfBestMatch(i);
			formatMatchResult.keyCode = natGetKeyCodeOfBestMatch(i);
			results.add(formatMatchResult);
		}
		return results;
	}
	
	public ArrayList<FormatMatchResult> getPossibleMatches() {
		ArrayList<FormatMatchResult> results = new ArrayList<FormatMatchResult>();
		// Same pattern as the best-match list, but over the native possible-match entries.
		int resultCount = natGetNumberOfPossibleMatches();
		for( int i=0; i<resultCount; i++) {
			FormatMatchResult formatMatchResult = new FormatMatchResult();
			formatMatchResult.formatId = natGetPossibleMatchFormatId(i);
			formatMatchResult.customCode = natGetCustomCodeOfPossibleMatch(i);
			formatMatchResult.keyCode = natGetKeyCodeOfPossibleMatch(i);
			results.add(formatMatchResult);
		}
		return results;
	}
}

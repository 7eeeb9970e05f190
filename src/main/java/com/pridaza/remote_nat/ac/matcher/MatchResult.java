package com.pridaza.remote_nat.ac.matcher;

public class MatchResult {
	String formatId;				// only 1 id in MatchResult
	/**
	 * One entry per native data block; empty when that result has none.
	 */
	DataBlock dataBlock[];
}

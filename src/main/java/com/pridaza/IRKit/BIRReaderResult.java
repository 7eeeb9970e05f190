/*
 * Plain data holder for a format id and two long codes, with no behaviour.
 */
package com.pridaza.IRKit;

public class BIRReaderResult {
	public String formatId;
	public long customCode;
	public long keyCode;
}

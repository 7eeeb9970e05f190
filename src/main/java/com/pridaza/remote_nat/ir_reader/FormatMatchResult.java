/*
 * One match entry: format id plus custom and key codes.
 */
package com.pridaza.remote_nat.ir_reader;

public class FormatMatchResult {
	public String formatId;
	public long customCode;
	public long keyCode;
}

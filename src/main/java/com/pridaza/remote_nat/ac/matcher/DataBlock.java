/*
 * Plain holder for one decoded block: name, bit count and values.
 */
package com.pridaza.remote_nat.ac.matcher;

public class DataBlock {
	String name;
	int bitCount = 0;
	int[] data; 				// decode result
}

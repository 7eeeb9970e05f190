package com.pridaza.remote_nat.ac.engine;

/**
 * One IR wave filled in by the native engine: carrier frequency and the on/off durations.
 */
public class WaveData {
	public int freq;
	public int[] wave;
}

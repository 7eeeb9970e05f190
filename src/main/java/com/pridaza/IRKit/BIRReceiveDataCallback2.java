/*
 * Byte-receive callback that also carries learned pulse data and learning failures.
 */
package com.pridaza.IRKit;

public interface BIRReceiveDataCallback2 {
	public void onDataReceived(byte[] data);
	public void onLearningDataReceived(int carrier_frequency, int[] pulse_durations);
	public void onLearningFailed();
}

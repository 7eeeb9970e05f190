/*
 * Callback that is told when sleep mode turns on or off.
 */
package com.pridaza.IRKit;

public interface BIRSleepModeCallback {
	public void onSleepModeChanged(boolean mode);
}

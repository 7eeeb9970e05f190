/*
 * Callback that is given either the created BIRReader or notice that creating one failed.
 */
package com.pridaza.IRKit;

public interface BIRReaderCallback {
	public void onReaderCreated(BIRReader reader);
	public void onReaderCreateFailed();
}

package com.pridaza.irapi;

/**
 * IR receiver creation callback function interface.
 * 
 */
@SuppressWarnings("nls")
public interface IIRReaderCallback {

	/**
	 * Return IR receiver successfully.
	 * @param reader {@link IIRReader} instance.
	 */
	public void onReaderCreated(IIRReader reader);
	
	/**
	 * IR receiver creation failed.
	 */
	public void onReaderCreateFailed();
	
}

package com.pridaza.irapi;

/**
 * {@link IIRBlaster} object is an IR transmit module.
 * <p>
 * Use {@link IIRBlaster} to transmit raw data.
 * 
 */
@SuppressWarnings("nls")
public interface IIRBlaster {
	/**
	 * Query if the IR blaster is connected.
	 * 
	 * @return Returns true if blaster is connected.
	 */
	public Boolean isConnected();

	/**
	 * Transmits raw data with IR LED.
	 * 
	 * @param data
	 *            Raw data to transmit.
	 * @return Returns IR error code.
	 */
	public int transmitData(byte[] data);

	/**
	 * Set listener to receive raw data from IR blaster.
	 * 
	 * @param cb
	 *            Callback function of {@link IDataReceiveCallback}.
	 */
	public void setReceiveDataCallback(IDataReceiveCallback cb);
}

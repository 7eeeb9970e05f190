package com.pridaza.irapi;

/**
 * IR controller is instance for sending key signals.
 * 
 */
@SuppressWarnings("nls")
public interface IIRRemote {

	/**
	 * Get remote ID.
	 * 
	 * @return String value of remote ID.
	 */
	public String getRemoteId();

	/**
	 * Get brand ID.
	 * 
	 * @return String value of brand ID.
	 */
	public String getBrandId();

	/**
	 * Get all available keys that IR controller supports.
	 * 
	 * @return String array of available key ID list.
	 */
	public String[] getKeyList();

	/**
	 * Sends IR data.
	 * 
	 * @param keyId
	 *            ID of the key to be transmitted.
	 * @return Returns true if succeeded.
	 */
	public Boolean transmitIR(String keyId);

	/**
	 * Transmit signal with key ID & mode ID.
	 * 
	 * @param keyId
	 *            Key ID.
	 * @param modeId
	 *            Mode ID.
	 * @return Return true if succeeded.
	 * @see #getModels()
	 */
	public Boolean transmitIR(String keyId, String modeId);

	/**
	 * Start transmitting IR signal repeatedly.
	 * <p>
	 * After running this method, user has to run {@link #endTransmitRepeatedIR
	 * ()} to stop sending.
	 * 
	 * @param keyId
	 *            Key ID.
	 * @return Returns true if succeeded.
	 * @see #getRepeatCount()
	 */
	public Boolean startTransmitRepeatedIR(String keyId);

	/**
	 * Ends transmitting IR signal repeatedly.
	 * 
	 * @see #startTransmitRepeatedIR(String)
	 */
	public void endTransmitRepeatedIR();

	/**
	 * Sets repeat count for transmitting IR signal repeatedly.
	 * 
	 * @param times
	 *            Repeat count.
	 * @see #getRepeatCount()
	 */
	public void setRepeatCount(int times);

	/**
	 * Get repeat count for repeatedly transmitting IR signal.
	 * 
	 * @return Returns repeat count the remote instance set.
	 * @see #setRepeatCount(int)
	 */
	public int getRepeatCount();

	/**
	 * Get available key modes.
	 * 
	 * @return Returns modes.
	 */
	public String[] getModels();

	// AC only

	/**
	 * Set on timer.
	 * 
	 * @param hour
	 *            Hour of timer.
	 * @param minute
	 *            Minute of timer.
	 * @param second
	 *            Second of timer.
	 * @see #acGetGuiFeatures()
	 */
	public void acSetOnTime(int hour, int minute, int second);

	/**
	 * Set off timer.
	 * 
	 * @param hour
	 *            Hour of timer.
	 * @param minute
	 *            Minute of timer.
	 * @param second
	 *            Second of timer.
	 * @see #acGetGuiFeatures()
	 */
	public void acSetOffTime(int hour, int minute, int second);

	/**
	 * Get all available keys for GUI setting.
	 * 
	 * @return Key ID array.
	 * @see #getKeyList()
	 */
	public String[] acGetActiveKeys();

	/**
	 * Get all timer keys.
	 * 
	 * @return Key ID array.
	 * @see #getKeyList()
	 */
	public String[] acGetTimerKeys();

	/**
	 * Get state data which contains binary data of current state of the AC.
	 * <p>
	 * {@link #acGetStateData()} & {@link #acSetStateData
	 * (byte[] data)} translate state data into byte array or set the
	 * binary data to the AC remote to convert to state data.
	 * 
	 * @return Binary data array of state data.
	 */
	public byte[] acGetStateData();

	/**
	 * Set state data to change the state of the AC remote.
	 * 
	 * @param data
	 *            Binary data of state data.
	 * @return Return true if succeeded.
	 * @see #acGetStateData()
	 */
	public Boolean acSetStateData(byte[] data);

	/**
	 * Query the option of AC remote while current mode is [key].
	 * 
	 * @param key
	 * @return AC key options.
	 * @see #acSetKeyOption(String, String)
	 */
	public ACKeyOptions acGetKeyOption(String key);

	/**
	 * Sets certain key options of AC remote.
	 * <p>
	 * This operation modifies state data so that certain data is changed at next
	 * {@link #acGetStateData()}.
	 * 
	 * @param key
	 *            Key ID.
	 * @param option
	 *            One of value from {@link #acGetKeyOption(String)}.
	 * @return Returns true if succeeded.
	 * @see #acGetKeyOption(String)
	 */
	public Boolean acSetKeyOption(String key, String option);

	/**
	 * Gets GUI features of AC remote.
	 * 
	 * @return {@link ACGUIFeatures} object.
	 */
	public ACGUIFeatures acGetGuiFeatures();
}

package com.pridaza.irapi;

/**
 * Smart picker creation callback function interface.
 * 
 */
@SuppressWarnings("nls")
public interface ICreateSmartPickerCallback {

	/**
	 * Return TV smart picker.
	 * @param smartPicker Smart picker TV
	 */
	public void onPickerCreated(ITVSmartPicker smartPicker);

	/**
	 * Error on smart picker creation.
	 * @param errorCode Error code {@link ERROR_CODE}.
	 */
	public void onError(int errorCode);
}

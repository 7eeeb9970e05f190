package com.pridaza.irapi;

/**
 * Remote creation callback function interface.
 * 
 */
@SuppressWarnings("nls")
public interface ICreateRemoteCallback {
	/**
	 * Return IR controller successfully.
	 * 
	 * @param remote
	 *            {@link IRRemote} instance.
	 */
	public void onRemoteCreated(IRRemote remote);

	/**
	 * Create failed.
	 * 
	 * @param errorCode
	 *            Error code of {@link ERROR_CODE}.
	 */
	public void onError(int errorCode);
}

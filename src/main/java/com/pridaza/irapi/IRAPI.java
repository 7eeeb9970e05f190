package com.pridaza.irapi;

import com.pridaza.IRKit.BIRRemote;
import com.pridaza.IRKit.IRKit;
import com.pridaza.IRKit.IRemoteCreateCallBack;
import com.pridaza.IRKit.IWebAPICallBack;
import com.pridaza.IRKit.KeyName;

import java.util.ArrayList;
import java.util.List;

/**
 * Public facade over {@link IRKit}. Results come back through the callbacks; an error code is
 * the kit's (see {@link IRKit#getErrorCode()}).
 */
public class IRAPI {

	/**
	 * Key names of a type, in the language given (tw, en or cn).
	 */
	public static void getAvailableKeyList(String typeId, String lang, boolean refresh, final IGetAvailableKeyListCallback callback) {
		IRKit.webGetKeyName(typeId, lang, refresh, new IWebAPICallBack() {
			@Override
			public void onPreExecute() {
			}

			@Override
			public void onProgressUpdate(Integer... progress) {
			}

			@Override
			public void onPostExecute(Object result, int error) {
				if (error != 0) {
					callback.onError(error);
					return;
				}
				List<KeyInfo2> keys = new ArrayList<KeyInfo2>();
				for (KeyName name : (KeyName[]) result)
					keys.add(new KeyInfo2(name));
				callback.onDataReceived(keys);
			}
		});
	}

	/**
	 * Creates the remote of one model (remoteId), or the combined remote of the brand when
	 * remoteId is null.
	 */
	public static void createRemote(String typeId, final String brandId, final String remoteId, boolean refresh, final ICreateRemoteCallback callback) {
		IRKit.createRemote(typeId, brandId, remoteId, refresh, new IRemoteCreateCallBack() {
			@Override
			public void onPreCreate() {
			}

			@Override
			public void onProgressUpdate(Integer... progress) {
			}

			@Override
			public void onCreateResult(Object obj, int error) {
				if (error != 0)
					callback.onError(error);
				else
					callback.onRemoteCreated(new IRRemote((BIRRemote) obj, brandId, remoteId));
			}
		});
	}
}

/*
 * Downloads an air-conditioner remote definition and builds an ACRemote from it. The XML is
 * fetched, parsed into ACRemoteData and wrapped in an ACEng, and the result comes back in a
 * CreateResult. Each failure is returned as a CreateResult that holds a numeric code instead.
 */
package com.pridaza.IRKit;

import com.pridaza.remote_nat.ac.engine.ACEng;
import com.pridaza.remote_nat.ac.irdata.ACRemoteData;

import java.net.MalformedURLException;

import org.xmlpull.v1.XmlPullParserException;

class ACRemoteCreater extends FileDownLoadTask implements ConstValue, ConstValueInt {
    private boolean _getNew;

	public ACRemoteCreater(IRemoteCreateCallBack callback, boolean getNew) {
		super(callback);
        _getNew = getNew;
	}

	@Override
	protected CreateResult doInBackground(String... params) {
		// params must hold the download URL first and the file name second.
		String Url = params[0];
		String FileName = params[1];

		FileFatchResult rs;
		try {
			rs = IRXMLManage.fatchACXMLDataFromServer(Url, FileName, _getNew, this);
		} catch (MalformedURLException e1) {
			return new CreateResult(500);
		}
		if(rs.error != 0)
			return new CreateResult(rs.error);

		ACRemoteData remotedata = null;
		try{
			remotedata = new ACRemoteData();
			// The second argument is true only when the remote API version is 3 or higher.
			remotedata.loadFile(rs.path, WebAPIUrl.RemoteAPIVersion() >= 3);
		} catch (XmlPullParserException e) {
			e.printStackTrace();
			return new CreateResult(7);
		}

		ACRemote rm = new ACRemote(new ACEng(remotedata));
		return new CreateResult(rm);
	}
}

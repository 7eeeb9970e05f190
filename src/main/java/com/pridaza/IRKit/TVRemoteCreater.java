/*
 * Builds a TVRemote for one model. It downloads and parses the model's remote file, then downloads
 * and parses each IR format that remote requires, and combines them into an IRTVRemote. A failed
 * fetch, a parse error or cancellation ends the task with a CreateResult holding a numeric code.
 */
package com.pridaza.IRKit;

import com.pridaza.remote_nat.irdata.IRRemote;
import com.pridaza.remote_nat.irformat.IRFormat;
import com.pridaza.remote_nat.remote.IRTVRemote;

import java.net.MalformedURLException;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParserException;

class TVRemoteCreater extends FileDownLoadTask implements ConstValue, ConstValueInt {

	private boolean _getNew;

	public TVRemoteCreater(IRemoteCreateCallBack callBack, boolean getNew) {
		super(callBack);
		this._getNew = getNew;
	}

	@Override
	protected CreateResult doInBackground(String... params) {

		String typeid, brandid, modelid;

		// params must hold the type id, brand id and model id in that order.
		typeid = params[0];
		brandid = params[1];
		modelid = params[2];
		
		FileFatchResult ffr = null;
		try {
			ffr = IRXMLManage.fatchRemoteDataFromServer(typeid, brandid, modelid, this._getNew, this);
		} catch (MalformedURLException e) {

			return new CreateResult(500);
		}

		if (ffr.error != 0)
			return new CreateResult(ffr.error);

		IRRemote irRemote;
		try {
			irRemote = new IRRemote();
			irRemote.loadFile(ffr.path, WebAPIUrl.RemoteAPIVersion() >= 3);

		} catch (XmlPullParserException e) {
			e.printStackTrace();
			return new CreateResult(7);
		}

		ArrayList<IRFormat> formatArrayList = new ArrayList<IRFormat>();

		ArrayList<String> formatList = irRemote.getRequiredIRFormatIds();
		for (String id : formatList) {

			try {
				// Formats are always requested with false for the getNew flag, whatever _getNew
				// holds.
				ffr = IRXMLManage.fatchIRFormatFromServer(id, false, this);
			} catch (MalformedURLException e) {

				e.printStackTrace();
				return new CreateResult(500);
			}

			if (ffr.error != 0) {

				return new CreateResult(ffr.error);
			}

			IRFormat irf;
			try { 
				irf = new IRFormat();
				irf.loadFile(ffr.path, WebAPIUrl.RemoteAPIVersion() >= 3);
			} catch (XmlPullParserException e) {
				e.printStackTrace();
				return new CreateResult(7);
			}

			// Checked after each format is parsed, so cancellation stops between downloads and
			// discards the formats already loaded.
			if (this.isCancelled())
				return new CreateResult(102);

			formatArrayList.add(irf);
		}

		IRTVRemote irTVRemote = new IRTVRemote(irRemote, formatArrayList);

		// The remote's id becomes the module name and its maker becomes the brand name.
		return new CreateResult(new TVRemote(irRemote.getID(), irRemote.getMaker(), irTVRemote));
	}
	
}

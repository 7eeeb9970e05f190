/*
 * Builds a combined remote that drives every TV model of one brand. It downloads a remote-set file
 * and parses it into an IRTVRemoteSets, then downloads and parses every IR format that set
 * requires. It then wraps each remote of the set, together with the shared format list, into a
 * TVCombineRemote. A failed fetch, a parse error or cancellation ends the task early with a
 * CreateResult holding a numeric code instead of a remote.
 */
package com.pridaza.IRKit;

import com.pridaza.remote_nat.irdata.IRRemote;
import com.pridaza.remote_nat.irformat.IRFormat;
import com.pridaza.remote_nat.remote.IRTVRemote;
import com.pridaza.remote_nat.remotesets.IRTVRemoteSets;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Arrays;

import org.xmlpull.v1.XmlPullParserException;

public class TVCombineCreater extends FileDownLoadTask implements ConstValue, ConstValueInt {

	private boolean _getNew;

	public TVCombineCreater(IRemoteCreateCallBack callBack, boolean getNew) {
		super(callBack);
		this._getNew = getNew;
	}

	@Override
	protected CreateResult doInBackground(String... params) {

		String typeid, brandid, per;

		// params must hold at least three entries: type id, brand id, and a flag that counts as
		// true only when it equals "YES", ignoring case.
		typeid = params[0];
		brandid = params[1];
		per = params[2];

		FileFatchResult ffr = null;
		try {

			ffr = IRXMLManage.fatchRCombineFromServer(typeid, brandid, per.equalsIgnoreCase("YES"), this._getNew, this);
		} catch (MalformedURLException e) {

			return new CreateResult(500);
		}

		if (ffr.error != 0)
			return new CreateResult(ffr.error);

		IRTVRemoteSets tvRs;
		try {

			tvRs = new IRTVRemoteSets();

			tvRs.loadFile(ffr.path, WebAPIUrl.RemoteAPIVersion() >= 3);

		} catch (XmlPullParserException e) {
			e.printStackTrace();
			return new CreateResult(7);
		}
		ArrayList<String> formatList = tvRs.getRequiredIRFormatIds();
		String[] s = formatList.toArray(new String[formatList.size()]);
		IRFormat[] irfArray = new IRFormat[s.length];
		int i = 0;
		// Formats are fetched one at a time in list order, and isCancelled is checked after each
		// one, so cancellation takes effect between downloads.
		for (String id : s) {

			try {
				ffr = IRXMLManage.fatchIRFormatFromServer(id, this._getNew, this);

				if (ffr.error != 0)
					return new CreateResult(ffr.error);

				IRFormat irf = new IRFormat();
				irf.loadFile(ffr.path, WebAPIUrl.RemoteAPIVersion() >= 3);
				irfArray[i] = irf;
				++i;

				if (this.isCancelled())
					return new CreateResult(102);

			} catch (IOException e) {

				return new CreateResult(12);

			} catch (XmlPullParserException e) {
				e.printStackTrace();
				// The file that failed to parse is deleted from ffr.path before code 7 is
				// returned.
				new File(ffr.path).delete();
				return new CreateResult(7);
			}

		}

		ArrayList<IRRemote> arylistRemote = tvRs.getAll();

		IRTVRemote[] irTVRemoteArray = new IRTVRemote[arylistRemote.size()];

		int ih = 0;
		// Every IRTVRemote gets this same list of all fetched formats, not only the formats its
		// own keys use.
		ArrayList<IRFormat> listFormats = new ArrayList<IRFormat>(Arrays.asList(irfArray));

		for (IRRemote rm : arylistRemote) {
			irTVRemoteArray[ih] = new IRTVRemote(rm, listFormats);
			++ih;
		}

		return new CreateResult(new TVCombineRemote(irTVRemoteArray, tvRs));

	}

}

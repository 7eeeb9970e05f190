/*
 * Builds a combined air-conditioner remote for one brand in the background. It downloads the
 * brand's model list, then downloads one AC XML file per listed model and hands all of those files
 * to ACCombinRemote. Each failure returns a CreateResult that carries an error code instead of a
 * remote. The downloaded files are deleted when the list is rejected or when the combined build
 * fails. The _getNew flag and this task are passed to every download call.
 */
package com.pridaza.IRKit;

import com.pridaza.tools.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class ACCombinCreater extends FileDownLoadTask {
    /**
     * Set once at construction and passed to each server fetch along with this task.
     */
    private boolean _getNew;

    public ACCombinCreater(IRemoteCreateCallBack callBack, boolean getNew) {
        super(callBack);
        this._getNew = getNew;
    }

    @Override
    protected CreateResult doInBackground(String... params) {
        // params[0] is the brand name; it goes into both the query string and the per-model
        // downloads.
        String brandName = params[0];
        String tmp = String.format("%s?type=%s&brand=%s&ac_combine=1", new Object[]{WebAPIUrl.URL_MODEL_API, "2", brandName});
        // The local path is taken from the query string before tmp is replaced by the result of
        // WebAPIUrl.getURL, so the path comes from the query string and not from the rewritten
        // URL.
        String xmlPath = IRXMLManage.RemotItemLocalPath(tmp);
        tmp = WebAPIUrl.getURL(tmp, true);
        try {
            URL url = new URL(tmp);
            FileFatchResult result = IRXMLManage.fatchDataFromServer(url, xmlPath, this._getNew, this);
            if (result.error != 0) {
                return new CreateResult(result.error);
            }
        } catch (MalformedURLException e1) {
            e1.printStackTrace();
            return new CreateResult(500);
        }
        JSONObject obj;
        String json = null;
        FileInputStream in = null;
        try {
            in = new FileInputStream(new File(xmlPath));
            json = Utils.inputStreamToString(in);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return new CreateResult(12);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e2) {
                    e2.printStackTrace();
                    return new CreateResult(500);
                }
            }
        }
        // isOk starts false, so the finally below deletes the cached list alike on null text, a
        // parse error or a false status.
        boolean isOk = false;
        try {
            if (json == null) {
                return new CreateResult(8);
            }
            obj = new JSONObject(json);
            isOk = obj.getBoolean("status");
            if (!isOk) {
                return new CreateResult(9);
            }
        } catch (JSONException jsonException2) {
            jsonException2.printStackTrace();
            return new CreateResult(8);
        } finally {
            // the cached model list is kept only when the server reported success
            if (!isOk) {
                new File(xmlPath).delete();
            }
        }
        ModelItem[] listModel;
        try {
            JSONArray array = obj.getJSONArray("data");
            listModel = new ModelItem[array.length()];
            for (int index = 0; index < array.length(); index++) {
                JSONObject modelObj = array.getJSONObject(index);
                // Each entry must carry all four keys, spelled as here; a missing key throws
                // JSONException and ends the task with code 8.
                listModel[index] = new ModelItem(modelObj.getString("MODEL"), modelObj.getString("MACHINE_MODEL"), modelObj.getString("CONUTRY"), modelObj.getString("RELEASE_TIME"));
            }
        } catch (JSONException jsonException) {
            jsonException.printStackTrace();
            return new CreateResult(8);
        }
        // fileNames[i] holds the downloaded path for listModel[i], so the combined remote receives
        // its files in model-list order.
        String[] fileNames = new String[listModel.length];
        int index = 0;
        for (ModelItem model : listModel) {
            FileFatchResult rel = null;
            try {
                rel = IRXMLManage.fatchACXMLDataFromServer(brandName, model.model, this._getNew, this);
            } catch (MalformedURLException e4) {
                return new CreateResult(500);
            }
            if (rel.error != 0) {
                return new CreateResult(rel.error);
            }
            fileNames[index] = rel.path;
            index++;
        }
        ACCombinRemote result2 = new ACCombinRemote(brandName, listModel);
        // The flag passed to create is true when WebAPIUrl.RemoteAPIVersion() is 3 or more.
        if (result2.create(fileNames, WebAPIUrl.RemoteAPIVersion() >= 3)) {
            return new CreateResult(result2);
        }
        // When the combined build fails, every per-model file and the model list file are removed
        // before code 7 is returned.
        for (String str : fileNames) {
            new File(str).delete();
        }
        new File(xmlPath).delete();
        return new CreateResult(7);
    }
}

/*
 * Base for background tasks that yield a CreateResult. Start, progress and completion are
 * forwarded on the UI thread to the IRemoteCreateCallBack given at construction, and the result's
 * remote and error go to onCreateResult.
 */
package com.pridaza.IRKit;

import android.os.AsyncTask;

abstract class FileDownLoadTask extends AsyncTask<String, Integer, CreateResult> {
    private IRemoteCreateCallBack _userIf;

    public FileDownLoadTask(IRemoteCreateCallBack userIf) {
        _userIf = userIf;
    }

    @Override
    protected void onPreExecute() {
        _userIf.onPreCreate();
    }

    @Override
    protected void onProgressUpdate(Integer... progress) {
        _userIf.onProgressUpdate(progress);
    }

    @Override
    protected void onPostExecute(CreateResult result) {
        _userIf.onCreateResult(result.remote, result.error);
    }

}

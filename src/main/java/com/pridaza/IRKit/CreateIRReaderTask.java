/*
 * Builds an IRReader in the background and reports it through a BIRReaderCallback. doInBackground
 * fetches the TV format map and then the AC format map from BomWebAPIS. It writes each
 * format-line/content pair to a file through IRXMLManage and passes both lists of file names to
 * IRReader.init. onPostExecute then gives the reader to onReaderCreated on success, or calls
 * onReaderCreateFailed.
 */
package com.pridaza.IRKit;

import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

public class CreateIRReaderTask extends AsyncTask<String, Integer, Boolean> {
    private BIRReaderCallback mCallback;
    /**
     * Passed as the first argument of both BomWebAPIS format fetches.
     */
    private boolean mRefresh;
    /**
     * Written on the background thread and read in onPostExecute; the reader is handed on only
     * when the task succeeds.
     */
    private IRReader mIrReader = null;

    public CreateIRReaderTask(boolean refresh, BIRReaderCallback callback) {
        mCallback = callback;
        mRefresh = refresh;
    }

    @Override
    protected Boolean doInBackground(String... arg0) {
        Boolean bRet = true;

        try {
            mIrReader = new IRReader();

            ArrayList<String> tvFormatContentFiles = new ArrayList<>();
            Map<String, String> tvFormatContentStrings = BomWebAPIS.getAllTVFormatContents(mRefresh, null);
            // A null or empty TV map ends the work with false, so the AC map is never requested.
            if (tvFormatContentStrings != null && tvFormatContentStrings.size() != 0) {
                Set<Entry<String, String>> entries = tvFormatContentStrings.entrySet();
                for (Entry<String, String> entry : entries) {
                    String formatLine = entry.getKey();
                    String content = entry.getValue();
                    String resultFileName = IRXMLManage.saveCodedFormatXmlToFile(formatLine, content);
                    // A pair whose save returns null is skipped, so a file list can be shorter
                    // than its map. If every save fails, init still runs with an empty list.
                    if (resultFileName == null) {
                        continue;
                    }
                    tvFormatContentFiles.add(resultFileName);
                }

                ArrayList<String> acFormatContentFiles = new ArrayList<>();
                Map<String, String> acFormatContentStrings = BomWebAPIS.getAllACFormatContents(mRefresh, null);
                if (acFormatContentStrings != null && acFormatContentStrings.size() != 0) {
                    entries = acFormatContentStrings.entrySet();
                    for (Entry<String, String> entry : entries) {
                        String formatLine = entry.getKey();
                        String content = entry.getValue();
                        String resultFileName = IRXMLManage.saveCodedFormatXmlToFile(formatLine, content);
                        if (resultFileName == null) {
                            continue;
                        }
                        acFormatContentFiles.add(resultFileName);
                    }

                    // Reached only when both maps are non-empty.
                    mIrReader.init(tvFormatContentFiles, acFormatContentFiles);
                    bRet = true;
                } else {
                    bRet = false;
                }
            } else {
                bRet = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            bRet = false;
        }

        return bRet;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        // With a null callback the outcome is dropped.
        if (mCallback != null) {
            if (result) {
                mCallback.onReaderCreated(mIrReader);
            } else {
                mCallback.onReaderCreateFailed();
            }
        }
        super.onPostExecute(result);
    }
}

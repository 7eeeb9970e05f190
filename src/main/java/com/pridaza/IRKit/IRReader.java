/*
 * Learns infrared signals through a hardware link, turns each sample into carrier frequency plus
 * pulse timings, and matches it against a general format database and an air-conditioner format
 * database. The caller loads both databases with init, then starts a session with one of the start
 * methods. That session installs a receive callback on IRKit._irHw and sends the learning-mode
 * command, so all results arrive later through that callback. Each sample goes through load, which
 * runs both matchers, and getBestMatches then merges their answers. Learned keys and the latest
 * web lookup result build up across sessions in the list fields until reset clears them.
 */
package com.pridaza.IRKit;

import com.pridaza.irblaster.command.IRUARTCommand;
import com.pridaza.remote_nat.ac.matcher.ACMatcher;
import com.pridaza.remote_nat.converter.IRCompressData;
import com.pridaza.remote_nat.converter.IRUartCmd;
import com.pridaza.remote_nat.converter.IRUncompressData;
import com.pridaza.remote_nat.ir_reader.FormatMatchResult;
import com.pridaza.remote_nat.ir_reader.FormatMatcher;

import java.util.ArrayList;
import java.util.List;

public class IRReader implements BIRReader {
    /**
     * Matcher for general formats; load fills it, and getBestMatches and getPossibleMatches read
     * it back.
     */
    private FormatMatcher mFormatMatcher;
    /**
     * Matcher for air-conditioner formats; it yields at most one format id, via getMatchFormat.
     */
    private ACMatcher mAcFormatMatcher;
    /**
     * Number of timing values in the last sample load accepted; stays 0 after a failed load.
     */
    private int mWaveCount;
    private int mFrequency;
    /**
     * Keys confirmed by a successful web lookup, kept across sessions until reset, so later
     * lookups also send the earlier keys.
     */
    private List<ReaderMatchResult> mLearningResultList;
    /**
     * Remotes from the most recent successful web lookup; it is replaced as a whole, never merged.
     */
    private List<RemoteMatchResult> mCloudMatchResultList;
    /**
     * Keys whose web lookup failed, with no duplicates by format id, custom code and key code.
     */
    private List<ReaderMatchResult> mRemovedResultList;

    public IRReader()
    {
        mFormatMatcher = new FormatMatcher();
        mAcFormatMatcher = new ACMatcher();
        mWaveCount = 0;
        mFrequency = 0;
        mLearningResultList = new ArrayList<ReaderMatchResult>();
        mCloudMatchResultList = new ArrayList<RemoteMatchResult>();
        mRemovedResultList = new ArrayList<ReaderMatchResult>();
    }

    /**
     * Wraps the id and payload in a UART command frame and returns the hardware send result, where
     * 0 means success at the call sites.
     */
    private int sendUartCommand(byte commandId, byte[] payload) {
        IRUARTCommand cmd = new IRUARTCommand(commandId, payload);
        return IRKit._irHw.sendUARTCommand(cmd.getCommandBytes());
    }

    /**
     * Runs one learning session. When returnDataOnly is true, it stops after reporting the format
     * match to formatMatchCallback. Otherwise it also looks up remotes for the learned keys, using
     * typeEnum to choose between air-conditioner and other results when several match.
     */
    public void _startLearning(final boolean returnDataOnly, final boolean needToReset, final PREFER_REMOTE_TYPE typeEnum, final BIRReaderFormatMatchCallback formatMatchCallback, final BIRReaderRemoteMatchCallback remoteMatchCallback) {
        if (needToReset) {
            reset();
        }

        // The callback is installed before the learning-mode command is sent, so a fast response
        // from the hardware still has a handler.
        IRKit._irHw.setReceiveDataCallback(new BIRReceiveDataCallback2() {
            @Override
            public void onDataReceived(byte[] data) {
                IRUARTCommand cmd = new IRUARTCommand(data);

                // On a learning failure, the remote callback still gets whatever earlier sessions
                // produced, so a timeout does not hide keys that were already learned.
                if (cmd.getCommandID() == IRUartCmd.IR_UART_RESPONSE_LEARNING_FAIL) {
                    if (formatMatchCallback != null) {
                        formatMatchCallback.onLearningDataFailed(LearningErrorCode.TimeOut);
                        formatMatchCallback.onFormatMatchFailed(FormatParsingErrorCode.NoValidLearningData);
                    }

                    if (remoteMatchCallback != null) {
                        if (mLearningResultList != null && !mLearningResultList.isEmpty()) {
                            remoteMatchCallback.onFormatMatchSucceeded(mLearningResultList);
                        } else {
                            remoteMatchCallback.onFormatMatchFailed(FormatParsingErrorCode.NoValidLearningData);
                        }

                        if (mCloudMatchResultList != null && !mCloudMatchResultList.isEmpty()) {
                                remoteMatchCallback.onRemoteMatchSucceeded(mCloudMatchResultList);
                        } else {
                            remoteMatchCallback.onRemoteMatchFailed(CloudMatchErrorCode.NoValidLearningData);
                        }
                    }
                } else if (cmd.getCommandID() == IRUartCmd.IR_UART_RESPONSE_LEARNING_OK) {

                    // The payload is compressed sample data, so it goes to load as a bare payload
                    // with decompression enabled.
                    byte[] learningData = cmd.getPayload();

                    if (!load(learningData, true, true)) {

                        if (formatMatchCallback != null) {
                            formatMatchCallback.onLearningDataFailed(LearningErrorCode.IncorrectLearnedData);
                            formatMatchCallback.onFormatMatchFailed(FormatParsingErrorCode.NoValidLearningData);
                        }

                        if (remoteMatchCallback != null) {
                            if (mLearningResultList != null && !mLearningResultList.isEmpty()) {
                                remoteMatchCallback.onFormatMatchSucceeded(mLearningResultList);
                            } else {
                                remoteMatchCallback.onFormatMatchFailed(FormatParsingErrorCode.NoValidLearningData);
                            }

                            if (mCloudMatchResultList != null && !mCloudMatchResultList.isEmpty()) {
                                remoteMatchCallback.onRemoteMatchSucceeded(mCloudMatchResultList);
                            } else {
                                remoteMatchCallback.onRemoteMatchFailed(CloudMatchErrorCode.NoValidLearningData);
                            }
                        }

                        return;
                    } else {
                        if (formatMatchCallback != null) {
                            formatMatchCallback.onLearningDataReceived(learningData);
                        }
                    }

                    List<ReaderMatchResult> matchResults = getBestMatches();
                    if (matchResults.size() == 0) {
                        if (formatMatchCallback != null) {
                            formatMatchCallback.onFormatMatchFailed(FormatParsingErrorCode.UnrecognizedFormat);
                        }

                        if (remoteMatchCallback != null) {
                            if (mLearningResultList != null && !mLearningResultList.isEmpty()) {
                                remoteMatchCallback.onFormatMatchSucceeded(mLearningResultList);
                            } else {
                                remoteMatchCallback.onFormatMatchFailed(FormatParsingErrorCode.UnrecognizedFormat);
                            }

                            if (mCloudMatchResultList != null && !mCloudMatchResultList.isEmpty()) {
                                remoteMatchCallback.onRemoteMatchSucceeded(mCloudMatchResultList);
                            } else {
                                remoteMatchCallback.onRemoteMatchFailed(CloudMatchErrorCode.UnrecognizedFormat);

                            }
                        }

                        return;
                    }

                    ReaderMatchResult matchResult = null;

                    // For TV it takes the first non-AC result and for AC the first AC result. Any
                    // other preference, or no result of the wanted kind, falls back to the first
                    // entry.
                    switch (typeEnum) {
                        case TV:
                            for (ReaderMatchResult mr : matchResults) {
                                if (!mr.isAc()) {
                                    matchResult = mr;
                                    break;
                                }
                            }
                            break;

                        case AC:
                            for (ReaderMatchResult mr : matchResults) {
                                if (mr.isAc()) {
                                    matchResult = mr;
                                    break;
                                }
                            }
                            break;
                    }

                    if (matchResult == null) {
                        matchResult = matchResults.get(0);
                    }

                    if (formatMatchCallback != null) {
                        formatMatchCallback.onFormatMatchSucceeded(matchResult);
                    }

                    // Data-only sessions end here, so only the format callback hears about the
                    // result.
                    if (!returnDataOnly) {
                        // A working copy is used because the new key joins mLearningResultList
                        // only after a web lookup succeeds. A failed lookup therefore does not
                        // keep it.
                        List<ReaderMatchResult> incompletedResultList = new ArrayList<ReaderMatchResult>(mLearningResultList);
                        Boolean alreadyLearned = false;
                        if (matchResult != null) {
                            for (ReaderMatchResult mr : mLearningResultList) {
                                // The format id is compared case-sensitively here, while the web
                                // callbacks below compare it ignoring case.
                                if (mr.formatId.equals(matchResult.formatId)
                                        && mr.customCode == matchResult.customCode
                                        && mr.keyCode == matchResult.keyCode) {
                                    alreadyLearned = true;
                                    break;
                                }
                            }

                            if (!alreadyLearned) {
                                incompletedResultList.add(matchResult);

                                if (remoteMatchCallback != null) {
                                    remoteMatchCallback.onFormatMatchSucceeded(incompletedResultList);
                                }

                                // If any entry, old or new, is an AC format, the lookup is sent by
                                // AC format ids only. Non-AC keys go to the lookup only when there
                                // are no AC entries at all.
                                List<String> chipKeyList = new ArrayList<String>();
                                for (ReaderMatchResult mr : incompletedResultList) {
                                    if (mr.isAc()) {
                                        chipKeyList.add(mr.formatId);
                                    }
                                }

                                final ReaderMatchResult irReaderResult = matchResult;
                                if (chipKeyList.size() > 0) {
                                    // The web lookup uses only the remote-match methods of this
                                    // callback; the format-match methods are left empty.
                                    BomWebAPI.getRemoteByKeys(chipKeyList.toArray(new String[chipKeyList.size()]), new BIRReaderRemoteMatchCallback() {
                                        @Override
                                        public void onFormatMatchSucceeded(List<ReaderMatchResult> result) {
                                        }

                                        @Override
                                        public void onFormatMatchFailed(FormatParsingErrorCode code) {
                                        }

                                        @Override
                                        public void onRemoteMatchSucceeded(List<RemoteMatchResult> result) {
                                            // The web result replaces the stored remote list. The
                                            // learned key is added only when no stored entry has
                                            // the same format id, ignoring case.
                                            mCloudMatchResultList = result;
                                            Boolean bFind = false;
                                            for (ReaderMatchResult rmr : mLearningResultList) {
                                                if (rmr.formatId.equalsIgnoreCase(irReaderResult.formatId)) {
                                                    bFind = true;
                                                    break;
                                                }
                                            }

                                            if (!bFind) {
                                                mLearningResultList.add(irReaderResult);
                                            }

                                            if (remoteMatchCallback != null) {
                                                remoteMatchCallback.onRemoteMatchSucceeded(mCloudMatchResultList);
                                            }
                                        }

                                        @Override
                                        public void onRemoteMatchFailed(CloudMatchErrorCode code) {
                                            if (remoteMatchCallback != null) {
                                                remoteMatchCallback.onRemoteMatchFailed(code);
                                            }
                                        }
                                    });

                                    // Returns at once; the remote-match outcome reaches
                                    // remoteMatchCallback later from the web callback.
                                    return;
                                } else {
                                    List<ReaderMatchResult> uartKeyList = new ArrayList<ReaderMatchResult>();
                                    for (ReaderMatchResult mr : incompletedResultList) {
                                        if (!mr.isAc()) {
                                            // The lookup gets new objects built from format id,
                                            // custom code and key code, not the stored entries
                                            // themselves.
                                            ReaderMatchResult mrClone = new ReaderMatchResult(mr.formatId, mr.customCode, mr.keyCode);
                                            uartKeyList.add(mrClone);
                                        }
                                    }

                                    if (uartKeyList.size() > 0) {
                                        BomWebAPI.getRemoteByKeys(uartKeyList, new BIRReaderRemoteMatchCallback() {
                                            @Override
                                            public void onFormatMatchSucceeded(List<ReaderMatchResult> result) {}

                                            @Override
                                            public void onFormatMatchFailed(FormatParsingErrorCode code) {}

                                            @Override
                                            public void onRemoteMatchSucceeded(List<RemoteMatchResult> result) {
                                                mCloudMatchResultList = result;
                                                Boolean bFind = false;
                                                for (ReaderMatchResult rmr : mLearningResultList) {
                                                    // Unlike the AC path, a stored entry counts as a
                                                    // duplicate only when the format id (ignoring case),
                                                    // custom code and key code all match.
                                                    if ((rmr.formatId.equalsIgnoreCase(irReaderResult.formatId))&&(rmr.customCode == irReaderResult.customCode)&&(rmr.keyCode == irReaderResult.keyCode)) {
                                                        bFind = true;
                                                        break;
                                                    }
                                                }

                                                if (!bFind) {
                                                    mLearningResultList.add(irReaderResult);
                                                }

                                                if (remoteMatchCallback != null) {
                                                    remoteMatchCallback.onRemoteMatchSucceeded(mCloudMatchResultList);
                                                }
                                            }

                                            @Override
                                            public void onRemoteMatchFailed(CloudMatchErrorCode code) {
                                                // A failed lookup records the key in
                                                // mRemovedResultList unless the same key is already
                                                // there.
                                                Boolean bFind = false;
                                                for (ReaderMatchResult rmr : mRemovedResultList) {
                                                    if ((rmr.formatId.equalsIgnoreCase(irReaderResult.formatId))&&(rmr.customCode == irReaderResult.customCode)&&(rmr.keyCode == irReaderResult.keyCode)) {
                                                        bFind = true;
                                                        break;
                                                    }
                                                }

                                                if (!bFind) {
                                                    mRemovedResultList.add(irReaderResult);
                                                }

                                                if (remoteMatchCallback != null) {
                                                    // After a failure, remotes from an earlier
                                                    // successful lookup are still reported as a success,
                                                    // and the error code is passed on only when there
                                                    // are none.
                                                    if (mCloudMatchResultList != null && mCloudMatchResultList.size() > 0) {
                                                        remoteMatchCallback.onRemoteMatchSucceeded(mCloudMatchResultList);
                                                    } else {
                                                        remoteMatchCallback.onRemoteMatchFailed(code);
                                                    }
                                                }
                                            }
                                        });
                                    }

                                    return;
                                }
                            }
                        }

                        // Reached when the matched key was already learned. The stored learned
                        // list is sent only if it is non-empty, and an empty remote list is
                        // reported as NoValidMatch.
                        if (remoteMatchCallback != null) {
                            if (mLearningResultList != null && !mLearningResultList.isEmpty()) {
                                remoteMatchCallback.onFormatMatchSucceeded(mLearningResultList);
                            }

                            if (mCloudMatchResultList != null && !mCloudMatchResultList.isEmpty()) {
                                remoteMatchCallback.onRemoteMatchSucceeded(mCloudMatchResultList);
                            } else {
                                remoteMatchCallback.onRemoteMatchFailed(CloudMatchErrorCode.NoValidMatch);
                            }
                        }
                    }

                    return;
                }
            }

            @Override
            public void onLearningDataReceived(int carrierFrequency, int[] learningData) {
                // If the raw timings cannot be compressed, the sample is dropped and both
                // callbacks are told the learned data was incorrect.
                IRCompressData compressData = new IRCompressData();
                if (!compressData.load(carrierFrequency, learningData)) {
                    if (formatMatchCallback != null) {
                        formatMatchCallback.onLearningDataFailed(LearningErrorCode.IncorrectLearnedData);
                        formatMatchCallback.onFormatMatchFailed(FormatParsingErrorCode.NoValidLearningData);
                    }

                    if (remoteMatchCallback != null) {
                        if (mLearningResultList != null && !mLearningResultList.isEmpty()) {
                            remoteMatchCallback.onFormatMatchSucceeded(mLearningResultList);
                        } else {
                            remoteMatchCallback.onFormatMatchFailed(FormatParsingErrorCode.NoValidLearningData);
                        }

                        if (mCloudMatchResultList != null && !mCloudMatchResultList.isEmpty()) {
                            remoteMatchCallback.onRemoteMatchSucceeded(mCloudMatchResultList);
                        } else {
                            remoteMatchCallback.onRemoteMatchFailed(CloudMatchErrorCode.NoValidLearningData);
                        }
                    }
                    return;
                }

                // The compressed bytes are wrapped as a learning-OK frame and passed to
                // onDataReceived, so raw timings take the same matching and lookup path as frames
                // from the hardware.
                byte[] cdata = compressData.getCompressedData();

                IRUARTCommand learningCommand = new IRUARTCommand(IRUartCmd.IR_UART_RESPONSE_LEARNING_OK, cdata);
                onDataReceived(learningCommand.getCommandBytes());
            }

            @Override
            public void onLearningFailed() {
                // A learning failure is sent the same way as a learning-fail frame with no
                // payload, reusing the failure reporting in onDataReceived.
                IRUARTCommand learningFailCommand = new IRUARTCommand(IRUartCmd.IR_UART_RESPONSE_LEARNING_FAIL, null);
                onDataReceived(learningFailCommand.getCommandBytes());
            }
        });

        int sendError = sendUartCommand(IRUartCmd.IR_UART_COMMAND_MODE_LEARNING, null);

        // If the hardware refuses learning mode, both callbacks get LearningModeFailed at once,
        // and the installed receive callback gets no data from this session.
        if (sendError != 0) {
            if (formatMatchCallback != null) {
                formatMatchCallback.onLearningDataFailed(LearningErrorCode.LearningModeFailed);
                formatMatchCallback.onFormatMatchFailed(FormatParsingErrorCode.LearningModeFailed);
            }

            if (remoteMatchCallback != null) {
                remoteMatchCallback.onFormatMatchFailed(FormatParsingErrorCode.LearningModeFailed);
                remoteMatchCallback.onRemoteMatchFailed(CloudMatchErrorCode.LearningModeFailed);
            }
        }
    }

    /**
     * Returns the best matches followed by the possible matches, in that order.
     */
    public ArrayList<ReaderMatchResult> getAllMatches() {
        ArrayList<ReaderMatchResult> result = getBestMatches();

        ArrayList<ReaderMatchResult> moreResults = getPossibleMatches();
        result.addAll(moreResults);

        return result;
    }

    /**
     * Converts both matchers' results into ReaderMatchResult. The AC entry carries -1 as custom
     * code and key code, since the AC matcher gives only a format id.
     */
    public ArrayList<ReaderMatchResult> getBestMatches() {
         ArrayList<ReaderMatchResult> result = new ArrayList<ReaderMatchResult>();

        String acFormatId = mAcFormatMatcher.getMatchFormat();
        ArrayList<FormatMatchResult> irReaderResults = mFormatMatcher.getBestMatches();

        Boolean bPutAcFirst = true;
        if ((acFormatId != null)&&(acFormatId.startsWith("AC_UPD6121G"))) {
            bPutAcFirst = false;
        }

        if (bPutAcFirst) {
            if (acFormatId != null) {
                ReaderMatchResult mr = new ReaderMatchResult(acFormatId, -1, -1);
                result.add(mr);
            }

            for (FormatMatchResult mr : irReaderResults) {
                ReaderMatchResult mrc = new ReaderMatchResult(mr.formatId, mr.customCode, mr.keyCode);
                result.add(mrc);
            }
        } else {
            for (FormatMatchResult mr : irReaderResults) {
                ReaderMatchResult mrc = new ReaderMatchResult(mr.formatId, mr.customCode, mr.keyCode);
                result.add(mrc);
            }

            if (acFormatId != null) {
                ReaderMatchResult mr = new ReaderMatchResult(acFormatId, -1, -1);
                result.add(mr);
            }
        }

        return result;
    }

    public int getFrequency() {
        return mFrequency;
    }

    /**
     * Only the general matcher is asked here; the AC matcher adds nothing to the possible matches.
     */
    public ArrayList<ReaderMatchResult> getPossibleMatches() {
        ArrayList<ReaderMatchResult> result = new ArrayList<ReaderMatchResult>();

        ArrayList<FormatMatchResult> irReaderResults = mFormatMatcher.getPossibleMatches();
        for (FormatMatchResult mr : irReaderResults) {
            ReaderMatchResult mrc = new ReaderMatchResult(mr.formatId, mr.customCode, mr.keyCode);
            result.add(mrc);
        }

        return result;
    }

    public int getWaveCount() {
        return mWaveCount;
    }

    /**
     * Each path is added to its matcher in list order. Calling this again adds more formats rather
     * than replacing them.
     */
    public void init(List<String> formatDatabasePath, List<String> acFormatDatabasePath) {
        for (String path : formatDatabasePath) {
            mFormatMatcher.addFormatByPath(path);
        }

        for (String path : acFormatDatabasePath) {
            mAcFormatMatcher.addFormatByPath(path);
        }
    }

    /**
     * needToReset selects the input form: true means data is already a bare payload, and false
     * means data is a full command frame that must be a learning-OK response. When bCompressedData
     * is true, the payload is expanded into the buffer layout that the matchers take.
     */
    public boolean load(byte[] data, boolean needToReset, boolean bCompressedData) {
        // Cleared first, so any early return leaves both values at 0, not at those of the previous
        // sample.
        mWaveCount = 0;
        mFrequency = 0;
        byte[] cdata = null;

        if (needToReset) {
            cdata = data;
        } else {
            IRUARTCommand cmd = new IRUARTCommand(data);
            // Any frame other than a learning-OK response is rejected without touching the
            // matchers.
            if (cmd.getCommandID() != IRUartCmd.IR_UART_RESPONSE_LEARNING_OK) {
                return false;
            }

            cdata = cmd.getPayload();
        }

        if (bCompressedData) {
            IRUncompressData uncompressData = new IRUncompressData();
            uncompressData.load(cdata);

            int cfreq = uncompressData.getCarrierFrequency();
            int[] irRealData = uncompressData.getUncompressedData();
            // A frequency of -1 or no timing array means decompression failed, and the sample is
            // rejected.
            if ((cfreq == -1)||(irRealData == null)) {
                return false;
            }

            // The layout is a two-byte little-endian carrier frequency followed by two
            // little-endian bytes per timing value. For example, 38000 is 0x9470, which gives
            // bytes 0x70 then 0x94.
            byte[] ndata = new byte[irRealData.length*2 + 2];

            ndata[0] = (byte)(cfreq&0xff);
            ndata[1] = (byte)((cfreq>>8)&0xff);

            for (int i = 0; i < irRealData.length; ++i) {
                // Divides by 4 and rounds to nearest, so 1002 becomes (1002+2)/4 = 251. Only the
                // low 16 bits of each result are written.
                int period_us = ((irRealData[i] + 2)/4);
                ndata[2 + 2*i] = (byte)(period_us&0xff);
                ndata[2 + 2*i + 1] = (byte)((period_us>>8)&0xff);
            }

            cdata = ndata;
        }

        // Derived from the buffer layout: a 2-byte header plus 2 bytes per value, so a 10-byte
        // buffer gives 4 timing values. The frequency is read back from the first two bytes, low
        // byte first.
        mWaveCount = (cdata.length - 2)/2;
        mFrequency = (cdata[0]&0xff) + ((cdata[1]&0xff)<<8);

        // Both matchers get the same buffer; their results stay stored until the next load and are
        // read through getBestMatches, getPossibleMatches and getMatchFormat.
        mFormatMatcher.match(cdata);
        mAcFormatMatcher.match(cdata);

        return true;
    }

    /**
     * Clears the three session lists only. The matchers' last results, mWaveCount and mFrequency
     * stay as they are.
     */
    public void reset() {
        mLearningResultList.clear();
        mRemovedResultList.clear();
        mCloudMatchResultList.clear();
    }

    /**
     * Sends data unchanged as the payload of a frame-data transmit command and returns the
     * hardware send result.
     */
    public int sendLearningData(byte[] data) {
        return sendUartCommand(IRUartCmd.IR_UART_COMMAND_FRAME_DATA_TX, data);
    }

    /**
     * The data-only mode always resets the stored lists and reports only through the format
     * callback.
     */
    public void startLearningAndGetData(final PREFER_REMOTE_TYPE typeEnum, final BIRReaderFormatMatchCallback callback) {
        _startLearning(true, true, typeEnum, callback, null);
    }

    /**
     * The lookup mode reports only through the remote callback. Passing false for needToReset
     * keeps earlier keys, so they are sent with the new one.
     */
    public void startLearningAndSearchCloud(final boolean needToReset, final PREFER_REMOTE_TYPE typeEnum, final BIRReaderRemoteMatchCallback callback) {
        _startLearning(false, needToReset, typeEnum, null, callback);
    }

    /**
     * Puts the hardware back in normal mode and returns the send result; the receive callback set
     * by the start methods is not removed here.
     */
    public int stopLearning() {
        return sendUartCommand(IRUartCmd.IR_UART_COMMAND_MODE_NORMAL, null);
    }
}

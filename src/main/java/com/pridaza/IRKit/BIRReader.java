package com.pridaza.IRKit;

import java.util.ArrayList;
import java.util.List;

/**
 * IR reader: puts the blaster in learning mode, matches the learned wave to an IR format and,
 * on request, to remotes in the cloud.
 */
public interface BIRReader {

	public enum PREFER_REMOTE_TYPE { TV, AC }

	public enum LearningErrorCode { TimeOut, IncorrectLearnedData, LearningModeFailed }

	public enum FormatParsingErrorCode { NoValidLearningData, UnrecognizedFormat, LearningModeFailed }

	public enum CloudMatchErrorCode { NoValidLearningData, UnrecognizedFormat, NoValidMatch, LearningModeFailed }

	/**
	 * A learned key: format id with custom and key code. AC formats carry -1 for both codes.
	 */
	public class ReaderMatchResult {
		public String formatId;
		public long customCode;
		public long keyCode;

		public ReaderMatchResult(String formatId, long customCode, long keyCode) {
			this.formatId = formatId;
			this.customCode = customCode;
			this.keyCode = keyCode;
		}

		public boolean isAc() {
			return customCode == -1 && keyCode == -1;
		}
	}

	/**
	 * A cloud remote: type, brand, and the remote name createRemote takes as model.
	 */
	public class RemoteMatchResult {
		public String typeId;
		public String makeId;
		public String remoteName;

		public RemoteMatchResult(String typeId, String makeId, String remoteName) {
			this.typeId = typeId;
			this.makeId = makeId;
			this.remoteName = remoteName;
		}
	}

	public interface BIRReaderFormatMatchCallback {
		public void onLearningDataReceived(byte[] data);
		public void onLearningDataFailed(LearningErrorCode code);
		public void onFormatMatchSucceeded(ReaderMatchResult result);
		public void onFormatMatchFailed(FormatParsingErrorCode code);
	}

	public interface BIRReaderRemoteMatchCallback {
		public void onFormatMatchSucceeded(List<ReaderMatchResult> result);
		public void onFormatMatchFailed(FormatParsingErrorCode code);
		public void onRemoteMatchSucceeded(List<RemoteMatchResult> result);
		public void onRemoteMatchFailed(CloudMatchErrorCode code);
	}

	public void startLearningAndGetData(PREFER_REMOTE_TYPE typeEnum, BIRReaderFormatMatchCallback callback);
	public void startLearningAndSearchCloud(boolean needToReset, PREFER_REMOTE_TYPE typeEnum, BIRReaderRemoteMatchCallback callback);
	public int stopLearning();
	public boolean load(byte[] data, boolean needToReset, boolean bCompressedData);
	public ArrayList<ReaderMatchResult> getBestMatches();
	public ArrayList<ReaderMatchResult> getPossibleMatches();
	public ArrayList<ReaderMatchResult> getAllMatches();
	public int getFrequency();
	public int getWaveCount();
	public void reset();
	public int sendLearningData(byte[] data);
}

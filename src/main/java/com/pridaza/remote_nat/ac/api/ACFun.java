/*
 * Declares what a remote engine offers callers: listing and querying keys and their options,
 * hitting keys, saving and restoring state, reading the IR frequency and waveform, and setting the
 * clock and on/off timers.
 */
package com.pridaza.remote_nat.ac.api;

public interface ACFun
{
	String[] 			GetActiveKeys_str();
	String[] 			GetAllKeys();
	KeyOption 			GetKeyOption(String keyId);
	ActiveKey[] 		GetActiveKeys();
	boolean				IsKeyActive(String keyId);
	boolean				IsKeyEnable(String keyId);
	/**
	 * Implementations report a failed hit by throwing ACFunError.
	 */
	void 				KeyHit(String keyId, String option) throws ACFunError;
	void 				KeyRelease();
	StoreData[] 		GetRestoreData();
	boolean				RestoreData(StoreData[] data);
	int 				GetFreq();
	int[]				GetIRWave();
	ACRemoteInfo 		GetRemoteInfo();
	GUIFeature			GetGuiFeature();
	TimerRange[]		GetTimerRange();
	void				SetRTC(int year, int month, int day);
	void				SetOnTime(int hour, int minute, int second);
	void				SetOffTime(int hour, int minute, int second);
	String[]			GetAllTimers();
}

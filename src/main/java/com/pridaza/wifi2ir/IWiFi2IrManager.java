package com.pridaza.wifi2ir;

import android.os.AsyncTask;

import java.util.ArrayList;

/**
 * A Wi-Fi-to-IR module reached over the network: finding it, and sending IR and UART commands to
 * it.
 */
public interface IWiFi2IrManager {
	Boolean hasDeviceDiscoverProtocol();

	Boolean isTcpMode();

	AsyncTask<?, ?, ?> queryDeviceConnection();

	AsyncTask<?, ?, ?> queryDeviceConnection(int timeout);

	void stopQueryDeviceConnection();

	void registerConnectionCallback(ISmartLinkCallback callback);

	void unregisterConnectionCallback();

	void setRemoteDeviceAddress(String address);

	boolean transmit(int freq, int[] pattern);

	boolean transmit(ArrayList<Integer> frequencies, ArrayList<int[]> patterns);

	void transmitUartCommand(byte cmd, byte[] buf);
}

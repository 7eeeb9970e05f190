package com.pridaza.lib;

/**
 * Receives the bytes a socket server or client got from the network; length is the count of
 * valid bytes in data.
 */
public interface IDataReceiveCallback
{
	void onNetworkDataReceived(byte[] data, int length);
}

/*
 * Sends one UDP datagram per call to the remote port given at construction, using a socket opened
 * and closed within the call. The String form accepts only a dotted four-part address and turns
 * each part into one byte. The InetAddress form does the actual send.
 */
package com.pridaza.lib;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.net.UnknownHostException;

public class UdpClient {

	int mLocalPort = 0;
	int mRemotePort = -1;

	public UdpClient(int localPort, int remotePort) {
		mLocalPort = localPort;
		mRemotePort = remotePort;
	}

	public boolean broadcast(byte[] data, String ipaddress) {
		String[] segments = ipaddress.split("\\.");
		if (segments.length == 4) {
			byte[] ipaddr = new byte[4];
			for (int i = 0; i < 4; i++) {
				// Each part is masked to eight bits, so 256 becomes 0. A non-numeric part throws
				// NumberFormatException.
				ipaddr[i] = (byte) (Integer.valueOf(segments[i]).intValue() & 0xff);
			}

			InetAddress inetAddress = null;
			try {
				inetAddress = InetAddress.getByAddress(ipaddr);
			} catch (UnknownHostException e) {
				e.printStackTrace();
				return false;
			}

			return broadcast(data, inetAddress);
		}

		return false;
	}

	public boolean broadcast(byte[] data, InetAddress targetaddress) {
		DatagramSocket clientSocket = null;
		try {
			// A local port of -1 lets the system choose the port. Otherwise the socket is created
			// unbound, so address reuse and broadcast can be set before binding to mLocalPort.
			if (mLocalPort == -1) {
				clientSocket = new DatagramSocket();
			} else {
				clientSocket = new DatagramSocket(null);
				clientSocket.setReuseAddress(true);
				
				clientSocket.setBroadcast(true);
				clientSocket.bind(new InetSocketAddress(mLocalPort));
			}
			DatagramPacket packet = new DatagramPacket(data, data.length, targetaddress, mRemotePort);
			clientSocket.send(packet);
		} catch (SocketException e) {
			e.printStackTrace();
			return false;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		} finally {
			if (clientSocket != null)
				clientSocket.close();
		}

		return true;
	}
}

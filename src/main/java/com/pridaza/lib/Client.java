/*
 * Sends one message per TCP connection. The String form frames the text with the supplied parser,
 * or sends its raw bytes when no parser is set. The byte form connects, writes, flushes and
 * closes. Both forms return true only when the write and flush finished without an IOException.
 */
package com.pridaza.lib;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

public class Client {
	IPackageParser mParser;

	public Client(IPackageParser parser) {
		mParser = parser;
	}

	public boolean SendPackage(String ipaddress, int port, String text) {
		byte[] data = null;
		if (mParser != null)
			data = mParser.getFormatedPackage(text);
		else
			data = text.getBytes();

		return SendPackage(ipaddress, port, data);
	}

	/**
	 * The connect call waits up to 20000 ms. The finally block closes the buffered stream and the
	 * socket whether or not the send worked.
	 */
	public boolean SendPackage(String ipaddress, int port, byte[] data) {
		Socket clientSocket = new Socket();
		InetSocketAddress isa = new InetSocketAddress(ipaddress, port);
		boolean connect = false;
		BufferedOutputStream out = null;
		try {
			clientSocket.connect(isa, 20000);

			OutputStream os = null;
			try {
				os = clientSocket.getOutputStream();
			} catch (Exception e) {
				System.out.println("Cannot open socket output stream");
			}

			out = new BufferedOutputStream(os);
			out.write(data);
			out.flush();

			connect = true;
		} catch (IOException e) {
			System.out.println("Socket Connection Error");
			System.out.println("IOException :" + e.toString());
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					System.out.println("Cannot close buffered output stream.");
				}
			}

			try {
				clientSocket.close();
			} catch (IOException e) {
				System.out.println("Cannot close socket.");
			}
		}

		return connect;
	}
}

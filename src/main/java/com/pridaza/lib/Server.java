/*
 * Single-threaded TCP server meant to run on its own thread. It opens the port and accepts one
 * client at a time. For each client it hands the input stream to the parser, writes the parser's
 * ACK or NAK response if one is given, and closes the connection before accepting the next. stop
 * sets the shared flag and closes the server socket, which makes a blocked accept throw so run can
 * return.
 */
package com.pridaza.lib;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;

public class Server implements Runnable {
	public final int MSG_GET_CLIENT_RESPONSE = 0x01;

	protected int serverPort = 1969;
	protected ServerSocket serverSocket = null;
	protected boolean isStopped = false;
	protected Thread runningThread = null;
	protected IPackageParser mParser = null;

	public Server(int port, IPackageParser parser) {
		this.serverPort = port;
		mParser = parser;
	}

	/**
	 * Synchronized with stop, so a flag set on another thread is seen here.
	 */
	private synchronized boolean isStopped() {
		return this.isStopped;
	}

	private void openServerSocket() {
		try {
			this.serverSocket = new ServerSocket(this.serverPort);
		} catch (IOException e) {
			throw new RuntimeException("Cannot open port " + this.serverPort, e);
		}
	}

	private void processClientRequest(Socket clientSocket) throws IOException {
		InputStream input = clientSocket.getInputStream();
		OutputStream output = clientSocket.getOutputStream();
		// The shown parsers read the stream to its end, so this call returns only after the client
		// shuts down its output or closes.
		boolean rs = mParser.parse(input);

		try {
			if (rs) {
				// 如果成功時, 取得需要回傳 client 的資料
				byte[] _ackBuf = mParser.getResponsePackage("ACK");
				if (_ackBuf != null) {
					output.write(_ackBuf, 0, _ackBuf.length);
				}
			} else {
				// 如果不成功時, 取得需要回傳 client 的資料
				byte[] _nakBuf = mParser.getResponsePackage("NAK");
				if (_nakBuf != null) {
					output.write(_nakBuf, 0, _nakBuf.length);
				}
			}
		} catch (IOException e) {
			// ERROR : Read Write
			System.out.println("Read Write Error");
			throw e;
		} finally {
			input.close();
			output.close();
		}
	}

	@Override
	public void run() {
		synchronized (this) {
			this.runningThread = Thread.currentThread();
		}

		openServerSocket();
		while (!isStopped()) {
			Socket clientSocket = null;
			try {
				clientSocket = this.serverSocket.accept();
			} catch (IOException e) {
				// An accept failure after stop is the normal shutdown path. Any other accept
				// failure ends the thread with a RuntimeException.
				if (isStopped()) {
					System.out.println("Server Stopped.");
					return;
				}
				throw new RuntimeException("Error accepting client connection", e);
			}

			try {
				processClientRequest(clientSocket);
			} catch (IOException e) {
				System.out.println("Cannot I/O ClientRequest");
			} finally {
				try {
					clientSocket.close();
				} catch (IOException e) {
					System.out.println("Cannot close socket");
				}
			}
		}
	}

	public synchronized void stop() {
		this.isStopped = true;
		try {
			this.serverSocket.close();
		} catch (IOException e) {
			throw new RuntimeException("Error closing server", e);
		}
	}
}

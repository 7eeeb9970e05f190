/*
 * Receives UDP datagrams on a local port in a loop on whichever thread calls run, and hands an
 * exact-length copy of each payload to the callback if one was given. run binds the socket and
 * then loops until stop sets the shared stop flag and closes the socket. The flag is read and
 * written under the object's lock, so another thread can end the loop. If binding fails, run
 * prints the error and calls stop itself.
 */
package com.pridaza.lib;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;

public class UdpServer implements Runnable
{
	protected int				mLocalPort			= 1969;
	protected DatagramSocket	mServerSocket		= null;
	protected boolean			mIsStopped			= false;
	protected Thread			mRunningThread		= null;
	protected IDataReceiveCallback mCallback		= null;
				
	public UdpServer(int port, IDataReceiveCallback callback)
	{
		mLocalPort = port;
		mCallback = callback;
	}

	private synchronized boolean isStopped() {
		return mIsStopped;
	}

	private void openServerSocket() {
		try {
			// The socket is created unbound so that address reuse can be turned on before bind,
			// which that option requires.
			mServerSocket =  new DatagramSocket(null);
			mServerSocket.setReuseAddress(true);
			mServerSocket.bind( new InetSocketAddress( mLocalPort) );

		} catch (IOException e) {
			throw new RuntimeException("UDP Socket Cannot open port " + mLocalPort, e);
		}
	}
	
	public synchronized boolean isRunning() {
		return !mIsStopped;
	}
	
	public void run() {
			this.mRunningThread = Thread.currentThread();
			
		try
		{
			openServerSocket();

			while (!isStopped()) {
				// A datagram longer than 512 bytes is cut to the buffer length by receive.
				byte[] receivedata = new byte[512];
				
				DatagramPacket receivedgrampack = new DatagramPacket(receivedata, receivedata.length);

				try {
					mServerSocket.receive(receivedgrampack);

					if (mCallback != null) {
						// Only getLength() bytes are copied, so a 20-byte datagram reaches the
						// callback as a 20-byte array and not as the 512-byte buffer.
						byte[] dataarray = new byte[receivedgrampack.getLength()];
						for (int d = 0; d < receivedgrampack.getLength(); d++) {
							dataarray[d] = receivedgrampack.getData()[d];
						}

						mCallback.onNetworkDataReceived(dataarray, receivedgrampack.getLength());
					}
				}  catch (SocketTimeoutException e) {
					// no data yet; check the stop flag again
					continue;
				} catch (SocketException e) {
					// When stop closes the socket, a blocked receive throws SocketException and
					// lands here; the loop then sees the stop flag and ends.
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		catch (RuntimeException e) {
			e.printStackTrace();
			this.stop();
		}
	}
	
	synchronized public void stop() {
		mIsStopped = true;
		if (mServerSocket != null)
			mServerSocket.close();
	}
}

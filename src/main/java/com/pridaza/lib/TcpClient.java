/*
 * One-shot TCP exchange run as an AsyncTask. The background step connects and writes the first
 * byte-array argument. It then reads a single reply of up to 512 bytes with a one-second timeout
 * and closes the socket. Finally it passes the reply to the callback, still on the background
 * thread.
 */
package com.pridaza.lib;

import android.os.AsyncTask;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;

public class TcpClient extends AsyncTask<byte[], Void, Void> {

	private String mRemoteAddress = null;
	private int mRemotePort = -1;
	private IDataReceiveCallback mCallback = null;

	public TcpClient(String remoteAddress, int remotePort, IDataReceiveCallback callback) {
		mRemoteAddress = remoteAddress;
		mRemotePort = remotePort;
		mCallback = callback;
	}

	@Override
	protected Void doInBackground(byte[]... params) {
		byte[] outBytes = params[0];

		int ret = 0;
		byte[] inBytes = new byte[512];
		Socket s = null;
		DataOutputStream dos = null;
		DataInputStream dis = null;
		try {
			s = new Socket(mRemoteAddress, mRemotePort);
			s.setSoTimeout(1000); // Specify timeout value (milliseconds)
			dos = new DataOutputStream(s.getOutputStream());
			dis = new DataInputStream(s.getInputStream());

			if (outBytes != null) {
				dos.write(outBytes, 0, outBytes.length);
			}

			// A single read returns whatever has arrived so far, at most 512 bytes. A timeout or
			// other IOException leaves ret at 0, and end of stream sets it to -1.
			ret = dis.read(inBytes);
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (s != null) {
				try {
					s.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (dos != null) {
				try {
					dos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			if (dis != null) {
				try {
					dis.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		if (mCallback != null) {
			// A count of zero or less, including any failure above, is reported as an empty array,
			// so the callback still runs.
			if (ret > 0) {
				byte[] rcv = new byte[ret];
				for (int i = 0; i < ret; ++i)
					rcv[i] = inBytes[i];
				mCallback.onNetworkDataReceived(rcv, rcv.length);
			} else {
				mCallback.onNetworkDataReceived(new byte[] {}, 0);
			}
		}
		return null;
	}

	@Override
	protected void onPostExecute(Void aVoid) {
		super.onPostExecute(aVoid);
	}
}

/*
 * TCP receiver meant to run on its own thread. It listens on the local port and, for each accepted
 * client, does one read of up to 512 bytes. It passes those bytes to the callback and closes the
 * connection. stop sets the shared flag and closes the listening socket; the blocked accept then
 * throws, and the outer catch ends the loop.
 */
package com.pridaza.lib;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

public class TcpServer implements Runnable
{
	protected int mLocalPort = 0;

	protected Thread mRunningThread = null;
	protected boolean mIsStopped = false;
	protected IDataReceiveCallback mCallback = null;
	protected ServerSocket mServerSocket = null;
	
	public TcpServer(int localPort, IDataReceiveCallback callback)
	{
		mLocalPort = localPort;
		mCallback = callback;
	}
	
	public synchronized boolean isRunning()
	{
		return !mIsStopped;
	}
	
	public synchronized boolean isStopped()
	{
		return mIsStopped;
	}
	
	@Override
	public void run() 
	{
		mRunningThread = Thread.currentThread();
	
		Socket clientSocket = null;
		DataInputStream dis = null;
		DataOutputStream dos = null;
		try
		{
			mServerSocket = new ServerSocket(mLocalPort);
			// One buffer is reused for every client. A callback that keeps the data must copy the
			// first ret bytes before returning.
			byte[] buf = new byte[512];
			while(!isStopped())
			{
				clientSocket = mServerSocket.accept();
				dis = new DataInputStream(clientSocket.getInputStream());
				dos = new DataOutputStream(clientSocket.getOutputStream());
				int ret = -1;
				try
				{
					// A read error is only logged. The client is still closed and the loop moves
					// on to the next accept.
					ret = dis.read(buf);
				}
				catch(IOException e)
				{
					e.printStackTrace();
				}
				if(mCallback != null && ret > 0)
					mCallback.onNetworkDataReceived(buf, ret);
				try
				{
					clientSocket.close();
				}
				catch(IOException e)
				{
					e.printStackTrace();
				}
			}
		}
		catch(IOException e)
		{
			e.printStackTrace();
		}
		finally
		{
			if (clientSocket != null) 
			{
				try {
					clientSocket.close();
				} 
				catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (dis != null) 
			{
				try {
					dis.close();
				} 
				catch (IOException e) {
					e.printStackTrace();
				}
			}

			if (dos != null) 
			{
				try {
					dos.close();
				} 
				catch (IOException e) {
					e.printStackTrace();
				}
			}			
		}
	}
	
	/**
	 * Synchronized with isStopped, so the running thread sees the flag once accept returns or
	 * throws.
	 */
	public synchronized void stop()
	{
		mIsStopped = true;
		try
		{
			mServerSocket.close();
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}
}

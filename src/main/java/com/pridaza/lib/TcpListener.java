/*
 * Owns a TcpServer and the thread that runs it. start builds a new server for the stored port and
 * callback and runs it on a new thread. stop asks the server to stop and drops the reference.
 */
package com.pridaza.lib;

public class TcpListener
{
	private TcpServer mSocketServer = null;
	private Thread mServerThread = null;
	
	private int mLocalPort = 0;
	private IDataReceiveCallback mCallback = null;
	
	public TcpListener(int localPort, IDataReceiveCallback callback)
	{
		mLocalPort = localPort;
		mCallback = callback;
	}

	/**
	 * Reads the server's flag, so it needs a prior start and no stop since.
	 */
	public boolean isRunning()
	{
		return mSocketServer.isRunning();
	}
	
	public void start()
	{
		mSocketServer = new TcpServer(mLocalPort, mCallback);
		mServerThread = new Thread(mSocketServer);
		mServerThread.start();
	}
	
	public void stop()
	{
		if(mSocketServer != null)
		{
			mSocketServer.stop();
			mSocketServer = null;
		}		
	}
}

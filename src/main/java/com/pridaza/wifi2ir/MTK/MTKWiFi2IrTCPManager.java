/*
 * Drives the same infrared module over TCP: credentials go through IoTManagerNative, and every
 * send opens a TcpClient to the remote address on port 7681, so nothing is sent until
 * setRemoteDeviceAddress has been called. A connection check sends a fixed query payload and
 * treats a pass-through reply whose reported length equals that payload's length as success,
 * reporting state 7 on success and 8 otherwise through the callback. Infrared frames are wrapped
 * and batched the same way as in MTKWiFi2IrManager.
 */
package com.pridaza.wifi2ir.MTK;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.pridaza.irblaster.command.IRUARTCommand;
import com.pridaza.irblaster.command.IrLearningFormat;
import com.pridaza.lib.IDataReceiveCallback;
import com.pridaza.lib.TcpClient;
import com.pridaza.wifi2ir.ISmartLinkCallback;
import com.pridaza.wifi2ir.IWiFi2IrManager;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import mediatek.android.IoTManager.IoTManagerNative;

public class MTKWiFi2IrTCPManager implements IDataReceiveCallback, IWiFi2IrManager, IMTKSmartConnection {
	/*
	 * >>> Device discover protocol format <<<
	 * 
	 * (UDP) Query : "BMS:D:" + 4 bytes respond IP address response : "BMS:V:" +
	 * 4 bytes IP address + 1 byte ':' + 6 bytes MAC address + optional ':' +
	 * string (version) + ':' + string (extra info)
	 */

	private static int DEFAULT_CONNECTION_TIMEOUT = 5000;

	/**
	 * Static, so it is shared by every instance; only a matching reply sets it, and nothing in
	 * this class clears it.
	 */
	private static boolean mIsConnected = false;

	private ISmartLinkCallback mCallback;
	private IoTManagerNative mIoTManager = null;
	private AsyncTask<Object, Object, Boolean> mQueryTask = null;
	private Timer mQueryDeviceTimer;
	private String mRemoteAddress;
	private TcpClient mTcpClient;
	private Context mContext;
	
	/**
	 * Fixed connection-check payload; its length is the count a pass-through reply must report for
	 * success.
	 */
	private byte[] mQueryData = new byte[] { (byte) 'A', (byte) 'l', (byte) 'e', (byte) 'x', (byte) 0x0D, (byte) 0x0A };
	private int mQueryCount = 0;

	private class QueryDeviceTimerTask extends TimerTask {
		private IDataReceiveCallback mHandler;

		public QueryDeviceTimerTask(IDataReceiveCallback handler) {
			mHandler = handler;
		}

		@Override
		public void run() {
			Log.d("WiFi2IR", String.format("data sent #%d \n", mQueryCount));
			if (mQueryCount > 0) mQueryCount--;
			else
			if (mQueryCount == 0) {
				if (mCallback != null) {
					if (mIsConnected)
						mCallback.onStateChanged(7);
					else
						mCallback.onStateChanged(8);						
				}
				
				if (mQueryDeviceTimer != null) {
					mQueryDeviceTimer.cancel();
					mQueryDeviceTimer = null;
				}
				
				return;
			}

			if (mRemoteAddress != null) {
				TcpClient tcpClient = new TcpClient(mRemoteAddress, 7681, mHandler);
				tcpClient.execute(mQueryData);
			}
		}
	}

	/**
	 * The native manager is created here unconditionally, and start and stop recreate it if it is
	 * null instead of returning -1.
	 */
	public MTKWiFi2IrTCPManager(Context context) {
		mIoTManager = new IoTManagerNative();
		mContext = context;
	}
	
	/**
	 * Each send opens its own TcpClient with a null handler; a null address drops the data without
	 * notice.
	 */
	private void sendNetworkData(String address, final byte[] dataBytes) {
		
		if (address == null) return;
		
		TcpClient tcpClient = new TcpClient(address, 7681, null);
		tcpClient.execute(dataBytes);
	}

	@Override
	public Boolean hasDeviceDiscoverProtocol() {
		return true;
	}

	public boolean isDeviceConnected() {
		return mIsConnected;
	}

	@Override
	public Boolean isTcpMode() {
		return true;
	}

	@Override
	public void onNetworkDataReceived(byte[] aData, int nLength) {
		// parse response
		String log = String.format("data received: %d \n", nLength);
		Log.d("WiFi2IR", log);
		
		// Only a reply that parses as a pass-through response reporting exactly mQueryData.length
		// bytes counts as connected; anything else, including a malformed packet, reports state 8.
		Integer return_length = MTKWiFi2IrParser.parsePassThroughResponse(aData, nLength);
		if (return_length != null && return_length == mQueryData.length) {
			mIsConnected = true;
			if (mCallback != null)
				mCallback.onStateChanged(7);
			if (mQueryDeviceTimer != null) {
				mQueryDeviceTimer.cancel();
				mQueryDeviceTimer = null;
			}
		} else {
			// 
			// receive something. but not response		
			// call fail...
			//
			if (mCallback != null) {
				mCallback.onStateChanged(8);
			}
		}
	}
	
	@Override
	public AsyncTask<?, ?, ?> queryDeviceConnection() {
		return queryDeviceConnection(DEFAULT_CONNECTION_TIMEOUT);
	}

	@Override
	public AsyncTask<?, ?, ?> queryDeviceConnection(int timeout) {
		// Without a remote address nothing is sent and no state change is reported; null is
		// returned because the result arrives later through onNetworkDataReceived.
		if (mRemoteAddress != null) {
			TcpClient tcpClient = new TcpClient(mRemoteAddress, 7681, this);
			tcpClient.execute(mQueryData);
		}

		return null;
	}

	@Override
	public void registerConnectionCallback(ISmartLinkCallback callback) {
		mCallback = callback;
	}

	@Override
	public void setRemoteDeviceAddress(String address) {
		mRemoteAddress = address; 
	}
	
	@Override
	public int startSmartConnection(String ssid, String pw, byte reserved) {
		if (mIoTManager == null) mIoTManager = new IoTManagerNative();	
		
		return mIoTManager.StartSmartConnection(ssid, pw, reserved);
	}

	@Override
	public void stopQueryDeviceConnection() {
		if (mQueryTask != null) {
			mQueryTask.cancel(true);
			mQueryTask = null;
		}
	}

	@Override
	public int stopSmartConnection() {
		if (mIoTManager == null) mIoTManager = new IoTManagerNative();		
		
		return mIoTManager.StopSmartConnection();
	}

	@Override
	public boolean transmit(int freq, int[] pattern) {
		IrLearningFormat format = new IrLearningFormat(freq, pattern);
		transmitUartCommand(IRUARTCommand.IR_UART_COMMAND_FRAME_DATA_TX,
				format.getLearningArray());

		return true;
	}

	@Override
	public boolean transmit(ArrayList<Integer> frequencies, ArrayList<int[]> patterns) {
		boolean bReturn = false;

		// Returns false only when the two lists differ in length; entry i of each list forms one
		// frame.
		if (frequencies.size() == patterns.size()) {
			ArrayList<byte[]> CmdArray = new ArrayList<byte[]>();
			int nDataSize=0;

			for (int i = 0; i < frequencies.size(); i++) {
				IrLearningFormat format = new IrLearningFormat(frequencies.get(i), patterns.get(i));
				byte[] commandBytes = new IRUARTCommand(IRUARTCommand.IR_UART_COMMAND_MULTI_FRAME_DATA_TX,
						format.getLearningArray()).getCommandBytes();
				
				// A frame that would lift the total past 710 bytes ends the batch, so it and every
				// later frame are left out while true is still returned; for example, frames of
				// 400 then 350 bytes send only the first.
				if (nDataSize+commandBytes.length > 710) break;

				CmdArray.add(commandBytes);
				nDataSize += commandBytes.length;
			}
			
			// Packed into one buffer so the whole batch goes over a single TCP connection; if the
			// remote address is null the batch is dropped.
			byte[] dataBuf = new byte[nDataSize];
			int copyLength;
			int pos=0;
			for (byte[] bytes : CmdArray)
		    {
				System.arraycopy(bytes, 0, dataBuf, pos, bytes.length);
				copyLength = bytes.length;
				pos += copyLength;
		    }
			
			sendNetworkData(mRemoteAddress, dataBuf);

			return true;
		}
		return bReturn;
	}

	@Override
	public void transmitUartCommand(byte cmd, byte[] buf) {
		IRUARTCommand command = new IRUARTCommand(cmd, buf);
		byte[] commandBytes = command.getCommandBytes();
		sendNetworkData(mRemoteAddress, commandBytes);
	}

	@Override
	public void unregisterConnectionCallback() {
		mCallback = null;
	}
}

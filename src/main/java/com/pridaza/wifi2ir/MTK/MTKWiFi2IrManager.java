/*
 * Drives a Wi-Fi infrared module over UDP: it passes network credentials through the ElianNative
 * library, finds the device by repeatedly broadcasting a discover request while a UdpListener
 * feeds replies into onNetworkDataReceived, and sends infrared frames as IRUARTCommand bytes. The
 * query task and the listener callback share the static connected flag. A remote address set
 * through setRemoteDeviceAddress narrows both sending and reply matching to that device.
 */
package com.pridaza.wifi2ir.MTK;

import android.content.Context;
import android.os.AsyncTask;

import com.pridaza.irblaster.command.IRUARTCommand;
import com.pridaza.irblaster.command.IrLearningFormat;
import com.pridaza.lib.IDataReceiveCallback;
import com.pridaza.lib.UdpClient;
import com.pridaza.lib.UdpListener;
import com.pridaza.tools.Utils;
import com.pridaza.wifi2ir.ISmartLinkCallback;
import com.pridaza.wifi2ir.IWiFi2IrManager;
import com.pridaza.wifi2ir.ModuleInfo;
import com.pridaza.wifi2ir.NetworkDevice;
import com.mediatek.elian.ElianNative;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;

public class MTKWiFi2IrManager implements IDataReceiveCallback, IWiFi2IrManager, IMTKSmartConnection {
	/*
	 * >>> Device discover protocol format <<<
	 * 
	 * (UDP) Query : "BMS:D:" + 4 bytes respond IP address response : "BMS:V:" +
	 * 4 bytes IP address + 1 byte ':' + 6 bytes MAC address + optional ':' +
	 * string (version) + ':' + string (extra info)
	 */

	private static int DEFAULT_CONNECTION_TIMEOUT = 3000;
	/**
	 * With the 3000 ms default timeout the loop sends at most 3000 / 50 = 60 requests.
	 */
	private static int DEFAULT_CONNECTION_INTERVAL = 50;

	/**
	 * Static, so it is shared by every instance; it is set by the listener callback and read by
	 * the query task.
	 */
	private static boolean mIsConnected = false;

	private ISmartLinkCallback mCallback;
	private ElianNative mElian = null;
	private AsyncTask<Object, Object, Boolean> mQueryTask = null;
	private String mRemoteAddress;
	private UdpListener mUdpListener;
	private Context mContext;
	
	public MTKWiFi2IrManager(Context context) {
		// Otherwise mElian stays null and both smart-connection methods return -1.
		if (ElianNative.a()) {
			mElian = new ElianNative();
			mElian.InitSmartConnection(null, 0, 1);
		}
		mContext = context;
	}
	
	/**
	 * Targets the remote address when one is set, else the broadcast address; an unresolvable
	 * remote address throws UnknownHostException.
	 */
	InetAddress getSendIP() throws UnknownHostException {
		return (mRemoteAddress != null?InetAddress.getByName(mRemoteAddress):
					Utils.getBroadcastAddress(mContext));
	}
	
	@Override
	public Boolean hasDeviceDiscoverProtocol() {
		// MTK Device has discover protocol
		return true;
	}

	public boolean isDeviceConnected() {
		return mIsConnected;
	}

	@Override
	public Boolean isTcpMode() {
		return false;
	}

	@Override
	public void onNetworkDataReceived(byte[] aData, int nLength) {
		// parse response
		NetworkDevice device = MTKWiFi2IrParser.parseDiscoverResponse(aData, nLength);

		if (device != null) {
			// With no remote address the first parseable reply marks the device connected;
			// otherwise only a reply whose IP matches it, ignoring case, does.
			if (mRemoteAddress == null)
				mIsConnected = true; // no remote address is set. just use first response; 
			else {
				if (device.getIpAddressString().equalsIgnoreCase(mRemoteAddress) == true)
					mIsConnected = true; // check if response address is the same as remote address; 				
			}
		} 
				
		// Fires for every parsed reply, even replies from devices other than the remote address.
		if (mCallback != null && device != null) {
			ModuleInfo moduleinfo = new ModuleInfo();
			moduleinfo.setModuleIP(device.getIpAddressString());
			moduleinfo.setMac(device.getMacAddressString());
			moduleinfo.setExtraInfo(device.getExtraInfo());
			mCallback.onDeviceFound(moduleinfo);
		}
	}
	
	@Override
	public AsyncTask<?, ?, ?> queryDeviceConnection() {
		return queryDeviceConnection(DEFAULT_CONNECTION_TIMEOUT);
	}

	@Override
	public AsyncTask<?, ?, ?> queryDeviceConnection(int timeout) {
		// Cancelling first keeps at most one query task and one listener per instance.
		stopQueryDeviceConnection();
		mQueryTask = new AsyncTask<Object, Object, Boolean>() {
			@Override
			protected Boolean doInBackground(Object... arg) {
				int interval = DEFAULT_CONNECTION_INTERVAL;
				int totalCount = 0;

				int timeout = (Integer) arg[0];

				try {
					totalCount = timeout / interval;
					byte[] data = MTKWiFi2IrParser.getDiscoverRequest();
					// Returns early only when connected with a remote address set; in broadcast
					// mode it keeps sending until the timeout even after a reply has set the flag.
					for (int i = 0; !isCancelled() && i < totalCount; ++i) {
						if (mIsConnected == true && mRemoteAddress != null)
							return true;

						UdpClient c = new UdpClient(7683, 7682);
						c.broadcast(data, getSendIP());

						Thread.sleep(interval);
					}
				} catch (InterruptedException e) {
					// do nothing
				} catch (Exception e) {
					// This exception could be caused as cannot get host address
					// from ip.
					e.printStackTrace();
				}

				// Also reached when getSendIP throws, which ends the loop early; the result is
				// whatever the listener has set by then.
				return mIsConnected;
			}

			protected void onPostExecute(Boolean result) {
				if (mCallback != null) {
					if (result)
						mCallback.onStateChanged(7);
					else
						mCallback.onStateChanged(8);
				}

				if (mUdpListener!=null) mUdpListener.stop();			
			}

			protected void onPreExecute() {
				if (mCallback != null) {
					mCallback.onStateChanged(6);
				}
				// Clearing the flag here stops an earlier query's result from ending this one at
				// once.
				mIsConnected = false;
			}
		};
		// Replies reach onNetworkDataReceived until onPostExecute or stopQueryDeviceConnection
		// stops the listener.
		mUdpListener = new UdpListener(7683, this);
		mUdpListener.start();
		
		return mQueryTask.execute(timeout);
	}

	@Override
	public void registerConnectionCallback(ISmartLinkCallback callback) {
		mCallback = callback;
	}

	/**
	 * Runs on a new thread because Android does not allow network I/O on the main thread; failures
	 * are only printed, so callers get no error.
	 */
	protected void sendNetworkData(final byte[] dataBytes) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				UdpClient client = new UdpClient(7683, 7682);
				try {
					client.broadcast(dataBytes, getSendIP());
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}).start();
	}

	@Override
	public void setRemoteDeviceAddress(String address) {
		mRemoteAddress = address; 
	}
	
	@Override
	public int startSmartConnection(String ssid, String pw, byte reserved) {
		if (mElian != null)
			return mElian.StartSmartConnection(ssid, pw, "", reserved);
		else
			return -1;
	}

	@Override
	public void stopQueryDeviceConnection() {
		if (mQueryTask != null) {
			mQueryTask.cancel(true);
			mQueryTask = null;
			// Needed because a cancelled AsyncTask does not run onPostExecute, which otherwise
			// stops the listener.
			if (mUdpListener!=null) mUdpListener.stop();
		}
	}

	@Override
	public int stopSmartConnection() {
		if (mElian != null)
			return mElian.StopSmartConnection();
		else
			return -1;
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

		// Returns false only on unequal list lengths; entry i of each list forms one frame.
		if (frequencies.size() == patterns.size()) {
			ArrayList<byte[]> CmdArray = new ArrayList<byte[]>();
			int nDataSize=0;

			for (int i = 0; i < frequencies.size(); i++) {
				IrLearningFormat format = new IrLearningFormat(frequencies.get(i), patterns.get(i));
				byte[] commandBytes = new IRUARTCommand(IRUARTCommand.IR_UART_COMMAND_MULTI_FRAME_DATA_TX,
						format.getLearningArray()).getCommandBytes();
				
				// A frame that would lift the total past 710 bytes ends the batch: with 300, 300
				// and 200 byte frames, 600 bytes are kept and the third (800) stops the loop.
				if (nDataSize+commandBytes.length > 710) break;

				CmdArray.add(commandBytes);
				nDataSize += commandBytes.length;
			}
			
			// Kept frames are packed back to back into one send; empty lists give a zero-length
			// buffer.
			byte[] dataBuf = new byte[nDataSize];
			int copyLength;
			int pos=0;
			for (byte[] bytes : CmdArray)
		    {
				System.arraycopy(bytes, 0, dataBuf, pos, bytes.length);
				copyLength = bytes.length;
				pos += copyLength;
		    }
			
			sendNetworkData(dataBuf);

			return true;
		}
		return bReturn;
	}

	@Override
	public void transmitUartCommand(byte cmd, byte[] buf) {
		IRUARTCommand command = new IRUARTCommand(cmd, buf);
		byte[] commandBytes = command.getCommandBytes();
		
		sendNetworkData(commandBytes);
	}

	@Override
	public void unregisterConnectionCallback() {
		mCallback = null;
	}
}

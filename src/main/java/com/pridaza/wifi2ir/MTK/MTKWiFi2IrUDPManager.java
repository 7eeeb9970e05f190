/*
 * Drives an IR blaster over UDP on the local network. IR frames are wrapped as UART command bytes
 * and broadcast to the remote address, each time from a fresh background thread. A connection
 * check runs an AsyncTask that broadcasts discover requests while a UdpListener on port 7683
 * passes replies to onNetworkDataReceived, which sets the shared connected flag when a reply's IP
 * matches the remote address. setRemoteDeviceAddress must be called first: with a null address,
 * sends are dropped and queries report failure. Smart-connection start and stop are passed to the
 * native IoT manager.
 */
package com.pridaza.wifi2ir.MTK;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.pridaza.irblaster.command.IRUARTCommand;
import com.pridaza.irblaster.command.IrLearningFormat;
import com.pridaza.lib.IDataReceiveCallback;
import com.pridaza.lib.UdpClient;
import com.pridaza.lib.UdpListener;
import com.pridaza.wifi2ir.ISmartLinkCallback;
import com.pridaza.wifi2ir.IWiFi2IrManager;
import com.pridaza.wifi2ir.NetworkDevice;

import java.util.ArrayList;

import mediatek.android.IoTManager.IoTManagerNative;

public class MTKWiFi2IrUDPManager implements IDataReceiveCallback, IWiFi2IrManager, IMTKSmartConnection {

    private static int DEFAULT_CONNECTION_TIMEOUT = 3000;
    private String mRemoteAddress;
    private Context mContext;
    /**
     * Static, so one flag is shared by every instance. onPreExecute clears it and a matching
     * discover reply sets it.
     */
    private static boolean mIsConnected = false;
    private AsyncTask<Object, Object, Boolean> mQueryTask = null;
    private IoTManagerNative mIoTManager = new IoTManagerNative();
    private ISmartLinkCallback mCallback;

    private UdpListener mUdpListener;

    public MTKWiFi2IrUDPManager(Context context) {
        mContext = context;
    }

    private void sendNetworkData(final String remoteAddress, final byte[] data) {
        if (remoteAddress == null)
            return;

        new Thread(new Runnable() {
            @Override
            public void run() {
                // A new client is made for every send, using the same two ports as the discover
                // broadcasts.
                UdpClient udpClient = new UdpClient(7683, 7682);
                udpClient.broadcast(data, remoteAddress);
            }
        }).start();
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
        return false;
    }

    @Override
    public void onNetworkDataReceived(byte[] data, int length) {
        Log.d("WiFi2IR", String.format("data received: %d \n", length));
        NetworkDevice device = MTKWiFi2IrParser.parseDiscoverResponse(data, length);
        // A reply that does not parse (null) or that comes from another IP leaves the flag as it
        // was.
        if (device != null && device.getIpAddressString().equals(mRemoteAddress))
            mIsConnected = true;
    }

    @Override
    public AsyncTask<?, ?, ?> queryDeviceConnection() {
        return queryDeviceConnection(DEFAULT_CONNECTION_TIMEOUT);
    }

    @Override
    public AsyncTask<?, ?, ?> queryDeviceConnection(int timeout) {
        // Cancels any running query and stops its listener before building a new one, so this
        // manager has at most one query and one listener at a time.
        stopQueryDeviceConnection();
        mQueryTask = new AsyncTask<Object, Object, Boolean>() {
            @Override
            protected Boolean doInBackground(Object... params) {
                int time = (int)params[0];

                if (mRemoteAddress == null)
                    return false;

                try {
                    // With the default 3000 ms this gives 6 broadcasts, 500 ms apart. A timeout
                    // under 500 gives zero rounds, so the flag is returned without any broadcast.
                    int retryCount = time / 500;
                    byte[] discoverRequest = MTKWiFi2IrParser.getDiscoverRequest();

                    for (int i = 0; !isCancelled() && i < retryCount; ++i) {
                        // The flag is checked before each broadcast, so a reply that arrives
                        // during the last sleep is seen only by the final return below.
                        if (mIsConnected)
                            return true;

                        UdpClient udpClient = new UdpClient(7683, 7682);
                        udpClient.broadcast(discoverRequest, mRemoteAddress);
                        Thread.sleep(500);
                    }
                }
                catch (InterruptedException e) {
                }
                catch (Exception e) {
                    e.printStackTrace();
                }

                // Reached when the loop runs out, when cancel(true) interrupts the sleep, or after
                // an error. In each case the current flag decides the result.
                return mIsConnected;
            }

            protected void onPostExecute(Boolean result) {
                // State 7 reports success and 8 reports failure. A cancelled AsyncTask skips
                // onPostExecute, which is why stopQueryDeviceConnection also stops the listener
                // itself.
                if (mCallback != null) {
                    if (result)
                        mCallback.onStateChanged(7);
                    else
                        mCallback.onStateChanged(8);
                }

                if (mUdpListener != null) {
                    mUdpListener.stop();
                    mUdpListener = null;
                }
            }

            // Reports state 6 and clears the flag before any broadcast, so a success from an
            // earlier query is not counted again.
            protected void onPreExecute() {
                if (mCallback != null)
                    mCallback.onStateChanged(6);

                mIsConnected = false;
            }
        };

        // The listener starts before execute, so replies to the very first broadcast are caught.
        mUdpListener = new UdpListener(7683, this);
        mUdpListener.start();

        // The timeout becomes params[0] in doInBackground.
        return mQueryTask.execute(timeout);
    }

    @Override
    public void registerConnectionCallback(ISmartLinkCallback callback) {
        mCallback = callback;
    }

    @Override
    public void setRemoteDeviceAddress(String remoteAddress) {
        mRemoteAddress = remoteAddress;
    }

    @Override
    public int startSmartConnection(String password, String call_number, byte passwd_len) {
        if (mIoTManager == null)
            mIoTManager = new IoTManagerNative();

        return mIoTManager.StartSmartConnection(password, call_number, passwd_len);
    }

    @Override
    public void stopQueryDeviceConnection() {
        if (mQueryTask != null) {
            mQueryTask.cancel(true);
            mQueryTask = null;
        }

        if (mUdpListener != null) {
            mUdpListener.stop();
            mUdpListener = null;
        }
    }

    @Override
    public int stopSmartConnection() {
        if (mIoTManager == null)
            mIoTManager = new IoTManagerNative();

        return mIoTManager.StopSmartConnection();
    }

    @Override
    public boolean transmit(int frequency, int[] irArr) {

        IrLearningFormat frame = new IrLearningFormat(frequency, irArr);
        // Sends one frame as a single-frame UART command. It returns true without waiting, because
        // delivery happens on another thread.
        transmitUartCommand(IRUARTCommand.IR_UART_COMMAND_FRAME_DATA_TX, frame.getLearningArray());

        return true;
    }

    @Override
    public boolean transmit(ArrayList<Integer> freq_Arr, ArrayList<int []> irArr_Arr) {
        // Each frequency must pair with one timing array. A size mismatch sends nothing.
        if (freq_Arr.size() != irArr_Arr.size())
            return false;

        ArrayList<byte []> buffer_list = new ArrayList< byte[]>();
        // The buffer cap is 710 bytes. Commands are added in order until the next one would go
        // past the cap; that one and all later ones are left out, and true is still returned. For
        // example, with 100-byte commands, 7 fit (700 bytes) and the eighth would make 800.
        int max_len= 66*10+50;
        int total_len= 0;
        int i;

        for (i=0; i< freq_Arr.size(); i++) {

            IrLearningFormat frame = new IrLearningFormat(freq_Arr.get(i), irArr_Arr.get(i));
            byte[] frame_data = frame.getLearningArray();
            IRUARTCommand ir_uart_cmd = new IRUARTCommand(IRUARTCommand.IR_UART_COMMAND_MULTI_FRAME_DATA_TX, frame_data);
            byte[] cmd_data = ir_uart_cmd.getCommandBytes();

            if (total_len + cmd_data.length > max_len)
                break; // don't make buffer too large
            buffer_list.add(cmd_data);
            total_len += cmd_data.length;
        }

        // Joins the accepted commands back to back into one datagram. Empty lists give a
        // zero-length send.
        byte[] data_total= new byte[total_len];

        int offset= 0;
        for (byte [] data : buffer_list) {
            System.arraycopy(data, 0, data_total, offset, data.length);
            offset += data.length;
        }

        sendNetworkData(mRemoteAddress, data_total);
        return true;
    }

    @Override
    public void transmitUartCommand(byte cmd, byte[] data) {
        byte [] udpBuffer;
        IRUARTCommand irCmd =  new IRUARTCommand(cmd, data);

        // Builds the framed UART bytes for the command and its payload, then broadcasts them to
        // the current remote address.
        udpBuffer = irCmd.getCommandBytes();
        sendNetworkData(mRemoteAddress, udpBuffer);
    }

    @Override
    public void unregisterConnectionCallback() {
        mCallback = null;
    }
}

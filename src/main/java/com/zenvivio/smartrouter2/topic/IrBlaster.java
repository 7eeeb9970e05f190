/*
 * Implements BIRIRBlaster by logging each outgoing byte array as hex and passing the same array
 * back to the registered receive callback. isConnection and sendData always return 0.
 */
package com.zenvivio.smartrouter2.topic;

import android.util.Log;

import com.pridaza.IRKit.BIRIRBlaster;
import com.pridaza.IRKit.BIRReceiveDataCallback;

public class IrBlaster implements BIRIRBlaster {

    private BIRReceiveDataCallback receiveCallback;

    public IrBlaster() {
    }

    @Override
    public int isConnection() {
        return 0;
    }

    @Override
    public int sendData(byte[] data) {
        Log.v("MyIrBlaster", "sendData: "+toHex(data));
        // Until setReceiveDataCallback is called, the data is only logged.
        if (receiveCallback != null)
            receiveCallback.onDataReceived(data);
        return 0;
    }

    @Override
    public void setReceiveDataCallback(BIRReceiveDataCallback callback) {
        receiveCallback = callback;
    }

    protected final static char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

    public static String toHex(byte[] bytes) {
        char[] text = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; ++i) {
            // Masking with 0xff drops sign extension, so byte -1 gives FF and byte 10 gives 0A.
            int unsigned = bytes[i] & 0xff;
            text[i * 2    ] = HEX_DIGITS[unsigned >>> 4];
            text[i * 2 + 1] = HEX_DIGITS[unsigned & 0x0f];
        }
        return new String(text);
    }
}

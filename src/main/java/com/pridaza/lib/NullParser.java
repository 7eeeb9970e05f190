/*
 * Pass-through parser. Outgoing Strings become their raw bytes and byte arrays are returned
 * unchanged. The response package is always null, so a server using this parser writes no reply.
 * Received input is copied unchanged into a Handler message.
 */
package com.pridaza.lib;

import android.os.Handler;
import android.os.Message;

import java.io.IOException;
import java.io.InputStream;

public class NullParser implements IPackageParser {
	Handler mHandler = null;
	
	public NullParser(Handler handler) {
		mHandler = handler;
	}	

	@Override
	public byte[] getFormatedPackage(Object data) {
		byte[] packageBuffer = null;
		
		if(data instanceof String)
			packageBuffer = ((String)data).getBytes();
		else if(data instanceof byte[])
			packageBuffer = (byte[])data;
		
		return packageBuffer;		
	}

	@Override
	public byte[] getResponsePackage(Object data) {
		return null;
	}

	@Override
	public boolean parse(InputStream is) {
		byte[] bytes = null;
		try {
			bytes = CParser.getBytes(is);
			return parse(bytes, bytes.length);
		} 
		catch (IOException e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Copies the first size bytes without checking their content. Returns false only when no
	 * Handler is set.
	 */
	@Override
	public boolean parse(byte[] buf, int size) {
		
		boolean rtn = false;
		
		if(mHandler != null)
		{
			Message msg = new Message();
			byte[] data = new byte[size];
			System.arraycopy(buf, 0, data, 0, size);
			msg.obj = data;
			mHandler.sendMessage(msg);
			rtn = true;
		}		
		
		return rtn;		
	}

}

/*
 * Frames text into packets and checks received packets in the same format. Each packet is a 0xAE
 * lead byte, a two-byte little-endian total length, the payload bytes, and then the payload's
 * CRC32 in four little-endian bytes, so a packet is always payload length plus 7.
 * getFormatedPackage builds outgoing packets and also serves as the response builder. parse takes
 * a stream or a buffer and checks the lead byte, the length and the checksum. On success it posts
 * the payload as a String to the Handler given at construction.
 */
package com.pridaza.lib;

import android.os.Handler;
import android.os.Message;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.CRC32;

public class CParser implements IPackageParser 
{
	final int MaxBufLen = 1024;
	
	final int LEADING = 0xAE;
	final int ACK = 0xE0;
	final int NACK = 0xEE;
	
	Handler mHandler = null;
	
	public CParser(Handler handler)
	{	
		mHandler = handler;
	}	
	
	/**
	 * Reads the stream to end of input in 1024-byte chunks. A ByteArrayInputStream is instead read
	 * in one call sized by available(), which for that class equals the bytes left.
	 */
	public static byte[] getBytes(InputStream is) throws IOException 
	{
		byte[] bytes = null;
		if(!(is instanceof java.io.ByteArrayInputStream))
		{
			// ByteArrayInputStream 之外的 InputStream 才需要根據 InputStream 讀取.
			ByteArrayOutputStream output = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int n = 0;
			while (-1 != (n = is.read(buffer, 0, buffer.length))) 
			{
				output.write(buffer, 0, n);
			}
			bytes = output.toByteArray();
		}
		else
		{
			java.io.ByteArrayInputStream bais = (java.io.ByteArrayInputStream) is;
			int count = bais.available();
			bytes = new byte[count];
			bais.read(bytes, 0, count);		
		}
		
		return bytes;
	}
	
	/**
	 * Worked example: "AB" has 2 payload bytes, so packagelen is 9. Bytes 1 and 2 hold 9 and 0,
	 * the payload fills bytes 3 to 4, and the CRC fills bytes 5 to 8. The text is encoded with the
	 * platform default charset.
	 */
	private byte[] getStringFormattedPackage(String aTxt)
	{
		byte[] rawbytes = aTxt.getBytes();
		int packagelen = rawbytes.length + 7;
		byte[] bytes = new byte[packagelen];
		
		bytes[0] = (byte)LEADING;
		bytes[1] = (byte)(packagelen & 0xFF);
		bytes[2] = (byte)((packagelen >> 8) & 0xFF);
		System.arraycopy(rawbytes, 0, bytes, 3, rawbytes.length);
		CRC32 check = new CRC32();
		check.update(rawbytes);
		long crcvalue = check.getValue();
		bytes[packagelen - 4] = (byte)(crcvalue & 0xFFL);
		bytes[packagelen - 3] = (byte)((crcvalue >> 8) & 0xFFL);
		bytes[packagelen - 2] = (byte)((crcvalue >> 16) & 0xFFL);
		bytes[packagelen - 1] = (byte)((crcvalue >> 24) & 0xFFL);
		
		return bytes;	
	}

	@Override
	public byte[] getFormatedPackage(Object data) 
	{
		byte[] packageBuffer = null;
		
		// Any argument other than a String yields null.
		if(data instanceof String)
		{
			packageBuffer = getStringFormattedPackage((String)data);
		}
		
		return packageBuffer;
	}

	@Override
	public byte[] getResponsePackage(Object data)
	{
		return getFormatedPackage(data);
	}

	@Override
	public boolean parse(InputStream is) 
	{
		byte[] bytes = null;
		try {
			bytes = getBytes(is);			
			return parse(bytes, bytes.length);
		} 
		catch (IOException e) {
			e.printStackTrace();
		}
		return false;
	}

	@Override
	public boolean parse(byte[] buf, int size) 
	{
		boolean result = false;
		CRC32 check = new CRC32();
		
		if(buf == null)
			return result;
		// A size larger than the array is clamped, so every read below stays inside buf.
		int available = Math.min(size, buf.length);
		
		if(available >= 7 && buf[0] == (byte)LEADING)
		{
			int uPackageLen = (int)(buf[1] & 0xFF) + (int)((buf[2] & 0xFF) << 8);
			// The declared length must cover the 7 framing bytes and fit within the bytes
			// received. Any bytes after the declared length are ignored.
			if(uPackageLen < 7 || uPackageLen > available)
				return result;
			// The CRC covers only the payload, from offset 3 up to the four checksum bytes at the
			// end.
			check.update(buf, 3, uPackageLen - 7);
			long crc = check.getValue();
			byte[] bytes = new byte[4];
			bytes[0] = (byte)(crc & 0xFFL);
			bytes[1] = (byte)((crc >> 8) & 0xFFL);
			bytes[2] = (byte)((crc >> 16) & 0xFFL);
			bytes[3] = (byte)((crc >> 24) & 0xFFL);
			
			if(bytes[0] == buf[uPackageLen - 4] && bytes[1] == buf[uPackageLen - 3] &&
			   bytes[2] == buf[uPackageLen - 2] && bytes[3] == buf[uPackageLen - 1] )
			{
				if(mHandler != null)
				{
					// The payload is decoded with the platform default charset, which matches the
					// encoding used when building a packet.
					byte[] rawBuffer = new byte[uPackageLen - 7];
					System.arraycopy(buf, 3, rawBuffer, 0, (uPackageLen - 7));
					String rawdata = new String(rawBuffer);
					Message msg = new Message();
					msg.obj = rawdata;
					mHandler.sendMessage(msg);
				}				
				
				result = true;
			}
		}
		return result;
	}	
}

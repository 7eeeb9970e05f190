package com.pridaza.tools;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Collections;

public class Utils {

	/**
	 * Reads the whole stream as UTF-8 text. Returns null if reading fails.
	 */
	public static String inputStreamToString(InputStream is) {
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int n;
		try {
			while ((n = is.read(buffer)) != -1) {
				output.write(buffer, 0, n);
			}
			return output.toString("UTF-8");
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Broadcast address of the current Wi-Fi network: its IP with every host bit set. DhcpInfo keeps
	 * the addresses low byte first.
	 */
	public static InetAddress getBroadcastAddress(Context context) throws UnknownHostException {
		WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		DhcpInfo dhcp = wifi.getDhcpInfo();
		int broadcast = (dhcp.ipAddress & dhcp.netmask) | ~dhcp.netmask;
		byte[] quads = new byte[4];
		for (int k = 0; k < 4; k++)
			quads[k] = (byte) ((broadcast >> k * 8) & 0xFF);
		return InetAddress.getByAddress(quads);
	}

	/**
	 * The first IPv4 address of this device that is not a loopback one, as dotted text, or null.
	 */
	public static String getIPv4Address() {
		try {
			for (NetworkInterface intf : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				for (InetAddress addr : Collections.list(intf.getInetAddresses())) {
					if (!addr.isLoopbackAddress() && addr instanceof Inet4Address)
						return addr.getHostAddress();
				}
			}
		} catch (SocketException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * "a.b.c.d" to its four bytes, a first.
	 */
	public static byte[] convertIpStringToByteArray(String ip) {
		String[] segments = ip.split("\\.");
		byte[] bytes = new byte[segments.length];
		for (int i = 0; i < segments.length; i++)
			bytes[i] = (byte) (Integer.parseInt(segments[i]) & 0xFF);
		return bytes;
	}
}

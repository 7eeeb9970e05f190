package com.pridaza.wifi2ir.MTK;

import java.util.Arrays;

import com.pridaza.tools.Utils;
import com.pridaza.wifi2ir.NetworkDevice;

public class MTKWiFi2IrParser {
	/**
	 * Builds a 10-byte query: "BMS:D:" followed by the local IPv4 address as four bytes. If no
	 * local address is found, bytes 6 to 9 keep their default.
	 */
	static public byte[] getDiscoverRequest() {
		byte[] data = new byte[10];

		// string
		data[0] = 'B';
		data[1] = 'M';
		data[2] = 'S';
		data[3] = ':';
		data[4] = 'D';
		data[5] = ':';

		String str = Utils.getIPv4Address();
		if (str != null) {
			byte[] ipByte = Utils.convertIpStringToByteArray(str);
			for (int i = 0; i < ipByte.length; ++i) {
				data[i + 6] = ipByte[i];
			}
		}

		return data;
	}

	/**
	 * Returns null unless there are at least 17 bytes with the "BMS:V:" header and a ':' at index
	 * 10. Bytes 6 to 9 hold the IP and bytes 11 to 16 the MAC. The name uses the last two MAC
	 * bytes.
	 */
	static public NetworkDevice parseDiscoverResponse(byte[] data, int nLength) {
		// nLength: Contents Length of Data
		String ip;
		String mac;
		String name;
		String version;
		String extra = "";
		NetworkDevice device = null;
		int extra_offset = -1;

		if (nLength >= 17 && data[0] == 'B' && data[1] == 'M' && data[2] == 'S'
				&& data[3] == ':' && data[4] == 'V' && data[5] == ':'
				&& data[10] == ':') {
			ip = String.format("%d.%d.%d.%d", data[6] & 0xFF, data[7] & 0xFF,
					data[8] & 0xFF, data[9] & 0xFF);
			mac = String.format("%02X%02X%02X%02X%02X%02X", data[11],
					data[12], data[13], data[14], data[15], data[16]);
			name = String.format("Meto %02X%02X", data[15], data[16]);

			//
			// get version string. read the rest of data until the first ':' is
			// appeared.
			char[] vchar = null;
			// An optional ":version:extra" tail starts at index 17. Bytes map one-to-one to chars,
			// so only single-byte text survives.
			if (nLength > 17 && data[17] == ':') {
				vchar = new char[nLength - 18];

				// run from index = 18.
				for (int i = 18; i < nLength; i++) {
					if (data[i] == ':') {
						// first ':' detected. update the extra offset.
						extra_offset = i + 1;
						vchar = Arrays.copyOf(vchar, i - 18);
						break;
					} else {
						vchar[i - 18] = (char) data[i];
					}
				}
				
			}

			// generate version string
			if (vchar != null) {
				version = new String(vchar);
			} else {
				version = "";
			}

			// prepare extra string buffer.
			if (extra_offset != -1) {
				// A trailing ':' puts extra_offset at nLength, which gives an empty extra string.
				char[] echar = new char[nLength - extra_offset];

				if (nLength > extra_offset) {
					// run from version.length
					for (int i = extra_offset; i < nLength; i++) {
						// copy byte sequence to char array
						echar[i - extra_offset] = (char) data[i]; // ignore the
																	// version.
					}
				}

				// re-generate extra info string.
				extra = new String(echar);
			}

			device = new NetworkDevice(name, ip, mac, version, extra);
		}

		return device;
	}

	/**
	 * Accepts only the exact 8-byte "BMS:R:" reply. Bytes 6 and 7 form a big-endian count, e.g.
	 * 0x00,0x06 gives 6.
	 */
	static public Integer parsePassThroughResponse(byte[] data, int nLength) {
		Integer return_length = null;

		if (nLength == 8 && data[0] == 'B' && data[1] == 'M' && data[2] == 'S'
				&& data[3] == ':' && data[4] == 'R' && data[5] == ':') {

			return_length = ((data[6] & 0xFF) << 8) | (data[7] & 0xFF);
		}

		return return_length;
	}
}

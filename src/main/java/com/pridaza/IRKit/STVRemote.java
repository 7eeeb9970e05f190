/*
 * Wraps an IRTVRemote and indexes its supported keys by key id, pairing each with the format id
 * looked up for that key.
 */
package com.pridaza.IRKit;

import com.pridaza.remote_nat.remote.IRTVKey;
import com.pridaza.remote_nat.remote.IRTVRemote;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

class STVRemote {
	IRTVRemote tvRemote;
	Map<String, TVKeyValue> smKeys;

	STVRemote(IRTVRemote tvRemote) {
		this.tvRemote = tvRemote;
		ArrayList<IRTVKey> allSupportedKeys = tvRemote.getAllSupportedKeys();
		smKeys = new HashMap<String, TVKeyValue>();
		for (IRTVKey smKey : allSupportedKeys) {
			// Only keys with exactly one code are kept; a later key with the same id replaces the
			// earlier one.
			if (smKey.getKeyCodeCount() == 1) {
				String format = tvRemote.getFormatByKeyID(smKey.getKeyName())
						.getFormatID();
				TVKeyValue keyValue = new TVKeyValue(smKey, format);

				smKeys.put(keyValue.keyId, keyValue);
			}
		}
	}

}

/*
 * Describes how one key of one TV remote is encoded. It serves as a HashMap key, so remotes that
 * emit the same code for a test key fall into one group. Equality and hash use formatId,
 * CustomCode and KeyCode only; keyId and CustomCodeBit take no part.
 */
package com.pridaza.IRKit;

import com.pridaza.remote_nat.remote.IRTVKey;

class TVKeyValue {

	String formatId;
	String keyId;
	int CustomCode;
	int CustomCodeBit;
	int KeyCode;

	TVKeyValue() {

		super();
	}

	TVKeyValue(IRTVKey irtvKey, String formatId) {

		super();

		this.formatId = formatId;
		this.keyId = irtvKey.getKeyName();
		this.CustomCode = irtvKey.getCustomCode();
		this.CustomCodeBit = irtvKey.getCustomCodeBitCount();
		// A key with more than one key code is stored as -1, so all such keys with the same custom
		// code and format compare equal.
		if (irtvKey.getKeyCodeCount() > 1)
			this.KeyCode = -1;
		else
			this.KeyCode = irtvKey.getKeyCode(false);

	}

	@Override
	public boolean equals(Object obj) {

		if (this == obj)
			return true;
		if (obj == null) 
			return false;
		if (getClass() != obj.getClass())
			return false;
		TVKeyValue other = (TVKeyValue) obj;
		if (this.CustomCode != other.CustomCode)
			return false;
		if (this.KeyCode != other.KeyCode)
			return false;
		if (this.formatId == null) {
			if (other.formatId != null)
				return false;
		} else if (!this.formatId.equals(other.formatId))
			return false;
		return true;
	}

	@Override
	public int hashCode() {

		final int prime = 31;
		int result = 1;
		result = prime * result + this.CustomCode;
		result = prime * result + this.KeyCode;
		result = prime * result + ((this.formatId == null) ? 0 : this.formatId.hashCode());
		return result;
	}

}

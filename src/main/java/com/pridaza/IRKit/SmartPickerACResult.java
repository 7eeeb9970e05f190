/*
 * Carries type, brand and remote ids with an error code; the no-argument form sets the ids to
 * empty strings and errorcode stays 0.
 */
package com.pridaza.IRKit;

public class SmartPickerACResult {
	public String typeId;
	public String brandId;
	public String remoteId;
	public int errorcode;

	public SmartPickerACResult() {
		typeId = "";
		brandId = "";
		remoteId = "";
	}

	public SmartPickerACResult(String _typeId, String _brandId,
			String _remoteId, int _errorcode) {
		this.typeId = _typeId;
		this.brandId = _brandId;
		this.remoteId = _remoteId;
		this.errorcode = _errorcode;
	}

}

/*
 * Type, brand and remote identifiers of one picker result. The no-argument form fills empty
 * strings; the other copies them from a RemoteUID, taking remoteId from modelID.
 */
package com.pridaza.irapi;

import com.pridaza.IRKit.RemoteUID;

public class SmartPickerResult
{
    public String typeId;
    public String brandId;
    public String remoteId;

    public SmartPickerResult()
    {
        typeId = "";
        brandId = "";
        remoteId = "";
    }

    public SmartPickerResult(RemoteUID remoteUID)
    {
        this.typeId = remoteUID.typeID;
        this.brandId = remoteUID.brandID;
        this.remoteId = remoteUID.modelID;
    }

}

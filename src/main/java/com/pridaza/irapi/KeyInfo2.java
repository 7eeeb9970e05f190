/*
 * Holds one key's identifier, localized name and type identifier, filled either field by field or
 * by copying keyId, name and type from a KeyName.
 */
package com.pridaza.irapi;

import com.pridaza.IRKit.KeyName;

public class KeyInfo2
{
    public String keyId;
    public String keyNameLocalized;
    public String typeId; //same as KeyName.type



    public KeyInfo2(KeyName keyName)
    {
        this.keyId = keyName.keyId;
        this.keyNameLocalized = keyName.name;
        this.typeId = keyName.type;
    }

    public KeyInfo2(String typeId, String keyId, String keyNameLocalized)
    {
        this.typeId = typeId;
        this.keyId = keyId;
        this.keyNameLocalized = keyNameLocalized;
    }
}

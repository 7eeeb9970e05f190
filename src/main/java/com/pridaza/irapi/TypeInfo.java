/*
 * Describes a device type by identifier, English name and localized name. When built from a
 * TypeItem, its name becomes the English name and its locationName the localized one.
 */
package com.pridaza.irapi;

import com.pridaza.IRKit.TypeItem;

public class TypeInfo
{
    public String typeId;
    public String typeNameEN;
    public String typeNameLocalized;

    public TypeInfo(TypeItem typeItem)
    {
        this.typeId = typeItem.typeId;
        this.typeNameEN = typeItem.name;
        this.typeNameLocalized = typeItem.locationName;
    }

    public TypeInfo(String typeId, String typeNameEN, String typeNameLocalized)
    {
        this.typeId = typeId;
        this.typeNameEN = typeNameEN;
        this.typeNameLocalized = typeNameLocalized;
    }

}

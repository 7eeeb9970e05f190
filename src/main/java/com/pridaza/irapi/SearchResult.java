/*
 * Plain holder that bundles the type, brand and key a search found.
 */
package com.pridaza.irapi;

public class SearchResult
{
    public TypeInfo typeInfo;
    public BrandInfo brandInfo;
    public KeyInfo keyInfo;
}

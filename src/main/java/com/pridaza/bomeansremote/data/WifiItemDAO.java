/*
 * Plain holder for one entry's Wi-Fi details, all kept as strings together with mid; the
 * constructor fills every field once.
 */
package com.pridaza.bomeansremote.data;

public class WifiItemDAO {

    public String wifiinfo;
    public String wifiname;
    public String wifimac;
    public String wifiip;
    public String wifionline;
    public String wifiset;
    public String mid;

    /**
     * The parameter order differs from the field order: wifiinfo comes fifth, after wifiip.
     */
    public WifiItemDAO(String mid, String wifiname, String wifimac, String wifiip, String wifiinfo, String wifionline, String wifiset) {
        this.mid = mid;
        this.wifiname = wifiname;
        this.wifimac = wifimac;
        this.wifiip = wifiip;
        this.wifiinfo = wifiinfo;
        this.wifionline = wifionline;
        this.wifiset = wifiset;
    }

}

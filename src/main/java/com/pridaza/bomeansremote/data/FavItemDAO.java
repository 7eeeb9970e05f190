/*
 * Plain holder for one favourite remote's strings; the constructor sets them once and callers read
 * the public fields directly.
 */
package com.pridaza.bomeansremote.data;

public class FavItemDAO {

    public String Remote;
    public String RemoteName;
    public String type;
    public String brandID;
    public String mid;

    /**
     * The name argument fills RemoteName, and the last argument, remote, fills Remote.
     */
    public FavItemDAO(String mid, String name, String type, String brandID, String remote) {
        this.mid = mid;
        this.RemoteName = name;
        this.type = type;
        this.brandID = brandID;
        this.Remote = remote;
    }
}

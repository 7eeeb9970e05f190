/*
 * Plain holder that pairs a brand and a remote string with a JDBC Blob of mode data, each stored
 * as passed.
 */
package com.pridaza.bomeansremote.data;

import java.sql.Blob;

public class StatusItemDAO {

    public String brand;
    public String remote;
    public Blob mode;

    public StatusItemDAO(String brand, String remote, Blob mode) {
        this.brand = brand;
        this.remote = remote;
        this.mode = mode;
    }

}

/*
 * Serializable, cloneable list-item record that may point to a SceneInfo and a Schedule, with
 * flags, a position and optional text fields.
 */
package com.zenvivio.smartrouter2.topic;

import java.io.Serializable;

public class ItemInfo implements Serializable, Cloneable {
    public long startTime;
    public String title;

    public SceneInfo scene;
    public Schedule device;
    public boolean enabled;
    public boolean locked;
    public int position;
    public String ownerName;
    public String note;
    public String iconUrl;
    public String extra;

    public ItemInfo() {
        // startTime starts at -1 and every reference at null. position is not set here, so it
        // keeps the int default 0.
        this.startTime = -1;
        this.title = null;
        this.device = null;
        this.scene = null;
        this.enabled = false;
        this.locked = false;
        this.ownerName = null;
        this.note = null;
        this.iconUrl = null;
        this.extra = null;
    }

    public ItemInfo copy() throws CloneNotSupportedException {
        // TODO: copy mutable state here, so the clone can't change the internals of the original
        return (ItemInfo) super.clone();
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return copy();
    }
}

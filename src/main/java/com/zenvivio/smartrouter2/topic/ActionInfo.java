/*
 * Serializable, cloneable record of one action: a device id, command, level and enabled and repeat
 * flags, with a text summary and a key formed from key and level.
 */
package com.zenvivio.smartrouter2.topic;

import java.io.Serializable;

public class ActionInfo implements Serializable, Cloneable {
    public String key;
    public String deviceId;
    public String command;
    public int level;
    public boolean enabled;
    public boolean repeat;

    public ActionInfo() {
        enabled = false;
        repeat = false;
    }

    public String describe() {
        return level+":"+enabled+"["+deviceId+" "+command+"]";
    }

    public ActionInfo copy() throws CloneNotSupportedException {
        // TODO: copy mutable state here, so the clone can't change the internals of the original
        return (ActionInfo) super.clone();
    }

    public String getKey() {
        // Concatenates key and level, e.g. key lamp and level 3 give lamp3, and a null key gives
        // null3.
        return this.key+String.valueOf(this.level);
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return copy();
    }
}

/*
 * Serializable, cloneable record of one IR code with its source device, paired device and usage
 * data. Static helpers trim a raw code string and split it into spaced pairs.
 */
package com.zenvivio.smartrouter2.topic;

import java.io.Serializable;

public class IrCode implements Serializable, Cloneable {
    public String code;
    public long   time;
    public int    format;
    public String brand;
    public String category;
    public String name;
    public String remark;
    public boolean valid;
    public boolean learned;

    public IrDevice  device;
    public IrDevice  pairedDevice;

    public long lastUsed;

    public IrCode() {

        this.valid = false;
        this.time = 0;
        this.format = -1;
        this.learned = false;
        this.lastUsed = 0;
    }

    /**
     * Null or shorter than 16 gives a fixed marker. Otherwise the first 12 and last 4 characters
     * are dropped.
     */
    static public String extractCode(String lcode) {
        if (lcode == null || lcode.length() < 16)
            return "IR94BAD";
        // E.g. a 20-character string keeps characters 12 to 15, which print as two pairs. Exactly
        // 16 characters leave an empty string.
        lcode = lcode.substring(12, lcode.length() - 4);
        return insertSeparator(lcode, " ", 2);
    }

    static public String insertSeparator(String in, String separator, int interval) {
        // interval must be positive, since zero throws a divide error here. Groups of interval
        // characters are joined by separator, and the last group may be shorter, e.g. ABCDE with 2
        // gives AB CD E.
        StringBuilder out = new StringBuilder(in.length() + separator.length() * (in.length() / interval) + 1);
        String ms="";
        for(int i=0; i<in.length(); i=i+interval)
        {
            out.append(ms);
            ms=separator;
            out.append(in.substring(i, Math.min(i+interval,in.length())));
        }

        return out.toString();
    }


    public IrCode copy() throws CloneNotSupportedException {
        // TODO: copy mutable state here, so the clone can't change the internals of the original
        return (IrCode) super.clone();
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return copy();
    }
}

package com.zenvivio.smartrouter2.topic;

import com.pridaza.IRKit.ModelItem;

import java.io.Serializable;

/**
 * Both constructors leave model null; the three-argument one sets only brand, name and category.
 */
public class IrDevice implements Serializable, Cloneable {
    public String name;
    public String brand;
    public String category;
    public ModelItem model;

    public IrDevice() {
    }

    public IrDevice(String brand, String name, String category) {
        this.brand = brand;
        this.name = name;
        this.category = category;
    }

    public IrDevice copy() throws CloneNotSupportedException {
        // TODO: copy mutable state here, so the clone can't change the internals of the original
        return (IrDevice) super.clone();
    }

    /**
     * clone and copy return the same shallow clone.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        return copy();
    }
}

/*
 * Serializable, cloneable scene holding three lists, for scene items, devices and actions, plus
 * enabled and modified flags. The constructor creates all three lists empty, so none is null until
 * a caller sets it.
 */
package com.zenvivio.smartrouter2.topic;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class SceneInfo implements Serializable, Cloneable {
        public List<SceneItem> sceneItems;
        public List<DeviceInfo> deviceInfos;
        public List<ActionInfo> actions;
        public boolean enabled;
        public boolean modified;

        public SceneInfo() {
            this.sceneItems = new ArrayList<>();
            this.deviceInfos = new ArrayList<>();
            this.actions = new ArrayList<>();
            this.enabled = false;
            this.modified = false;
        }

        public SceneInfo copy() throws CloneNotSupportedException {
            // Copy the lists too, so editing the clone's lists can't change those of the original
            SceneInfo result = (SceneInfo) super.clone();
            // The new lists hold the same element objects, so changes made through an element are
            // still seen by both copies.
            if (sceneItems != null) result.sceneItems = new ArrayList<>(sceneItems);
            if (deviceInfos != null) result.deviceInfos = new ArrayList<>(deviceInfos);
            if (actions != null) result.actions = new ArrayList<>(actions);
            return result;
        }

        @Override
        public Object clone() throws CloneNotSupportedException {
            return copy();
        }
}

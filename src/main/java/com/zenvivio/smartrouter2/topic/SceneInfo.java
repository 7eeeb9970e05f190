package com.zenvivio.smartrouter2.topic;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Lists start empty rather than null so callers can add to them directly; enabled and modified
 * start false.
 */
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
            // TODO: copy mutable state here, so the clone can't change the internals of the original
            return (SceneInfo) super.clone();
        }

        /**
         * Delegates to copy so both entry points return the same kind of clone.
         */
        @Override
        public Object clone() throws CloneNotSupportedException {
            return copy();
        }
}

/*
 * Turns the devices of one scene item into a list of command path strings. buildActionList walks
 * devices and calls the private builders according to each device's state. Each builder asks
 * myApplication.getInstance() for the router at the device's routerIndex and formats a path from
 * that router's mac and the device's location; it returns null when no router is found.
 * findOrLoadDevice treats devices as a cache: it searches the list first and adds any device it
 * has to fetch.
 */
package com.zenvivio.smartrouter2.topic;

import android.util.Log;

import com.zenvivio.smartrouter2.myApplication;
import com.philips.lighting.hue.sdk.utilities.PHUtilities;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class SceneItem implements Serializable, Cloneable {
        public long duration;
        public List<DeviceInfo> devices;
        public String title;
        public String subtitle;
        public String deviceId;
        public boolean enabled;

        public SceneItem() {

            this.duration = -1;
            this.devices = new ArrayList<>();
            this.enabled = false;
        }


        private String buildPowerAction(DeviceInfo iInfo) {
            String action = null;
            RouterInfo rInfo = myApplication.getInstance().getRouterByType(iInfo.routerIndex);
            if (rInfo != null) {
                if(iInfo.online) {
                    // The choice between the two paths rests on the online flag, not on the on
                    // field.
                    action = String.format("/asrock/x10/%s/zigbee/cmd/%s/0x0006/0x01/0x00", rInfo.mac, iInfo.location);
                } else {
                    action = String.format("/asrock/x10/%s/zigbee/cmd/%s/0x0006/0x00/0x00", rInfo.mac, iInfo.location);
                }
            } else
                Log.d("SceneInfo", "genPowerLetAction: routerinfo not found?");
            return action;
        }

        private String buildLevelAction(DeviceInfo iInfo) {
            String action = null;
            RouterInfo rInfo = myApplication.getInstance().getRouterByType(iInfo.routerIndex);
            if (rInfo != null)
                action = String.format("/asrock/x10/%s/zigbee/cmd/%s/0x0008/0x00/0x%02x0000", rInfo.mac, iInfo.location, iInfo.brightness);
            else
                Log.d("SceneInfo", "genColorLevelAction: routerinfo not found?");
            return action;
        }

        private String buildColorAction(DeviceInfo iInfo) {
            String action = null;
            RouterInfo rInfo = myApplication.getInstance().getRouterByType(iInfo.routerIndex);
            if (rInfo != null) {
                // State 2 sends colorValue directly as at least four hex digits, e.g. 0x1234 gives
                // 0x12340000. Other states go through the xy conversion.
                if (iInfo.state == 2) {
                    String value = String.format("0x%04x0000", iInfo.colorValue);
                    action = String.format("/asrock/x10/%s/zigbee/cmd/%s/0x0300/0x0A/%s", rInfo.mac, iInfo.location, value);
                } else {
                    float[] xy = PHUtilities.calculateXY(iInfo.colorValue, iInfo.firmwareVersion);
                    Log.v("SceneInfo", "iInfo.desklamp_color: " + Integer.toHexString(iInfo.colorValue));
                    // Each coordinate is scaled by 0xfeff and truncated. x 0.5 gives 32639, 7f7f,
                    // and y 0.25 gives 16319, 3fbf, so the path ends in 0x7f7f3fbf0000.
                    int x = (int) (xy[0] * 0xfeff);
                    int y = (int) (xy[1] * 0xfeff);
                    Log.d("SceneInfo", "xy: " + xy[0] + " " + xy[1]);
                    String value = String.format("%04x%04x0000", x, y);
                    action = String.format("/asrock/x10/%s/zigbee/cmd/%s/0x0300/0x07/0x%s", rInfo.mac, iInfo.location, value);
                }
            } else
                Log.d("SceneInfo", "genColorAction: routerinfo not found?");
            return action;
        }

        private String buildSirenAction(DeviceInfo iInfo) {
            String action = null;
            RouterInfo rInfo = myApplication.getInstance().getRouterByType(iInfo.routerIndex);
            if (rInfo != null) {
                // As in the power path, online alone picks which of the two tails is sent.
                if(iInfo.online) {
                    action = String.format("/asrock/x10/%s/zigbee/cmd/%s/0x0502/0x00/0x13000A", rInfo.mac, iInfo.location);
                } else {
                    action = String.format("/asrock/x10/%s/zigbee/cmd/%s/0x0502/0x00/0x000000", rInfo.mac, iInfo.location);
                }
            } else
                Log.d("SceneInfo", "genSirenAction: routerinfo not found?");
            return action;
        }

        public DeviceInfo findOrLoadDevice(String deviceId) {
            for (DeviceInfo iInfo : devices) {
                // Each cached device must have a non-null location, or this call throws. A null
                // deviceId matches nothing.
                if (iInfo.location.equalsIgnoreCase(deviceId)) {
                    Log.v("SceneInfo", "genIOTInfo1 "+deviceId);
                    return iInfo;
                }
            }
            DeviceInfo iInfo = myApplication.getInstance().getDeviceByZbId(deviceId);
            Log.v("SceneInfo", "genIOTInfo2 "+deviceId);
            // Only found devices are cached, so a miss is looked up again on every later call.
            if (iInfo != null) devices.add(iInfo);
            return iInfo;
        }

        public SceneItem copy() throws CloneNotSupportedException {
            // The devices list is copied, so the clone can't change the list of the original
            SceneItem item = (SceneItem) super.clone();
            item.devices = devices == null ? null : new ArrayList<>(devices);
            return item;
        }

        @Override
        public Object clone() throws CloneNotSupportedException {
            return copy();
        }

    public List<String> buildActionList() {
        List<String> actionList = new ArrayList<String>();
        for (DeviceInfo iInfo : devices) {
            // States 4 and 6 each give at most one path. States 1 and 2 give up to three, in the
            // order power, level, color. Any other state, including the default -1, adds nothing.
            if (iInfo.state == 4) {
                String action = buildPowerAction(iInfo);
                // A null path means no router was found for the device. It is skipped, so the list
                // may hold fewer entries than there are devices.
                if (action != null)
                    actionList.add(action);
            } else if (iInfo.state == 1 || iInfo.state == 2) {
                String action = buildPowerAction(iInfo);
                if (action != null)
                    actionList.add(action);
                // An offline light gets only the power path. E.g. state 2, online, with
                // firmwareVersion LCT001 yields three entries, while the same device offline
                // yields one.
                if (iInfo.online) {
                    action = buildLevelAction(iInfo);
                    if (action != null)
                        actionList.add(action);
                    if (DeviceInfo.isColorLight(iInfo.firmwareVersion)) {
                        action = buildColorAction(iInfo);
                        if (action != null)
                            actionList.add(action);
                    }
                }
            } else if (iInfo.state == 6) {
                String action = buildSirenAction(iInfo);
                if (action != null)
                    actionList.add(action);
            }
        }
        return actionList;
    }
}

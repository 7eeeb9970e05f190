/*
 * Holds one device's identity, placement and light state, with static lookups that map model or
 * manufacturer strings to integer types and levels. Each lookup table is filled on first use,
 * while its map is still empty, and is then shared by all callers. The constructor puts -1 into
 * most numeric fields and null into most strings. colorValue and brightness start at their 24-bit
 * and 8-bit maximums.
 */
package com.zenvivio.smartrouter2.topic;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class DeviceInfo implements Serializable, Cloneable {
    public String   name;
    public String   serialNumber;
    public long     createTime;
    public long     updateTime;
    public String   modelName;
    public String   manufacturer;
    public String   firmwareVersion;

    public String   location;
    public int      routerIndex;
    public boolean  online;

    public int    deviceType;
    public int    state;

    public long lastSeen;
    public boolean locked;
    public int colorValue;
    public int brightness;
    public boolean on;
    public boolean hidden;
    public int lightDelta;
    public int colorTempOffset;

    public static Integer[] typeCodes = {0, 3, 5, 6, 5};

    static private Map<String,Integer> deviceTypeMap = new HashMap<String,Integer>();
    static private Map<String,Integer> modelTypeMap = new HashMap<String,Integer>();
    static private Map<String,Integer> modelLevelMap = new HashMap<String,Integer>();

    static public int getModelLevel(String modelName) {

        // Filled lazily. Only LWB014 is known, so any other model, or null, yields 255.
        if (modelLevelMap.isEmpty()) {

            modelLevelMap.put("LWB014", 100);
        }
        Integer value = modelLevelMap.get(modelName);
        return (value == null)? 255 : value;
    }
    static public int getDeviceType(String modelName, String manufacturer) {

        // An empty or literal "null" manufacturer is treated as missing, and a missing
        // manufacturer falls back to modelName. With both missing the result is -1.
        if (manufacturer != null && manufacturer.isEmpty())
            manufacturer = null;
        else if (manufacturer != null && manufacturer.equals("null"))
            manufacturer = null;
        if (manufacturer == null)
            manufacturer = modelName;
        if (manufacturer == null) {

            return -1;
        }
        // Repeated keys later in this list store the same value again, so they change no lookup
        // result.
        if (deviceTypeMap.isEmpty()) {

            deviceTypeMap.put("LCT014", 1);
            deviceTypeMap.put("LCT001", 1);
            deviceTypeMap.put("LCT007", 1);
            deviceTypeMap.put("LWB014", 1);
            deviceTypeMap.put("SWO-WDS1PA", 0);
            deviceTypeMap.put("SWO-MOS1PA", 3);
            deviceTypeMap.put("Securifi Ltd.", 4);
            deviceTypeMap.put("SZ-WTD02N_SF",  5);
            deviceTypeMap.put("SZ-DWS04N_SF",  0);
            deviceTypeMap.put("Securifi Ltd. - 59DA", 4);
            deviceTypeMap.put("SZ-PIR02", 3);
            deviceTypeMap.put("HT_SENSOR", 7);
            deviceTypeMap.put("PSMP5_00.00.03.11TC", 4);
            deviceTypeMap.put("Z01-CIA19NAE26", 1);
            deviceTypeMap.put("ZLL Light", 1);
            deviceTypeMap.put("Connected A-19 60W Equivalent", 1);
            deviceTypeMap.put("DC_00.00.03.09TC", 0);
            deviceTypeMap.put("IR_00.00.03.12TC", 3);
            deviceTypeMap.put("DW_SENSOR", 0);
            deviceTypeMap.put("MOTION_SENSOR", 3);
            deviceTypeMap.put("GAS_SENSOR", 6);
            deviceTypeMap.put("BX_00.00.02.02TC", 6);
            deviceTypeMap.put("4257050-RZHAC", 4);
            deviceTypeMap.put("SZ-DWS02", 0);
            deviceTypeMap.put("LIGHTIFY A19 Tunable White", 2);
            deviceTypeMap.put("ZLL Light", 1);
            deviceTypeMap.put("Z01-CIA19NAE26", 1);
            deviceTypeMap.put("LIGHTIFY A19 RGBW", 1);
            deviceTypeMap.put("RMB29_00.00.03.07TC", 4);
        }
        // Two lookups: by manufacturer first, then by modelName. E.g. (LCT001, unknown) misses on
        // unknown and returns 1. (SZ-PIR02, empty) turns the manufacturer into SZ-PIR02 and
        // returns 3. Anything unmatched returns -1.
        Integer value = deviceTypeMap.get(manufacturer);
        if (value == null)
            value = deviceTypeMap.get(modelName); // try again using modelName
        return (value == null)? -1 : value;
    }

    static public boolean isColorLight(String firmware) {
        // Exact, case-sensitive match against five names; null returns false.
        return (firmware != null && (firmware.equals( "LCT001") || firmware.equals("LCT007") || firmware.equals("LCT014") || firmware.equals("LIGHTIFY A19 RGBW") || firmware.equals("LIGHTIFY A19 Tunable White")));
    }

    static public boolean isSupportedModel(String firmware) {
        boolean isSupported = true;
        // firmware must be non-null because equals is called on it. Only this one string is
        // reported as unsupported.
        if (firmware.equals("RMB29_00.00.03.07TC"))
            isSupported = false;
        return isSupported;
    }

    public DeviceInfo() {
        createTime = -1;
        updateTime = -1;
        modelName = null;
        manufacturer = null;
        firmwareVersion = null;
        location = null;
        routerIndex = -1;
        // online starts true, so SceneItem picks the first of its two power paths for a fresh
        // device.
        online = true;
        deviceType = -1;
        state = -1;
        lastSeen = -1;
        locked = false;
        // brightness 0xff formats as ff in SceneItem's level path, and colorValue 0xffffff as
        // ffffff in its color path.
        colorValue = 0xffffff;
        brightness = 0xff;
        on = false;
        hidden = false;
        lightDelta = -255;
        colorTempOffset = -1;
    }

    public DeviceInfo copy() throws CloneNotSupportedException {
        // TODO: copy mutable state here, so the clone can't change the internals of the original
        return (DeviceInfo) super.clone();
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return copy();
    }
}

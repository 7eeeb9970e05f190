/*
 * Plain holder for a device's identity and version strings, its supported PTZ, video-quality and
 * picture settings, and flags for optional features. The lists start empty.
 */
package com.zenvivio.liborbwebiot;

import java.util.ArrayList;

public class CGIDeviceInfo {
    public String DeviceType;
    public String DeviceName;
    public String SerialNum;
    public String HardwareVersion;
    public String SoftwareVersion;
    public ArrayList<String> PTZ = new ArrayList<>();
    public ArrayList<String> VIDEO_QUALITY = new ArrayList<>();
    public ArrayList<String> PICTURE_ADJUSTMENT = new ArrayList<>();
    public boolean SUPPORT_NOTIFY;
    public boolean SUPPORT_PUSHTOTALK;
    public boolean SUPPORT_FISHEYE;
}

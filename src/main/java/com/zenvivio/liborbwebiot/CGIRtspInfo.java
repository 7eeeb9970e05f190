/*
 * Holder for channel count, status and live RTSP URLs by channel.
 */
package com.zenvivio.liborbwebiot;

import java.util.HashMap;
import java.util.Map;

public class CGIRtspInfo {
    public int MAX_Channels;
    public int STATUS;
    public Map<Integer, String> AliveUrls = new HashMap<>();
}

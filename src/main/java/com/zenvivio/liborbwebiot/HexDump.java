package com.zenvivio.liborbwebiot;

/**
 * Debug dump of a byte array: lines of 16 bytes, each with its offset, the bytes in hex and the
 * printable characters.
 */
public class HexDump {
    public static String format(String tag, byte[] data) {
        StringBuilder sb = new StringBuilder();
        if (data == null) {
            return tag + ": null";
        }
        for (int i = 0; i < data.length; i += 16) {
            sb.append(tag).append(String.format(" %04x: ", i));
            StringBuilder text = new StringBuilder();
            for (int j = i; j < i + 16; j++) {
                if (j < data.length) {
                    sb.append(String.format("%02x ", data[j] & 0xff));
                    text.append(data[j] >= 0x20 && data[j] < 0x7f ? (char) data[j] : '.');
                } else {
                    sb.append("   ");
                }
            }
            sb.append(' ').append(text).append('\n');
        }
        return sb.toString();
    }
}

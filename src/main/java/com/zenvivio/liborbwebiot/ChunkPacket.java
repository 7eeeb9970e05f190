package com.zenvivio.liborbwebiot;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * One piece of a file upload, framed like the other CGI packets: type 1 and the length as two
 * little-endian ints, then the len bytes of the piece.
 */
public class ChunkPacket {
    private final byte[] data;
    private final int len;

    public ChunkPacket(byte[] buf, int len) {
        this.data = buf;
        this.len = len;
    }

    public byte[] encode() {
        ByteBuffer buffer = ByteBuffer.allocate(len + 8);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        buffer.putInt(1);
        buffer.putInt(len);
        buffer.put(data, 0, len);
        return buffer.array();
    }
}

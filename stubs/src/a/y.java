// Stand-in for okhttp3.RequestBody (obfuscated name `a.y`), handing the work on to the real okhttp3.
package a;

import java.io.IOException;

public class y {
    final okhttp3.RequestBody body;

    y(okhttp3.RequestBody body) {
        this.body = body;
    }

    /** create(MediaType, byte[]) */
    public static y a(t type, byte[] content) {
        return new y(okhttp3.RequestBody.create(type == null ? null : type.type, content));
    }

    /** create(MediaType, String) */
    public static y a(t type, String content) {
        return new y(okhttp3.RequestBody.create(type == null ? null : type.type, content));
    }

    /** writeTo(BufferedSink) */
    public void a(b.c sink) throws IOException {
        body.writeTo(sink.buffer);
    }
}

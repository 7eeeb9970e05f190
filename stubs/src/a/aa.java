// Stand-in for okhttp3.ResponseBody (obfuscated; the app never names this type), handing the work on to the real okhttp3.
package a;

import java.io.IOException;

public class aa {
    private final okhttp3.ResponseBody body;

    aa(okhttp3.ResponseBody body) {
        this.body = body;
    }

    /** string() */
    public String d() throws IOException {
        return body.string();
    }

    /** close(), from Closeable */
    public void close() {
        body.close();
    }
}

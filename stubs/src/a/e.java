// Stand-in for okhttp3.Call (obfuscated; the app never names this type), handing the work on to the real okhttp3.
package a;

import java.io.IOException;

public class e {
    private final okhttp3.Call call;

    e(okhttp3.Call call) {
        this.call = call;
    }

    /** execute() */
    public z a() throws IOException {
        return new z(call.execute());
    }
}

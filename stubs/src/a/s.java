// Stand-in for okhttp3.Interceptor (obfuscated name `a.s`), run by the real okhttp3 through u.a.
package a;

import java.io.IOException;

public interface s {
    /** intercept(Chain) */
    z a(a chain) throws IOException;

    /** Stand-in for okhttp3.Interceptor.Chain. */
    interface a {
        /** request() */
        x a();

        /** proceed(Request) */
        z a(x request) throws IOException;
    }
}

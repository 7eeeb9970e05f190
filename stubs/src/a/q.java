// Stand-in for okhttp3.Headers (obfuscated name `a.q`), handing the work on to the real okhttp3.
package a;

public class q {
    final okhttp3.Headers headers;

    q(okhttp3.Headers headers) {
        this.headers = headers;
    }

    @Override
    public String toString() {
        return headers.toString();
    }
}

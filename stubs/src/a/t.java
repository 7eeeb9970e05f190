// Stand-in for okhttp3.MediaType (obfuscated name `a.t`), handing the work on to the real okhttp3.
package a;

public class t {
    final okhttp3.MediaType type;

    t(okhttp3.MediaType type) {
        this.type = type;
    }

    /** parse(String) */
    public static t a(String type) {
        okhttp3.MediaType parsed = okhttp3.MediaType.parse(type);
        return parsed == null ? null : new t(parsed);
    }

    @Override
    public String toString() {
        return type.toString();
    }
}

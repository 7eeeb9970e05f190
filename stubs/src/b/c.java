// Stand-in for okio.Buffer (obfuscated name `b.c`), handing the work on to the real okio.
package b;

public class c {
    public final okio.Buffer buffer = new okio.Buffer();

    /** readUtf8() */
    public String n() {
        return buffer.readUtf8();
    }
}

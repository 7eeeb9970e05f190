// Stand-in for okhttp3.Response (obfuscated name `a.z`), handing the work on to the real okhttp3.
package a;

public class z {
    final okhttp3.Response response;

    z(okhttp3.Response response) {
        this.response = response;
    }

    /** code() */
    public int b() {
        return response.code();
    }

    /** isSuccessful() */
    public boolean c() {
        return response.isSuccessful();
    }

    /** headers() */
    public q e() {
        return new q(response.headers());
    }

    /** body() */
    public aa f() {
        return new aa(response.body());
    }

    /** header(String) */
    public String a(String name) {
        return response.header(name);
    }
}

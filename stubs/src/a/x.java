// Stand-in for okhttp3.Request (obfuscated name `a.x`), handing the work on to the real okhttp3.
package a;

public class x {
    final okhttp3.Request request;

    x(okhttp3.Request request) {
        this.request = request;
    }

    /** newBuilder() */
    public a e() {
        return new a(request.newBuilder());
    }

    /** method() */
    public String b() {
        return request.method();
    }

    /** body() */
    public y d() {
        // Each call wraps the body in a new y, so unlike okhttp3's body() two calls never return
        // the same object.
        return request.body() == null ? null : new y(request.body());
    }

    /** Stand-in for okhttp3.Request.Builder. */
    public static class a {
        final okhttp3.Request.Builder builder;

        public a() {
            this(new okhttp3.Request.Builder());
        }

        a(okhttp3.Request.Builder builder) {
            this.builder = builder;
        }

        /** url(String) */
        public a a(String url) {
            builder.url(url);
            return this;
        }

        /** header(String, String) */
        public a a(String name, String value) {
            builder.header(name, value);
            return this;
        }

        /** addHeader(String, String) */
        public a b(String name, String value) {
            builder.addHeader(name, value);
            return this;
        }

        /** method(String, RequestBody) */
        public a a(String method, y body) {
            builder.method(method, body == null ? null : body.body);
            return this;
        }

        /** post(RequestBody) */
        public a a(y body) {
            builder.post(body.body);
            return this;
        }

        /** delete(RequestBody) */
        public a b(y body) {
            builder.delete(body == null ? null : body.body);
            return this;
        }

        /** put(RequestBody) */
        public a c(y body) {
            builder.put(body.body);
            return this;
        }

        /** patch(RequestBody) */
        public a d(y body) {
            builder.patch(body.body);
            return this;
        }

        /** delete() */
        public a a() {
            builder.delete();
            return this;
        }

        /** build() */
        public x b() {
            return new x(builder.build());
        }
    }

    /** The same builder under its second obfuscated name. */
    public static class a_2 extends a {
    }
}

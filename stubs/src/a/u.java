// Stand-in for okhttp3.OkHttpClient (obfuscated name `a.u`), handing the work on to the real okhttp3.
package a;

public class u {
    final okhttp3.OkHttpClient client;

    public u() {
        this(new okhttp3.OkHttpClient());
    }

    u(okhttp3.OkHttpClient client) {
        this.client = client;
    }

    /** newCall(Request) */
    public e a(x request) {
        return new e(client.newCall(request.request));
    }

    /** Stand-in for okhttp3.OkHttpClient.Builder. */
    public static class a {
        private final okhttp3.OkHttpClient.Builder builder = new okhttp3.OkHttpClient.Builder();

        /** addInterceptor(Interceptor) */
        public a a(final s interceptor) {
            builder.addInterceptor(new okhttp3.Interceptor() {
                @Override
                public okhttp3.Response intercept(final okhttp3.Interceptor.Chain chain) throws java.io.IOException {
                    // Each call to this chain's request() wraps the request in a new x, so unlike
                    // okhttp3 two calls never give the same object.
                    return interceptor.a(new s.a() {
                        @Override
                        public x a() {
                            return new x(chain.request());
                        }

                        @Override
                        public z a(x request) throws java.io.IOException {
                            return new z(chain.proceed(request.request));
                        }
                    }).response;
                }
            });
            return this;
        }

        /** build() */
        public u a() {
            return new u(builder.build());
        }
    }
}

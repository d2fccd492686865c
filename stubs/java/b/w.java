package b;

import java.util.concurrent.TimeUnit;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;

/**
 * OkHttp 3's OkHttpClient under its shrunk name: a thin adapter over the real client.
 */
public class w {

    public final OkHttpClient client;

    public w() {
        this(new OkHttpClient());
    }

    w(OkHttpClient client) {
        this.client = client;
    }

    public a y() {
        return new a(client.newBuilder());
    }

    public e a(z request) {
        return new e(client.newCall(request.request));
    }

    public n t() {
        return new n(client.dispatcher());
    }

    /**
     * OkHttpClient.Builder.
     */
    public static class a {

        private final OkHttpClient.Builder builder;

        a(OkHttpClient.Builder builder) {
            this.builder = builder;
        }

        public a a(long timeout, TimeUnit unit) {
            builder.connectTimeout(timeout, unit);
            return this;
        }

        public a b(long timeout, TimeUnit unit) {
            builder.readTimeout(timeout, unit);
            return this;
        }

        public a c(long timeout, TimeUnit unit) {
            builder.writeTimeout(timeout, unit);
            return this;
        }

        public a a(Interceptor interceptor) {
            builder.addInterceptor(interceptor);
            return this;
        }

        public w a() {
            return new w(builder.build());
        }
    }
}

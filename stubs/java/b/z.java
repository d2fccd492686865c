package b;

import okhttp3.Request;

/**
 * OkHttp 3's Request under its shrunk name: a thin adapter over the real request.
 */
public class z {

    final Request request;

    z(Request request) {
        this.request = request;
    }

    public Object e() {
        return request.tag();
    }

    /**
     * Request.Builder.
     */
    public static class a {

        private final Request.Builder builder = new Request.Builder();

        public a a(String url) {
            builder.url(url);
            return this;
        }

        public a a(d cacheControl) {
            builder.cacheControl(cacheControl.cacheControl);
            return this;
        }

        public a a(Object tag) {
            builder.tag(tag);
            return this;
        }

        public a a(String name, String value) {
            builder.header(name, value);
            return this;
        }

        public a a(p body) {
            builder.post(body.body);
            return this;
        }

        public z a() {
            return new z(builder.build());
        }
    }
}

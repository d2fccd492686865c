package b;

import okhttp3.Headers;

/**
 * OkHttp 3's Headers under its shrunk name; only its builder is used.
 */
public class v {

    /**
     * Headers.Builder, a thin adapter over the real one.
     */
    public static class a {

        private final Headers.Builder builder = new Headers.Builder();

        public a a(String name, String value) {
            builder.add(name, value);
            return this;
        }
    }
}

package b;

import okhttp3.CacheControl;

/**
 * OkHttp 3's CacheControl under its shrunk name: a thin adapter over the real one.
 */
public class d {

    final CacheControl cacheControl;

    d(CacheControl cacheControl) {
        this.cacheControl = cacheControl;
    }

    /**
     * CacheControl.Builder.
     */
    public static class a {

        private final CacheControl.Builder builder = new CacheControl.Builder();

        public a a() {
            builder.noCache();
            return this;
        }

        public d d() {
            return new d(builder.build());
        }
    }
}

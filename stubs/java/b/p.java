package b;

import okhttp3.FormBody;

/**
 * OkHttp 3's FormBody under its shrunk name: a thin adapter over the real form body.
 */
public class p {

    final FormBody body;

    p(FormBody body) {
        this.body = body;
    }

    /**
     * FormBody.Builder.
     */
    public static class a {

        private final FormBody.Builder builder = new FormBody.Builder();

        public a a(String name, String value) {
            builder.add(name, value);
            return this;
        }

        public p a() {
            return new p(builder.build());
        }
    }
}

package com.b.b;

import android.content.Context;

import com.squareup.picasso.Picasso;

/**
 * Picasso 2.5 under its shrunk name: a thin adapter over the real Picasso.
 */
public class t {

    private final Picasso picasso;

    t(Picasso picasso) {
        this.picasso = picasso;
    }

    /**
     * Picasso.Builder.
     */
    public static class a {

        private final Picasso.Builder builder;

        public a(Context context) {
            builder = new Picasso.Builder(context);
        }

        public a a(com.a.a.a downloader) {
            builder.downloader(downloader.downloader);
            return this;
        }

        public a a(boolean enabled) {
            builder.loggingEnabled(enabled);
            return this;
        }

        public t a() {
            return new t(builder.build());
        }
    }
}

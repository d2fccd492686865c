package com.a.a;

import b.w;

import com.jakewharton.picasso.OkHttp3Downloader;

/**
 * OkHttp3Downloader (picasso2-okhttp3-downloader) under its shrunk name: holds the real
 * downloader, built on the given client.
 */
public class a {

    public final OkHttp3Downloader downloader;

    public a(w client) {
        downloader = new OkHttp3Downloader(client.client);
    }
}

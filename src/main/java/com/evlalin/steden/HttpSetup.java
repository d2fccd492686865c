package com.evlalin.steden;

import java.io.IOException;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * First setup of the shared HTTP client. With the system property guidehub.server set (for example
 * http://127.0.0.1:8089), requests for the content host go to that server instead.
 */
public final class HttpSetup {

    private static final String CONTENT_HOST = "data.guidehub.example";

    private HttpSetup() {
    }

    public static void configure(OkHttpClient.Builder builder) {
        String server = System.getProperty("guidehub.server");
        // Without the property the builder is left as it was, and requests go to the content host
        // itself.
        if (server == null) {
            return;
        }
        // HttpUrl.get throws IllegalArgumentException on a malformed value, so a bad property
        // makes configure fail.
        final HttpUrl target = HttpUrl.get(server);
        builder.addInterceptor(new Interceptor() {
            @Override
            public Response intercept(Chain chain) throws IOException {
                Request request = chain.request();
                // Requests to any other host pass through unchanged.
                if (!request.url().host().equals(CONTENT_HOST)) {
                    return chain.proceed(request);
                }
                HttpUrl url = request.url().newBuilder().scheme(target.scheme()).host(target.host()).port(target.port()).build();
                return chain.proceed(request.newBuilder().url(url).build());
            }
        });
    }
}

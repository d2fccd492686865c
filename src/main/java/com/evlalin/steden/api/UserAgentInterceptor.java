/*
 * OkHttp interceptor that builds the agent string once, at construction, and adds it as User-Agent
 * to each request that has no such header.
 */
package com.evlalin.steden.api;

import android.content.Context;
import android.content.pm.PackageManager;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Sets the User-Agent to the given agent and the app's version, unless the request has one.
 */
public class UserAgentInterceptor implements Interceptor {

    private final String userAgent;

    public UserAgentInterceptor(Context context, String agent) {
        try {
            // For agent X and versionName 1.0 this gives X/1.0. If the package is not found, the
            // checked exception becomes an unchecked IllegalStateException, so construction fails.
            userAgent = agent + "/" + context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        // A User-Agent set by the caller is passed on unchanged and never replaced.
        if (request.header("User-Agent") != null) {
            return chain.proceed(request);
        }
        return chain.proceed(request.newBuilder().header("User-Agent", userAgent).build());
    }
}

/*
 * Sends signed POST requests for city content, push registration, alerts and app metadata, then
 * reports each outcome to a caller-supplied callback. Each request method takes an id from one
 * shared counter and builds a form body with buildParams, which adds device fields, the city's API
 * key, a timestamp and a SHA-256 hash. It tags the request "CI_TAG" so cancelCalls can find it,
 * and enqueues it on one lazily built OkHttp client. Response bodies go to ResultParser or Gson,
 * and the outcome is posted to the main thread with the same id the method returned. Picasso and
 * the download client are derived from that same client and share its configuration.
 */
package com.evlalin.steden.api;

import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;

import okhttp3.CacheControl;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.Headers;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import com.jakewharton.picasso.OkHttp3Downloader;
import com.squareup.picasso.Picasso;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.evlalin.steden.BuildFlags;
import com.evlalin.steden.CityApp;
import com.evlalin.steden.CityInfo;
import com.evlalin.steden.HttpSetup;
import com.evlalin.steden.api.dto.Result;
import com.evlalin.steden.api.dto.result.AlertResult;
import com.evlalin.steden.api.dto.result.PushConfigResult;
import com.evlalin.steden.api.dto.result.PushResult;
import com.evlalin.steden.api.dto.result.RequiredApiDto;
import com.evlalin.steden.data.AppView;
import com.evlalin.steden.data.AppViewDao;
import com.evlalin.steden.util.DeviceUtil;
import com.evlalin.steden.util.ScreenUtil;

import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Everything here is static, so all callers share one HTTP client, one Picasso instance and one
 * request-id sequence.
 */
public class ContentApi {

    /**
     * Built lazily by getHttpClient. Every request method and cancelCalls go through this one
     * instance.
     */
    private static OkHttpClient httpClient;
    private static Picasso picasso;
    /**
     * Derived from httpClient with newBuilder, so it shares that client's dispatcher, connection
     * pool and interceptors.
     */
    private static OkHttpClient downloadClient;
    /**
     * Ids start at 0. Each request method takes one id per call, even fetchAlert when it sends
     * nothing, so ids are unique across all request kinds within the process.
     */
    private static final AtomicLong requestCounter = new AtomicLong(0);

    /**
     * Supplied per city through city.getCredentials(). In this class the key is sent as the
     * api_key field, while the secret only goes into the hash input and is never sent as a field.
     */
    public interface ApiCredentials {
        String getApiKey();
        String getApiSecret();
        Map<String, String> applyKeyParams(Map<String, String> params);
        Map<String, String> applySecretParams(Map<String, String> params);
    }

    /**
     * The requestId passed back equals the value the starting method returned, so a caller can
     * match answers to requests. It is delivered through runOnMainThread, except in fetchAlert's
     * "cityapp" branch, which calls it directly on the caller's thread.
     */
    public interface ResultCallback<T> {
        void onResult(ApiResponse<T> result, long requestId);
    }

    /**
     * Built once, on first use. Images download through getDownloadClient, so they get the same
     * HttpSetup configuration, timeouts and user-agent interceptor as API calls.
     */
    public static Picasso getPicasso() {
        if (picasso == null) {
            picasso = new Picasso.Builder(CityApp.getInstance())
                    .downloader(new OkHttp3Downloader(getDownloadClient()))
                    .loggingEnabled(true)
                    .build();
        }
        return picasso;
    }

    private static OkHttpClient getDownloadClient() {
        if (downloadClient == null) {
            downloadClient = getHttpClient().newBuilder().build();
        }
        return downloadClient;
    }

    public static OkHttpClient getHttpClient() {
        if (httpClient == null) {
            OkHttpClient.Builder builder = new OkHttpClient().newBuilder();

            // HttpSetup.configure runs before the timeout setters, so the 20/20/40-second values
            // below replace any timeouts it sets.
            HttpSetup.configure(builder);

            builder.connectTimeout(20, TimeUnit.SECONDS);
            builder.writeTimeout(20, TimeUnit.SECONDS);
            builder.readTimeout(40, TimeUnit.SECONDS);
            // The agent suffix is "CityApp-MASTER" when BuildFlags.IS_MASTER is true and
            // "CityApp-CITY" otherwise.
            builder.addInterceptor(new UserAgentInterceptor(CityApp.getInstance(), "CityApp-" + (BuildFlags.IS_MASTER ? "MASTER" : "CITY")));

            httpClient = builder.build();
        }
        return httpClient;
    }

    /**
     * Returns the id at once. The body is later parsed by ResultParser.parsePage inside a database
     * transaction, and the outcome arrives through the callback.
     */
    public static long fetchPage(final ResultCallback<Result> callback, final AppView view, final int page, CityInfo city) {
        final long requestId = requestCounter.getAndIncrement();

        // This path is used only for the signature. The request itself goes to view.getUrl(),
        // which need not contain this path.
        final String path = "/api/get/" + city.getIdentifier() + "/" + view.getIdentifier() + "/";

        String url = view.getUrl();
        final Request.Builder requestBuilder = new Request.Builder().url(url);

        // noCache makes the client revalidate with the server instead of answering from a stored
        // HTTP response.
        requestBuilder.cacheControl(new CacheControl.Builder().noCache().build());

        Map<String, String> params = new HashMap<>();
        params.put("view", view.getIdentifier());
        Uri parsedUrl = Uri.parse(view.getUrl());
        String hostUrl = parsedUrl.getScheme() + "://" + parsedUrl.getHost();

        params = buildParams(params, hostUrl, path, city);

        // "page" is put into the already signed map, so it is sent as a form field but is not part
        // of the hash.
        params.put("page", String.valueOf(page));

        addRequestHeaders(requestBuilder, params);
        // cancelCalls("CI_TAG") cancels this call together with every other request built in this
        // class.
        requestBuilder.tag("CI_TAG");
        final Request request = requestBuilder.build();

        getHttpClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onResponse(Call call, final Response response) throws IOException {
                try {
                    // view.refresh() runs before the body is read. If it throws, the body is never
                    // parsed, the caller gets an all-false response and the body is closed.
                    view.refresh();
                } catch (Exception e) {
                    e.printStackTrace();
                    if (callback != null) {
                        runOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                callback.onResult(new ApiResponse<Result>(false, false, false), requestId);
                            }
                        });
                    }

                    closeResponse(response);
                    return;
                }
                final String body = response.body().string();

                // runInTx makes parsePage's database writes commit together. The callback is only
                // posted from inside the transaction and runs later on the main thread.
                CityApp.getDaoSession().runInTx(new Runnable() {
                    @Override
                    public void run() {
                        final Result result = ResultParser.parsePage(view, page, body, null);

                        if (callback != null) {
                            runOnMainThread(new Runnable() {
                                @Override
                                public void run() {
                                    // The second flag is true exactly when parsePage returned a
                                    // non-null Result.
                                    callback.onResult(new ApiResponse<Result>(result, result != null, false, false), requestId);
                                }
                            });
                        }
                    }
                });

                closeResponse(response);
            }

            @Override
            public void onFailure(Call call, IOException e) {
                if (callback != null) {
                    runOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            // The failure flags are built from call.isCanceled(), so one flag is set only
                            // when the other is not.
                            callback.onResult(new ApiResponse<Result>(false, call.isCanceled(), !call.isCanceled()), requestId);
                        }
                    });
                }
            }
        });

        return requestId;
    }

    /**
     * Unlike the other methods, this blocks on execute() inside the app executor and sends a plain
     * GET with no signed parameters. It sets a fixed browser-style User-Agent header and streams
     * the body into ResultParser.parseDownload.
     */
    public static long downloadFile(final ResultCallback<Void> callback, final AppView view, final String url, final String type, final int page, final CityInfo city, final Long item) {
        final long requestId = requestCounter.getAndIncrement();
        CityApp.getInstance().getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                Response response = null;
                try {
                    Request.Builder requestBuilder = new Request.Builder().url(url);

                    Request request = requestBuilder
                            .tag("CI_TAG")
                            .header("User-Agent", "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_11_3) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/48.0.2564.109 Safari/537.36")
                            .build();

                    response = getHttpClient().newCall(request).execute();

                    // isSuccessful covers status codes 200 to 299. Any other status reports an
                    // all-false response without reading the body.
                    if (response.isSuccessful()) {
                        InputStream responseInput = response.body().byteStream();

                        // The parser reads straight from the network stream. If it throws, the
                        // stream close below is skipped, but the catch block still closes the
                        // response.
                        ResultParser.parseDownload(view, responseInput, type, page, null, city, item);

                        responseInput.close();

                        if (callback != null) {
                            runOnMainThread(new Runnable() {
                                @Override
                                public void run() {
                                    callback.onResult(new ApiResponse<Void>(true, false, false), requestId);
                                }
                            });
                        }

                        closeResponse(response);
                    } else {
                        if (callback != null) {
                            runOnMainThread(new Runnable() {
                                @Override
                                public void run() {
                                    callback.onResult(new ApiResponse<Void>(false, false, false), requestId);
                                }
                            });
                        }

                        closeResponse(response);
                    }
                } catch (Exception e) {
                    // Any exception here, whether from the network, the parser or a null body,
                    // reports the third flag as true and the other two as false.
                    e.printStackTrace();
                    if (response != null) {
                        closeResponse(response);
                    }
                    if (callback != null) {
                        runOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                callback.onResult(new ApiResponse<Void>(false, false, true), requestId);
                            }
                        });
                    }
                }
            }
        });

        return requestId;
    }

    /**
     * Registers pushId for the city by sending it as the signed push_id field, then parses the
     * reply as a PushResult with getGson().
     */
    public static long registerPush(final ResultCallback<Result> callback, final String pushId, final CityInfo city) {
        final long requestId = requestCounter.getAndIncrement();

        final String path = "/api/push/" + city.getIdentifier() + "/";

        String url = "https://data.guidehub.example" + path;
        final Request.Builder requestBuilder = new Request.Builder().url(url);

        requestBuilder.cacheControl(new CacheControl.Builder().noCache().build());

        Map<String, String> params = new HashMap<>();
        params.put("push_id", pushId);

        params = buildParams(params, "https://data.guidehub.example", path, city);

        addRequestHeaders(requestBuilder, params);
        requestBuilder.tag("CI_TAG");
        final Request request = requestBuilder.build();

        getHttpClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onResponse(Call call, Response response) {
                try {
                    final String resultBody = response.body().string();

                    // Gson returns null for an empty body. In that case nothing is logged and the
                    // callback's second flag is false.
                    final PushResult result = getGson().fromJson(resultBody, PushResult.class);
                    if (result != null) {
                        CityApp.log("Registered push for device ID " + result.getDeviceId() + " with result " + resultBody + " and city " + city.getIdentifier());
                    }

                    if (callback != null) {
                        runOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                // Success needs both a parsed result and
                                // result.isRegisteredPush().
                                callback.onResult(new ApiResponse<Result>(result, result != null && result.isRegisteredPush(), false, false), requestId);
                            }
                        });
                    }
                } catch (IOException | JsonSyntaxException e) {
                    // A read or JSON failure reports call.isCanceled() as the second flag and
                    // false as the third. The response is closed after the try block on both
                    // paths.
                    if (callback != null) {
                        runOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                callback.onResult(new ApiResponse<Result>(false, call.isCanceled(), false), requestId);
                            }
                        });
                    }
                }

                closeResponse(response);
            }

            @Override
            public void onFailure(Call call, IOException e) {
                if (callback != null) {
                    runOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            callback.onResult(new ApiResponse<Result>(false, call.isCanceled(), !call.isCanceled()), requestId);
                        }
                    });
                }
            }
        });

        return requestId;
    }

    /**
     * Any exception is caught and printed, including a NullPointerException from a null response
     * or body, so callers can call this on every path. OkHttp bodies must be closed to release
     * their connection.
     */
    public static void closeResponse(Response response) {
        try {
            response.body().close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The tag must be non-null because equals is called on it. Calls cancelled while enqueued
     * reach their onFailure, where call.isCanceled() is true.
     */
    public static void cancelCalls(Object tag) {
        for (Call call : getHttpClient().dispatcher().queuedCalls()) {
            if (tag.equals(call.request().tag())) {
                call.cancel();
            }
        }
        for (Call call : getHttpClient().dispatcher().runningCalls()) {
            if (tag.equals(call.request().tag())) {
                call.cancel();
            }
        }
    }

    /**
     * Despite its name, this adds no headers. It turns every entry into a form field and makes the
     * request a POST with that body, with fields in HashMap iteration order.
     */
    protected static void addRequestHeaders(Request.Builder requestBuilder, Map<String, String> params) {
        FormBody.Builder formBuilder = new FormBody.Builder();
        for (String key : params.keySet()) {
            formBuilder.add(key, params.get(key));
        }
        requestBuilder.post(formBuilder.build());
    }

    /**
     * Headers.Builder.add appends, so an existing header of the same name is kept and a second
     * line is added.
     */
    protected static void addHeaders(Headers.Builder headersBuilder, Map<String, String> params) {
        for (String key : params.keySet()) {
            headersBuilder.add(key, params.get(key));
        }
    }

    /**
     * Passes a null item, so no "item" field is added.
     */
    protected static Map<String, String> buildParams(Map<String, String> params, String site, String path, CityInfo city) {
        return buildParamsWithItem(params, site, path, city, null);
    }

    /**
     * Writes item, dpi, os, device, os_version, screen size and uid into the caller's params map,
     * then returns a new map that also holds api_key, timestamp, hash and version. Because putAll
     * runs after api_key and timestamp are set, a caller entry with either key overrides them,
     * both in the hash and in the request.
     */
    protected static Map<String, String> buildParamsWithItem(Map<String, String> params, String site, String path, CityInfo city, Long item) {
        Map<String, String> res = new HashMap<>();

        // Densities the switch does not list, such as 420 dpi, keep "mdpi".
        String dpi = "mdpi";
        switch (CityApp.getInstance().getResources().getDisplayMetrics().densityDpi) {
            case DisplayMetrics.DENSITY_LOW:
                dpi = "ldpi";
                break;
            case DisplayMetrics.DENSITY_MEDIUM:
                dpi = "mdpi";
                break;
            case DisplayMetrics.DENSITY_HIGH:
                dpi = "hdpi";
                break;
            case DisplayMetrics.DENSITY_XHIGH:
                dpi = "xhdpi";
                break;
            case DisplayMetrics.DENSITY_XXHIGH:
                dpi = "xhdpi";
                break;
            case DisplayMetrics.DENSITY_XXXHIGH:
                dpi = "xhdpi";
                break;
            default:
                break;
        }

        // "item" is signed and sent only when item is non-null. A null item leaves any existing
        // "item" entry in params as it is.
        if (item != null) {
            params.put("item", Long.toString(item));
        }

        params.put("dpi", dpi);
        params.put("os", "android_fcm");
        params.put("device", DeviceUtil.isTablet(CityApp.getInstance()) ? "tablet" : "phone");
        params.put("os_version", String.valueOf(Build.VERSION.SDK_INT));
        params.put("screen_width", String.valueOf(ScreenUtil.getScreenWidth(CityApp.getInstance())));
        params.put("screen_height", String.valueOf(ScreenUtil.getScreenHeight(CityApp.getInstance())));
        // uid is the device's ANDROID_ID from Settings.Secure.
        params.put("uid", Settings.Secure.getString(CityApp.getInstance().getContentResolver(), Settings.Secure.ANDROID_ID));

        res.put("api_key", city.getCredentials().getApiKey());
        // Whole seconds by integer division, for example 12345678 ms becomes "12345".
        res.put("timestamp", String.valueOf(System.currentTimeMillis() / 1000));
        res.putAll(params);


        String source = site + path;

        // Only site plus path is logged; the secret is appended after this.
        Log.d("api", source);

        source += "_api_secret:" + city.getCredentials().getApiSecret();

        // the signature covers the url, the secret and all parameters in sorted key order
        for (String key : new TreeSet<String>(res.keySet())) {
            // For example, with site S, path P, secret X and entries {timestamp:5, api_key:K,
            // dpi:mdpi}, the input becomes "SP_api_secret:X_api_key:K_dpi:mdpi_timestamp:5".
            // TreeSet orders keys by case-sensitive String order.
            source += "_" + key + ":" + res.get(key);
        }

        // hash and version are added after the loop, so neither is covered by the hash. Fields a
        // caller adds after buildParams are not covered either.
        res.put("hash", sha256Hex(source));
        res.put("version", "6");

        return res;
    }

    /**
     * Encodes the input as UTF-8, hashes it and renders the digest as lowercase hex. The 0xff mask
     * turns a signed byte into 0 to 255, so -1 becomes "ff", and one-digit values get a leading
     * zero, so 10 becomes "0a". The result is always 64 characters. Checked exceptions are
     * rethrown as RuntimeException.
     */
    private static String sha256Hex(String in) {
        try {
            MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
            byte[] bytes = messageDigest.digest(in.getBytes("UTF-8"));
            StringBuffer hexString = new StringBuffer();

            for (int i = 0; i < bytes.length; i++) {
                String hex = Integer.toHexString(0xff & bytes[i]);
                if (hex.length() == 1) hexString.append('0');
                hexString.append(hex);
            }
            return hexString.toString();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private static void runOnMainThread(Runnable runnable) {
        // A new main-looper Handler is created per call. post always defers the runnable, even
        // when the caller is already on the main thread, so callbacks never run inside OkHttp's
        // worker threads.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(runnable);
    }

    /**
     * Fetches the city list for the given language and hands the body to ResultParser.parseCities.
     * The language field is added after signing.
     */
    public static long fetchCities(final ResultCallback<Void> callback, final CityInfo city, String language) {
        final long requestId = requestCounter.getAndIncrement();

        final String path = "/api/cities/" + city.getIdentifier() + "/";

        String url = "https://data.guidehub.example" + path;
        final Request.Builder requestBuilder = new Request.Builder().url(url);

        requestBuilder.cacheControl(new CacheControl.Builder().noCache().build());

        Map<String, String> params = new HashMap<>();

        params = buildParams(params, "https://data.guidehub.example", path, city);

        params.put("language", language);

        addRequestHeaders(requestBuilder, params);
        requestBuilder.tag("CI_TAG");
        final Request request = requestBuilder.build();

        getHttpClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body is parsed only if, when the response arrives, the requested identifier
                // is "cityapp" or equals the identifier of CityApp.getCityInfo(true) or
                // getCityInfo(false). Otherwise the body is discarded and an all-false response is
                // reported.
                if (!city.getIdentifier().equals("cityapp") && !city.getIdentifier().equals(CityApp.getCityInfo(true).getIdentifier()) && !city.getIdentifier().equals(CityApp.getCityInfo(false).getIdentifier())) {
                    if (callback != null) {
                        runOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                callback.onResult(new ApiResponse<Void>(false, false, false), requestId);
                            }
                        });
                    }

                    closeResponse(response);
                    return;
                }
                final String body = response.body().string();

                // parseCities returns a boolean, which becomes the response's success flag.
                final boolean result = ResultParser.parseCities(body);

                if (callback != null) {
                    runOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            callback.onResult(new ApiResponse<Void>(result, false, false), requestId);
                        }
                    });
                }

                closeResponse(response);
            }

            @Override
            public void onFailure(Call call, IOException e) {
                if (callback != null) {
                    runOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            callback.onResult(new ApiResponse<Void>(false, call.isCanceled(), !call.isCanceled()), requestId);
                        }
                    });
                }
            }
        });

        return requestId;
    }

    /**
     * Runs a database query on the calling thread before enqueuing, so this method should be
     * called where a synchronous DAO read is acceptable.
     */
    public static long fetchPushConfig(final ResultCallback<Result> callback, final CityInfo city) {
        final long requestId = requestCounter.getAndIncrement();

        final String path = "/api/push_config/" + city.getIdentifier() + "/";

        String url = "https://data.guidehub.example" + path;
        final Request.Builder requestBuilder = new Request.Builder().url(url);

        requestBuilder.cacheControl(new CacheControl.Builder().noCache().build());

        Map<String, String> params = new HashMap<>();

        List<AppView> views = CityApp.getDaoSession().getAppViewDao().queryBuilder()
                .where(AppViewDao.Properties.PushEnabled.eq(true))
                .list();
        // Joins identifiers with commas, for example views "a", "b" and "c" give "a,b,c". With no
        // push-enabled views the field is an empty string, which is still sent and signed.
        String views_param = "";
        for (AppView view : views) {
            if (views_param.length() > 0) {
                views_param += ",";
            }
            views_param += view.getIdentifier();
        }
        params.put("identifiers", views_param);

        params = buildParams(params, "https://data.guidehub.example", path, city);

        addRequestHeaders(requestBuilder, params);
        requestBuilder.tag("CI_TAG");
        final Request request = requestBuilder.build();

        getHttpClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onResponse(Call call, Response response) {
                try {
                    final String resultBody = response.body().string();

                    final PushConfigResult result = getGson().fromJson(resultBody, PushConfigResult.class);

                        if (callback != null) {
                            runOnMainThread(new Runnable() {
                                @Override
                                public void run() {
                                    // The second flag is true whenever Gson produced a non-null
                                    // PushConfigResult.
                                    callback.onResult(new ApiResponse<Result>(result, result != null, false, false), requestId);
                                }
                            });
                        }
                } catch (IOException | JsonSyntaxException e) {
                    if (callback != null) {
                        runOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                callback.onResult(new ApiResponse<Result>(false, call.isCanceled(), false), requestId);
                            }
                        });
                    }
                }

                closeResponse(response);
            }

            @Override
            public void onFailure(Call call, IOException e) {
                if (callback != null) {
                    runOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            callback.onResult(new ApiResponse<Result>(false, call.isCanceled(), !call.isCanceled()), requestId);
                        }
                    });
                }
            }
        });

        return requestId;
    }

    /**
     * Same flow as fetchCities, without a language field, and with the body going to
     * ResultParser.parseLanguages.
     */
    public static long fetchLanguages(final ResultCallback<Void> callback, final CityInfo city) {
        final long requestId = requestCounter.getAndIncrement();

        final String path = "/api/languages/" + city.getIdentifier() + "/";

        String url = "https://data.guidehub.example" + path;
        final Request.Builder requestBuilder = new Request.Builder().url(url);

        requestBuilder.cacheControl(new CacheControl.Builder().noCache().build());

        Map<String, String> params = new HashMap<>();

        params = buildParams(params, "https://data.guidehub.example", path, city);

        addRequestHeaders(requestBuilder, params);
        requestBuilder.tag("CI_TAG");
        final Request request = requestBuilder.build();

        getHttpClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Same identifier check as in fetchCities. A mismatch discards the body and
                // reports all-false.
                if (!city.getIdentifier().equals("cityapp") && !city.getIdentifier().equals(CityApp.getCityInfo(true).getIdentifier()) && !city.getIdentifier().equals(CityApp.getCityInfo(false).getIdentifier())) {
                    if (callback != null) {
                        runOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                callback.onResult(new ApiResponse<Void>(false, false, false), requestId);
                            }
                        });
                    }

                    closeResponse(response);
                    return;
                }
                final String body = response.body().string();

                final boolean result = ResultParser.parseLanguages(body);

                if (callback != null) {
                    runOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            callback.onResult(new ApiResponse<Void>(result, false, false), requestId);
                        }
                    });
                }

                closeResponse(response);
            }

            @Override
            public void onFailure(Call call, IOException e) {
                if (callback != null) {
                    runOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            callback.onResult(new ApiResponse<Void>(false, call.isCanceled(), !call.isCanceled()), requestId);
                        }
                    });
                }
            }
        });

        return requestId;
    }

    /**
     * Same flow as fetchCities, with parseHelp as the parser. Here too the language field is added
     * after signing and so is not hashed.
     */
    public static long fetchHelp(final ResultCallback<Void> callback, final CityInfo city, String language) {
        final long requestId = requestCounter.getAndIncrement();

        final String path = "/api/help/" + city.getIdentifier() + "/";

        String url = "https://data.guidehub.example" + path;
        final Request.Builder requestBuilder = new Request.Builder().url(url);

        requestBuilder.cacheControl(new CacheControl.Builder().noCache().build());

        Map<String, String> params = new HashMap<>();

        params = buildParams(params, "https://data.guidehub.example", path, city);

        params.put("language", language);

        addRequestHeaders(requestBuilder, params);
        requestBuilder.tag("CI_TAG");
        final Request request = requestBuilder.build();

        getHttpClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (!city.getIdentifier().equals("cityapp") && !city.getIdentifier().equals(CityApp.getCityInfo(true).getIdentifier()) && !city.getIdentifier().equals(CityApp.getCityInfo(false).getIdentifier())) {
                    if (callback != null) {
                        runOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                callback.onResult(new ApiResponse<Void>(false, false, false), requestId);
                            }
                        });
                    }

                    closeResponse(response);
                    return;
                }
                final String body = response.body().string();

                final boolean result = ResultParser.parseHelp(body);

                if (callback != null) {
                    runOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            callback.onResult(new ApiResponse<Void>(result, false, false), requestId);
                        }
                    });
                }

                closeResponse(response);
            }

            @Override
            public void onFailure(Call call, IOException e) {
                if (callback != null) {
                    runOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            callback.onResult(new ApiResponse<Void>(false, call.isCanceled(), !call.isCanceled()), requestId);
                        }
                    });
                }
            }
        });

        return requestId;
    }

    /**
     * Same flow as fetchLanguages, with the body going to ResultParser.parseAppInfo.
     */
    public static long fetchAppInfo(final ResultCallback<Void> callback, final CityInfo city) {
        final long requestId = requestCounter.getAndIncrement();

        final String path = "/api/app/" + city.getIdentifier() + "/";

        String url = "https://data.guidehub.example" + path;
        final Request.Builder requestBuilder = new Request.Builder().url(url);

        requestBuilder.cacheControl(new CacheControl.Builder().noCache().build());

        Map<String, String> params = new HashMap<>();

        params = buildParams(params, "https://data.guidehub.example", path, city);

        addRequestHeaders(requestBuilder, params);
        requestBuilder.tag("CI_TAG");
        final Request request = requestBuilder.build();

        getHttpClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (!city.getIdentifier().equals("cityapp") && !city.getIdentifier().equals(CityApp.getCityInfo(true).getIdentifier()) && !city.getIdentifier().equals(CityApp.getCityInfo(false).getIdentifier())) {
                    if (callback != null) {
                        runOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                callback.onResult(new ApiResponse<Void>(false, false, false), requestId);
                            }
                        });
                    }

                    closeResponse(response);
                    return;
                }
                final String body = response.body().string();

                final boolean result = ResultParser.parseAppInfo(body);

                if (callback != null) {
                    runOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            callback.onResult(new ApiResponse<Void>(result, false, false), requestId);
                        }
                    });
                }

                closeResponse(response);
            }

            @Override
            public void onFailure(Call call, IOException e) {
                if (callback != null) {
                    runOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            callback.onResult(new ApiResponse<Void>(false, call.isCanceled(), !call.isCanceled()), requestId);
                        }
                    });
                }
            }
        });

        return requestId;
    }

    /**
     * Fetches the alert for the city and parses it as an AlertResult, except for the "cityapp"
     * identifier, which sends no request.
     */
    public static long fetchAlert(final ResultCallback<AlertResult> callback, final CityInfo city) {
        final long requestId = requestCounter.getAndIncrement();

        final String path;
        // For "cityapp" no request is built. The callback runs synchronously on the caller's
        // thread with the second and third flags true, and the method returns a consumed id that
        // no response will ever follow.
        if (city.getIdentifier().equals("cityapp")) {
            if (callback != null) {
                callback.onResult(new ApiResponse<AlertResult>(false, true, true), requestId);
            }
            CityApp.log("Failed getting alert, appIdentifier is for cityapp");
        } else {
            path = "/api/alert/" + city.getIdentifier() + "/";
            CityApp.log("Getting alert for " + path);

            String url = "https://data.guidehub.example" + path;
            final Request.Builder requestBuilder = new Request.Builder().url(url);

            requestBuilder.cacheControl(new CacheControl.Builder().noCache().build());

            Map<String, String> params = new HashMap<>();

            params = buildParams(params, "https://data.guidehub.example", path, city);

            addRequestHeaders(requestBuilder, params);
            requestBuilder.tag("CI_TAG");
            final Request request = requestBuilder.build();

            getHttpClient().newCall(request).enqueue(new Callback() {
                @Override
                public void onResponse(Call call, Response response) {
                    // This check is stricter than in the other fetch methods: only the identifier
                    // from getCityInfo(true) is accepted, not "cityapp" or getCityInfo(false).
                    if (city.getIdentifier().equals(CityApp.getCityInfo(true).getIdentifier())) {
                        try {
                            final String resultBody = response.body().string();

                            final AlertResult result = getGson().fromJson(resultBody, AlertResult.class);

                            CityApp.log("Alert success for " + path);

                            if (callback != null) {
                                runOnMainThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        callback.onResult(new ApiResponse<AlertResult>(result, result != null, false, false), requestId);
                                    }
                                });
                            }
                        } catch (JsonSyntaxException | IOException e) {
                            if (callback != null) {
                                runOnMainThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        callback.onResult(new ApiResponse<AlertResult>(false, call.isCanceled(), false), requestId);
                                    }
                                });
                            }
                        }
                    } else {
                        // On a mismatch the body is never read. The caller gets an all-false
                        // response and the response is closed below.
                        CityApp.log("Alert failed for identifier mismatch for " + path);
                        if (callback != null) {
                            runOnMainThread(new Runnable() {
                                @Override
                                public void run() {
                                    callback.onResult(new ApiResponse<AlertResult>(false, false, false), requestId);
                                }
                            });
                        }
                    }

                    closeResponse(response);
                }

                @Override
                public void onFailure(Call call, IOException e) {
                    CityApp.log("Alert failed for " + path);
                    if (callback != null) {
                        runOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                callback.onResult(new ApiResponse<AlertResult>(false, call.isCanceled(), !call.isCanceled()), requestId);
                            }
                        });
                    }
                }
            });
        }

        return requestId;
    }

    /**
     * Fetches the city's required-API data and parses it with Gson into a RequiredApiDto.
     */
    public static long fetchRequiredApi(final ResultCallback<RequiredApiDto> callback, final CityInfo city) {
        final long requestId = requestCounter.getAndIncrement();

        final String path = "/api/required/" + city.getIdentifier() + "/";

        String url = "https://data.guidehub.example" + path;
        final Request.Builder requestBuilder = new Request.Builder().url(url);

        requestBuilder.cacheControl(new CacheControl.Builder().noCache().build());

        Map<String, String> params = new HashMap<>();

        params = buildParams(params, "https://data.guidehub.example", path, city);

        addRequestHeaders(requestBuilder, params);
        requestBuilder.tag("CI_TAG");
        final Request request = requestBuilder.build();

        getHttpClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body is read before the try block, so only JSON parsing errors reach the
                // catch below.
                final String body = response.body().string();

                try {
                    RequiredApiDto result = getGson().fromJson(body, RequiredApiDto.class);

                    if (callback != null) {
                        runOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                // All three flags are false even when parsing succeeds. The result
                                // itself, null for an empty body, is the only sign of success
                                // here.
                                callback.onResult(new ApiResponse<RequiredApiDto>(result, false, false, false), requestId);
                            }
                        });
                    }
                } catch (JsonSyntaxException e) {
                    e.printStackTrace();

                    if (callback != null) {
                        runOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                callback.onResult(new ApiResponse<RequiredApiDto>(false, false, false), requestId);
                            }
                        });
                    }
                }

                closeResponse(response);
            }

            @Override
            public void onFailure(Call call, IOException e) {
                if (callback != null) {
                    runOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            callback.onResult(new ApiResponse<RequiredApiDto>(false, call.isCanceled(), !call.isCanceled()), requestId);
                        }
                    });
                }
            }
        });

        return requestId;
    }

    /**
     * Builds a new Gson on every call, with custom adapters for Date, boolean and Boolean fields.
     */
    public static Gson getGson() {
        return new GsonBuilder()
                .registerTypeAdapter(Date.class, new DateTypeAdapter())
                .registerTypeAdapter(boolean.class, new BooleanTypeAdapter())
                .registerTypeAdapter(Boolean.class, new BooleanTypeAdapter())
                .create();
    }
}

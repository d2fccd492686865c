/*
 * Robolectric run that calls each ContentApi job in turn against the server named by the
 * guidehub.server property. It prints each ApiResponse as its three flags plus the result as JSON.
 * Each job gets its own Reply, which is awaited before the next job starts. Page and download jobs
 * run only if app info stored at least one view. The last call is cancelled by tag right after it
 * starts.
 */
package com.evlalin.steden;

import android.provider.Settings;

import com.evlalin.steden.api.ApiResponse;
import com.evlalin.steden.api.ContentApi;
import com.evlalin.steden.api.dto.Result;
import com.evlalin.steden.api.dto.result.AlertResult;
import com.evlalin.steden.api.dto.result.RequiredApiDto;
import com.evlalin.steden.data.AppView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/**
 * The start: CityApp runs under Robolectric and calls every ContentApi job once, as the app would,
 * printing each answer. Needs the content server's stand-in at -Dguidehub.server.
 */
@RunWith(RobolectricTestRunner.class)
public class CityAppExample {

    @Test
    public void run() throws Exception {
        // A device has an ANDROID_ID; Robolectric's has none until one is set.
        Settings.Secure.putString(CityApp.getInstance().getContentResolver(), Settings.Secure.ANDROID_ID, "example-device");
        // The argument is ignored, so this is always the build's own city.
        CityInfo city = CityApp.getCityInfo(true);

        Reply<RequiredApiDto> required = new Reply<>();
        ContentApi.fetchRequiredApi(required, city);
        print("required API", required.await());

        Reply<Void> appInfo = new Reply<>();
        ContentApi.fetchAppInfo(appInfo, city);
        print("app info", appInfo.await());

        // fetchAppInfo stores the views through ResultParser.parseAppInfo, and its reply carries
        // no result. The views are therefore read back from the database.
        List<AppView> views = CityApp.getDaoSession().getAppViewDao().loadAll();
        System.out.println("stored views: " + ContentApi.getGson().toJson(views));
        if (views.isEmpty()) {
            System.out.println("no views stored: no page or download to fetch");
        } else {
            AppView view = views.get(0);
            // Fetches pages 1 and 2 of the first stored view; each fetch replaces the items stored
            // for that page.
            for (int page = 1; page <= 2; page++) {
                Reply<Result> items = new Reply<>();
                ContentApi.fetchPage(items, view, page, city);
                print("page " + page + " of " + view.getIdentifier(), items.await());
            }

            Reply<Void> download = new Reply<>();
            // With city utrecht, page 1 and item 1, the body is saved in the files directory as
            // utrecht_, then the view identifier, then _1_1.txt.
            ContentApi.downloadFile(download, view, "https://data.guidehub.example/files/guide.txt", "txt", 1, city, 1L);
            print("download", download.await());
        }

        // Typed as Result; ContentApiTest casts these answers to PushResult and PushConfigResult.
        Reply<Result> push = new Reply<>();
        ContentApi.registerPush(push, "example-push-id", city);
        print("push", push.await());

        Reply<Result> pushConfig = new Reply<>();
        ContentApi.fetchPushConfig(pushConfig, city);
        print("push config", pushConfig.await());

        // These three replies carry no result; the bodies are kept in the content preferences
        // under cities, languages and help.
        Reply<Void> cities = new Reply<>();
        ContentApi.fetchCities(cities, city, "en");
        print("cities", cities.await());

        Reply<Void> languages = new Reply<>();
        ContentApi.fetchLanguages(languages, city);
        print("languages", languages.await());

        Reply<Void> help = new Reply<>();
        ContentApi.fetchHelp(help, city, "en");
        print("help", help.await());

        Reply<AlertResult> alert = new Reply<>();
        ContentApi.fetchAlert(alert, city);
        print("alert", alert.await());

        Reply<Void> cancelled = new Reply<>();
        ContentApi.fetchLanguages(cancelled, city);
        // Cancelling with CI_TAG right after the start is expected to mark this reply as
        // cancelled, as ContentApiTest also asserts.
        ContentApi.cancelCalls("CI_TAG");
        print("cancelled call", cancelled.await());

        // Only checks that getPicasso returns an instance.
        System.out.println("picasso: " + (ContentApi.getPicasso() != null ? "built on the shared client" : "missing"));
    }

    /**
     * The result is printed through Gson, so a null result shows as null.
     */
    private static void print(String job, ApiResponse<?> response) {
        System.out.println(job + ": success=" + response.isSuccess() + " cancelled=" + response.isCancelled()
                + " error=" + response.isError() + " result=" + ContentApi.getGson().toJson(response.getResult()));
    }
}

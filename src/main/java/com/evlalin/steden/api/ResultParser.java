package com.evlalin.steden.api;

import android.content.Context;

import com.evlalin.steden.CityApp;
import com.evlalin.steden.CityInfo;
import com.evlalin.steden.api.dto.Result;
import com.evlalin.steden.data.AppView;
import com.evlalin.steden.data.AppViewDao;
import com.evlalin.steden.data.Item;
import com.evlalin.steden.data.ItemDao;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Turns server answers into stored content: items in the database, downloads in files, and the
 * city lists, languages and help in the app's preferences.
 */
public class ResultParser {

    /**
     * Preference file for cities, languages and help. The tests open the same name.
     */
    private static final String PREFERENCES = "content";

    /**
     * Replaces the stored items of the view's page with the body's items. Returns null, changing
     * nothing, when the body is not a valid page.
     */
    public static Result parsePage(AppView view, int page, String body, Object unused) {
        Result result;
        try {
            // Malformed JSON throws JsonSyntaxException. Other Gson failures are not caught here.
            result = ContentApi.getGson().fromJson(body, Result.class);
        } catch (JsonSyntaxException e) {
            return null;
        }
        // An empty body or "null" gives a null result. A page without items is invalid too, so the
        // stored items stay untouched.
        if (result == null || result.getItems() == null) {
            return null;
        }
        ItemDao itemDao = CityApp.getDaoSession().getItemDao();
        // Removes only this view's rows for this page, by query, without detaching entities cached
        // in the session.
        itemDao.queryBuilder()
                .where(ItemDao.Properties.ViewId.eq(view.getId()), ItemDao.Properties.Page.eq(page))
                .buildDelete().executeDeleteWithoutDetachingEntities();
        // Server items carry no view or page. Tagging them here lets the next delete for this view
        // and page find them.
        for (Item item : result.getItems()) {
            item.setViewId(view.getId());
            item.setPage(page);
        }
        // insertInTx copies each new row id back into its item.
        itemDao.insertInTx(result.getItems());
        return result;
    }

    /**
     * Copies the whole stream to a file of the app, named after city, view, page and item, with
     * the type as its extension.
     */
    public static void parseDownload(AppView view, InputStream in, String type, int page, Object unused, CityInfo city, Long item) throws IOException {
        // For example, utrecht, news, page 1 and item 7 with type txt give utrecht_news_1_7.txt. A
        // null item appears as "null" in the name.
        File file = new File(CityApp.getInstance().getFilesDir(), city.getIdentifier() + "_" + view.getIdentifier() + "_" + page + "_" + item + "." + type);
        // Truncates an existing file. A directory at that path makes the open throw IOException to
        // the caller.
        try (OutputStream out = new FileOutputStream(file)) {
            // The input stream is not closed here; the caller owns it.
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        }
    }

    public static boolean parseCities(String body) {
        return store("cities", body);
    }

    public static boolean parseLanguages(String body) {
        return store("languages", body);
    }

    public static boolean parseHelp(String body) {
        return store("help", body);
    }

    /**
     * Replaces the stored views with the body's "views", in one transaction.
     */
    public static boolean parseAppInfo(String body) {
        final AppView[] views;
        try {
            Gson gson = ContentApi.getGson();
            JsonObject json = gson.fromJson(body, JsonObject.class);
            // A missing "views" key gives a null array, which is refused below.
            views = json == null ? null : gson.fromJson(json.get("views"), AppView[].class);
        } catch (JsonSyntaxException e) {
            return false;
        }
        // An empty list is refused, so such an answer cannot wipe the stored views.
        if (views == null || views.length == 0) {
            return false;
        }
        final AppViewDao appViewDao = CityApp.getDaoSession().getAppViewDao();
        // Delete and insert run in one transaction, so readers see either the old views or the new
        // ones, never an empty table.
        CityApp.getDaoSession().runInTx(new Runnable() {
            @Override
            public void run() {
                appViewDao.deleteAll();
                appViewDao.insertInTx(views);
            }
        });
        return true;
    }

    /**
     * Keeps a JSON object or array under the key; anything else is refused.
     */
    private static boolean store(String key, String body) {
        JsonElement json;
        try {
            json = ContentApi.getGson().fromJson(body, JsonElement.class);
        } catch (JsonSyntaxException e) {
            return false;
        }
        // A bare string, number or boolean is valid JSON but is refused here.
        if (json == null || !(json.isJsonObject() || json.isJsonArray())) {
            return false;
        }
        // The body is kept exactly as received. apply writes to disk asynchronously.
        CityApp.getInstance().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit().putString(key, body).apply();
        return true;
    }
}

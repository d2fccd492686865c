/*
 * Starts a local ContentServer over the stubs/content tree and sets the guidehub.server property,
 * which HttpSetup reads to send content-host requests there. Each test drives a ContentApi job
 * through a Reply. It then checks the ApiResponse flags and what ResultParser stored in the
 * database, the files directory and the preferences. Later tests check the parsers, the Gson
 * adapters and the User-Agent rule directly. The helpers fetch app info to get a stored view,
 * fetch a page, register push and read stored titles in id order.
 */
package com.evlalin.steden;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import com.evlalin.steden.api.ApiResponse;
import com.evlalin.steden.api.ContentApi;
import com.evlalin.steden.api.ResultParser;
import com.evlalin.steden.api.dto.Result;
import com.evlalin.steden.api.dto.result.AlertResult;
import com.evlalin.steden.api.dto.result.PushConfigResult;
import com.evlalin.steden.api.dto.result.PushResult;
import com.evlalin.steden.api.dto.result.RequiredApiDto;
import com.evlalin.steden.data.AppView;
import com.evlalin.steden.data.AppViewDao;
import com.evlalin.steden.data.Item;
import com.evlalin.steden.data.ItemDao;
import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import okhttp3.Request;
import okhttp3.ConnectionPool;
import stubs.server.ContentServer;

/**
 * Each job of ContentApi as CityApp runs it, against the content server's stand-in, then the rules
 * the jobs rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class ContentApiTest {

    /**
     * Relative to the working directory. The same tree feeds the server and supplies the expected
     * bytes and JSON text.
     */
    private static final Path CONTENT = Paths.get("stubs/content");
    private static HttpServer server;

    /**
     * The argument is ignored, so this is always the build's city.
     */
    private final CityInfo city = CityApp.getCityInfo(true);

    @BeforeClass
    public static void startServer() throws IOException {
        // Port 0 asks for any free port; the chosen one is read back from getAddress when the
        // property is set.
        server = ContentServer.start(0, CONTENT);
        // Echoes the request's User-Agent as the response body, so the header test can read back
        // what the client sent.
        server.createContext("/agent", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                byte[] agent = exchange.getRequestHeaders().getFirst("User-Agent").getBytes(StandardCharsets.UTF_8);
                // A positive length equal to the byte count sends the body with a fixed length
                // rather than chunked.
                exchange.sendResponseHeaders(200, agent.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(agent);
                }
            }
        });
        // Set only after the server is up, so the value carries its real port. The reroute applies
        // only to clients configured after this point.
        System.setProperty("guidehub.server", "http://127.0.0.1:" + server.getAddress().getPort());
    }

    @AfterClass
    public static void stopServer() {
        // A delay of 0 stops the server at once, without waiting for open exchanges.
        server.stop(0);
    }

    @Before
    public void setDeviceId() {
        // Robolectric starts with no ANDROID_ID, so one is set before every test.
        Settings.Secure.putString(CityApp.getInstance().getContentResolver(), Settings.Secure.ANDROID_ID, "test-device");
    }

    @Test
    public void appInfoStoresTheViews() throws Exception {
        Reply<Void> reply = new Reply<>();
        ContentApi.fetchAppInfo(reply, city);
        assertTrue(reply.await().isSuccess());

        // Ordered by id so that the positions checked below are fixed.
        List<AppView> views = CityApp.getDaoSession().getAppViewDao().queryBuilder().orderAsc(AppViewDao.Properties.Id).list();
        assertEquals(2, views.size());
        assertEquals("news", views.get(0).getIdentifier());
        assertTrue(views.get(0).getPushEnabled());
        assertFalse(views.get(1).getPushEnabled());
    }

    @Test
    public void pageReplacesTheStoredItemsOfThatViewAndPage() throws Exception {
        AppView news = storedView("news");
        // Page 1 answers with two items; page 2 is checked by its first title.
        assertEquals(2, fetchPage(news, 1).getResult().getItems().size());
        assertEquals("New bike park at the station", fetchPage(news, 2).getResult().getItems().get(0).getTitle());
        // Page 1 is fetched again and still succeeds. Because parsePage deletes before it inserts,
        // page 1 still holds two items below rather than four.
        assertTrue(fetchPage(news, 1).isSuccess());
        // A page the server does not have gives no success, and the pages stored before stay as
        // they were.
        assertFalse(fetchPage(news, 3).isSuccess());

        // Titles come back in id order, which is the order insertInTx gave them.
        assertEquals(Arrays.asList("Dom Tower reopens", "Canal boats run again"), storedTitles(news, 1));
        assertEquals(Arrays.asList("New bike park at the station"), storedTitles(news, 2));
    }

    @Test
    public void pageOfAViewNoLongerStoredFailsWithoutParsing() throws Exception {
        AppView news = storedView("news");
        // The deleted view's object keeps its old id, so the fetch still names a view that is no
        // longer in the table.
        CityApp.getDaoSession().getAppViewDao().delete(news);

        ApiResponse<Result> response = fetchPage(news, 1);
        // All three flags are false: the job reports neither success, cancellation nor error, and
        // no item is stored for the old id.
        assertFalse(response.isSuccess() || response.isCancelled() || response.isError());
        assertTrue(storedTitles(news, 1).isEmpty());
    }

    @Test
    public void downloadWritesTheBodyToAFileAndFailsOnANon2xxAnswer() throws Exception {
        AppView news = storedView("news");
        Reply<Void> reply = new Reply<>();
        // Item 7 and page 1 give utrecht_news_1_7.txt: city, view identifier, page and item joined
        // by underscores, with the type as the extension.
        ContentApi.downloadFile(reply, news, "https://data.guidehub.example/files/guide.txt", "txt", 1, city, 7L);
        assertTrue(reply.await().isSuccess());
        File file = new File(CityApp.getInstance().getFilesDir(), "utrecht_news_1_7.txt");
        // The stored file must match the served file byte for byte.
        assertArrayEquals(Files.readAllBytes(CONTENT.resolve("files/guide.txt")), Files.readAllBytes(file.toPath()));

        Reply<Void> missing = new Reply<>();
        // For a file the server does not have, the answer is neither success nor error.
        ContentApi.downloadFile(missing, news, "https://data.guidehub.example/files/none.txt", "txt", 1, city, 8L);
        ApiResponse<Void> response = missing.await();
        assertFalse(response.isSuccess() || response.isError());

        // A directory with item 9's file name makes FileOutputStream fail, so the copy in
        // parseDownload throws and the job must report an error.
        assertTrue(new File(CityApp.getInstance().getFilesDir(), "utrecht_news_1_9.txt").mkdir());
        Reply<Void> unwritable = new Reply<>();
        ContentApi.downloadFile(unwritable, news, "https://data.guidehub.example/files/guide.txt", "txt", 1, city, 9L);
        assertTrue(unwritable.await().isError());
        // Equal counts mean no pooled connection is still in use after the three downloads,
        // including the failed one.
        ConnectionPool pool = ContentApi.getHttpClient().connectionPool();
        assertEquals(pool.connectionCount(), pool.idleConnectionCount());
    }

    @Test
    public void pushRegistersTheDeviceUnderOneNumber() throws Exception {
        // Registering twice with the same push id must succeed both times and give the same device
        // number.
        PushResult first = (PushResult) registerPush(city).getResult();
        ApiResponse<Result> again = registerPush(city);
        assertTrue(again.isSuccess());
        assertEquals(first.getDeviceId(), ((PushResult) again.getResult()).getDeviceId());
    }

    @Test
    public void aWrongSecretIsRefused() throws Exception {
        // Same city and key but a different secret; the registration must not succeed.
        CityInfo wrong = new CityInfo(city.getIdentifier(), new CityInfo.Credentials(BuildFlags.CITY_API_KEY, "wrong"));
        assertFalse(registerPush(wrong).isSuccess());
    }

    @Test
    public void pushConfigSendsTheViewsWithPushOn() throws Exception {
        // Fetches app info first so that the news view is stored; the answer must name news alone.
        storedView("news");
        Reply<Result> reply = new Reply<>();
        ContentApi.fetchPushConfig(reply, city);
        assertEquals(Arrays.asList("news"), ((PushConfigResult) reply.await().getResult()).getIdentifiers());
    }

    @Test
    public void citiesLanguagesAndHelpAreStored() throws Exception {
        // All three jobs start before any is awaited, so they may overlap on the shared client.
        Reply<Void> cities = new Reply<>();
        ContentApi.fetchCities(cities, city, "en");
        Reply<Void> languages = new Reply<>();
        ContentApi.fetchLanguages(languages, city);
        Reply<Void> help = new Reply<>();
        ContentApi.fetchHelp(help, city, "en");
        assertTrue(cities.await().isSuccess() && languages.await().isSuccess() && help.await().isSuccess());

        for (String name : new String[] {"cities", "languages", "help"}) {
            // Each stored preference must equal the text of the served JSON file exactly, since
            // store keeps the body unchanged.
            assertEquals(new String(Files.readAllBytes(CONTENT.resolve("utrecht/" + name + ".json")), StandardCharsets.UTF_8), preferences().getString(name, null));
        }
    }

    @Test
    public void anotherCityIsRefused() throws Exception {
        // Same credentials under another identifier; the call must not succeed and must leave
        // cities unset.
        CityInfo other = new CityInfo("amersfoort", city.getCredentials());
        Reply<Void> cities = new Reply<>();
        ContentApi.fetchCities(cities, other, "en");
        assertFalse(cities.await().isSuccess());
        assertNull(preferences().getString("cities", null));

        Reply<AlertResult> alert = new Reply<>();
        ContentApi.fetchAlert(alert, other);
        ApiResponse<AlertResult> response = alert.await();
        // A refused alert has all three flags false, unlike the cityapp case below.
        assertFalse(response.isSuccess() || response.isCancelled() || response.isError());
    }

    @Test
    public void alertOfTheCurrentCity() throws Exception {
        Reply<AlertResult> reply = new Reply<>();
        ContentApi.fetchAlert(reply, city);
        AlertResult alert = reply.await().getResult();
        assertEquals("The Dom square is closed today", alert.getMessage());
        // The server's seconds value must come back as milliseconds through DateTypeAdapter.
        assertEquals(new Date(1765497600000L), alert.getDate());
    }

    @Test
    public void alertForCityappAnswersAtOnce() {
        Reply<AlertResult> reply = new Reply<>();
        ContentApi.fetchAlert(reply, new CityInfo("cityapp", city.getCredentials()));
        assertFalse(reply.response.isSuccess());
        assertTrue(reply.response.isCancelled() && reply.response.isError());
    }

    @Test
    public void requiredApiPassesTheVersionThrough() throws Exception {
        Reply<RequiredApiDto> reply = new Reply<>();
        ContentApi.fetchRequiredApi(reply, city);
        // The server's required version, 6, must reach the result unchanged.
        assertEquals(6, reply.await().getResult().getVersion());
    }

    @Test
    public void cancelledCallsSayCancelled() throws Exception {
        Reply<Void> reply = new Reply<>();
        ContentApi.fetchLanguages(reply, city);
        // Cancelled straight after the start, while the call is expected to be still running, so
        // the reply must say cancelled.
        ContentApi.cancelCalls("CI_TAG");
        assertTrue(reply.await().isCancelled());
    }

    @Test
    public void theClientSendsTheAppsUserAgentUnlessTheRequestHasOne() throws Exception {
        String url = "https://data.guidehub.example/agent";
        // Without a header the client must send CityApp-CITY and the package's versionName, which
        // here is 1.0. A User-Agent set on the request must reach the server unchanged.
        assertEquals("CityApp-CITY/1.0", ContentApi.getHttpClient().newCall(new Request.Builder().url(url).build()).execute().body().string());
        assertEquals("Mine", ContentApi.getHttpClient().newCall(new Request.Builder().url(url).header("User-Agent", "Mine").build()).execute().body().string());
    }

    @Test
    public void parsersRefuseMalformedBodies() throws Exception {
        AppView news = storedView("news");
        // Stores page 1's two items first, so the test can show that the refused body leaves them
        // in place.
        fetchPage(news, 1);
        // An unterminated array is a syntax error, so parsePage returns null before its delete
        // runs.
        assertNull(ResultParser.parsePage(news, 1, "{\"items\": [", null));
        assertEquals(2, storedTitles(news, 1).size());

        // Plain text must be refused, leaving nothing stored under cities.
        assertFalse(ResultParser.parseCities("not json"));
        assertNull(preferences().getString("cities", null));
        // An empty views array is refused, so the two views stored by the earlier app info fetch
        // stay.
        assertFalse(ResultParser.parseAppInfo("{\"views\": []}"));
        assertEquals(2, CityApp.getDaoSession().getAppViewDao().count());
    }

    @Test
    public void gsonReadsTheServersBooleanAndDateForms() {
        Gson gson = ContentApi.getGson();
        // The true forms true, 1, "true" and "1" must read as true, and their false counterparts
        // as false.
        boolean[] values = gson.fromJson("[true, 1, \"true\", \"1\", false, 0, \"false\", \"0\"]", boolean[].class);
        assertArrayEquals(new boolean[] {true, true, true, true, false, false, false, false}, values);
        // Writing gives a plain JSON boolean.
        assertEquals("true", gson.toJson(true));

        assertEquals(new Date(1765497600000L), gson.fromJson("1765497600", Date.class));
        // The 999 ms are dropped by the division, so a date with milliseconds does not survive
        // writing and reading back.
        assertEquals("1765497600", gson.toJson(new Date(1765497600999L)));
        assertNull(gson.fromJson("null", Date.class));
    }

    /**
     * Fetches app info anew on each call, which replaces every stored view. It returns the view
     * with the given identifier, or null when unique finds none.
     */
    private AppView storedView(String identifier) throws Exception {
        Reply<Void> reply = new Reply<>();
        ContentApi.fetchAppInfo(reply, city);
        assertTrue(reply.await().isSuccess());
        return CityApp.getDaoSession().getAppViewDao().queryBuilder().where(AppViewDao.Properties.Identifier.eq(identifier)).unique();
    }

    private ApiResponse<Result> fetchPage(AppView view, int page) throws Exception {
        Reply<Result> reply = new Reply<>();
        ContentApi.fetchPage(reply, view, page, city);
        return reply.await();
    }

    /**
     * Takes a whole CityInfo so a test can vary the city or its credentials.
     */
    private ApiResponse<Result> registerPush(CityInfo identifier) throws Exception {
        Reply<Result> reply = new Reply<>();
        ContentApi.registerPush(reply, "test-push-id", identifier);
        return reply.await();
    }

    /**
     * Reads the stored titles of one view's page in id order, which is the order parsePage
     * inserted them.
     */
    private static List<String> storedTitles(AppView view, int page) {
        List<String> titles = new ArrayList<>();
        for (Item item : CityApp.getDaoSession().getItemDao().queryBuilder()
                .where(ItemDao.Properties.ViewId.eq(view.getId()), ItemDao.Properties.Page.eq(page))
                .orderAsc(ItemDao.Properties.Id).list()) {
            titles.add(item.getTitle());
        }
        return titles;
    }

    private static SharedPreferences preferences() {
        // The same preferences file name that ResultParser writes to.
        return CityApp.getInstance().getSharedPreferences("content", Context.MODE_PRIVATE);
    }
}

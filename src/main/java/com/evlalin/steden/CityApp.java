/*
 * Sets up the app-wide state that the rest of the code reaches through static getters. onCreate
 * stores the Application in a static field and opens a DAO session on steden.db. The getters
 * return null until onCreate has run. The executor is one cached thread pool owned by this
 * Application object.
 */
package com.evlalin.steden;

import android.app.Application;
import android.util.Log;

import com.evlalin.steden.data.DaoMaster;
import com.evlalin.steden.data.DaoSession;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * The application: opens the database and holds what the whole app shares.
 */
public class CityApp extends Application {

    private static CityApp instance;
    private static DaoSession daoSession;

    private final Executor executor = Executors.newCachedThreadPool();

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // On first open, OpenHelper creates both tables; getWritableDb opens the file right here
        // during onCreate.
        daoSession = new DaoMaster(new DaoMaster.OpenHelper(this, "steden.db").getWritableDb()).newSession();
    }

    public static CityApp getInstance() {
        return instance;
    }

    public Executor getExecutor() {
        return executor;
    }

    public static DaoSession getDaoSession() {
        return daoSession;
    }

    public static void log(String message) {
        Log.d("CityApp", message);
    }

    /**
     * The city of this build; a city build has no other.
     */
    public static CityInfo getCityInfo(boolean current) {
        // Builds a new CityInfo from BuildFlags on every call; the argument is never read.
        return new CityInfo(BuildFlags.CITY_IDENTIFIER, new CityInfo.Credentials(BuildFlags.CITY_API_KEY, BuildFlags.CITY_API_SECRET));
    }
}

package com.evlalin.steden;

/**
 * Build-time settings: whether this is the master app, and the city this build is for.
 */
public final class BuildFlags {

    /**
     * A city build. getCityInfo does not read this flag and always returns the build's city.
     */
    public static final boolean IS_MASTER = false;

    /**
     * Used as the city's identifier and as the first part of downloaded file names.
     */
    public static final String CITY_IDENTIFIER = "utrecht";
    /**
     * CityInfo.Credentials sends the key and secret with the content calls for this city.
     */
    public static final String CITY_API_KEY = "utrecht-sample-key";
    public static final String CITY_API_SECRET = "utrecht-sample-secret";

    private BuildFlags() {
    }
}

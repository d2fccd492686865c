/*
 * Pairs a city identifier with the credentials used for its requests. The nested Credentials
 * implements ContentApi.ApiCredentials by keeping a key and a secret and writing each into a
 * request parameter map. Both types keep their fields final after construction.
 */
package com.evlalin.steden;

import com.evlalin.steden.api.ContentApi;

import java.util.Map;

/**
 * A city the app talks to the content server for: its identifier and credentials.
 */
public class CityInfo {

    private final String identifier;
    private final ContentApi.ApiCredentials credentials;

    public CityInfo(String identifier, ContentApi.ApiCredentials credentials) {
        this.identifier = identifier;
        this.credentials = credentials;
    }

    public String getIdentifier() {
        return identifier;
    }

    public ContentApi.ApiCredentials getCredentials() {
        return credentials;
    }

    /**
     * A city's API key and secret.
     */
    public static class Credentials implements ContentApi.ApiCredentials {

        private final String apiKey;
        private final String apiSecret;

        public Credentials(String apiKey, String apiSecret) {
            this.apiKey = apiKey;
            this.apiSecret = apiSecret;
        }

        @Override
        public String getApiKey() {
            return apiKey;
        }

        @Override
        public String getApiSecret() {
            return apiSecret;
        }

        /**
         * Puts the key under api_key in the caller's own map and returns that same map, so calls
         * can be chained. An existing api_key entry is overwritten, and the map must be mutable.
         */
        @Override
        public Map<String, String> applyKeyParams(Map<String, String> params) {
            params.put("api_key", apiKey);
            return params;
        }

        /**
         * Works like applyKeyParams but for api_secret, so a caller chooses whether the secret
         * goes into a request separately from the key.
         */
        @Override
        public Map<String, String> applySecretParams(Map<String, String> params) {
            params.put("api_secret", apiSecret);
            return params;
        }
    }
}

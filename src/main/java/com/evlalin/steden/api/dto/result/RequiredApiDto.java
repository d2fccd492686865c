package com.evlalin.steden.api.dto.result;

/**
 * The API version the server requires of the app.
 */
public class RequiredApiDto {

    /**
     * Gson leaves this at 0 when the answer has no version.
     */
    private int version;

    public int getVersion() {
        return version;
    }
}

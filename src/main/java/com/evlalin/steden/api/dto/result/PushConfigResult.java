package com.evlalin.steden.api.dto.result;

import com.evlalin.steden.api.dto.Result;

import java.util.List;

/**
 * The answer to a push config call: the views the server sends pushes for.
 */
public class PushConfigResult extends Result {

    /**
     * Null when the answer has no identifiers, for example ["news"] when only news has push on.
     */
    private List<String> identifiers;

    public List<String> getIdentifiers() {
        return identifiers;
    }
}

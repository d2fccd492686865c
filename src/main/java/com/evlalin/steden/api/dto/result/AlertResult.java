/*
 * Data holder that Gson fills from an alert answer: a message and its date.
 */
package com.evlalin.steden.api.dto.result;

import java.util.Date;

/**
 * A city's current alert.
 */
public class AlertResult {

    private String message;
    private Date date;

    public String getMessage() {
        return message;
    }

    public Date getDate() {
        return date;
    }
}

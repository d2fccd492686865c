/*
 * Gson adapter that maps Date to and from whole seconds since the epoch and keeps JSON null as
 * null.
 */
package com.evlalin.steden.api;

import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.util.Date;

/**
 * Dates as whole seconds since the epoch, as the server sends them.
 */
public class DateTypeAdapter extends TypeAdapter<Date> {

    @Override
    public void write(JsonWriter out, Date value) throws IOException {
        if (value == null) {
            out.nullValue();
        } else {
            // Integer division drops the milliseconds, so 5999 ms is written as 5.
            out.value(value.getTime() / 1000);
        }
    }

    @Override
    public Date read(JsonReader in) throws IOException {
        if (in.peek() == JsonToken.NULL) {
            in.nextNull();
            return null;
        }
        // Seconds become milliseconds, so 5 reads back as 5000 ms; a fractional number makes
        // nextLong throw.
        return new Date(in.nextLong() * 1000);
    }
}

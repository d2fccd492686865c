/*
 * Gson adapter that reads the server's several boolean forms into Boolean and writes plain JSON
 * booleans.
 */
package com.evlalin.steden.api;

import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

/**
 * Booleans as the server sends them: true/false, 0/1, or either as a string.
 */
public class BooleanTypeAdapter extends TypeAdapter<Boolean> {

    @Override
    public void write(JsonWriter out, Boolean value) throws IOException {
        out.value(value);
    }

    @Override
    public Boolean read(JsonReader in) throws IOException {
        switch (in.peek()) {
            case NULL:
                in.nextNull();
                return null;
            case BOOLEAN:
                return in.nextBoolean();
            case NUMBER:
                // Any nonzero number is true, so 2 reads as true; nextInt throws on a fraction
                // such as 0.5.
                return in.nextInt() != 0;
            default:
                // Only the exact, case-sensitive strings true and 1 count as true, so TRUE or yes
                // read as false. An object or array makes nextString throw.
                String value = in.nextString();
                return value.equals("true") || value.equals("1");
        }
    }
}

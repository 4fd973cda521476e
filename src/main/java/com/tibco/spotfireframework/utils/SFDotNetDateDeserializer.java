/*
 * Gson deserializer that builds a Date by trimming a fixed wrapper off a JSON string and reading
 * the rest as epoch milliseconds.
 */
package com.tibco.spotfireframework.utils;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.util.Date;

/**
 * Utility class for converting .NET dates (serialized to JSON format) to
 * Date objects
 */
public class SFDotNetDateDeserializer implements JsonDeserializer<Date> {

    @Override
    public Date deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        final String jsonStr = json.getAsJsonPrimitive().getAsString();
        // Drops the first six and last two characters, so "/Date(1500000000000)/" leaves
        // 1500000000000.
        String dateStr = jsonStr.substring(6, jsonStr.length() - 2);
        // Any non-digit content left after trimming makes parseLong throw NumberFormatException.
        final long dateLong = Long.parseLong(dateStr);

        return new Date(dateLong);
    }
}

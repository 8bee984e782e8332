package com.drarenor.app.json.gson;

import com.drarenor.http.client.DWHttpRetryBackoff;
import com.drarenor.http.client.condition.DWHttpRetryCondition;
import com.drarenor.http.serializer.DWHttpRetryBackoffDeserializer;
import com.drarenor.http.serializer.DWHttpRetryConditionDeserializer;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

/**
 * Holds the one Gson shared by the library. A backoff is read by its registered type, a retry
 * condition by its alias.
 */
public class DWGsonProvider {

    private static final Gson gson = new GsonBuilder()
            .registerTypeAdapter(DWHttpRetryBackoff.class, new DWHttpRetryBackoffDeserializer())
            .registerTypeAdapter(DWHttpRetryCondition.class, new DWHttpRetryConditionDeserializer())
            .create();

    public static Gson getGson() {
        return gson;
    }
}

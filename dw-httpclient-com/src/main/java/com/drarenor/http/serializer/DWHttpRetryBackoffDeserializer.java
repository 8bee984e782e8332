/*
 * Turns JSON into a DWHttpRetryBackoff by reading the object's "type" member and letting Gson fill
 * the class registered under that name. The registry is static and concurrent, so it is shared by
 * every instance. A type must be registered before JSON naming it is read.
 */
package com.drarenor.http.serializer;

import com.drarenor.http.client.DWHttpRetryBackoff;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Reads a backoff as the class registered under its "type" member.
 */
public class DWHttpRetryBackoffDeserializer implements JsonDeserializer<DWHttpRetryBackoff> {

    /**
     * Keyed by the exact type string; registering the same type again replaces the earlier class.
     */
    private static final Map<String, Class<? extends DWHttpRetryBackoff>> backoffTypes = new ConcurrentHashMap<>();

    public static void register(String type, Class<? extends DWHttpRetryBackoff> backoffClass) {
        backoffTypes.put(type, backoffClass);
    }

    /**
     * A type that is not registered, or none, fails with its name.
     */
    @Override
    public DWHttpRetryBackoff deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        // getAsJsonObject fails when the backoff JSON is not an object.
        JsonElement typeElement = json.getAsJsonObject().get("type");
        String type = (typeElement == null || typeElement.isJsonNull()) ? null : typeElement.getAsString();
        Class<? extends DWHttpRetryBackoff> backoffClass = (type == null) ? null : backoffTypes.get(type);
        if (backoffClass == null) {
            throw new JsonParseException(String.format("retry backoff type [%s] is not registered!", type));
        }
        // The concrete class is passed here, so the adapter registered for the base type is not
        // used again for this object.
        return context.deserialize(json, backoffClass);
    }
}

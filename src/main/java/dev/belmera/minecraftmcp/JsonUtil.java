/*
 * Converts Java values to Gson trees and reads optional fields with fallbacks. object and array
 * both route each value through element, which recurses into collections. The typed readers share
 * present, so a missing key and a JSON null both give the fallback.
 */
package dev.belmera.minecraftmcp;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.Collection;

public final class JsonUtil {
    private JsonUtil() {
    }

    /**
     * Builds an object from key/value pairs. Java null becomes JSON null and collections become
     * arrays.
     */
    public static JsonObject object(Object... keyValues) {
        JsonObject object = new JsonObject();
        // Arguments alternate key, value. An odd count throws ArrayIndexOutOfBoundsException and a
        // non-String key throws ClassCastException; a repeated key keeps its last value. For
        // example, object("a", 1, "b", null) gives {"a":1,"b":null}.
        for (int index = 0; index < keyValues.length; index += 2) {
            object.add((String) keyValues[index], element(keyValues[index + 1]));
        }
        return object;
    }

    public static JsonArray array(Object... values) {
        JsonArray array = new JsonArray();
        for (Object value : values) {
            array.add(element(value));
        }
        return array;
    }

    // The readers below return the fallback when the key is missing or JSON null.
    public static String string(JsonObject obj, String key, String fallback) {
        // A present value of the wrong kind throws instead of falling back; for example, integer
        // on {"n":"x"} throws NumberFormatException.
        return present(obj, key) ? obj.get(key).getAsString() : fallback;
    }

    public static int integer(JsonObject obj, String key, int fallback) {
        return present(obj, key) ? obj.get(key).getAsInt() : fallback;
    }

    public static double decimal(JsonObject obj, String key, double fallback) {
        return present(obj, key) ? obj.get(key).getAsDouble() : fallback;
    }

    public static boolean bool(JsonObject obj, String key, boolean fallback) {
        return present(obj, key) ? obj.get(key).getAsBoolean() : fallback;
    }

    private static boolean present(JsonObject obj, String key) {
        return obj.has(key) && !obj.get(key).isJsonNull();
    }

    private static JsonElement element(Object value) {
        if (value == null) return JsonNull.INSTANCE;
        if (value instanceof JsonElement element) return element;
        if (value instanceof String text) return new JsonPrimitive(text);
        if (value instanceof Number number) return new JsonPrimitive(number);
        if (value instanceof Boolean bool) return new JsonPrimitive(bool);
        if (value instanceof Character character) return new JsonPrimitive(character);
        // Nested collections become nested arrays, in the order toArray gives.
        if (value instanceof Collection<?> collection) return array(collection.toArray());
        // Maps, arrays and other objects are rejected.
        throw new IllegalArgumentException("Unsupported JSON value: " + value.getClass().getName());
    }
}

/*
 * Replacement for the eu.amirs JSON wrapper, which no registry serves: only the members that
 * FileUtility calls, handing on to org.json.
 */
package eu.amirs;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class JSON {
    private final Object value;

    /**
     * Parses JSON text; text that does not parse gives an empty value.
     */
    public JSON(String json) {
        Object parsed = null;
        try {
            parsed = new JSONTokener(json).nextValue();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        value = parsed;
    }

    private JSON(Object value) {
        this.value = value;
    }

    public static JSON create(Object value) {
        return new JSON(value);
    }

    /**
     * An object from keys and values given in turn: key, value, key, value.
     */
    public static JSONObject dic(String... keys_and_values) {
        JSONObject object = new JSONObject();
        try {
            for (int i = 0; i + 1 < keys_and_values.length; i += 2) {
                object.put(keys_and_values[i], keys_and_values[i + 1]);
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return object;
    }

    /**
     * The value under the key, or an empty value when this is no object or lacks the key.
     */
    public JSON key(String key) {
        return new JSON(value instanceof JSONObject ? ((JSONObject) value).opt(key) : null);
    }

    public String stringValue() {
        return value == null ? null : String.valueOf(value);
    }

    @Override
    public String toString() {
        return String.valueOf(value);
    }
}

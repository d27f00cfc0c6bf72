package app.analytics;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One event for the app's own event log, built property by property and sent once. The value
 * comes first for put, putString and putInt, and the key first for putBoolean and putLong.
 */
public final class AnalyticsEvent {
    public final String type;
    public final JSONObject props = new JSONObject();

    public AnalyticsEvent(String type) {
        this.type = type;
    }

    public void put(Object value, String key) {
        try {
            props.put(key, value);
        } catch (JSONException ignored) {
            // A non-finite double is left out.
        }
    }

    public void putString(String value, String key) {
        put(value, key);
    }

    public void putInt(int value, String key) {
        put(value, key);
    }

    public void putBoolean(String key, boolean value) {
        put(value, key);
    }

    public void putLong(String key, long value) {
        put(value, key);
    }

    public void send() {
        AnalyticsLogger.logEvent(type, props);
    }
}

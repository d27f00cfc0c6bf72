// Stand-in for Firebase Cloud Messaging: a message built from a Bundle of data (and an optional notification part).
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Keeps only the bundle's String values as data. The notification part is passed in separately,
 * not read from the bundle as the library does.
 */
public class RemoteMessage {
    private final Map<String, String> data = new HashMap<>();
    private final Notification notification;

    public RemoteMessage(Bundle data) {
        this(data, null);
    }

    public RemoteMessage(Bundle data, Notification notification) {
        if (data != null) {
            for (String key : data.keySet()) {
                Object value = data.get(key);
                if (value instanceof String) this.data.put(key, (String) value);
            }
        }
        this.notification = notification;
    }

    public Map<String, String> getData() {
        return Collections.unmodifiableMap(data);
    }

    public Notification getNotification() {
        return notification;
    }

    public static class Notification {
        private final String title;
        private final String body;

        public Notification(String title, String body) {
            this.title = title;
            this.body = body;
        }

        public String getTitle() {
            return title;
        }

        public String getBody() {
            return body;
        }
    }
}

// Stand-in for Firebase Cloud Messaging: a message pushed to the app; its data are the string
// extras of the delivering intent, without the messaging service's own keys.
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class RemoteMessage {
    private final Bundle bundle;
    private Map<String, String> data;

    public RemoteMessage(Bundle bundle) {
        this.bundle = bundle == null ? new Bundle() : new Bundle(bundle);
    }

    public synchronized Map<String, String> getData() {
        if (data == null) {
            Map<String, String> values = new HashMap<>();
            for (String key : bundle.keySet()) {
                Object value = bundle.get(key);
                if (value instanceof String && !isReservedKey(key)) {
                    values.put(key, (String) value);
                }
            }
            data = Collections.unmodifiableMap(values);
        }
        return data;
    }

    public String getFrom() {
        return bundle.getString("from");
    }

    private static boolean isReservedKey(String key) {
        return key.startsWith("google.") || key.startsWith("gcm.") || key.equals("from")
                || key.equals("message_type") || key.equals("collapse_key");
    }
}

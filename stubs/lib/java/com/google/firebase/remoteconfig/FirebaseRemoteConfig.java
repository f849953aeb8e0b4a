// Stand-in for Firebase Remote Config (not served by any registry): the values the project's console publishes,
// kept in memory (publish is the console's part); the app reads them all with getAll. Nothing is fetched.
package com.google.firebase.remoteconfig;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class FirebaseRemoteConfig {
    private static final FirebaseRemoteConfig instance = new FirebaseRemoteConfig();
    private final Map<String, String> published = new ConcurrentHashMap<>();

    public static FirebaseRemoteConfig getInstance() {
        return instance;
    }

    /** The console: publishes a value (null withdraws it). */
    public static void publish(String key, String value) {
        if (value == null) {
            instance.published.remove(key);
        } else {
            instance.published.put(key, value);
        }
    }

    public Map<String, FirebaseRemoteConfigValue> getAll() {
        Map<String, FirebaseRemoteConfigValue> all = new HashMap<>();
        published.forEach((key, value) -> all.put(key, () -> value));
        return all;
    }
}

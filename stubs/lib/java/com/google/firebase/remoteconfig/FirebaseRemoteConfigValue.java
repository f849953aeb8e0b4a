// Stand-in for Firebase Remote Config's value (not served by any registry): one published value, as text.
package com.google.firebase.remoteconfig;

public interface FirebaseRemoteConfigValue {
    String asString();
}

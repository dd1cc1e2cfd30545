// Stand-in for com.google.firebase.crashlytics.CustomKeysAndValues (Firebase Crashlytics): the
// builder of a set of custom keys for FirebaseCrashlytics.setCustomKeys.
package com.google.firebase.crashlytics;

import java.util.HashMap;
import java.util.Map;

public class CustomKeysAndValues {
    final Map<String, String> keysAndValues;

    CustomKeysAndValues(Builder builder) {
        this.keysAndValues = builder.keysAndValues;
    }

    /**
     * Only putString and putBoolean here; Firebase's builder also puts int, long, float and double
     * values.
     */
    public static class Builder {
        private final Map<String, String> keysAndValues = new HashMap<>();

        public Builder putString(String key, String value) {
            keysAndValues.put(key, value);
            return this;
        }

        public Builder putBoolean(String key, boolean value) {
            keysAndValues.put(key, Boolean.toString(value));
            return this;
        }

        public CustomKeysAndValues build() {
            return new CustomKeysAndValues(this);
        }
    }
}

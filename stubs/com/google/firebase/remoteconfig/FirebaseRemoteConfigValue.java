// Stand-in for Firebase Remote Config's value (a Google settings service, not served here): a string read
// as the type asked for, an empty or unreadable one as that type's static default.
package com.google.firebase.remoteconfig;

public class FirebaseRemoteConfigValue {
    private final String value;

    FirebaseRemoteConfigValue(String value) {
        this.value = value;
    }

    public String asString() {
        return value;
    }

    public boolean asBoolean() {
        return value.matches("(?i)1|true|t|yes|y|on");
    }

    public double asDouble() {
        try {
            return Double.parseDouble(value);
        } catch (NumberFormatException e) {
            return 0.0;
        }
    }
}

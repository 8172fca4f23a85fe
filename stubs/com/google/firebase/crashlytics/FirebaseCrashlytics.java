// Stand-in for Firebase Crashlytics (a crash-report service, not served here): keeps the keys and non-fatal
// exceptions the app reports in memory, as the service's record of them, and sends them nowhere.
package com.google.firebase.crashlytics;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class FirebaseCrashlytics {
    private static FirebaseCrashlytics instance;
    public final List<Throwable> recordedExceptions = new CopyOnWriteArrayList<>();
    public final Map<String, Object> customKeys = Collections.synchronizedMap(new HashMap<>());

    public static synchronized FirebaseCrashlytics getInstance() {
        if (instance == null) instance = new FirebaseCrashlytics();
        return instance;
    }

    public void log(String message) {
    }

    public void recordException(Throwable throwable) {
        recordedExceptions.add(throwable);
    }

    public void setUserId(String identifier) {
    }

    public void setCustomKey(String key, String value) {
        customKeys.put(key, value);
    }

    public void setCustomKey(String key, int value) {
        customKeys.put(key, value);
    }

    public void setCustomKey(String key, double value) {
        customKeys.put(key, value);
    }
}

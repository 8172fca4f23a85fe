// Stand-in for Firebase Performance Monitoring's URL connection wrapper (a measuring service, not served
// here): the connection is handed back unmeasured.
package com.google.firebase.perf.network;

public class FirebasePerfUrlConnection {
    public static Object instrument(Object connection) {
        return connection;
    }
}

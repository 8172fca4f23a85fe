// Stand-in for Firebase Performance Monitoring's Trace (a measuring service, not served here): reports nowhere.
package com.google.firebase.perf.metrics;

public class Trace {
    private final String name;

    public Trace(String name) {
        this.name = name;
    }

    public void start() {
    }

    public void stop() {
    }

    public void putAttribute(String attribute, String value) {
    }
}

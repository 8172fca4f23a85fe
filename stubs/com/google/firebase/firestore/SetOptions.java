// Stand-in for Firestore's SetOptions (Cloud Firestore is not served here): merge() merges the given fields into the document.
package com.google.firebase.firestore;

public final class SetOptions {
    private static final SetOptions MERGE = new SetOptions();

    private SetOptions() {
    }

    public static SetOptions merge() {
        return MERGE;
    }
}

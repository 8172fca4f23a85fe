// Stand-in for Firestore's Source (Cloud Firestore is not served here): the in-memory database is both cache and server.
package com.google.firebase.firestore;

public enum Source {
    DEFAULT, SERVER, CACHE
}

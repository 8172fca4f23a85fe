// Stand-in for Firebase App Check (a Google attestation service, not served here): nothing is attested.
package com.google.firebase.appcheck;

public class FirebaseAppCheck {
    private static FirebaseAppCheck instance;

    public static synchronized FirebaseAppCheck getInstance() {
        if (instance == null) instance = new FirebaseAppCheck();
        return instance;
    }

    public void installAppCheckProviderFactory(AppCheckProviderFactory factory) {
    }
}

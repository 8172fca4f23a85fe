// Stand-in for Firebase App Check's provider factory (a Google attestation service, not served here).
package com.google.firebase.appcheck;

public interface AppCheckProviderFactory {
}

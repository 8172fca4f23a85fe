// Stand-in for Firebase App Check's Kotlin extension (a Google attestation service, not served here).
package com.google.firebase.appcheck

import com.google.firebase.Firebase

val Firebase.appCheck: FirebaseAppCheck
    get() = FirebaseAppCheck.getInstance()

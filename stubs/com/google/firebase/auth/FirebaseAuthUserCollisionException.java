// Stand-in for Firebase Authentication's collision exception (a Google sign-in service, not served here):
// the email or credential belongs to another account.
package com.google.firebase.auth;

public class FirebaseAuthUserCollisionException extends FirebaseAuthException {
    private final String email;

    public FirebaseAuthUserCollisionException(String errorCode, String message, String email) {
        super(errorCode, message);
        this.email = email;
    }

    public String getEmail() {
        return email;
    }
}

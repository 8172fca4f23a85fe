// Stand-in for Firebase's base exception (Firebase is a cloud service, not served here).
package com.google.firebase;

public class FirebaseException extends Exception {
    public FirebaseException(String message) {
        super(message);
    }
}

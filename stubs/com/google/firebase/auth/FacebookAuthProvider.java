// Stand-in for Firebase Authentication's FacebookAuthProvider (a Google sign-in service, not served here):
// the Facebook access token stands for the Facebook account.
package com.google.firebase.auth;

public class FacebookAuthProvider {
    public static final String PROVIDER_ID = "facebook.com";

    public static AuthCredential getCredential(String accessToken) {
        return new AuthCredential(PROVIDER_ID, null, accessToken);
    }
}

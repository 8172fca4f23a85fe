// Stand-in for Firebase Authentication's AuthCredential (a Google sign-in service, not served here):
// a provider with the email and password or token that it vouches for.
package com.google.firebase.auth;

public class AuthCredential {
    private final String provider;
    final String email;
    final String secret;

    AuthCredential(String provider, String email, String secret) {
        this.provider = provider;
        this.email = email;
        this.secret = secret;
    }

    public String getProvider() {
        return provider;
    }
}

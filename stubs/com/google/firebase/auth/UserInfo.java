// Stand-in for Firebase Authentication's UserInfo (a Google sign-in service, not served here): one provider of an account.
package com.google.firebase.auth;

public interface UserInfo {
    String getProviderId();

    String getUid();

    String getEmail();
}

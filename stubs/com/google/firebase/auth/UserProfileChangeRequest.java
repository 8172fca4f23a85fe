// Stand-in for Firebase Authentication's UserProfileChangeRequest (a Google sign-in service, not served here).
package com.google.firebase.auth;

public class UserProfileChangeRequest {
    public static class Builder {
        public Builder setDisplayName(String displayName) {
            return this;
        }

        public UserProfileChangeRequest build() {
            return new UserProfileChangeRequest();
        }
    }
}

// Stand-in for Firebase Authentication's UserProfileChangeRequest (a Google sign-in service, not served here).
package com.google.firebase.auth;

public class UserProfileChangeRequest {
    String displayName;

    public static class Builder {
        private final UserProfileChangeRequest request = new UserProfileChangeRequest();

        public Builder setDisplayName(String displayName) {
            request.displayName = displayName;
            return this;
        }

        public UserProfileChangeRequest build() {
            return request;
        }
    }
}

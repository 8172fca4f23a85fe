// Stand-in for Firebase Authentication's user (a Google sign-in service, not served here): an account of the
// in-memory FirebaseAuth with the providers linked to it.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class FirebaseUser implements UserInfo {
    private final FirebaseAuth auth;
    private final String uid = UUID.randomUUID().toString().replace("-", "").substring(0, 28);
    private final List<UserInfo> providers = new ArrayList<>();
    private final List<AuthCredential> credentials = new ArrayList<>();
    private String email;
    private String displayName;
    String password;

    FirebaseUser(FirebaseAuth auth, String email) {
        this.auth = auth;
        this.email = email;
    }

    @Override
    public String getUid() {
        return uid;
    }

    @Override
    public String getEmail() {
        return email;
    }

    @Override
    public String getProviderId() {
        return "firebase";
    }

    /**
     * Lists only the linked providers; the real list also holds an entry with provider id
     * "firebase" for the account itself.
     */
    public List<? extends UserInfo> getProviderData() {
        return new ArrayList<>(providers);
    }

    public Task<Void> reload() {
        return Tasks.forResult(null);
    }

    public Task<Void> reauthenticate(AuthCredential credential) {
        return checked(credential, () -> null);
    }

    public Task<AuthResult> linkWithCredential(AuthCredential credential) {
        synchronized (auth) {
            for (UserInfo provider : providers) {
                if (provider.getProviderId().equals(credential.getProvider())) {
                    return Tasks.forException(new FirebaseAuthException("ERROR_PROVIDER_ALREADY_LINKED", "User has already been linked to the given provider."));
                }
            }
            if (credential.email != null && auth.byEmail(credential.email) != null && auth.byEmail(credential.email) != this
                    || !credential.getProvider().equals(EmailAuthProvider.PROVIDER_ID) && anotherHolds(credential)) {
                return Tasks.forException(new FirebaseAuthUserCollisionException("ERROR_CREDENTIAL_ALREADY_IN_USE", "This credential is already associated with a different user account.", credential.email));
            }
            link(credential);
            return Tasks.forResult(new AuthResult(this, credential));
        }
    }

    public Task<AuthResult> unlink(String provider) {
        synchronized (auth) {
            if (!providers.removeIf(p -> p.getProviderId().equals(provider))) {
                return Tasks.forException(new FirebaseAuthException("ERROR_NO_SUCH_PROVIDER", "User was not linked to an account with the given provider."));
            }
            credentials.removeIf(c -> c.getProvider().equals(provider));
            if (provider.equals(EmailAuthProvider.PROVIDER_ID)) password = null;
            return Tasks.forResult(new AuthResult(this, null));
        }
    }

    public Task<Void> updateEmail(String newEmail) {
        synchronized (auth) {
            if (auth.byEmail(newEmail) != null && auth.byEmail(newEmail) != this) {
                return Tasks.forException(new FirebaseAuthUserCollisionException("ERROR_EMAIL_ALREADY_IN_USE", "The email address is already in use by another account.", newEmail));
            }
            email = newEmail;
            return Tasks.forResult(null);
        }
    }

    public Task<Void> updateProfile(UserProfileChangeRequest request) {
        // A request built without setDisplayName sets the name to null here; the real update
        // leaves fields that the request did not set unchanged.
        displayName = request.displayName;
        return Tasks.forResult(null);
    }

    public Task<Void> delete() {
        auth.deleted(this);
        return Tasks.forResult(null);
    }

    void link(AuthCredential credential) {
        String providerUid = credential.getProvider().equals(EmailAuthProvider.PROVIDER_ID) ? credential.email : credential.secret;
        providers.add(new Provider(credential.getProvider(), providerUid, credential.email));
        credentials.add(credential);
        if (credential.getProvider().equals(EmailAuthProvider.PROVIDER_ID)) password = credential.secret;
        if (email == null) email = credential.email;
    }

    boolean holds(AuthCredential credential) {
        for (AuthCredential held : credentials) {
            if (held.getProvider().equals(credential.getProvider()) && held.secret.equals(credential.secret)) return true;
        }
        return false;
    }

    private boolean anotherHolds(AuthCredential credential) {
        for (FirebaseUser user : auth.accounts) {
            if (user != this && user.holds(credential)) return true;
        }
        return false;
    }

    private <T> Task<T> checked(AuthCredential credential, java.util.concurrent.Callable<T> result) {
        try {
            if (auth.find(credential) != this) {
                return Tasks.forException(new FirebaseAuthInvalidUserException("ERROR_USER_MISMATCH", "The supplied credentials do not correspond to the previously signed in user."));
            }
            return Tasks.forResult(result.call());
        } catch (Exception e) {
            return Tasks.forException(e);
        }
    }

    private static class Provider implements UserInfo {
        private final String providerId;
        private final String uid;
        private final String email;

        Provider(String providerId, String uid, String email) {
            this.providerId = providerId;
            this.uid = uid;
            this.email = email;
        }

        @Override
        public String getProviderId() {
            return providerId;
        }

        @Override
        public String getUid() {
            return uid;
        }

        @Override
        public String getEmail() {
            return email;
        }
    }
}

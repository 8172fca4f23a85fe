// Stand-in for Firebase Authentication (a Google sign-in service, not served here): accounts kept in memory.
// Email accounts are created and checked against their password; a Facebook or other provider credential
// signs in the account linked to it, creating one the first time, as the service does.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import java.util.ArrayList;
import java.util.List;

public class FirebaseAuth {
    private static FirebaseAuth instance;
    final List<FirebaseUser> accounts = new ArrayList<>();
    private FirebaseUser currentUser;

    public static synchronized FirebaseAuth getInstance() {
        if (instance == null) instance = new FirebaseAuth();
        return instance;
    }

    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public String getUid() {
        return currentUser == null ? null : currentUser.getUid();
    }

    /**
     * Accepts any password and email here; the real service fails a password under six characters
     * with FirebaseAuthWeakPasswordException and a malformed address with
     * FirebaseAuthInvalidCredentialsException.
     */
    public synchronized Task<AuthResult> createUserWithEmailAndPassword(String email, String password) {
        if (byEmail(email) != null) {
            return Tasks.forException(new FirebaseAuthUserCollisionException("ERROR_EMAIL_ALREADY_IN_USE", "The email address is already in use by another account.", email));
        }
        FirebaseUser user = new FirebaseUser(this, email);
        user.link(EmailAuthProvider.getCredential(email, password));
        accounts.add(user);
        return signedIn(user, null);
    }

    public synchronized Task<AuthResult> signInWithEmailAndPassword(String email, String password) {
        return signInWithCredential(EmailAuthProvider.getCredential(email, password));
    }

    public synchronized Task<AuthResult> signInWithCredential(AuthCredential credential) {
        FirebaseUser user;
        try {
            user = find(credential);
        } catch (FirebaseAuthException e) {
            return Tasks.forException(e);
        }
        if (user == null) {
            user = new FirebaseUser(this, credential.email);
            user.link(credential);
            accounts.add(user);
        }
        return signedIn(user, credential);
    }

    public synchronized Task<Void> sendPasswordResetEmail(String email) {
        if (byEmail(email) == null) return Tasks.forException(userNotFound());
        return Tasks.forResult(null);
    }

    public synchronized void signOut() {
        currentUser = null;
    }

    synchronized void deleted(FirebaseUser user) {
        accounts.remove(user);
        if (currentUser == user) currentUser = null;
    }

    /** The account that the credential belongs to; null for a provider credential that no account holds yet. */
    synchronized FirebaseUser find(AuthCredential credential) throws FirebaseAuthException {
        if (credential.getProvider().equals(EmailAuthProvider.PROVIDER_ID)) {
            FirebaseUser user = byEmail(credential.email);
            if (user == null) throw userNotFound();
            if (!credential.secret.equals(user.password)) {
                throw new FirebaseAuthInvalidCredentialsException("ERROR_WRONG_PASSWORD", "The password is invalid or the user does not have a password.");
            }
            return user;
        }
        for (FirebaseUser user : accounts) {
            if (user.holds(credential)) return user;
        }
        return null;
    }

    FirebaseUser byEmail(String email) {
        for (FirebaseUser user : accounts) {
            if (email != null && email.equalsIgnoreCase(user.getEmail())) return user;
        }
        return null;
    }

    private static FirebaseAuthInvalidUserException userNotFound() {
        return new FirebaseAuthInvalidUserException("ERROR_USER_NOT_FOUND", "There is no user record corresponding to this identifier.");
    }

    private Task<AuthResult> signedIn(FirebaseUser user, AuthCredential credential) {
        currentUser = user;
        // Tasks.forResult returns a task that has already completed; the real service completes
        // its task later, after a network round trip.
        return Tasks.forResult(new AuthResult(user, credential));
    }
}

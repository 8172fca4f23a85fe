// Stand-in for Firebase Installations (a Google service, not served here): an id for this installation
// and a token for it, made here.
package com.google.firebase.installations;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import java.util.UUID;

public class FirebaseInstallations {
    private static FirebaseInstallations instance;
    private final String id = UUID.randomUUID().toString().replace("-", "").substring(0, 22);
    private InstallationTokenResult token;

    public static synchronized FirebaseInstallations getInstance() {
        if (instance == null) instance = new FirebaseInstallations();
        return instance;
    }

    public Task<String> getId() {
        return Tasks.forResult(id);
    }

    public synchronized Task<InstallationTokenResult> getToken(boolean forceRefresh) {
        if (token == null || forceRefresh || token.getTokenExpirationTimestamp() <= System.currentTimeMillis()) {
            token = new InstallationTokenResult(UUID.randomUUID().toString(), System.currentTimeMillis() + 7 * 24 * 3600 * 1000L);
        }
        return Tasks.forResult(token);
    }
}

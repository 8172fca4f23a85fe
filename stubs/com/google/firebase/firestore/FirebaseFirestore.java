// Stand-in for Cloud Firestore (a Google cloud database, not served here): one database kept in memory.
// Documents are held by path; writes commit together (WriteBatch), and snapshot listeners get a new
// snapshot on the main thread each time what they watch changes, until they are removed.
package com.google.firebase.firestore;

import android.os.Handler;
import android.os.Looper;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Callable;

public class FirebaseFirestore {
    private static FirebaseFirestore instance;
    private static final SecureRandom random = new SecureRandom();
    final TreeMap<String, Map<String, Object>> docs = new TreeMap<>();
    private final List<Registration> registrations = new ArrayList<>();
    private Handler main;
    private FirebaseFirestoreSettings settings = new FirebaseFirestoreSettings.Builder().build();

    public static synchronized FirebaseFirestore getInstance() {
        if (instance == null) instance = new FirebaseFirestore();
        return instance;
    }

    public CollectionReference collection(String path) {
        return new CollectionReference(this, path);
    }

    public DocumentReference document(String path) {
        return new DocumentReference(this, path);
    }

    public WriteBatch batch() {
        return new WriteBatch(this);
    }

    public FirebaseFirestoreSettings getFirestoreSettings() {
        return settings;
    }

    /**
     * Settings are kept but never applied, and they can be set at any time here, unlike Firestore,
     * which throws IllegalStateException once the instance has been used.
     */
    public void setFirestoreSettings(FirebaseFirestoreSettings settings) {
        this.settings = settings;
    }

    static String autoId() {
        String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
        StringBuilder id = new StringBuilder();
        for (int i = 0; i < 20; i++) id.append(chars.charAt(random.nextInt(chars.length())));
        return id.toString();
    }

    /** Applies the writes to a copy of the store and keeps it only if every one of them succeeds. */
    Task<Void> commit(List<WriteBatch.Write> writes) {
        // The returned task is already complete here, unlike Firestore, whose write tasks complete
        // only once the server acknowledges the writes.
        synchronized (docs) {
            TreeMap<String, Map<String, Object>> copy = new TreeMap<>(docs);
            try {
                for (WriteBatch.Write write : writes) write.apply(copy);
            } catch (FirebaseFirestoreException e) {
                return Tasks.forException(e);
            }
            docs.clear();
            docs.putAll(copy);
        }
        notifyListeners();
        return Tasks.forResult(null);
    }

    <T> Task<T> read(Callable<T> read) {
        try {
            synchronized (docs) {
                return Tasks.forResult(read.call());
            }
        } catch (Exception e) {
            return Tasks.forException(e);
        }
    }

    <T> ListenerRegistration listen(Callable<T> snapshot, EventListener<T> listener) {
        Registration registration = new Registration(snapshot, listener);
        synchronized (registrations) {
            registrations.add(registration);
        }
        registration.update();
        return () -> {
            synchronized (registrations) {
                registrations.remove(registration);
                registration.removed = true;
            }
        };
    }

    private void notifyListeners() {
        List<Registration> current;
        synchronized (registrations) {
            current = new ArrayList<>(registrations);
        }
        for (Registration registration : current) registration.update();
    }

    private synchronized void post(Runnable runnable) {
        if (main == null) main = new Handler(Looper.getMainLooper());
        main.post(runnable);
    }

    private class Registration {
        final Callable<?> snapshot;
        final EventListener<Object> listener;
        Object last;
        boolean removed;

        @SuppressWarnings("unchecked")
        Registration(Callable<?> snapshot, EventListener<?> listener) {
            this.snapshot = snapshot;
            this.listener = (EventListener<Object>) listener;
        }

        void update() {
            Object next;
            try {
                synchronized (docs) {
                    next = snapshot.call();
                }
            } catch (Exception e) {
                // A failed snapshot throws here, unlike Firestore, which passes the error to the
                // listener's onEvent.
                throw new IllegalStateException(e);
            }
            synchronized (this) {
                if (last != null && last.equals(next)) return;
                last = next;
            }
            post(() -> {
                if (!removed) listener.onEvent(next, null);
            });
        }
    }
}

// Stand-in for Firestore's DocumentReference (Cloud Firestore is not served here): a document of the in-memory database.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import java.util.LinkedHashMap;
import java.util.Map;

public class DocumentReference {
    private final FirebaseFirestore db;
    private final String path;

    DocumentReference(FirebaseFirestore db, String path) {
        this.db = db;
        this.path = path;
    }

    public String getId() {
        return path.substring(path.lastIndexOf('/') + 1);
    }

    public String getPath() {
        return path;
    }

    public CollectionReference collection(String collectionPath) {
        return new CollectionReference(db, path + "/" + collectionPath);
    }

    public Task<DocumentSnapshot> get() {
        return db.read(this::snapshot);
    }

    /**
     * The source is ignored here, unlike Firestore, where CACHE reads only the local cache and
     * SERVER only the server.
     */
    public Task<DocumentSnapshot> get(Source source) {
        return get();
    }

    public Task<Void> set(Object data) {
        return db.batch().set(this, data).commit();
    }

    public Task<Void> set(Object data, SetOptions options) {
        return db.batch().set(this, data, options).commit();
    }

    public Task<Void> update(Map<String, Object> data) {
        return db.batch().update(this, data).commit();
    }

    public Task<Void> update(String field, Object value, Object... moreFieldsAndValues) {
        Map<String, Object> data = new LinkedHashMap<>();
        data.put(field, value);
        // An unpaired trailing field is dropped here, unlike Firestore, which throws
        // IllegalArgumentException when the field and value arguments don't pair up.
        for (int i = 0; i + 1 < moreFieldsAndValues.length; i += 2) data.put((String) moreFieldsAndValues[i], moreFieldsAndValues[i + 1]);
        return update(data);
    }

    public Task<Void> delete() {
        return db.batch().delete(this).commit();
    }

    public ListenerRegistration addSnapshotListener(EventListener<DocumentSnapshot> listener) {
        return db.listen(this::snapshot, listener);
    }

    DocumentSnapshot snapshot() {
        Map<String, Object> data = db.docs.get(path);
        return new DocumentSnapshot(this, data == null ? null : WriteBatch.copy(data));
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof DocumentReference && ((DocumentReference) o).path.equals(path);
    }

    @Override
    public int hashCode() {
        return path.hashCode();
    }
}

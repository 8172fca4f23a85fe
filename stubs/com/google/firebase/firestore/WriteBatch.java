// Stand-in for Firestore's WriteBatch (Cloud Firestore is not served here): writes that commit together or not at all.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.firebase.firestore.util.CustomClassMapper;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class WriteBatch {
    interface Write {
        void apply(Map<String, Map<String, Object>> docs) throws FirebaseFirestoreException;
    }

    private final FirebaseFirestore db;
    private final List<Write> writes = new ArrayList<>();

    WriteBatch(FirebaseFirestore db) {
        this.db = db;
    }

    public WriteBatch set(DocumentReference ref, Object data) {
        return set(ref, data, null);
    }

    @SuppressWarnings("unchecked")
    public WriteBatch set(DocumentReference ref, Object data, SetOptions options) {
        Map<String, Object> plain = (Map<String, Object>) CustomClassMapper.convertToPlainJavaTypes(data);
        writes.add(docs -> {
            Map<String, Object> doc = options != null && docs.containsKey(ref.getPath()) ? copy(docs.get(ref.getPath())) : new LinkedHashMap<>();
            // FieldValue.delete() in a set without merge just drops the field here, unlike
            // Firestore, which throws IllegalArgumentException.
            merge(doc, plain);
            docs.put(ref.getPath(), doc);
        });
        return this;
    }

    public WriteBatch update(DocumentReference ref, Map<String, Object> data) {
        Map<String, Object> plain = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : data.entrySet()) plain.put(e.getKey(), CustomClassMapper.convertToPlainJavaTypes(e.getValue()));
        writes.add(docs -> {
            if (!docs.containsKey(ref.getPath())) {
                throw new FirebaseFirestoreException("NOT_FOUND: No document to update: " + ref.getPath());
            }
            Map<String, Object> doc = copy(docs.get(ref.getPath()));
            for (Map.Entry<String, Object> e : plain.entrySet()) {
                List<String> path = Arrays.asList(e.getKey().split("\\."));
                Map<String, Object> parent = doc;
                for (String key : path.subList(0, path.size() - 1)) {
                    if (!(parent.get(key) instanceof Map)) parent.put(key, new LinkedHashMap<String, Object>());
                    parent = (Map<String, Object>) parent.get(key);
                }
                put(parent, path.get(path.size() - 1), e.getValue());
            }
            docs.put(ref.getPath(), doc);
        });
        return this;
    }

    public WriteBatch delete(DocumentReference ref) {
        writes.add(docs -> docs.remove(ref.getPath()));
        return this;
    }

    public Task<Void> commit() {
        // A batch can be committed again, and added to after commit, here, unlike Firestore, which
        // throws IllegalStateException.
        return db.commit(writes);
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> copy(Map<String, Object> doc) {
        return (Map<String, Object>) CustomClassMapper.convertToPlainJavaTypes(doc);
    }

    /** Merges data into doc: nested maps merge key by key, sentinels apply, other values replace. */
    @SuppressWarnings("unchecked")
    private static void merge(Map<String, Object> doc, Map<String, Object> data) {
        for (Map.Entry<String, Object> e : data.entrySet()) {
            Object current = doc.get(e.getKey());
            if (e.getValue() instanceof Map && current instanceof Map) merge((Map<String, Object>) current, (Map<String, Object>) e.getValue());
            else if (e.getValue() instanceof Map) {
                Map<String, Object> nested = new LinkedHashMap<>();
                merge(nested, (Map<String, Object>) e.getValue());
                doc.put(e.getKey(), nested);
            } else put(doc, e.getKey(), e.getValue());
        }
    }

    @SuppressWarnings("unchecked")
    private static void put(Map<String, Object> doc, String key, Object value) {
        if (value instanceof FieldValue) value = ((FieldValue) value).applyTo(doc.get(key));
        else if (value instanceof Map) {
            Map<String, Object> nested = new LinkedHashMap<>();
            merge(nested, (Map<String, Object>) value);
            value = nested;
        }
        if (value == FieldValue.REMOVE) doc.remove(key);
        else doc.put(key, value);
    }
}

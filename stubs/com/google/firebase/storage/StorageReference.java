// Stand-in for Cloud Storage for Firebase's StorageReference (a Google cloud service, not served here): a
// file or folder of the in-memory store.
package com.google.firebase.storage;

import android.net.Uri;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseException;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class StorageReference {
    private final FirebaseStorage storage;
    private final String bucket;
    private final String path;

    StorageReference(FirebaseStorage storage, String bucket, String path) {
        this.storage = storage;
        this.bucket = bucket;
        this.path = path;
    }

    public StorageReference child(String pathString) {
        StringBuilder joined = new StringBuilder(path);
        for (String part : pathString.split("/")) {
            if (!part.isEmpty()) joined.append(joined.length() == 0 ? "" : "/").append(part);
        }
        return new StorageReference(storage, bucket, joined.toString());
    }

    public StorageReference getParent() {
        return path.isEmpty() ? null : new StorageReference(storage, bucket, path.contains("/") ? path.substring(0, path.lastIndexOf('/')) : "");
    }

    public StorageReference getRoot() {
        return new StorageReference(storage, bucket, "");
    }

    public String getPath() {
        return "/" + path;
    }

    public String getName() {
        return path.substring(path.lastIndexOf('/') + 1);
    }

    /** The app keeps all its files in one bucket, so a file is known by its path whichever way the bucket was named. */
    private String key() {
        return path;
    }

    private Map.Entry<byte[], StorageMetadata> stored() {
        synchronized (storage.files) {
            return storage.files.get(key());
        }
    }

    /**
     * Firebase reports a missing object with a StorageException whose error code is
     * object-not-found. This stub gives a plain FirebaseException instead, so a caller that checks
     * the exception's type or code sees neither.
     */
    private static FirebaseException notFound() {
        return new FirebaseException("Object does not exist at location.");
    }

    public UploadTask putBytes(byte[] bytes, StorageMetadata metadata) {
        synchronized (storage.files) {
            storage.files.put(key(), new AbstractMap.SimpleImmutableEntry<>(bytes.clone(), metadata.copy()));
        }
        UploadTask.TaskSnapshot snapshot = new UploadTask.TaskSnapshot(Uri.parse("https://firebasestorage.googleapis.com/upload/" + bucket + "/" + Uri.encode(path)));
        // This task has already succeeded when it is returned, unlike Firebase, where the upload
        // runs in the background and finishes later. The bytes are cloned before they are stored.
        return new UploadTask(Tasks.forResult(snapshot), snapshot);
    }

    public UploadTask putFile(Uri uri) {
        return putFile(uri, new StorageMetadata.Builder().build());
    }

    public UploadTask putFile(Uri uri, StorageMetadata metadata) {
        try {
            return putBytes(Files.readAllBytes(new File(uri.getPath()).toPath()), metadata);
        } catch (IOException | RuntimeException e) {
            return new UploadTask(Tasks.forException(e), null);
        }
    }

    /** The store writes whole files at once, so there is never an earlier upload to resume. */
    public UploadTask putFile(Uri uri, StorageMetadata metadata, Uri existingUploadUri) {
        return putFile(uri, metadata);
    }

    public FileDownloadTask getFile(File destination) {
        Map.Entry<byte[], StorageMetadata> file = stored();
        if (file == null) return new FileDownloadTask(Tasks.forException(notFound()), null);
        try {
            Files.write(destination.toPath(), file.getKey());
        } catch (IOException e) {
            return new FileDownloadTask(Tasks.forException(e), null);
        }
        FileDownloadTask.TaskSnapshot snapshot = new FileDownloadTask.TaskSnapshot();
        return new FileDownloadTask(Tasks.forResult(snapshot), snapshot);
    }

    public Task<Uri> getDownloadUrl() {
        if (stored() == null) return Tasks.forException(notFound());
        return Tasks.forResult(Uri.parse("https://firebasestorage.googleapis.com/v0/b/" + bucket + "/o/" + Uri.encode(path) + "?alt=media"));
    }

    public Task<ListResult> listAll() {
        List<StorageReference> items = new ArrayList<>();
        String prefix = path.isEmpty() ? "" : path + "/";
        synchronized (storage.files) {
            for (String key : storage.files.subMap(prefix, prefix + Character.MAX_VALUE).keySet()) {
                // Keys that have a further slash after the prefix are skipped, and nothing else is
                // collected, so sub-folders never appear. Firebase's listAll reports them as
                // prefixes.
                if (key.indexOf('/', prefix.length()) < 0) items.add(child(key.substring(prefix.length())));
            }
        }
        return Tasks.forResult(new ListResult(items));
    }

    public Task<Void> delete() {
        synchronized (storage.files) {
            if (storage.files.remove(key()) == null) return Tasks.forException(notFound());
        }
        return Tasks.forResult(null);
    }

    @Override
    public String toString() {
        return "gs://" + bucket + "/" + path;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof StorageReference && o.toString().equals(toString());
    }

    @Override
    public int hashCode() {
        return toString().hashCode();
    }
}

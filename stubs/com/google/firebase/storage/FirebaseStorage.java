// Stand-in for Cloud Storage for Firebase (a Google cloud service, not served here): files kept in memory
// by path, with their metadata.
package com.google.firebase.storage;

import android.net.Uri;
import java.util.Map;
import java.util.TreeMap;

/**
 * Holds every stored file in one shared TreeMap under a string key. Unlike the real service,
 * getReference() names a bucket called "default" instead of the app's configured bucket.
 */
public class FirebaseStorage {
    private static FirebaseStorage instance;
    final TreeMap<String, Map.Entry<byte[], StorageMetadata>> files = new TreeMap<>();
    private long maxUploadRetryTimeMillis = 600000;
    private long maxDownloadRetryTimeMillis = 600000;
    private long maxOperationRetryTimeMillis = 120000;

    public static synchronized FirebaseStorage getInstance() {
        if (instance == null) instance = new FirebaseStorage();
        return instance;
    }

    public StorageReference getReference() {
        return new StorageReference(this, "default", "");
    }

    public StorageReference getReference(String location) {
        return getReference().child(location);
    }

    /** Takes a gs://bucket/path address or a download URL that this store gave out. */
    public StorageReference getReferenceFromUrl(String url) {
        Uri uri = Uri.parse(url);
        if ("gs".equals(uri.getScheme())) {
            return new StorageReference(this, uri.getAuthority(), "").child(uri.getPath() == null ? "" : uri.getPath());
        }
        if (uri.getPathSegments().size() >= 4 && uri.getPathSegments().get(1).equals("b") && uri.getPathSegments().get(3).equals("o")) {
            String path = uri.getPath().substring(uri.getPath().indexOf("/o/") + 3);
            return new StorageReference(this, uri.getPathSegments().get(2), "").child(path);
        }
        throw new IllegalArgumentException("The storage Uri could not be parsed.");
    }

    public long getMaxUploadRetryTimeMillis() {
        return maxUploadRetryTimeMillis;
    }

    public void setMaxUploadRetryTimeMillis(long millis) {
        maxUploadRetryTimeMillis = millis;
    }

    public long getMaxDownloadRetryTimeMillis() {
        return maxDownloadRetryTimeMillis;
    }

    public void setMaxDownloadRetryTimeMillis(long millis) {
        maxDownloadRetryTimeMillis = millis;
    }

    public long getMaxOperationRetryTimeMillis() {
        return maxOperationRetryTimeMillis;
    }

    public void setMaxOperationRetryTimeMillis(long millis) {
        maxOperationRetryTimeMillis = millis;
    }
}

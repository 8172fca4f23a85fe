// Stand-in for Cloud Storage for Firebase's OnProgressListener (a Google cloud service, not served here).
package com.google.firebase.storage;

public interface OnProgressListener<ProgressT> {
    void onProgress(ProgressT snapshot);
}

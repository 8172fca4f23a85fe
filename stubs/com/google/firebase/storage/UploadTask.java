// Stand-in for Cloud Storage for Firebase's UploadTask (a Google cloud service, not served here).
package com.google.firebase.storage;

import android.net.Uri;
import com.google.android.gms.tasks.Task;

public class UploadTask extends StorageTask<UploadTask.TaskSnapshot> {
    UploadTask(Task<TaskSnapshot> task, TaskSnapshot snapshot) {
        super(task, snapshot);
    }

    public static class TaskSnapshot {
        private final Uri uploadSessionUri;

        TaskSnapshot(Uri uploadSessionUri) {
            this.uploadSessionUri = uploadSessionUri;
        }

        public Uri getUploadSessionUri() {
            return uploadSessionUri;
        }
    }
}

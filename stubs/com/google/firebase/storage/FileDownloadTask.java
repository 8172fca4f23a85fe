// Stand-in for Cloud Storage for Firebase's FileDownloadTask (a Google cloud service, not served here).
package com.google.firebase.storage;

import com.google.android.gms.tasks.Task;

public class FileDownloadTask extends StorageTask<FileDownloadTask.TaskSnapshot> {
    FileDownloadTask(Task<TaskSnapshot> task, TaskSnapshot snapshot) {
        super(task, snapshot);
    }

    public static class TaskSnapshot {
    }
}

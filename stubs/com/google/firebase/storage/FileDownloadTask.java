// Stand-in for com.google.firebase.storage.FileDownloadTask (Firebase Storage), which is not served:
// the task of getFile.
package com.google.firebase.storage;

public class FileDownloadTask extends StorageTask<FileDownloadTask.TaskSnapshot> {

    public static class TaskSnapshot {

        TaskSnapshot() {
        }
    }

    // Succeeds when error is null.
    FileDownloadTask(Exception error) {
        super(error == null ? new TaskSnapshot() : null, error);
    }
}

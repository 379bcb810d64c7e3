// Stand-in for com.google.firebase.storage.UploadTask (Firebase Storage), which is not served: the
// task of putFile and putBytes.
package com.google.firebase.storage;

public class UploadTask extends StorageTask<UploadTask.TaskSnapshot> {

    public static class TaskSnapshot {

        TaskSnapshot() {
        }
    }

    // Succeeds when error is null.
    UploadTask(Exception error) {
        super(error == null ? new TaskSnapshot() : null, error);
    }
}

// Stand-in for com.google.firebase.database.DatabaseReference (Firebase Realtime Database), which is
// not served. Writes land in the process-wide tree at once; their tasks and events follow on the
// main thread.
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class DatabaseReference extends Query {

    DatabaseReference(FirebaseDatabase database, String path) {
        super(database, path);
    }

    public DatabaseReference child(String pathString) {
        return new DatabaseReference(mDatabase, mPath.isEmpty() ? pathString : mPath + "/" + pathString);
    }

    // A new child whose key sorts after every key pushed before it.
    public DatabaseReference push() {
        return child(mDatabase.pushKey());
    }

    // Null for the root.
    public String getKey() {
        return mPath.isEmpty() ? null : mPath.substring(mPath.lastIndexOf('/') + 1);
    }

    // Takes a String, Boolean, number or Map; null removes the value.
    public Task<Void> setValue(Object value) {
        mDatabase.write(mPath, value);
        return Tasks.forResult(null);
    }

    public Task<Void> removeValue() {
        return setValue(null);
    }
}

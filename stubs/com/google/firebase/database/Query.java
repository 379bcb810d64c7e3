// Stand-in for com.google.firebase.database.Query (Firebase Realtime Database), which is not served.
// The app reads whole locations only, so a query here is a location and its value listeners.
package com.google.firebase.database;

public class Query {

    final FirebaseDatabase mDatabase;
    final String mPath;

    Query(FirebaseDatabase database, String path) {
        mDatabase = database;
        mPath = path;
    }

    // The listener hears the current value now and again after every change at, under or above it.
    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        mDatabase.addListener(mPath, listener, false);
        return listener;
    }

    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        mDatabase.addListener(mPath, listener, true);
    }

    public void removeEventListener(ValueEventListener listener) {
        mDatabase.removeListener(mPath, listener);
    }

    public DatabaseReference getRef() {
        return new DatabaseReference(mDatabase, mPath);
    }
}

// Stand-in for com.google.firebase.database.DatabaseError (Firebase Realtime Database), which is not
// served. The in-process tree never refuses a listener, so none is ever made.
package com.google.firebase.database;

public class DatabaseError {

    private DatabaseError() {
    }
}

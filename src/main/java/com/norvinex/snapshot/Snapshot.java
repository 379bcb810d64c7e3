/*
 * Turns on the database's disk cache when the process starts, before any screen uses it.
 */
package com.norvinex.snapshot;

import android.app.Application;

import com.google.firebase.database.FirebaseDatabase;

public class Snapshot extends Application {

    @Override
    public void onCreate() {
        super.onCreate();

        FirebaseDatabase.getInstance().setPersistenceEnabled(true);
    }
}

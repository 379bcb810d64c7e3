// Stand-in for com.google.firebase.storage.FirebaseStorage (Firebase Storage), which is not served.
// It is the server as well as the client: the stored objects live in process memory, shared by
// every user who signs in.
package com.google.firebase.storage;

import java.util.HashMap;
import java.util.Map;

public class FirebaseStorage {

    private static FirebaseStorage sInstance;

    // Object bytes by path, e.g. "ProfileIMG/<uid>".
    final Map<String, byte[]> mObjects = new HashMap<>();

    public static synchronized FirebaseStorage getInstance() {
        if (sInstance == null) {
            sInstance = new FirebaseStorage();
        }
        return sInstance;
    }

    public StorageReference getReference() {
        return new StorageReference(this, "");
    }
}

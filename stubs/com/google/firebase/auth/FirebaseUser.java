// Stand-in for com.google.firebase.auth.FirebaseUser (Firebase Auth), which is not served. The uid is
// derived from the email, so the same Google account is the same user every time it signs in.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.nio.charset.Charset;
import java.util.UUID;

public class FirebaseUser {

    private final String mEmail;
    private final String mUid;

    FirebaseUser(String email) {
        mEmail = email;
        mUid = UUID.nameUUIDFromBytes(email.getBytes(Charset.forName("UTF-8"))).toString().replace("-", "");
    }

    public String getUid() {
        return mUid;
    }

    public String getEmail() {
        return mEmail;
    }

    // The account ends, and with it the session: the user is signed out. What the app stored for
    // the user is the app's to remove.
    public Task<Void> delete() {
        FirebaseAuth auth = FirebaseAuth.getInstance();
        if (auth.getCurrentUser() != null && auth.getCurrentUser().getUid().equals(mUid)) {
            auth.signOut();
        }
        return Tasks.forResult(null);
    }
}

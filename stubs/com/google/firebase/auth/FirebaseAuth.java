// Stand-in for com.google.firebase.auth.FirebaseAuth (Firebase Auth), which is not served. One
// signed-in user at a time for the whole process; a Google credential's id token is the account's
// email (see the Google Sign-In stand-in), and the same email always gives the same user.
package com.google.firebase.auth;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.List;

public class FirebaseAuth {

    public interface AuthStateListener {
        void onAuthStateChanged(FirebaseAuth firebaseAuth);
    }

    private static FirebaseAuth sInstance;

    private FirebaseUser mUser;
    private final List<AuthStateListener> mListeners = new ArrayList<>();

    public static synchronized FirebaseAuth getInstance() {
        if (sInstance == null) {
            sInstance = new FirebaseAuth();
        }
        return sInstance;
    }

    public FirebaseUser getCurrentUser() {
        return mUser;
    }

    // Fails when the credential carries no id token.
    public Task<AuthResult> signInWithCredential(AuthCredential credential) {
        final String email = credential.mIdToken;
        if (email == null || email.isEmpty()) {
            return Tasks.forException(new IllegalArgumentException("The credential carries no id token."));
        }
        final FirebaseUser user = new FirebaseUser(email);
        mUser = user;
        notifyListeners();
        return Tasks.forResult((AuthResult) new AuthResult() {
            @Override
            public FirebaseUser getUser() {
                return user;
            }
        });
    }

    public void signOut() {
        mUser = null;
        notifyListeners();
    }

    // The listener hears the current state now and again after each sign-in and sign-out.
    public void addAuthStateListener(AuthStateListener listener) {
        mListeners.add(listener);
        notifyListener(listener);
    }

    public void removeAuthStateListener(AuthStateListener listener) {
        mListeners.remove(listener);
    }

    private void notifyListeners() {
        for (AuthStateListener listener : mListeners) {
            notifyListener(listener);
        }
    }

    // On the main thread, after the call that caused it returns, and only while still attached.
    private void notifyListener(final AuthStateListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (mListeners.contains(listener)) {
                    listener.onAuthStateChanged(FirebaseAuth.this);
                }
            }
        });
    }
}

// Stand-in for com.google.android.gms.auth.api.signin.GoogleSignInAccount (Google Sign-In), which is not served.
// The id token is the account's email itself; the Firebase Auth stand-in turns it back into the same user.
package com.google.android.gms.auth.api.signin;

public class GoogleSignInAccount {

    private final String mEmail;

    public GoogleSignInAccount(String email) {
        mEmail = email;
    }

    public String getIdToken() {
        return mEmail;
    }
}

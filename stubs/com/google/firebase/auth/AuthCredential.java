// Stand-in for com.google.firebase.auth.AuthCredential (Firebase Auth), which is not served. It
// carries the Google id token, which for the Google Sign-In stand-in is the account's email.
package com.google.firebase.auth;

public class AuthCredential {

    final String mIdToken;

    AuthCredential(String idToken) {
        mIdToken = idToken;
    }
}

// Stand-in for com.google.firebase.auth.GoogleAuthProvider (Firebase Auth), which is not served.
package com.google.firebase.auth;

public class GoogleAuthProvider {

    // The access token is not needed: the id token alone names the account.
    public static AuthCredential getCredential(String idToken, String accessToken) {
        return new AuthCredential(idToken);
    }
}

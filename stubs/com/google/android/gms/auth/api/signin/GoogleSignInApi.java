// Stand-in for com.google.android.gms.auth.api.signin.GoogleSignInApi (Google Sign-In), which is not served.
// The sign-in intent opens SignInAccountActivity; signing out and revoking have nothing to undo here.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

public class GoogleSignInApi {

    public Intent getSignInIntent(GoogleApiClient client) {
        return new Intent(client.getContext(), SignInAccountActivity.class);
    }

    // The account screen puts the chosen email in the result; no email means no account.
    public GoogleSignInResult getSignInResultFromIntent(Intent data) {
        String email = data.getStringExtra(SignInAccountActivity.EXTRA_EMAIL);
        return new GoogleSignInResult(email == null ? null : new GoogleSignInAccount(email));
    }

    public PendingResult<Status> signOut(GoogleApiClient client) {
        return new PendingResult<Status>(Status.RESULT_SUCCESS);
    }

    public PendingResult<Status> revokeAccess(GoogleApiClient client) {
        return new PendingResult<Status>(Status.RESULT_SUCCESS);
    }
}

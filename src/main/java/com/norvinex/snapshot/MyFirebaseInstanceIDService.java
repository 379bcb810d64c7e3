package com.norvinex.snapshot;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

/**
 * Receives Firebase instance ID token refresh callbacks.
 */
public class MyFirebaseInstanceIDService extends FirebaseInstanceIdService{

    @Override
    public void onTokenRefresh() {
        //Getting the latest token after refresh
        String refreshedToken= FirebaseInstanceId.getInstance().getToken();



        // The same token is also written under fcmtoken/<uid>/token by MainHomeActivity.onResume.
        sendRegistrationToServer(refreshedToken);
    }

    private void sendRegistrationToServer(String token){
        // Signed out there is no uid to file it under; MainHomeActivity.onResume writes it after sign-in.
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        if (user != null) {
            FirebaseDatabase.getInstance().getReference().child("fcmtoken").child(user.getUid()).child("token").setValue(token);
        }
    }
}

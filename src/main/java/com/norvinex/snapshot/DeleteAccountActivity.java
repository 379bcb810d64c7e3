/*
 * Deletes the signed-in user's account after a confirm screen. The delete button's handler starts
 * the database and storage removals without waiting for them, then deletes the auth account. Only
 * that last call's outcome decides what follows: success signs out and returns to the home screen,
 * and failure keeps the user here with a message.
 */
package com.norvinex.snapshot;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;

/**
 * Asks before deleting the signed-in account. Delete removes user/<uid>, the ProfileIMG, ThumbIMG
 * and emailUid objects, then the account itself, signs out and returns to the sign-in screen.
 * Cancel only closes this screen.
 */
public class DeleteAccountActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_deleteaccount);

        Button cancelButton = (Button) findViewById(R.id.deleteaccountcancel);
        Button deleteButton = (Button) findViewById(R.id.deleteaccountdelete);

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Final so that the success listener can sign out through it.
                final FirebaseAuth mAuth = FirebaseAuth.getInstance();
                // A signed-in user is expected here, since both the uid and the email below come
                // from it.
                FirebaseUser mUser = mAuth.getCurrentUser();
                String uid = mUser.getUid();

                // The data goes first, while the user is still signed in to remove it
                FirebaseDatabase.getInstance().getReference().child("user").child(uid).removeValue();
                StorageReference mStorage = FirebaseStorage.getInstance().getReference();
                // Each storage delete runs as its own task, and none of their results is checked.
                mStorage.child("ProfileIMG").child(uid).delete();
                mStorage.child("ThumbIMG").child(uid).delete();
                mStorage.child("emailUid").child(mUser.getEmail()).delete();

                mUser.delete().addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                        mAuth.signOut();
                        // Signed out, MainHomeActivity shows its sign-in stub
                        Intent intent = new Intent(DeleteAccountActivity.this, MainHomeActivity.class);
                        // CLEAR_TOP finishes any screens above an existing MainHomeActivity, so
                        // Back does not lead into signed-in screens.
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                        finish();
                    }
                }).addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        // The removals started above are not undone here, so on a retry that data
                        // may already be gone.
                        Toast.makeText(DeleteAccountActivity.this, "Account not deleted, please sign in again and retry.", Toast.LENGTH_LONG).show();
                    }
                });
            }
        });
    }
}

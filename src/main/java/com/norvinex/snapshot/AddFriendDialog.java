/*
 * Looks up a typed email and, when it belongs to another user who is not yet linked, lets the
 * signed-in user send a friend request. searchForFriend checks connectivity and then downloads the
 * object stored at emailUid/<email> in Firebase Storage, whose bytes are the other user's key.
 * That key goes to isCheckedReceived, which watches request/<own uid>; only when the key is absent
 * there does isCheckedFriend watch friend/<own uid>, and only when it is absent there too is the
 * add button shown. Tapping add writes to sent, request and addstate and closes the dialog, and
 * onDestroy removes both live database listeners.
 */
package com.norvinex.snapshot;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.storage.FirebaseStorage;

public class AddFriendDialog extends Activity {

    /**
     * mUid and mEmail stay null when no user is signed in.
     */
    private String mUid;
    private String mEmail;
    private String searchInput;
    private ImageView mImageView;
    private TextView mTextView;
    private TextView cancelButton;
    private TextView addButton;
    private TextView inviteButton;
    private ProgressBar mProgressBar;

    private DatabaseReference mDatabaseReference;
    private FirebaseStorage mStorage;

    private DatabaseReference checkReceived;
    private DatabaseReference checkFriend;
    private ValueEventListener checkReceivedListener;
    private ValueEventListener checkFriendListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_addfrienddialog);

        mTextView = findViewById(R.id.info_text);
        cancelButton = findViewById(R.id.cancelButton);
        addButton = findViewById(R.id.addButton);
        inviteButton = findViewById(R.id.inviteButton);
        mProgressBar = findViewById(R.id.addfriendprogressbar);
        mImageView = findViewById(R.id.addfrienddialogimage);

        mDatabaseReference = FirebaseDatabase.getInstance().getReference();
        mStorage = FirebaseStorage.getInstance();

        FirebaseAuth mFirebaseAuth = FirebaseAuth.getInstance();
        FirebaseUser mFirebaseUser = mFirebaseAuth.getCurrentUser();
        if (mFirebaseUser != null) {
            mEmail = mFirebaseUser.getEmail();
            mUid = mFirebaseUser.getUid();
        }

        Intent intent = getIntent();
        // When the extra is absent, no search runs and the layout keeps its initial state.
        searchInput = intent.getStringExtra("searchInput");

        if (searchInput != null){
            searchForFriend();
        }

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AddFriendDialog.this.finish();
            }
        });

        inviteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Snapshot - Create & Share Puzzles");
                sendIntent.putExtra(Intent.EXTRA_TEXT, "Download Snapshot on Android today! https://play.google.com/store/apps/details?id=com.norvinex.snapshot");
                startActivity(Intent.createChooser(sendIntent, "Invite a friend via"));
            }
        });
    }


    /**
     * Drives the dialog's visible state. Cancel, invite and add start hidden and disabled, and
     * every outcome below hides the progress bar and re-enables cancel. Only a failed lookup also
     * brings back invite.
     */
    private void searchForFriend() {

        hideAdd();
        mTextView.setText("");
        cancelButton.setVisibility(View.INVISIBLE);
        cancelButton.setEnabled(false);
        inviteButton.setVisibility(View.INVISIBLE);
        inviteButton.setEnabled(false);

        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        // isConnectedOrConnecting counts a network that is still connecting, so a lookup can start
        // and then reach onFailure.
        Boolean isConnected = activeNetwork != null && activeNetwork.isConnectedOrConnecting();

        if (isConnected) {

            // Searching for one's own email shows it with no add button and starts no lookup.
            if (searchInput.equals(mEmail)){
                hideAdd();
                mTextView.setText(searchInput);
                mProgressBar.setVisibility(View.GONE);
                cancelButton.setVisibility(View.VISIBLE);
                cancelButton.setEnabled(true);
            }
            else if (!searchInput.equals("")) {

            // The object named by the email holds the other user's key. getBytes limits the
            // download to 1048576 bytes, and a missing object ends in onFailure.
            mStorage.getReference().child("emailUid").child(searchInput).getBytes(1048576L).addOnSuccessListener(new OnSuccessListener<byte[]>() {
                @Override
                public void onSuccess(byte[] bytes) {
                    // Closed while the lookup was pending: a listener attached now would outlive
                    // onDestroy's removal.
                    if (isFinishing()) {
                        return;
                    }
                    // The bytes are decoded with the platform default charset, and the result is
                    // used directly as a child key, as in request/<mUid>/<resultKey>.
                    String resultKey = new String(bytes);

                    // The add button stays hidden, as searchForFriend left it, until both listener
                    // checks have run.
                    isCheckedReceived(resultKey);

                    mProgressBar.setVisibility(View.GONE);
                    cancelButton.setVisibility(View.VISIBLE);
                    cancelButton.setEnabled(true);

                }
            }).addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(@NonNull Exception exception) {
                    // Every failure, including an email with no stored key, is shown as no results
                    // and offers the invite option.
                    mTextView.setText(R.string.resultsnull);
                    mProgressBar.setVisibility(View.GONE);
                    cancelButton.setVisibility(View.VISIBLE);
                    cancelButton.setEnabled(true);
                    inviteButton.setVisibility(View.VISIBLE);
                    inviteButton.setEnabled(true);
                }
            });
            }
            else {
                // An empty search shows no results but does not offer invite.
                mTextView.setText(R.string.resultsnull);
                mProgressBar.setVisibility(View.GONE);
                cancelButton.setVisibility(View.VISIBLE);
                cancelButton.setEnabled(true);
            }
        } else {
            // Offline: shows the offline image and message and makes no lookup.
            mImageView.setImageResource(R.drawable.offline);
            mTextView.setText(getString(R.string.connectionnull));
            mProgressBar.setVisibility(View.GONE);
            cancelButton.setVisibility(View.VISIBLE);
            cancelButton.setEnabled(true);
            hideAdd();
        }
    }

    /**
     * Uses addValueEventListener, so every later change under request/<mUid> runs the check again.
     * For example, if that user's request arrives while the dialog is open, the add button is
     * hidden.
     */
    private void isCheckedReceived(final String resultKey) {

        // checkReceived is assigned before checkReceivedListener, so whenever checkReceivedListener
        // is non-null, onDestroy can rely on checkReceived.
        checkReceived = mDatabaseReference.child("request").child(mUid);
        checkReceivedListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // A pending request from that user rules out adding them; the email is still
                // shown.
                if (dataSnapshot.hasChild(resultKey)) { // Already received
                    hideAdd();
                    mTextView.setText(searchInput);
                } else { // are they already a friend?
                    isCheckedFriend(resultKey);
                }
            }

            // A read error is ignored, which leaves the add button hidden.
            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        };

        checkReceived.addValueEventListener(checkReceivedListener);

    }

    /**
     * Watches friend/<mUid> for the key; when it is absent, the add button is shown and its click
     * handler is bound to that key.
     */
    private void isCheckedFriend(final String resultKey) {

        // Each change under "request" runs this again; the friend listener it attached before is
        // removed first, so onDestroy's removal covers the only one.
        if (checkFriendListener != null) {
            checkFriend.removeEventListener(checkFriendListener);
        }
        checkFriend = mDatabaseReference.child("friend").child(mUid);
        checkFriendListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // An existing friend shows the email with no add button, even if a change here
                // follows an earlier showAdd.
                if (dataSnapshot.hasChild(resultKey)) { // Already are friends
                    hideAdd();
                    mTextView.setText(searchInput);
                } else { // new friend
                    showAdd();
                    // Every change rebinds the handler; each one carries the same resultKey, so
                    // rebinding never changes what gets written.
                    addButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The writes are issued and the activity finishes without waiting for
                            // them to complete.
                            requestSent(resultKey);
                            requestReceived(resultKey);
                            AddFriendDialog.this.finish();
                        }
                    });
                    mTextView.setText(searchInput);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        };

        checkFriend.addValueEventListener(checkFriendListener);
    }

    /**
     * Visibility and enabled state always change together, so a hidden add button also ignores
     * taps.
     */
    private void hideAdd() {
        addButton.setVisibility(View.INVISIBLE);
        addButton.setEnabled(false);
    }

    private void showAdd() {
        addButton.setVisibility(View.VISIBLE);
        addButton.setEnabled(true);
    }

    /**
     * Puts this user's email under request/<key>/<mUid>, the node that the other user's own
     * isCheckedReceived watches as request/<their uid>, and sets addstate/<key>/o to "n".
     */
    private void requestReceived(String resultKey) {
        mDatabaseReference.child("request").child(resultKey).child(mUid).child("email").setValue(mEmail);

        mDatabaseReference.child("addstate").child(resultKey).child("o").setValue("n");
    }

    /**
     * Records the outgoing request under sent/<mUid>/<key>, keeping the searched email, trimmed by
     * the caller, as its value.
     */
    private void requestSent(String resultKey) {
        mDatabaseReference.child("sent").child(mUid).child(resultKey).child("email").setValue(searchInput);
    }

    @Override
    protected void onDestroy() {
        // Without these removals the listeners would keep firing into the views of a destroyed
        // activity.
        if (checkReceivedListener != null) {
            checkReceived.removeEventListener(checkReceivedListener);
        }
        if (checkFriendListener != null) {
            checkFriend.removeEventListener(checkFriendListener);
        }
        super.onDestroy();
    }

}

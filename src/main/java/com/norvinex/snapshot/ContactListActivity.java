/*
 * Lets the signed-in user pick friends to receive the puzzle shown at the top, then reports
 * whether any were picked. The upper list is a FirebaseRecyclerAdapter over friend/<uid>; tapping
 * a row toggles its key both in check/<uid> and in the local selectedList. The horizontal list is
 * an adapter over check/<uid>, so it mirrors the picks as the database changes. Each row's name
 * comes from a live listener on user/<key>/Name, tracked in nameListeners so that rebinding and
 * onDestroy detach it. Send reads check once and finishes with RESULT_OK when it has any child;
 * both adapters listen only between onStart and onStop.
 */
package com.norvinex.snapshot;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;
import com.firebase.ui.database.FirebaseRecyclerAdapter;
import com.firebase.ui.database.FirebaseRecyclerOptions;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class ContactListActivity extends AppCompatActivity {

    protected StorageReference mStorageReference;
    protected String mUid;
    protected String oUid;
    protected RecyclerView mFriendRecyclerView;
    protected RecyclerView mSelectedRecyclerView;
    protected RecyclerView.LayoutManager mFriendLayoutManager;
    protected RecyclerView.LayoutManager mSelectedLayoutManager;
    protected FirebaseStorage mStorage;
    protected DatabaseReference mFriendRef;
    protected DatabaseReference mSelectedRef;
    protected DatabaseReference mDatabaseReference;
    protected FirebaseRecyclerAdapter mFriendAdapter;
    protected FirebaseRecyclerAdapter mSelectedAdapter;
    protected RelativeLayout mPlaceholder;

    /**
     * These four hold only the most recently bound row's reference and listener; per-row tracking
     * lives in the holders and in nameListeners.
     */
    protected DatabaseReference nameRef;
    protected ValueEventListener nameListener;
    protected DatabaseReference selectedNameRef;
    protected ValueEventListener selectedNameListener;

    /**
     * Watches whether friend/<mUid> has any child, to show or hide the empty-list placeholder.
     */
    protected ValueEventListener friendListener;

    /**
     * Keys picked on this screen. It starts empty, and the row click handler keeps it in step with
     * check/<mUid>, whose remote copy onCreate clears when online.
     */
    private ArrayList<String> selectedList = new ArrayList<>();

    /**
     * Every name listener still attached, with the reference it listens to. A row holds one at a
     * time: binding the row again removes the listener of the contact it showed before, so that
     * contact's later changes never reach it, and onDestroy removes the rest.
     */
    private final HashMap<ValueEventListener, DatabaseReference> nameListeners = new HashMap<>();

    // Attaches a row's new name listener in place of its previous one, and returns the new one.
    private ValueEventListener listen(ValueEventListener previous, DatabaseReference ref, ValueEventListener listener) {
        // remove returns the reference the previous listener was registered on, so it is detached
        // from the right node. A previous listener always has an entry, because holders get
        // listeners only from this method.
        if (previous != null) {
            nameListeners.remove(previous).removeEventListener(previous);
        }
        // Keys are listener objects compared by identity, so each new anonymous listener gets its
        // own entry.
        nameListeners.put(listener, ref);
        ref.addValueEventListener(listener);
        return listener;
    }

    /**
     * Binds the row's text to the contact's Name. A missing value sets empty text, so a recycled
     * row never keeps the previous contact's name.
     */
    private void displayName(final homeViewHolder viewHolder, String contactID) {

        nameRef = mDatabaseReference.child("user").child(contactID).child("Name");

        nameListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot.getValue() != null) {
                    String displayName = dataSnapshot.getValue().toString();
                    viewHolder.mTextView.setText(displayName);
                } else {
                    viewHolder.mTextView.setText("");
                }

            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        };
        viewHolder.nameListener = listen(viewHolder.nameListener, nameRef, nameListener);
    }

    /**
     * Does the same as displayName for rows of the horizontal selected list, tracked through the
     * same map.
     */
    private void displaySelectedName(final homeViewHolderTwo viewHolder, String contactID) {

        selectedNameRef = mDatabaseReference.child("user").child(contactID).child("Name");

        selectedNameListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot.getValue() != null) {
                    String displayName = dataSnapshot.getValue().toString();
                    viewHolder.mText.setText(displayName);
                } else {
                    viewHolder.mText.setText("");
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        };
        viewHolder.nameListener = listen(viewHolder.nameListener, selectedNameRef, selectedNameListener);
    }

    @Override
    protected void onDestroy() {

        // Removes every row listener still attached; listeners replaced during rebinding were
        // already removed in listen.
        for (Map.Entry<ValueEventListener, DatabaseReference> row : nameListeners.entrySet()) {
            row.getValue().removeEventListener(row.getKey());
        }

        // mListener is set only by a send tap, so it is null when send was never tapped.
        if (mListener != null){
            mSelectedRef.removeEventListener(mListener);
        }

        if (friendListener != null){
            mFriendRef.removeEventListener(friendListener);
        }

        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contactlist);

        final TextView cancelButton = findViewById(R.id.contactcancel);
        final TextView sendButton = findViewById(R.id.contactsend);
        final RelativeLayout offlinePlaceholder = findViewById(R.id.contactofflineplaceholder);

        mStorage = FirebaseStorage.getInstance();

        mPlaceholder = findViewById(R.id.contactplaceholderview);
        // The placeholder stays hidden until friendListener reports an empty friend list.
        mPlaceholder.setVisibility(View.GONE);

        // Recycler View
        mFriendRecyclerView = findViewById(R.id.contactRecyclerView);
        mSelectedRecyclerView = findViewById(R.id.contactRecyclerView2);

        mFriendRecyclerView.setHasFixedSize(true); // Optimizes performance
        mSelectedRecyclerView.setHasFixedSize(false);

        mFriendLayoutManager = new LinearLayoutManager(this); // Sets layout
        // Selected contacts scroll sideways in a single row.
        mSelectedLayoutManager = new LinearLayoutManager(this, LinearLayout.HORIZONTAL, false); // Sets layout

        mFriendRecyclerView.setLayoutManager(mFriendLayoutManager);
        mSelectedRecyclerView.setLayoutManager(mSelectedLayoutManager);

        final TextView puzzleIdText = findViewById(R.id.contactlistpuzzleid);
        final ImageView puzzleImage = findViewById(R.id.contactlistpuzzle);

        Bundle extra = getIntent().getExtras();
        // The caller passes the puzzle id under "thePuzzleID" and the image Uri under "thePuzzle".
        puzzleIdText.setText(extra.getString("thePuzzleID")); // Set puzzle id in text view

        Uri photoUri = extra.getParcelable("thePuzzle");

        // fit() scales the image to the view's measured size.
        Picasso.with(getApplicationContext())
                .load(photoUri)
                .fit()
                .into(puzzleImage);

        selectedList.clear();

        // Firebase
        final FirebaseAuth mFirebaseAuth = FirebaseAuth.getInstance();
        FirebaseUser mFirebaseUser = mFirebaseAuth.getCurrentUser();
        // All database wiring needs a signed-in user. Without one, the references, adapters and
        // listeners stay null, and the onStart, onStop, cancel and send paths check for that.
        if (mFirebaseUser != null) {

            mUid = mFirebaseUser.getUid();

            mDatabaseReference = FirebaseDatabase.getInstance().getReference();
            mFriendRef = mDatabaseReference.child("friend").child(mUid);
            mSelectedRef = mDatabaseReference.child("check").child(mUid);

        // Kept in a field so onDestroy can detach it from mFriendRef.
        friendListener =
                new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        // A friend node with no children does not exist, so the placeholder
                        // appears and opens AddFriendActivity when tapped.
                        if (dataSnapshot.exists()) {
                            mPlaceholder.setVisibility(View.GONE);
                        } else {
                            mPlaceholder.setVisibility(View.VISIBLE);
                            mPlaceholder.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Intent intent = new Intent(ContactListActivity.this, AddFriendActivity.class);
                                    startActivity(intent);
                                }
                            });
                        }
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError databaseError) {
                        // On a read error the placeholder stays hidden rather than offering to add
                        // friends.
                        mPlaceholder.setVisibility(View.GONE);
                    }
                };

            mFriendRef.addValueEventListener(friendListener);

            // Each child of friend/<uid> becomes one row mapped to Email, and each child of
            // check/<uid> one row mapped to Y; the bind methods read only row keys, never the
            // models.
            FirebaseRecyclerOptions<Email> friendOptions = new FirebaseRecyclerOptions.Builder<Email>().setQuery(mFriendRef, Email.class).build();
            FirebaseRecyclerOptions<Y> selectedOptions = new FirebaseRecyclerOptions.Builder<Y>().setQuery(mSelectedRef, Y.class).build();

            // Recycler View Adapter
            mFriendAdapter = new FirebaseRecyclerAdapter<Email, homeViewHolder>(friendOptions) {

                @Override
                public homeViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                    View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_contactlist, parent, false);
                    return new homeViewHolder(view);
                }

                @Override
                protected void onBindViewHolder(final homeViewHolder mHolder, int position, Email model) {

                    // The child key names the contact. It serves as the avatar file name in app
                    // storage and as the key under user and check.
                    final String obtainKey = getRef(mHolder.getAdapterPosition()).getKey();

                    // Avatars come only from local files named by the key; a missing file gives
                    // the default icon.
                    File myFile = new File(getApplicationContext().getFilesDir(), obtainKey);
                    if (myFile.exists()) {
                        Picasso.with(getApplicationContext())
                                .load(myFile)
                                .fit()
                                .into(mHolder.mImageView);
                    } else {
                        mHolder.mImageView.setImageResource(R.drawable.ic_person_grey); // Default image
                    }

                    // Display the name
                    displayName(mHolder, obtainKey);
                    // A recycled row shows the marker only when its new contact is selected.
                    mHolder.mRemoveContact.setVisibility(selectedList.contains(obtainKey) ? View.VISIBLE : View.INVISIBLE);

                    // Toggles the pick. For example, tapping an unpicked key k writes
                    // check/<mUid>/k/y = "T", adds k to selectedList and shows the marker, which
                    // also makes k appear in the horizontal list. Tapping again reverses all
                    // three.
                    mHolder.itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (selectedList.contains(obtainKey)) { // Remove
                                // removeValue deletes the whole child, including y, so the
                                // selected adapter drops that row.
                                mDatabaseReference.child("check").child(mUid).child(obtainKey).removeValue();
                                selectedList.remove(obtainKey);
                                mHolder.mRemoveContact.setVisibility(View.INVISIBLE);
                            } else { // Add
                                mDatabaseReference.child("check").child(mUid).child(obtainKey).child("y").setValue("T");
                                selectedList.add(obtainKey);
                                mHolder.mRemoveContact.setVisibility(View.VISIBLE);
                            }
                        }
                    });
                }
            };

            // Rows are filled only after startListening runs in onStart.
            mFriendRecyclerView.setAdapter(mFriendAdapter);

            // Recycler View Adapter 2
            mSelectedAdapter = new FirebaseRecyclerAdapter<Y, homeViewHolderTwo>(selectedOptions) {

                @Override
                public homeViewHolderTwo onCreateViewHolder(ViewGroup parent, int viewType) {
                    View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_contactlisttwo, parent, false);
                    return new homeViewHolderTwo(view);
                }

                @Override
                protected void onBindViewHolder(final homeViewHolderTwo mHolder, int position, Y model) {

                    // Keys here are the picked contacts' keys, so avatar and name lookups match
                    // those in the friend list.
                    final String obtainKey = getRef(mHolder.getAdapterPosition()).getKey();

                    File myFile = new File(getApplicationContext().getFilesDir(), obtainKey);
                    if (myFile.exists()) {
                        Picasso.with(getApplicationContext())
                                .load(myFile)
                                .fit()
                                .into(mHolder.mImage);
                    } else {
                        mHolder.mImage.setImageResource(R.drawable.ic_person_grey);
                    }


                    // Attempt to display username
                    displaySelectedName(mHolder, obtainKey);
                }

            };

            mSelectedRecyclerView.setAdapter(mSelectedAdapter);

        }


        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        // This Boolean is captured by the send handler, so sends use the connectivity seen at
        // creation, not at tap time.
        Boolean isConnected = activeNetwork != null && activeNetwork.isConnectedOrConnecting();

        // Remote selections are cleared only when a connection is seen at creation, and only for
        // a signed-in user, the only one with a database reference.
        if (isConnected && mDatabaseReference != null) {
            mDatabaseReference.child("check").child(mUid).removeValue(); // Clear selections
        }

        // Cancel discards the remote picks before closing, whether or not the device is online.
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (mDatabaseReference != null) {
                    mDatabaseReference.child("check").child(mUid).removeValue(); // Clear selections
                }

                ContactListActivity.this.finish();

            }
        });

        offlinePlaceholder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the offline notice dismisses it.
                offlinePlaceholder.setVisibility(View.GONE);
            }
        });

        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // With no signed-in user nothing can be chosen, so send ends as with an empty choice.
                if (mSelectedRef == null) {
                    finish();
                    return;
                }

                // A connection lost after creation still takes this branch, because isConnected is
                // not sampled again.
                if (isConnected == true) {

                mListener = new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        // When getChildrenCount() returns 0, the activity finishes without
                        // setResult, so the caller gets RESULT_CANCELED. Otherwise it returns
                        // RESULT_OK with an empty intent.
                        if (dataSnapshot.getChildrenCount() == 0) {
                           finish();
                        } else {
                            Intent intent = new Intent();
                            setResult(RESULT_OK, intent);
                            finish();
                        }
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                        Toast.makeText(ContactListActivity.this, "Failed to send.", Toast.LENGTH_SHORT).show();
                    }
                };

                // A single read: each tap reads check once and leaves no listener attached.
                mSelectedRef.addListenerForSingleValueEvent(mListener);

                // Clears any earlier offline notice once a read is under way.
                offlinePlaceholder.setVisibility(View.GONE);
                }

                else {
                    // Offline at creation: shows the notice and a toast, and the activity stays
                    // open.
                    offlinePlaceholder.setVisibility(View.VISIBLE);
                    Toast.makeText(ContactListActivity.this, R.string.connectionnull, Toast.LENGTH_SHORT).show();
                }

            }
        });
    }

    /**
     * Holds the single-read listener of the latest send tap, or null before any tap.
     */
    protected ValueEventListener mListener;

    @Override
    protected void onStart() {
        super.onStart();
        // Adapters exist only for a signed-in user; starting them here and stopping them in onStop
        // keeps rows updating only while the screen is visible.
        if (mFriendAdapter != null) {
            mFriendAdapter.startListening();
        }

        if (mSelectedAdapter != null) {
            mSelectedAdapter.startListening();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        if (mFriendAdapter != null) {
            mFriendAdapter.stopListening();
        }

        if (mSelectedAdapter != null) {
            mSelectedAdapter.stopListening();
        }
    }



    @Keep
    public static class Y {
        public String mtext;

        public Y () {}

        public Y (String text) {
            this.mtext = text;
        }

        public String getY() {
            return mtext;
        }

        public void setY(String text) {
            this.mtext = text;
        }
    }

    @Keep
    public static class Email {
        public String mEmail;

        public Email () {}

        public Email (String email) {
            this.mEmail = email;
        }

        public String getEmail() {
            return mEmail;
        }

        public void setEmail(String email) {
            this.mEmail = email;
        }
    }

    /**
     * Row of the friend list; mRemoveContact is the marker shown while the contact is picked.
     */
    @Keep
    public static class homeViewHolder extends RecyclerView.ViewHolder {

        public TextView mTextView;
        public ImageView mImageView;
        public ImageView mRemoveContact;
        // The listener filling mTextView, replaced when the row is bound again.
        ValueEventListener nameListener;

        public homeViewHolder(View itemView) {
            super(itemView);
            mImageView = (ImageView) itemView.findViewById(R.id.imageViewThumb2);
            mTextView = (TextView) itemView.findViewById(R.id.homeDisplayName2);
            mRemoveContact = (ImageView) itemView.findViewById(R.id.contactlistclose);
        }

    }

    /**
     * Row of the horizontal list of picked contacts, showing an avatar and a name.
     */
    @Keep
    public static class homeViewHolderTwo extends RecyclerView.ViewHolder {

        public TextView mText;
        public ImageView mImage;
        // The listener filling mText, replaced when the row is bound again.
        ValueEventListener nameListener;

        public homeViewHolderTwo(View itemView) {
            super(itemView);
            mImage = (ImageView) itemView.findViewById(R.id.squareimage);
            mText = (TextView) itemView.findViewById(R.id.squaretext);
        }

    }



}

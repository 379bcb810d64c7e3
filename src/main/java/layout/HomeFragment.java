/*
 * Lists the signed-in user's friends from friend/<uid> and opens a display screen or a chat screen
 * for the tapped friend. onCreateView builds a FirebaseRecyclerAdapter over that node and attaches
 * a second value listener to the same node, which shows the placeholder when the node has no
 * children. Each bound row takes its thumbnail from a local file, its name from a one-time read of
 * the "user" node, and its icons from the "o" and "i" flags. openDisplay and openChat find or
 * create the chat id the two friends share, then start the next activity.
 */
package layout;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Keep;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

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
import com.norvinex.snapshot.ChatActivity;
import com.norvinex.snapshot.DisplayActivity;
import com.norvinex.snapshot.R;

import java.io.File;

public class HomeFragment extends Fragment {

    protected RecyclerView recyclerView;
    protected RecyclerView.LayoutManager layoutManager;
    protected FirebaseRecyclerAdapter adapter;
    protected String selectedKey, chatId, userId;
    protected RelativeLayout placeholderView;
    /**
     * database is the root reference. friendQuery is friend/<userId>: the adapter reads from it,
     * placeholderListener is attached to it, and onDestroyView removes that listener from it.
     */
    protected DatabaseReference database, friendQuery;

    private DatabaseReference chatIdRef;

    protected ValueEventListener placeholderListener;

    /**
     * Each open makes a new bundle for "Key", "Key1" and "Key2", so this holds the last row chosen
     * while a read still waiting keeps its own.
     */
    protected Bundle extrasBundle = new Bundle();

    /**
     * Starts DisplayActivity with a bundle under the extra "Bundling". The bundle holds the friend
     * key ("Key"), the row's current name ("Key1") and the chat id ("Key2"). The chat id needs a
     * read of friend/<userId>/<key>/oCid first, so the activity starts only when that read
     * returns.
     */
    private void openDisplay(final String key, final homeViewHolder holder) {

        selectedKey = key;

        extrasBundle = new Bundle();

        final Bundle bundle = extrasBundle;

        extrasBundle.putString("Key", selectedKey);

        // "Key1" is whatever the row shows at tap time. It is empty if the name read has not
        // returned yet or found no Name.
        String displayName = holder.mTextView.getText().toString().trim();

        extrasBundle.putString("Key1", displayName);

        chatIdRef = database.child("friend").child(userId).child(key).child("oCid");

        ValueEventListener listener = new ValueEventListener() {

            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

                // Example: user A taps friend B for the first time. friend/A/B/oCid is absent, so
                // the else branch pushes a new id X and writes it to both friend/A/B/oCid and
                // friend/B/A/oCid. From then on either friend reads X here and opens the same
                // chat.
                if (dataSnapshot.getValue() != null) {

                    chatId = (String) dataSnapshot.getValue();

                    Intent intent = new Intent(getActivity(), DisplayActivity.class);

                    bundle.putString("Key2", chatId);

                    intent.putExtra("Bundling", bundle);

                    startActivity(intent);

                } else {

                    // No chat id stored yet: create one and store it for both friends
                    chatId = chatIdRef.push().getKey();

                    // Written where this read was made, not where a later tap points chatIdRef.
                    dataSnapshot.getRef().setValue(chatId);

                    // This mirror copy lets the friend's own tap on this user find the same id.
                    // Neither write is awaited, so the activity may start before the server
                    // confirms the id.
                    database.child("friend").child(key).child(userId).child("oCid").setValue(chatId);

                    Intent intent = new Intent(getActivity(), DisplayActivity.class);

                    bundle.putString("Key2", chatId);

                    intent.putExtra("Bundling", bundle);

                    startActivity(intent);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        };

        // A single-value read returns once and detaches, so later changes to oCid do not start the
        // activity again.
        chatIdRef.addListenerForSingleValueEvent(listener);

    }


    /**
     * Looks for a file named exactly by the friend key in the app's internal files directory.
     * Picasso's fit() scales it to the ImageView's measured size. When no file exists, the grey
     * person drawable also clears a picture left on a recycled row.
     */
    private void loadThumbnail(final homeViewHolder holder, String key) {

        File thumbnailFile = new File(getContext().getFilesDir(), key);

        if (thumbnailFile.exists()) {

            Picasso.with(getContext()).load(thumbnailFile).fit().into(holder.mImageView);

        } else {

            holder.mImageView.setImageResource(R.drawable.ic_person_grey);

        }

    }


    /**
     * Does the same find-or-create of the shared chat id as openDisplay, with the same bundle
     * keys, but starts ChatActivity.
     */
    private void openChat(final String key, final homeViewHolder holder) {

        selectedKey = key;

        extrasBundle = new Bundle();

        final Bundle bundle = extrasBundle;

        extrasBundle.putString("Key", selectedKey);

        String displayName = holder.mTextView.getText().toString().trim();

        extrasBundle.putString("Key1", displayName);

        chatIdRef = database.child("friend").child(userId).child(key).child("oCid");

        ValueEventListener listener = new ValueEventListener() {

            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

                if (dataSnapshot.getValue() != null) {

                    chatId = (String) dataSnapshot.getValue();

                    Intent intent = new Intent(getActivity(), ChatActivity.class);

                    bundle.putString("Key2", chatId);

                    intent.putExtra("Bundling", bundle);

                    startActivity(intent);

                } else {

                    // No chat id stored yet: create one and store it for both friends
                    chatId = chatIdRef.push().getKey();

                    // Written where this read was made, not where a later tap points chatIdRef.
                    dataSnapshot.getRef().setValue(chatId);

                    database.child("friend").child(key).child(userId).child("oCid").setValue(chatId);

                    Intent intent = new Intent(getActivity(), ChatActivity.class);

                    bundle.putString("Key2", chatId);

                    intent.putExtra("Bundling", bundle);

                    startActivity(intent);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        };

        chatIdRef.addListenerForSingleValueEvent(listener);
    }

    /**
     * Reads user/<key>/Name once per bind. The key goes into the TextView's tag first, so the
     * callback can check whether the row still shows this friend.
     */
    private void loadDisplayName(final homeViewHolder holder, final String key) {

        holder.mTextView.setTag(key);

        database.child("user").child(key).child("Name").addListenerForSingleValueEvent(new ValueEventListener() {

            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

                // A row recycled for another friend meanwhile keeps that friend's name.
                if (!key.equals(holder.mTextView.getTag())) {

                    return;

                }

                if (dataSnapshot.getValue() != null) {

                    String name = dataSnapshot.getValue().toString();

                    holder.mTextView.setText(name);

                } else {

                    // A friend with no Name gets an empty label rather than keeping the previous
                    // friend's name.
                    holder.mTextView.setText("");

                }

            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        final View rootView = inflater.inflate(R.layout.fragment_home, container, false);

        placeholderView = rootView.findViewById(R.id.homeplaceholder);

        // Stays hidden until placeholderListener reports an empty friend list, so it does not
        // flash during the first load.
        placeholderView.setVisibility(View.GONE);

        recyclerView = rootView.findViewById(R.id.homeRecyclerView);

        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(getContext());

        recyclerView.setLayoutManager(layoutManager);


        FirebaseUser currentUser = FirebaseAuth.getInstance().getCurrentUser();

        // With no signed-in user, userId, database, adapter and placeholderListener all stay null.
        // onStart, onStop and onDestroyView each check for null, so the fragment just shows an
        // empty list.
        if (currentUser != null) {

            userId = currentUser.getUid();

            database = FirebaseDatabase.getInstance().getReference();

            friendQuery = database.child("friend").child(userId);

            placeholderListener = new ValueEventListener() {

                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {

                    // exists() is false when friend/<userId> has no children, that is, when the
                    // user has no friends yet.
                    if (dataSnapshot.exists()) {

                        placeholderView.setVisibility(View.GONE);

                    } else {

                        placeholderView.setVisibility(View.VISIBLE);

                    }

                }

                @Override
                public void onCancelled(DatabaseError databaseError) {

                    // On a failed read, such as denied permission, the placeholder is hidden
                    // rather than claiming the list is empty.
                    placeholderView.setVisibility(View.GONE);

                }
            };

            friendQuery.addValueEventListener(placeholderListener);


            // Each child of friend/<userId> is mapped to an Email object. The child's key, not its
            // contents, identifies the friend.
            FirebaseRecyclerOptions<Email> options = new FirebaseRecyclerOptions.Builder<Email>().setQuery(friendQuery, Email.class).build();

            adapter = new FirebaseRecyclerAdapter<Email, homeViewHolder>(options) {

                public homeViewHolder createHolder(ViewGroup parent, int viewType) {

                    View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_home, parent, false);

                    return new homeViewHolder(view);
                }

                protected void bindHolder(final homeViewHolder holder, int position, final HomeFragment.Email model) {

                    // The key is taken from the holder's adapter position at bind time and
                    // captured by all three click listeners below.
                    final String key = getRef(holder.getAdapterPosition()).getKey();

                    loadThumbnail(holder, key);

                    loadDisplayName(holder, key);

                    // indicator drives the display icon and messageState the message icon. Only
                    // the exact value "n" shows an icon, so null, "ff" or any other value hides
                    // it. The click handlers write "ff" to clear a flag.
                    final String indicator = model.getO();

                    final String messageState = model.getI();

                    if (indicator != null && indicator.equals("n")) {

                        holder.indicatorView.setVisibility(View.VISIBLE);

                    } else {

                        holder.indicatorView.setVisibility(View.GONE);

                    }

                    if (messageState != null && messageState.equals("n")) {

                        holder.messageIndicator.setVisibility(View.VISIBLE);

                    } else {

                        holder.messageIndicator.setVisibility(View.GONE);

                    }


                    holder.indicatorView.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {

                            database.child("friend").child(userId).child(key).child("o").setValue("ff");

                            openDisplay(key, holder);
                        }
                    });

                    holder.messageIndicator.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {

                            database.child("friend").child(userId).child(key).child("i").setValue("ff");

                            openChat(key, holder);
                        }
                    });

                    holder.itemView.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {

                            // The unread-message flag wins. Example: with i = "n" and o = "n", a
                            // row tap clears only "i" and opens the chat. Once the list rebinds
                            // with i = "ff", the next tap sees o = "n" and opens the display. With
                            // neither flag set to "n", the tap opens the chat.
                            if (messageState != null && messageState.equals("n")) {

                                database.child("friend").child(userId).child(key).child("i").setValue("ff");

                                openChat(key, holder);

                            } else if (indicator != null && indicator.equals("n")) {

                                database.child("friend").child(userId).child(key).child("o").setValue("ff");

                                openDisplay(key, holder);

                            } else {

                                database.child("friend").child(userId).child(key).child("i").setValue("ff");

                                openChat(key, holder);

                            }

                        }
                    });


                }

                @Override
                protected void onBindViewHolder(homeViewHolder holder, int position, Email model) {
                    bindHolder(holder, position, model);
                }

                @Override
                public homeViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                    return createHolder(parent, viewType);
                }

            };

            recyclerView.setAdapter(adapter);

        }

        return rootView;
    }


    /**
     * stopListening detaches the adapter from the database while the fragment is not started.
     * onStart reattaches it, and the rows then load again from the query.
     */
    @Override
    public void onStop() {

        super.onStop();

        if (adapter != null) {

            adapter.stopListening();

        }

    }

    @Override
    public void onStart() {

        super.onStart();

        if (adapter != null) {

            adapter.startListening();

        }
    }

    @Override
    public void onDestroyView() {

        // The placeholder listener is added with each view, so it goes with the view.
        if (placeholderListener != null) {

            // Without this removal, every recreated view would add another listener on
            // friendQuery, and each would still act on an old placeholder view.
            friendQuery.removeEventListener(placeholderListener);

        }

        super.onDestroyView();

    }

    @Keep
    public static class homeViewHolder extends RecyclerView.ViewHolder {

        public ImageView mImageView;
        public TextView mTextView;
        public ImageView indicatorView;
        public ImageView messageIndicator;

        public homeViewHolder(View itemView) {

            super(itemView);

            mImageView = itemView.findViewById(R.id.imageViewThumb);
            mTextView = itemView.findViewById(R.id.homeDisplayName);
            indicatorView = itemView.findViewById(R.id.homeindicator);
            messageIndicator = itemView.findViewById(R.id.messageindicator);

        }
    }

    @Keep
    public static class Email {

        public String mEmail, mIndicator, mChatIndicator;

        public Email() {

        }

        public Email(String E, String I, String M) {

            mEmail = E;
            mIndicator = I;
            mChatIndicator = M;

        }

        //Getter
        public String getEmail() {

            return mEmail;
        }

        /**
         * getI returns mChatIndicator and feeds the message icon. getO returns mIndicator and
         * feeds the display icon.
         */
        public String getI() {

            return mChatIndicator;
        }

        public String getO() {

            return mIndicator;
        }

        //Setter
        public void setEmail(String E) {

            mEmail = E;
        }

        public void setI(String I) {

            mChatIndicator = I;
        }

        public void setO(String I) {

            mIndicator = I;
        }
    }
}

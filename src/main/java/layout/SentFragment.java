/*
 * Lists the signed-in user's outgoing requests, stored under sent/<uid> in Firebase Realtime
 * Database, with a cancel button on each row. onCreateView builds one query on that path and hands
 * it to two consumers: a FirebaseRecyclerAdapter that turns each child into an Email row, and a
 * value listener that shows a placeholder text when the path has no data. The adapter listens only
 * between onStart and onStop, while the value listener lives from onCreateView until
 * onDestroyView. Cancelling a row deletes the request from three database paths keyed by the other
 * user's id.
 */
package layout;

import android.os.Bundle;
import android.support.annotation.Keep;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.firebase.ui.database.FirebaseRecyclerAdapter;
import com.firebase.ui.database.FirebaseRecyclerOptions;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.norvinex.snapshot.R;

public class SentFragment  extends Fragment {

    protected RecyclerView recyclerView;
    protected TextView placeholderView;
    /**
     * Firebase uid of the signed-in user; if no one is signed in it stays null, so rootRef, query,
     * listener and adapter are never set and the lifecycle methods skip them.
     */
    protected String userId;
    protected FirebaseRecyclerAdapter adapter;
    protected RecyclerView.LayoutManager layoutManager;
    protected DatabaseReference rootRef;
    protected DatabaseReference query;
    protected ValueEventListener listener;

    @Keep
    public static class Email {
        public String mEmail;

        public Email() {
            // Default constructor required for calls to DataSnapshot.getValue(Email.class)
        }

        public Email(String mEmail) {
            this.mEmail = mEmail;
        }

        public String getEmail() {
            return mEmail;
        }

        public void setEmail(String pEmail) {
            mEmail = pEmail;
        }
    }

    /**
     * One row of layout_sent, with its email text and cancel button looked up once when the row
     * view is inflated.
     */
    @Keep
    public static class requestSentHolder extends RecyclerView.ViewHolder {

        public TextView mTextView;
        public ImageButton mButton;

        public requestSentHolder(View itemView) {
            super(itemView);
            mTextView = (TextView) itemView.findViewById(R.id.sentEmail);
            mButton = (ImageButton) itemView.findViewById(R.id.sentCancel);
        }

        public void setEmail(String mEmail) {
            mTextView.setText(mEmail);
        }
    }

    /**
     * Undoes the request to the user whose key is uid by removing the email under this user's sent
     * list, the matching email under that user's request list, and the "o" entry under addstate
     * for uid. These are three separate writes, not one atomic update. Once the sent entry is
     * gone, the adapter drops the row, and if it was the last one the value listener shows the
     * placeholder.
     */
    private void cancelRequest(String uid) {
        rootRef.child("sent").child(userId).child(uid).child("email").removeValue();
        rootRef.child("request").child(uid).child(userId).child("email").removeValue();
        rootRef.child("addstate").child(uid).child("o").removeValue();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_sent, container, false);

        recyclerView = (RecyclerView) rootView.findViewById(R.id.mRecyclerView);
        placeholderView = (TextView) rootView.findViewById(R.id.sentplaceholder);
        // Stays hidden until the first onDataChange reports whether any sent requests exist.
        placeholderView.setVisibility(View.GONE);

        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);

        FirebaseAuth mAuth = FirebaseAuth.getInstance();
        FirebaseUser currentUser = mAuth.getCurrentUser();

        if (currentUser != null)
            userId = currentUser.getUid();
        // With no signed-in user nothing below runs: no adapter is set and the list stays empty.
        if (userId == null)
            return rootView;
        rootRef = FirebaseDatabase.getInstance().getReference();
        query = rootRef.child("sent").child(userId);

        // Attached apart from the adapter, so it has its own detach in onDestroyView().
        listener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // False when sent/<uid> holds no children, for example after the last request has
                // been cancelled.
                if (!dataSnapshot.exists()) {
                    placeholderView.setVisibility(View.VISIBLE);
                } else {
                    placeholderView.setVisibility(View.GONE);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) { placeholderView.setVisibility(View.GONE); }
        };
        query.addValueEventListener(listener);


        FirebaseRecyclerOptions<Email> options =
                new FirebaseRecyclerOptions.Builder<Email>()
                        .setQuery(query, Email.class)
                        .build();

        adapter = new FirebaseRecyclerAdapter<Email, requestSentHolder>(options) {
            @Override
            public requestSentHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                View view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.layout_sent, parent, false);

                return new requestSentHolder(view);
            }

            @Override
            protected void onBindViewHolder(requestSentHolder viewHolder, int position, Email user) {
                viewHolder.setEmail(user.getEmail());
                // The key of the row's database reference is the other user's uid, as the paths in
                // cancelRequest use it. It is captured as final so the click cancels the row bound
                // here.
                final String userKey = getRef(viewHolder.getAdapterPosition()).getKey();
                viewHolder.mButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        cancelRequest(userKey);
                    }
                });
            }
        };

        recyclerView.setAdapter(adapter);

        return rootView;
    }

    // Stops the adapter listening for database changes
    @Override
    public void onStop() {
        super.onStop();
        if (adapter != null)
            adapter.stopListening();
    }

    // Detaches the placeholder listener from the sent requests
    @Override
    public void onDestroyView() {
        if (listener != null) {
            // query is always set alongside listener in onCreateView, so it is non-null here.
            query.removeEventListener(listener);
        }
        super.onDestroyView();
    }

    // Starts the adapter listening for database changes
    @Override
    public void onStart() {
        super.onStart();
        // Paired with stopListening in onStop().
        if (adapter != null)
            adapter.startListening();
    }
}

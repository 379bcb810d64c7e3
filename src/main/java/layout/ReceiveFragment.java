/*
 * Lists pending friend requests for the signed-in user from request/<uid> and lets each one be
 * accepted or declined. A FirebaseRecyclerAdapter shows the requester's email on each row. A
 * separate listener on the same node shows the placeholder when there are no requests. Accepting
 * writes friend entries for both users and then clears the request through the same path as
 * declining, so the row disappears in both cases.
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

public class ReceiveFragment extends Fragment {


    protected RecyclerView.LayoutManager layoutManager;
    protected RecyclerView recyclerView;

    protected FirebaseRecyclerAdapter adapter;

    protected TextView placeholderView;

    /**
     * userEmail is the signed-in user's own email, written into the requester's friend entry on
     * accept. It is null if the account has no email.
     */
    protected String  userEmail, userId;

    protected ValueEventListener requestListener;
    protected DatabaseReference requestQuery, database;


    /**
     * Writes each side's email into the other's friend entry. Example: B accepts A, giving
     * friend/B/A/email = A's email and friend/A/B/email = B's email. Neither write is awaited.
     */
    private void acceptRequest(String key, String email) {

        database.child("friend").child(userId).child(key).child("email").setValue(email);

        database.child("friend").child(key).child(userId).child("email").setValue(userEmail);
    }

    /**
     * If "email" is the only child of request/<userId>/<key>, removing it deletes that node,
     * because the database keeps no empty nodes. The adapter then drops the row. The mirror entry
     * under the requester's "sent" node goes the same way, and addstate/<userId>/o is removed too.
     */
    private void declineRequest(String key) {

        database.child("request").child(userId).child(key).child("email").removeValue();

        database.child("sent").child(key).child(userId).child("email").removeValue();

      database.child("addstate").child(userId).child("o").removeValue();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_receive, container, false);

        recyclerView = rootView.findViewById(R.id.mRecyclerView2);

        placeholderView = rootView.findViewById(R.id.receiveplaceholder);

        placeholderView.setVisibility(View.GONE);

        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(getContext());

        recyclerView.setLayoutManager(layoutManager);

        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();

        if (user != null) {

            userId = user.getUid();

            userEmail = user.getEmail();

        }

        // With no signed-in user nothing below runs: no adapter is set and the list stays empty.
        if (userId == null) {

            return rootView;

        }

        database = FirebaseDatabase.getInstance().getReference();

        requestQuery = database.child("request").child(userId);

        // exists() turns false once the last request is removed. That is how accepting or
        // declining the final row brings the placeholder back.
        requestListener = new ValueEventListener() {

            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

                if (dataSnapshot.exists()) {

                    placeholderView.setVisibility(View.GONE);

                } else {

                    placeholderView.setVisibility(View.VISIBLE);

                }

            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

                // On a failed read the placeholder stays hidden rather than claiming there are no
                // requests.
                placeholderView.setVisibility(View.GONE);

            }
        };

        requestQuery.addValueEventListener(requestListener);

        FirebaseRecyclerOptions<Email> options = new FirebaseRecyclerOptions.Builder<Email>().setQuery(requestQuery, Email.class).build();

        adapter = new FirebaseRecyclerAdapter<Email, requestReceiveHolder>(options) {

            public requestReceiveHolder createHolder(ViewGroup parent, int viewType) {

                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_receive, parent, false);

                return new requestReceiveHolder(view);
            }

            // The key is captured at bind time from the holder's adapter position, and both
            // buttons act on that key.
            protected void bindHolder(final requestReceiveHolder holder, int position, final ReceiveFragment.Email model) {

                holder.setEmail(model.getEmail());

                final String key = getRef(holder.getAdapterPosition()).getKey();

                holder.mButtonDecline.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        declineRequest(key);

                    }
                });

                holder.mButtonAccept.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        // Order matters: the friend entries are written first, then declineRequest
                        // removes the request. The email still comes from the model captured at
                        // bind, so it is available after the node is gone.
                        acceptRequest(key, model.getEmail());

                        declineRequest(key);

                    }
                });

            }

            @Override
            protected void onBindViewHolder(requestReceiveHolder holder, int position, Email model) {
                bindHolder(holder, position, model);
            }

            @Override
            public requestReceiveHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                return createHolder(parent, viewType);
            }
        };

        recyclerView.setAdapter(adapter);

        return rootView;

    }

    @Override
    public void onStop() {

        super.onStop();

        if (adapter != null) {

            adapter.stopListening();

        }

    }

    @Override
    public void onDestroyView() {

        // requestListener is only set in onCreateView. It is handed to requestQuery before
        // super.onDestroyView() runs.
        if (requestListener != null) {

            requestQuery.removeEventListener(requestListener);
        }

        super.onDestroyView();

    }

    /**
     * adapter is null when no user was signed in during onCreateView, so starting and stopping do
     * nothing then.
     */
    @Override
    public void onStart() {

        super.onStart();

        if (adapter != null) {

            adapter.startListening();

        }

    }

    @Keep
    public static class requestReceiveHolder extends RecyclerView.ViewHolder {

        public TextView mTextView;
        public ImageButton mButtonAccept, mButtonDecline;

        public requestReceiveHolder(View itemView) {

            super(itemView);

            mTextView = itemView.findViewById(R.id.receiveEmail);
            mButtonAccept = itemView.findViewById(R.id.receiveAccept);
            mButtonDecline = itemView.findViewById(R.id.receiveDecline);

        }

        public void setEmail(String string) {

            mTextView.setText(string);

        }
    }

    /**
     * Firebase builds one of these per request child through the no-arg constructor. Only its
     * email is shown, and the same email is passed to acceptRequest.
     */
    @Keep
    public static class Email {

        public String mEmail;

        public Email() {
        }

        public Email(String email) {
            this.mEmail = email;
        }

        public String getEmail() {
            return mEmail;
        }

        public void setEmail(String email) {
            this.mEmail = email;
        }

    }
}

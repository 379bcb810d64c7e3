/*
 * Lists the signed-in user's messages stored in Firebase Realtime Database under
 * "one"/ownerUid/userUid, and lets each row be opened or deleted. onCreate takes the owner id from
 * the host activity and the user id from Firebase Auth, and onCreateView uses both to build one
 * query that feeds two consumers: a value listener that shows a placeholder when the node is
 * empty, and a FirebaseRecyclerAdapter that binds each child as a Message row. Tapping a row
 * starts DisplayHistoryActivity with a bundle of its key and text. The delete button confirms in a
 * dialog, then deleteItem reads a per-item counter under "delete" to choose between removing the
 * stored file too or only lowering the count. The adapter listens between onStart and onStop.
 */
package layout;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.annotation.Keep;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.firebase.ui.database.FirebaseRecyclerAdapter;
import com.firebase.ui.database.FirebaseRecyclerOptions;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.norvinex.snapshot.DisplayHistory;
import com.norvinex.snapshot.DisplayHistoryActivity;
import com.norvinex.snapshot.R;

public class DisplayOneHistory extends Fragment {

    protected RecyclerView recyclerView;

    protected FirebaseRecyclerAdapter adapter;

    protected LinearLayoutManager layoutManager;

    protected DatabaseReference rootRef;

    /**
     * The "one"/ownerUid/userUid node that both the value listener and the adapter read;
     * onDestroyView detaches the listener from this same reference.
     */
    protected DatabaseReference query;

    private String ownerUid;
    private String userUid;
    /**
     * Set only in the Delete dialog's confirm handler, just before deleteItem runs, so it holds
     * the key of the last confirmed deletion.
     */
    private String pendingDeleteKey;
    protected ValueEventListener listener;

    /**
     * Shown only when a snapshot reports that the node has no data, and hidden again once data
     * appears or the read is cancelled.
     */
    protected RelativeLayout placeholderView;

    public DisplayOneHistory (){
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        final View view = inflater.inflate(R.layout.fragment_displayone, container, false);

        recyclerView = view.findViewById(R.id.displayOneRecyclerView);
        recyclerView.setHasFixedSize(false);


        placeholderView = view.findViewById(R.id.oneplaceholderview);
        // Starts hidden so nothing flashes before the first snapshot decides whether the node is
        // empty.
        placeholderView.setVisibility(View.GONE);

        // With reverse layout the adapter's first item is drawn at the bottom and later items
        // stack above it.
        layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, true);
        layoutManager.setStackFromEnd(true);
        recyclerView.setLayoutManager(layoutManager);

        rootRef = FirebaseDatabase.getInstance().getReference();
        // The path is built from ownerUid and userUid, so onCreate(Bundle) must already have set
        // both. When no user is signed in, userUid stays null here.
        query = rootRef.child("one").child(ownerUid).child(userUid);
        listener = new ValueEventListener() {
            @Override
            public void onDataChange(com.google.firebase.database.DataSnapshot dataSnapshot) {
                // exists() is false both when the node was never written and when its last child
                // has been removed, so deleting the final message brings the placeholder back.
                if(dataSnapshot.exists()){
                    placeholderView.setVisibility(View.GONE);


                }else {
                    placeholderView.setVisibility(View.VISIBLE);

                }
            }
            @Override
            public void onCancelled(com.google.firebase.database.DatabaseError databaseError) {
                // A refused or failed read hides the placeholder instead of showing the empty
                // state.
                placeholderView.setVisibility(View.GONE);
            }
        };
        // This listener is separate from the adapter's own listening. It is removed in
        // onDestroyView(), while the adapter is started and stopped in onStart() and onStop().
        query.addValueEventListener(listener);
        // The adapter converts each child snapshot into a Message through that class's public
        // no-argument constructor and accessors.
        FirebaseRecyclerOptions<Message> options =
                new FirebaseRecyclerOptions.Builder<Message>()
                        .setQuery(query, Message.class)
                        .build();

        // Rows are inflated from layout_displayhistory, and each binding sets its date, its text
        // and two click handlers.
        adapter = new FirebaseRecyclerAdapter<Message, DisplayOneHistoryViewHolder>(options) {

            @Override
            public DisplayOneHistoryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_displayhistory, parent, false);
                return new DisplayOneHistoryViewHolder(view);
            }

            @Override
            protected void onBindViewHolder(final DisplayOneHistoryViewHolder holder, int position, final Message model) {
                holder.mTextDate.setText(model.getTime());

                final String text = model.getText();
                if(text != null && text.equals("")){
                    holder.setText("");


                }else{
                    holder.setText(text);
                }


                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // getAdapterPosition() is NO_POSITION while a row is being removed or
                        // before a pending update is laid out, and getRef would then be handed -1.
                        if (holder.getAdapterPosition() == RecyclerView.NO_POSITION) return;
                        // The key is read at click time from the adapter's current snapshot list,
                        // so it matches the row even after items above it have changed.
                        final String key = adapter.getRef(holder.getAdapterPosition()).getKey();
                        openDetail(key, holder);
                    }
                });


                holder.mDelete.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(DisplayOneHistory.this.getContext());
                        builder.setPositiveButton(R.string.Delete, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // The row may have gone between opening the dialog and pressing
                                // Delete, for example if another device removed it.
                                if (holder.getAdapterPosition() == RecyclerView.NO_POSITION) return;
                                pendingDeleteKey = adapter.getRef(holder.getAdapterPosition()).getKey();
                                deleteItem(pendingDeleteKey);
                            }
                        });
                        builder.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // do nothing
                            }
                        });
                        builder.setMessage(R.string.deleteimage);
                        android.support.v7.app.AlertDialog dialog = builder.create();
                        dialog.show();
                    }
                });

            }
        };



        recyclerView.setAdapter(adapter);

        return view;
    }

    /**
     * Builds the detail request: the row key, the row's visible text trimmed, the signed-in user's
     * id and the fixed label "One", all packed in one bundle under "Bundling".
     */
    private void openDetail(String key, DisplayOneHistoryViewHolder holder){
        Bundle bundle = new Bundle();
        bundle.putString("Key", key);
        // The text is taken from the displayed view, not the model, so it is whatever
        // onBindViewHolder last set.
        String topic = holder.mTextView.getText().toString().trim();
        bundle.putString("Text", topic);
        bundle.putString("Uid", userUid);
        bundle.putString("number", "One");
        Intent intent = new Intent(getContext(), DisplayHistoryActivity.class);
        intent.putExtra("Bundling", bundle);
        startActivity(intent);
    }

    /**
     * Checks connectivity first; when offline it shows a toast and writes nothing, so no deletion
     * waits in the local queue.
     */
    private void deleteItem(final String key) {
        ConnectivityManager cm =
                (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        // A network that is still connecting also counts as connected.
        boolean isConnected = activeNetwork != null &&
                activeNetwork.isConnectedOrConnecting();

        if(isConnected == true){
            final DatabaseReference ref = FirebaseDatabase.getInstance().getReference();
            // Reads the counter once, without staying subscribed, then branches on its value
            // inside the callback.
            ref.child("delete").child(userUid).child(key).child("number").addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(com.google.firebase.database.DataSnapshot dataSnapshot) {
                    // No count left, once the last copy was cleared, is taken as 1.
                    long count = dataSnapshot.getValue() == null ? 1 : (long) dataSnapshot.getValue();
                    // At 1 the message, its counter node, the owner's favourite entry and the
                    // storage object under "One"/userUid/key all go. At 3 the counter is written
                    // as 2 and the stored file stays.
                    if (count == 1) {
                        ref.child("one").child(ownerUid).child(userUid).child(key).removeValue();
                        ref.child("delete").child(userUid).child(key).removeValue();
                        ref.child("favourite").child(ownerUid).child(key).removeValue();
                        // Both branches set this "y" flag to "T" for the item under the owner's
                        // "internal" node.
                        ref.child("internal").child(ownerUid).child(key).child("y").setValue("T");
                        FirebaseStorage.getInstance().getReference().child("One").child(userUid).child(key).delete();
                    } else {

                        // This node is to delete firebase data
                        ref.child("one").child(ownerUid).child(userUid).child(key).removeValue();

                        ref.child("delete").child(userUid).child(key).child("number").setValue(count - 1);
                        ref.child("favourite").child(ownerUid).child(key).removeValue();
                        ref.child("internal").child(ownerUid).child(key).child("y").setValue("T");
                    }
                }
                @Override
                public void onCancelled(com.google.firebase.database.DatabaseError databaseError) {

                }
            });
        }else {
            Toast.makeText(getContext(), "No network connection.", Toast.LENGTH_SHORT).show();

        }



    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The host activity must be a DisplayHistory, because the cast fails for any other
        // activity; its returnOUid() supplies ownerUid.
        DisplayHistory screen = (DisplayHistory) getActivity();
        ownerUid = screen.returnOUid();
        FirebaseAuth auth = FirebaseAuth.getInstance();
        FirebaseUser user = auth.getCurrentUser();
        // userUid stays null when nobody is signed in.
        if (user != null) {
            // User is signed in
            String uid = user.getUid();
            userUid = uid;
        }

    }

    @Override
    public void onStop() {
        super.onStop();
        // Pairs with startListening in onStart, so the list gets no updates while the fragment is
        // stopped.
        adapter.stopListening();
    }

    @Override
    public void onDestroyView() {

        if (listener != null) {
            // The listener is added once per onCreateView, so removing it here keeps a recreated
            // view from adding a second copy to the same query.
            query.removeEventListener(listener);
        }
        super.onDestroyView();
    }

    @Override
    public void onStart() {
        super.onStart();
        adapter.startListening();
    }

    @Keep
    public static class DisplayOneHistoryViewHolder extends RecyclerView.ViewHolder {

        public TextView mTextView;
        public ImageButton mDelete;
        public TextView mTextDate;


        public DisplayOneHistoryViewHolder(View v) {
            super(v);
            mTextView = v.findViewById(R.id.displayhistoryText);
            mDelete = v.findViewById(R.id.displayhistorydelete);
            mTextDate = v.findViewById(R.id.layoutdisplayhistorydate);
        }

        public void setText(String text) {
            mTextView.setText(text);
        }



    }

    /**
     * Bean for one message child; Firebase builds it through the no-argument constructor and fills
     * it through its public fields and accessors.
     */
    @Keep
    public static class Message{
        public String mText;
        public String mTime;
        public String mO;

        public Message() {}

        public Message(String text, String time, String o) {
            this.mText = text;
            this.mTime = time;
            this.mO = o;
        }

        public String getO() {
            return mO;
        }

        public String getText() {
            return mText;
        }

        public String getTime() {
            return mTime;
        }

        public void setO(String o) {
            this.mO = o;
        }

        public void setText(String text) {
            this.mText = text;
        }

        public void setTime(String time) {
            this.mTime = time;
        }
    }


}

/*
 * Shows the signed-in user's entries stored under "two", owner id, user id as a list, and lets the
 * user open or delete them. onCreate reads the owner id from the host activity and the user id
 * from FirebaseAuth. onCreateView then builds one database query that feeds both a placeholder
 * listener and a FirebaseRecyclerAdapter. Rows open DisplayHistoryActivity through openHistory,
 * and the delete button goes through a confirmation dialog to deleteEntry, which reads a count
 * under "delete" before removing data. The adapter only receives rows between onStart and onStop,
 * and the placeholder listener is removed again in onDestroyView.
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

public class DisplayTwoHistory extends Fragment {

    protected RecyclerView recyclerView;
    protected RelativeLayout placeholderView;
    /**
     * Raw type, created in onCreateView, which runs before onStart, so onStart and onStop call it
     * without a null check.
     */
    protected FirebaseRecyclerAdapter adapter;
    protected LinearLayoutManager layoutManager;
    protected DatabaseReference databaseRef;
    /**
     * Node two/ownerUid/userId; its direct children are the rows, and their keys are reused as
     * path segments under "delete", "favourite", "internal" and in storage.
     */
    protected DatabaseReference query;
    /**
     * Kept in a field so onDestroyView can detach the same listener instance from query.
     */
    protected ValueEventListener queryListener;
    /**
     * Key of the row last confirmed for deletion; set just before deleteEntry is called.
     */
    private String selectedKey;
    private String userId;
    private String ownerUid;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_displaytwo, container, false);
        recyclerView = v.findViewById(R.id.displayTwoRecyclerView);
        recyclerView.setHasFixedSize(false);
        placeholderView = v.findViewById(R.id.twoplaceholderview);
        placeholderView.setVisibility(View.GONE);

        // The third argument, reverseLayout set to true, lays position 0 at the bottom so each
        // later child in query order sits above it; stackFromEnd is set on the same manager as
        // well.
        layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, true);
        layoutManager.setStackFromEnd(true);
        recyclerView.setLayoutManager(layoutManager);

        // Root reference; the child path below is appended to it.
        databaseRef = FirebaseDatabase.getInstance().getReference();

        // ownerUid and userId are only assigned in onCreate(Bundle), so both must hold values
        // before this query is built.
        query = databaseRef
                .child("two")
                .child(ownerUid)
                .child(userId);

        // Listens to the same node as the adapter only to switch the empty-state view; it never
        // changes the list itself.
        queryListener = new ValueEventListener() {
            @Override
            public void onDataChange(com.google.firebase.database.DataSnapshot dataSnapshot) {
                // Hide the placeholder when there is data in the database
                if (dataSnapshot.exists()) {
                    placeholderView.setVisibility(View.GONE);
                }
                // Display to let user know there is no data in the database
                else {
                    placeholderView.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onCancelled(com.google.firebase.database.DatabaseError databaseError) {
                placeholderView.setVisibility(View.GONE);
            }
        };
        // Added once per created view and removed in onDestroyView, so a recreated view does not
        // stack a second listener on the node.
        query.addValueEventListener(queryListener);

        // Each child under query is turned into a Message through its public no-arg constructor
        // and accessors.
        FirebaseRecyclerOptions<Message> options =
                new FirebaseRecyclerOptions.Builder<Message>()
                        .setQuery(query, Message.class)
                        .build();

        // The adapter keeps its own listener on query and maps row positions to child snapshots,
        // which is what getRef(position) reads in the click handlers.
        adapter = new FirebaseRecyclerAdapter<Message, DisplayTwoHistoryViewHolder>(options) {

            @Override
            public DisplayTwoHistoryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_displayhistory, parent, false);
                return new DisplayTwoHistoryViewHolder(view);
            }

            @Override
            protected void onBindViewHolder(DisplayTwoHistoryViewHolder holder, int position, Message message) {
                holder.mTextDate.setText(message.getTime());

                String data = message.getText();

                if (data != null && data.equals("")) {
                    holder.setText("");
                } else {
                    holder.setText(data);
                }

                // Handlers are set on every bind, so a recycled holder replaces the handlers of
                // the row it showed before.
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // NO_POSITION means the row was removed or is mid-update; getRef needs a
                        // valid index, so the click is dropped.
                        if (holder.getAdapterPosition() == RecyclerView.NO_POSITION) return;
                        String key = getRef(holder.getAdapterPosition()).getKey();
                        // The key comes from getRef, while the text is later read from the
                        // holder's view rather than from message.
                        openHistory(key, holder);
                    }
                });

                holder.mDelete.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(DisplayTwoHistory.this.getContext());
                        builder.setPositiveButton(R.string.Delete, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The position is read again when Delete is confirmed, so the key
                                // belongs to whatever row the holder shows at that moment, and a
                                // row removed while the dialog was open is ignored.
                                if (holder.getAdapterPosition() == RecyclerView.NO_POSITION) return;
                                selectedKey = getRef(holder.getAdapterPosition()).getKey();
                                deleteEntry(selectedKey);
                            }
                        });
                        // Cancel does nothing beyond closing the dialog.
                        builder.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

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
        return v;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Runs before onCreateView, which is why the ids set here can be used for the query path;
        // with no signed-in user, userId stays null.
        super.onCreate(savedInstanceState);
        // getActivity() must return a DisplayHistory, otherwise this cast throws
        // ClassCastException.
        ownerUid = ((DisplayHistory) getActivity()).returnOUid();
        FirebaseAuth mAuth = FirebaseAuth.getInstance();
        FirebaseUser user = mAuth.getCurrentUser();
        if(user != null) {
            userId = user.getUid();
        }
    }

    /**
     * Starts DisplayHistoryActivity with a Bundle under the extra "Bundling"; "number" is fixed at
     * "Two" and "Uid" carries the current user's id. The text is read back from the row's TextView
     * and trimmed, so it is what the row shows rather than the raw stored value.
     */
    private void openHistory(String key, DisplayTwoHistoryViewHolder holder){
        String selectedText = holder.mTextView.getText().toString().trim();
        Bundle bundle = new Bundle();
        bundle.putString("Key", key);
        bundle.putString("Text", selectedText);
        bundle.putString("Uid", userId);
        bundle.putString("number", "Two");
        Intent openhistory = new Intent(getContext(), DisplayHistoryActivity.class);
        openhistory.putExtra("Bundling", bundle);
        startActivity(openhistory);
    }

    /**
     * Nothing is written unless a network is connected or connecting; offline the user only sees a
     * toast. The count stored at "delete", userId, key, "number" decides how much is removed.
     */
    private void deleteEntry(final String key){
        // Check if network exist
        ConnectivityManager connMgr = (ConnectivityManager)getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when there is no active network, which is treated as
        // offline.
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        boolean isConnected = networkInfo != null && networkInfo.isConnectedOrConnecting();
        if(isConnected){
            // Every path written below hangs off this one root reference.
            final DatabaseReference ref = FirebaseDatabase.getInstance().getReference();

            // The count is read once; a single-value listener is dropped after its first result.
            ref.child("delete")
                    .child(userId)
                    .child(key)
                    .child("number")
                    .addListenerForSingleValueEvent(new ValueEventListener() {
                        // Each removal and setValue below is sent on its own, without waiting for
                        // the earlier ones, so the writes do not form one atomic update. Both
                        // branches remove the entry and the favourite and set the internal flag;
                        // only the count node and the storage file differ.
                        @Override
                        public void onDataChange(com.google.firebase.database.DataSnapshot dataSnapshot) {
                            // No count left, once the last copy was cleared, is taken as 1.
                            // The count is cast to long, so the node must hold a whole number. A
                            // count of 1 marks the last reference: the entry, its count node and
                            // the favourite are removed, "y" under "internal" is set to "T", and
                            // the stored file goes too. Any other count is lowered by one and the
                            // file is kept; for example 3 is written back as 2.
                            long count = dataSnapshot.getValue() == null ? 1 : (long)dataSnapshot.getValue();
                            // Final data, delete in Two data
                            if(count == 1){
                                // Delete in Two Reference
                                ref.child("two")
                                        .child(ownerUid)
                                        .child(userId)
                                        .child(key)
                                        .removeValue();

                                // Delete in Two Deletions
                                ref.child("delete")
                                        .child(userId)
                                        .child(key)
                                        .removeValue();

                                // Delete in Two Favourite
                                ref.child("favourite")
                                        .child(ownerUid)
                                        .child(key)
                                        .removeValue();

                                // Update("T")
                                ref.child("internal")
                                        .child(ownerUid)
                                        .child(key)
                                        .child("y")
                                        .setValue("T");

                                // Last reference to this entry: delete its file in storage
                                FirebaseStorage.getInstance().getReference().child("Two")
                                        .child(userId)
                                        .child(key)
                                        .delete();
                            }
                            // Other references remain: only decrease the count
                            else {

                                // Delete in Two Reference
                                ref.child("two")
                                        .child(ownerUid)
                                        .child(userId)
                                        .child(key)
                                        .removeValue();

                                // Update Deletions Reference
                                ref.child("delete")
                                        .child(userId)
                                        .child(key)
                                        .child("number")
                                        .setValue(count - 1);

                                // Delete in Two Favourite
                                ref.child("favourite")
                                        .child(ownerUid)
                                        .child(key)
                                        .removeValue();

                                // Update("T")
                                ref.child("internal")
                                        .child(ownerUid)
                                        .child(key)
                                        .child("y")
                                        .setValue("T");
                            }
                        }

                        // A failed or denied read ends here, so nothing is removed or changed and
                        // the user gets no message.
                        @Override
                        public void onCancelled(com.google.firebase.database.DatabaseError databaseError) {

                        }
                    });

        }
        else{
            // Offline, nothing is read or written.
            Toast.makeText(getContext(), "No network connection.", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Stops the adapter's database listener while the fragment is not visible; startListening
        // in onStart loads the rows again.
        adapter.stopListening();
    }

    @Override
    public void onStart(){
        super.onStart();
        adapter.startListening();
    }

    @Override
    public void onDestroyView() {
        // Set by every onCreateView, so this is only null if no view was created.
        if (queryListener != null) {
            // Remove value event listener
            query.removeEventListener(queryListener);
        }

        super.onDestroyView();
    }

    @Keep
    public static class DisplayTwoHistoryViewHolder extends RecyclerView.ViewHolder {
        public TextView mTextView;
        public ImageButton mDelete;
        public TextView mTextDate;

        public DisplayTwoHistoryViewHolder(View itemView) {
            super(itemView);
            mTextView = itemView.findViewById(R.id.displayhistoryText);
            mDelete = itemView.findViewById(R.id.displayhistorydelete);
            mTextDate = itemView.findViewById(R.id.layoutdisplayhistorydate);
        }

        public void setText(String text) {
            mTextView.setText(text);
        }
    }

    @Keep
    public static class Message {
        public String mText;
        public String mTime;

        public Message() {
            // Default constructor required for calls to DataSnapshot.getValue(Message.class)
        }

        public Message(String data, String time){
            this.mText = data;
            this.mTime = time;
        }

        public String getText(){
            return this.mText;
        }

        public String getTime() { return this.mTime; }

        public void setText(String data) {
            this.mText = data;
        }

        public void setTime(String time) { this.mTime = time; }
    }

}

/*
 * Shows the entries stored under three/otherUid/userUid in the realtime database as a live list,
 * with a placeholder view when that node is empty. onCreate takes otherUid from the host activity
 * and userUid from the signed-in user, and onCreateView uses both to build the query, an emptiness
 * listener and a FirebaseRecyclerAdapter that maps each child to a Message. onStart and onStop
 * turn the adapter's updates on and off, and onDestroyView detaches the emptiness listener.
 * Tapping a row opens DisplayHistoryActivity with that row's key. Its delete button asks for
 * confirmation and then runs a counted delete, which needs a network connection.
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

/**
 * The fields are filled in onCreate and onCreateView, and the lifecycle methods below rely on that
 * order. Because onStart and onStop use adapter, the view must be created before either runs.
 */
public class DisplayThreeHistory extends Fragment {

    // View
    protected RecyclerView recyclerView;
    /**
     * Hidden until the emptiness listener reports. It is shown only when the history node has no
     * data.
     */
    protected RelativeLayout placeholderView;

    // History Reference
    protected DatabaseReference historyQuery;
    /**
     * Built in onCreateView over historyQuery. startListening and stopListening in onStart and
     * onStop decide when it receives updates.
     */
    protected FirebaseRecyclerAdapter adapter;
    protected DatabaseReference databaseRef;

    // Layout
    protected LinearLayoutManager layoutManager;

    // Listener
    protected ValueEventListener emptyListener;

    // variables
    private String otherUid;
    /**
     * Set in onCreate only when a user is signed in, and null otherwise. It is part of every path
     * this fragment builds.
     */
    private String userUid;
    /**
     * Holds the key of the most recently confirmed delete. Each confirmation overwrites it.
     */
    private String pendingDeleteKey;


    // function
    private void openThreeDetail(final String key, DisplayThreeHistoryViewHolder holder) {

        // The bundle goes inside the extra named "Bundling", so the receiving activity has to read
        // that extra first. "Uid" carries the current user's id, and "number" holds the literal
        // "Three".
        final Bundle bundle = new Bundle();
        bundle.putString("Key", key);
        // The text is read from the row's TextView and trimmed, not taken from the model, so it
        // matches what the user saw.
        bundle.putString("Text", holder.mTextView.getText().toString().trim());
        bundle.putString("Uid", userUid);
        bundle.putString("number", "Three");

        Intent bundleIntent = new Intent(getContext(), DisplayHistoryActivity.class);
        bundleIntent.putExtra("Bundling", bundle);
        startActivity(bundleIntent);
    }

    /**
     * Checks connectivity before touching anything. When offline, it only shows a toast, and no
     * database or storage data changes.
     */
    private void deleteThreeEntry(final String key){

        ConnectivityManager cm = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        boolean isConnected = activeNetwork != null &&
                activeNetwork.isConnectedOrConnecting();

        if(isConnected){

            // Every write below starts from the root reference, so the full paths are spelled out
            // in each call.
            final DatabaseReference ref = FirebaseDatabase.getInstance().getReference();

            // The count under delete/userUid/key/number decides how much is removed, so it is read
            // before any record is touched.
            // No count left, once the last copy was cleared, is taken as 1.
            ref.child("delete").child(userUid).child(key).child("number").addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(com.google.firebase.database.DataSnapshot dataSnapshot) {
                    // The database returns whole numbers as Long, so a stored 3 becomes value 3
                    // and takes the else branch, which writes 2.
                    long value = dataSnapshot.getValue() == null ? 1 : (Long)dataSnapshot.getValue();
                    // At 1, this is the last reference, so the record, the counter node, the
                    // favourite and the stored file under Three/userUid/key all go. Above 1, the
                    // file and counter node stay and the count drops by one, e.g. 2 becomes 1. The
                    // next delete then takes this branch.
                    if(value == 1){
                        // clean up Three table record
                        ref.child("three").child(otherUid).child(userUid).child(key).removeValue();
                        //clean up delete list
                        ref.child("delete").child(userUid).child(key).removeValue();
                        // clean up favourite associated with the puzzle
                        ref.child("favourite").child(otherUid).child(key).removeValue();
                        // mark the other user's internal entry
                        ref.child("internal").child(otherUid).child(key).child("y").setValue("T");

                        // delete the stored file
                        FirebaseStorage.getInstance().getReference().child("Three").child(userUid).child(key).delete();

                    }else{
                        // clean up Three table record
                        ref.child("three").child(otherUid).child(userUid).child(key).removeValue();
                        // reduce Number by 1
                        ref.child("delete").child(userUid).child(key).child("number").setValue(value-1);
                        // clean up favourite associated with the puzzle
                        ref.child("favourite").child(otherUid).child(key).removeValue();
                        // mark the other user's internal entry
                        ref.child("internal").child(otherUid).child(key).child("y").setValue("T");
                    }

                }

                // A failed or denied read is ignored. Nothing is removed and the user gets no
                // message.
                @Override
                public void onCancelled(com.google.firebase.database.DatabaseError databaseError) {

                }
            });


        }else{

            Toast.makeText(getContext(), "No network connection.", Toast.LENGTH_SHORT).show();

        }



    }

    @Keep
    public static class Message {

        public String mText;
        public String mTime;

        public Message() {
            // Default constructor required for calls to DataSnapshot.getValue(Message.class)
        }

        public Message(String text, String time) {
            this.mText = text;
            this.mTime = time;
        }

        public String getText(){

            return mText;
        }

        public String getTime(){

            return mTime;
        }

        public void setText(String text){

            mText = text;
        }

        public void setTime(String time){

            mTime = time;
        }
    }

    /**
     * All three views are looked up once per holder in layout_displayhistory. That layout must
     * contain these ids, or the fields are null when binding.
     */
    @Keep
    public static class DisplayThreeHistoryViewHolder extends RecyclerView.ViewHolder {

        public ImageButton mDelete;
        public TextView mTextView;
        public TextView mTextDate;


        /**
         * Called only from createHolder below, once for each inflated row.
         */
        public DisplayThreeHistoryViewHolder(View itemView) {

            super(itemView);

            mTextView = (TextView) itemView.findViewById(R.id.displayhistoryText);
            mDelete = (ImageButton) itemView.findViewById(R.id.displayhistorydelete);
            mTextDate = (TextView) itemView.findViewById(R.id.layoutdisplayhistorydate);
        }

        public void setText(String msg){

            mTextView.setText(msg);

        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        final View rootView = inflater.inflate(R.layout.fragment_displaythree, container, false);

        //Set up recycleView
        recyclerView = (RecyclerView) rootView.findViewById(R.id.displayThreeRecyclerView);
        recyclerView.setHasFixedSize(false);
        //Place holder
        placeholderView = (RelativeLayout) rootView.findViewById(R.id.threeplaceholderview);
        // Starts hidden so the placeholder does not show before the first database result arrives.
        placeholderView.setVisibility(View.GONE);

        // Layout manager is set to reverse order. It starts from bottom.
        layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, true);
        layoutManager.setStackFromEnd(true);
        recyclerView.setLayoutManager(layoutManager);

        // set up databaseRef
        databaseRef = FirebaseDatabase.getInstance().getReference();
        // deleteThreeEntry removes children of this same node, so a confirmed delete also drops
        // the row from the list through the adapter.
        historyQuery = databaseRef.child("three").child(otherUid).child(userUid);

        // PlaceHolder
        emptyListener = new ValueEventListener() {
            @Override
            public void onDataChange(com.google.firebase.database.DataSnapshot dataSnapshot) {

                // A node with no children does not exist, so an empty history shows the
                // placeholder.
                if(dataSnapshot.exists()){
                    placeholderView.setVisibility(View.GONE);
                }else{
                    placeholderView.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onCancelled(com.google.firebase.database.DatabaseError databaseError) {
                // On a cancelled read, for example one refused by database rules, the placeholder
                // stays hidden rather than suggesting the history is empty.
                placeholderView.setVisibility(View.GONE);
            }
        };
        // This same listener object is removed again in onDestroyView(), so the field must keep the
        // instance that was added here.
        historyQuery.addValueEventListener(emptyListener);

        // Set up Firebase adapter
        FirebaseRecyclerOptions<Message> options =
                new FirebaseRecyclerOptions.Builder<Message>()
                        .setQuery(historyQuery, Message.class)
                        .build();



        // Instantiate Firebase adapter
        adapter = new FirebaseRecyclerAdapter<Message, DisplayThreeHistoryViewHolder>(options) {
            // Inflates one row per call. The parent is passed so layout parameters apply, but the
            // row is not attached yet.
            public DisplayThreeHistoryViewHolder createHolder(ViewGroup parent, int viewType) {
                View view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.layout_displayhistory, parent, false);
                return new DisplayThreeHistoryViewHolder(view);
            }



            // Runs on every bind, so recycled holders get fresh listeners that close over the
            // current holder.
            protected void bindItem(final DisplayThreeHistoryViewHolder holder, int position, Message model ) {

                // The time is shown as stored. A null time leaves the date view empty.
                holder.mTextDate.setText(model.getTime());
                String text = model.getText();
                if( text != null && text.equals("") ){
                    holder.setText("");
                }else{
                    holder.setText(text);
                }


                // Set click Listener to each card.
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // A holder that is being removed has no adapter position. Reading the
                        // position at click time, not the bound position, keeps the key right
                        // after the list changes.
                        if (holder.getAdapterPosition() == RecyclerView.NO_POSITION) return;
                        // getRef gives the child reference at that position, and its key
                        // identifies the entry in every path used by deleteThreeEntry.
                        String key = getRef(holder.getAdapterPosition()).getKey();
                        openThreeDetail(key, holder);
                    }
                });

                holder.mDelete.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {


                        // Use Builder pattern for AlertDialog.
                        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(DisplayThreeHistory.this.getContext());

                        // Add the buttons
                        builder.setPositiveButton(R.string.Delete, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // User clicked OK button
                                if (holder.getAdapterPosition() == RecyclerView.NO_POSITION) return;
                                // The position is read again at confirmation, because rows may
                                // have shifted or been removed while the dialog was open.
                                pendingDeleteKey =  getRef(holder.getAdapterPosition()).getKey();
                                deleteThreeEntry(pendingDeleteKey);
                            }
                        });
                        builder.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // User cancelled the dialog
                            }
                        });
                        // The dialog only offers Delete and Cancel. Cancel closes it without
                        // touching any data.
                        builder.setMessage(R.string.deleteimage);

                        android.support.v7.app.AlertDialog dialog = builder.create();
                        dialog.show();

                    }
                });

            }

            // The adapter calls this for each visible row with the deserialized Message. It only
            // forwards to bindItem.
            @Override
            protected void onBindViewHolder(DisplayThreeHistoryViewHolder holder, int position, Message model) {
                bindItem(holder, position, model);
            }

            @Override
            public DisplayThreeHistoryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                // Forwards to createHolder, so every row uses layout_displayhistory.
                return createHolder(parent, viewType);
            }
        };

        recyclerView.setAdapter(adapter);

        return rootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        // The host activity must be a DisplayHistory, otherwise this cast throws. otherUid must be
        // known before onCreateView builds the query path.
        otherUid = ((DisplayHistory) getActivity()).returnOUid();

        FirebaseAuth auth = FirebaseAuth.getInstance();
        FirebaseUser user = auth.getCurrentUser();
        // With no signed-in user, userUid stays null and the query path cannot be built.
        if( user != null){
            userUid = user.getUid();
        }

    }

    @Override
    public void onStop() {
        super.onStop();
        // Pairs with startListening in onStart(). The adapter receives updates only between the two
        // calls.
        adapter.stopListening();
    }

    @Override
    public void onDestroyView() {


        if(emptyListener != null){
            // Without this removal, the listener keeps firing after the view is gone and would
            // change a placeholder that is no longer shown.
            historyQuery.removeEventListener(emptyListener);
        }

        super.onDestroyView();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Pairs with stopListening in onStop. The list fills again from the current database state
        // each time the fragment starts.
        adapter.startListening();
    }
}

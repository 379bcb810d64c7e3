/*
 * Shows the entries under one/<currentUid>/<ownerUid> from the Realtime Database in a RecyclerView
 * filled from the bottom, with a placeholder when the node is empty. onCreate fills both ids from
 * the host activity and the signed-in user, and onCreateView builds the query from them, so
 * onCreate must run first. A value listener on the same query trims the list: from 50 children on,
 * it removes the first five in snapshot order and hands each key to deleteEntry, which clears
 * local image files, the matching row in a per-user SQLite table, and the shared delete counter.
 * Tapping a row sets its "o" child to "ff" and opens DisplayOneActivity with the key, text, owner
 * id and time.
 */
package layout;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Bundle;
import android.support.annotation.Keep;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.firebase.ui.database.FirebaseRecyclerAdapter;
import com.firebase.ui.database.FirebaseRecyclerOptions;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.norvinex.snapshot.DisplayActivity;
import com.norvinex.snapshot.DisplayOneActivity;
import com.norvinex.snapshot.R;

import java.io.File;

public class DisplayOneFragment extends Fragment  {

    /**
     * Built in onCreate and closed in onDestroy; only deleteEntry opens the database through it.
     */
    private DatabaseHelper dbHelper;
    protected RecyclerView recyclerView;
    protected FirebaseRecyclerAdapter adapter;
    protected LinearLayoutManager layoutManager;
    protected DatabaseReference databaseRef;
    protected DatabaseReference query;
    /**
     * currentUid stays null when no user is signed in; both ids are used in Firebase paths and
     * currentUid is also part of the SQLite table name.
     */
    private String currentUid, ownerUid;
    protected ValueEventListener listener;
    protected RelativeLayout placeholderView;
    /**
     * Kept from onCreate(Bundle) so deleteEntry can reach the files directory when called from the
     * listener.
     */
    private android.content.Context context;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // getActivity() must return a DisplayActivity here, since returnOUid is reached through
        // that cast.
        ownerUid = ((DisplayActivity) getActivity()).returnOUid();
        FirebaseUser currentUser = FirebaseAuth.getInstance().getCurrentUser();
        if (currentUser != null) {
            currentUid = currentUser.getUid();
        }
        context = getContext();
        // The helper is created after currentUid is assigned because its SQL strings concatenate
        // currentUid in field initializers, which run when the helper is constructed.
        dbHelper = new DatabaseHelper(getContext());
    }


    /**
     * Keeps one table per user in FeedReader.db, named "four" followed by the uid, with a puzzle
     * text column and sixteen integer columns that default to 0.
     */
    private class DatabaseHelper extends SQLiteOpenHelper {
        /**
         * The uid is copied into these strings once, at construction, so a later change to
         * currentUid does not change which table the helper touches.
         */
        private final String createTableSql = "CREATE TABLE four" + currentUid +
                "( _id INTEGER PRIMARY KEY AUTOINCREMENT, puzzle TEXT NOT NULL, one INTEGER DEFAULT 0, two INTEGER DEFAULT 0, three INTEGER DEFAULT 0, four INTEGER DEFAULT 0, five INTEGER DEFAULT 0, six INTEGER DEFAULT 0, seven INTEGER DEFAULT 0, eight INTEGER DEFAULT 0, " +
                "nine INTEGER DEFAULT 0, ten INTEGER DEFAULT 0, eleven INTEGER DEFAULT 0, twelve INTEGER DEFAULT 0," +
                "thirteen INTEGER DEFAULT 0, fourteen INTEGER DEFAULT 0, fifthteen INTEGER DEFAULT 0, sixteen INTEGER DEFAULT 0);";
        private final String createTableIfNotExistsSql = "CREATE TABLE IF NOT EXISTS four" + currentUid +
                "( _id INTEGER PRIMARY KEY AUTOINCREMENT, puzzle TEXT NOT NULL, one INTEGER DEFAULT 0, two INTEGER DEFAULT 0, three INTEGER DEFAULT 0, four INTEGER DEFAULT 0, five INTEGER DEFAULT 0, six INTEGER DEFAULT 0, seven INTEGER DEFAULT 0, eight INTEGER DEFAULT 0, " +
                "nine INTEGER DEFAULT 0, ten INTEGER DEFAULT 0, eleven INTEGER DEFAULT 0, twelve INTEGER DEFAULT 0, thirteen INTEGER DEFAULT 0, fourteen INTEGER DEFAULT 0, fifthteen INTEGER DEFAULT 0, sixteen INTEGER DEFAULT 0);";
        private final String dropTableSql = "DROP TABLE IF EXISTS four" + currentUid;


        public DatabaseHelper(android.content.Context context) {
            // Version 1; a file on disk with another version routes through onUpgrade or
            // onDowngrade instead of onCreate.
            super(context, "FeedReader.db", null, 1);
        }

        public void onCreate(SQLiteDatabase db) {
            // Runs only when the database file is first created, so at that point only the user
            // signed in then gets a table.
            db.execSQL(createTableSql);
        }

        /**
         * A user who signs in after the file was created gets the table here, on every open.
         */
        public void onOpen(SQLiteDatabase db) {
            db.execSQL(createTableIfNotExistsSql);
        }

        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Drops only the current user's table and recreates it empty, so its rows are lost;
            // other users' tables are left as they are.
            db.execSQL(dropTableSql);
            onCreate(db);
        }

        public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // A downgrade is handled exactly like an upgrade: drop and recreate.
            onUpgrade(db, oldVersion, newVersion);

        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_displayone, container, false);
        //get recycler view
        recyclerView = (RecyclerView) rootView.findViewById(R.id.displayOneRecyclerView);
        recyclerView.setHasFixedSize(false);

        placeholderView = (RelativeLayout) rootView.findViewById(R.id.oneplaceholderview);
        placeholderView.setVisibility(View.GONE);

        // With reverseLayout true, adapter position 0 sits at the bottom, and setStackFromEnd
        // makes a short list fill from the bottom edge.
        layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, true);
        layoutManager.setStackFromEnd(true);
        recyclerView.setLayoutManager(layoutManager);

        databaseRef = FirebaseDatabase.getInstance().getReference();
        // The current user's id comes before the owner's here, the same order used by the click
        // write and the removals in deleteEntry.
        query = databaseRef.child("one").child(currentUid).child(ownerUid);

        listener = new ValueEventListener() {
            @Override
            public void onDataChange(com.google.firebase.database.DataSnapshot dataSnapshot) {
                if (dataSnapshot.exists()) {
                    placeholderView.setVisibility(View.GONE);
                    // once 50 entries are reached, remove the first five
                    int i = 0;
                    // The count is taken from this snapshot; for example, a snapshot with 50
                    // children issues five removals, taking the node toward 45.
                    if ((int)dataSnapshot.getChildrenCount() >= 50){
                        for (com.google.firebase.database.DataSnapshot message: dataSnapshot.getChildren()) {
                            query.child(message.getKey()).removeValue();
                            // Each trimmed key also goes through deleteEntry, so its local files,
                            // SQLite row, counter and favourite entry are cleaned up with it.
                            deleteEntry(message.getKey());
                            i++;
                            // With at least 50 children the loop always reaches five and stops
                            // there.
                            if (i == 5){
                                break;
                            }
                        }
                    }
                } else {
                    placeholderView.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onCancelled(com.google.firebase.database.DatabaseError databaseError) {
                placeholderView.setVisibility(View.GONE);
            }
        };
        query.addValueEventListener(listener);

        FirebaseRecyclerOptions options = new FirebaseRecyclerOptions.Builder<Message>()
                .setQuery(query, Message.class).build();
        // The adapter is a raw type, so onBindViewHolder receives the model as Object and casts it
        // to Message.
        adapter = new FirebaseRecyclerAdapter(options) {

            @Override
            public DisplayOneFragmentViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                return createItemHolder(parent, viewType);
            }

            public DisplayOneFragmentViewHolder createItemHolder(ViewGroup parent, int type) {
                View view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.layout_display, parent, false);
                return new DisplayOneFragmentViewHolder(view);
            }

            protected void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position, Object model) {
                bindItem((DisplayOneFragmentViewHolder) viewHolder, position, (Message) model);
            }

            protected void bindItem(final DisplayOneFragmentViewHolder holder, int position, Message model) {
                holder.mTextDate.setText(model.getTime());
                // The indicator appears only when a time is present and o is exactly "n";
                // "n".equals(...) also keeps a null o from throwing.
                if (model.getTime() != null && "n".equals(model.getO())){
                    holder.mIndicator.setText(R.string.indicator);
                }else {
                    holder.mIndicator.setText("");
                }

                String text = model.getText();
                if (text != null && text.equals("")) {
                    holder.setText("");
                } else {
                    holder.setText(text);
                }

                //open new activity
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // A row that is being removed or not yet laid out has no adapter position,
                        // so the click is dropped rather than looking up a wrong key.
                        if (holder.getAdapterPosition() == RecyclerView.NO_POSITION) return;
                        String key = getRef(holder.getAdapterPosition()).getKey();
                        // Writing "ff" to o makes the indicator check fail on the next bind, since
                        // the adapter listens to this same query.
                        databaseRef.child("one").child(currentUid).child(ownerUid).child(key).child("o").setValue("ff");
                        openOneDetail(key,holder);
                    }
                });

            }
        };
        recyclerView.setAdapter(adapter);
        return rootView;
    }


    @Keep
    public static class DisplayOneFragmentViewHolder extends RecyclerView.ViewHolder {

        public TextView mTextView;
        public TextView mTextDate;
        public TextView mIndicator;

        public DisplayOneFragmentViewHolder(View view) {
            super(view);
            mTextView = view.findViewById(R.id.displayText);
            mTextDate = view.findViewById(R.id.layoutdisplaydate);
            mIndicator = view.findViewById(R.id.displayindicator);
        }

        public void setText(String text) {
            mTextView.setText(text);
        }


    }

    /**
     * The text is read back from the bound view and trimmed, so both branches put the same trimmed
     * string; the time comes from the date view the same way.
     */
    private void openOneDetail(String key, DisplayOneFragmentViewHolder holder){
        Bundle bundle = new Bundle();
        bundle.putString("Key",key);
        if (!holder.mTextView.getText().toString().trim().isEmpty() ){
            String text = holder.mTextView.getText().toString().trim();
            String finalText = text.trim();
            bundle.putString("Text",finalText);
        }else{
            bundle.putString("Text",holder.mTextView.getText().toString().trim());
        }
        // The detail screen receives the owner's id under "Uid", not the current user's.
        bundle.putString("Uid",ownerUid);
        bundle.putString("Time", holder.mTextDate.getText().toString().trim());

        Intent intent = new Intent(getContext(), DisplayOneActivity.class);
        // The activity has to read the values from the nested bundle stored under "Bundling".
        intent.putExtra("Bundling",bundle);
        startActivity(intent);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Pairs with startListening in onStart(), so the adapter only listens between the two
        // calls.
        adapter.stopListening();
    }

    @Override
    public void onDestroyView() {
        if (listener != null) {
            // query is set in the same onCreateView(...) call as listener, so it is non-null
            // whenever listener is.
            query.removeEventListener(listener);
        }
        super.onDestroyView();
    }

    // The helper keeps its database open once a trim has used it.
    @Override
    public void onDestroy() {
        dbHelper.close();
        super.onDestroy();
    }

    @Override
    public void onStart() {
        super.onStart();
        adapter.startListening();
    }

    /**
     * Removes up to two local files for the key, image/<key> and image/<key>.jpeg under the app's
     * files directory, each only if it exists.
     */
    private void deleteEntry(String key){
        File file;
        File dir = new File(context.getFilesDir(), "image");
        file = new File(dir, key);
        if (file.exists()){
            file.delete();
        }

        file = new File(dir, key+".jpeg");
        if (file.exists()){
            file.delete();
        }
        //delete from db
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // The puzzle column holds the key itself, so only that exact row matches.
        String selection = "puzzle" + " = ?";
        String[] selectionArgs = {key};
        try{
            // Any exception from the SQLite delete is caught and printed, so the Firebase cleanup
            // below still runs.
            db.delete("four" + currentUid, selection, selectionArgs);
        }catch(Exception e){
            e.printStackTrace();
        }


        //delete messages from db
        DatabaseReference ref = FirebaseDatabase.getInstance().getReference();
        // The counter lives under delete/<ownerUid>/<key>, keyed by the owner, and is read once
        // with a single-value listener rather than followed.
        ref.child("delete").child(ownerUid).child(key).child("number").addListenerForSingleValueEvent(new ValueEventListener(){
            @Override
            public void onCancelled(com.google.firebase.database.DatabaseError databaseError) {
            }
            // The stored number must be a whole number; Firebase returns whole numbers as Long,
            // which the cast to long relies on. No number left, once the last copy was cleared,
            // is taken as 1.
            @Override
            public void onDataChange(com.google.firebase.database.DataSnapshot dataSnapshot) {
                // save the data to a local variable and do the arithmetic
                long value = dataSnapshot.getValue() == null ? 1 : (long) dataSnapshot.getValue();

                // A count of 1 means the last reference: the delete node is removed and the
                // FirebaseStorage.getInstance() chain runs under One/ownerUid/key. Otherwise the
                // count drops by one, e.g. 2 becomes 1.
                if (value == 1){
                    // Stored files for the entry sit under One/<ownerUid>/<key> and are deleted
                    // only with the last reference.
                    FirebaseStorage.getInstance().getReference().child("One").child(ownerUid).child(key).delete();
                    ref.child("one").child(currentUid).child(ownerUid).child(key).removeValue();
                    ref.child("delete").child(ownerUid).child(key).removeValue();
                    ref.child("favourite").child(currentUid).child(key).removeValue();
                } else{
                    ref.child("one").child(currentUid).child(ownerUid).child(key).removeValue();
                    // The counter is decremented by writing the value read earlier, so two deletes
                    // of the same key read close together can both write the same result.
                    ref.child("delete").child(ownerUid).child(key).child("number").setValue(value-1);
                    ref.child("favourite").child(currentUid).child(key).removeValue();
                }
            }
        });
    }

    /**
     * Firebase fills this class through the no-argument constructor and setters; the getter getO
     * maps to the child named o, which a click sets to "ff".
     */
    @Keep
    public static class Message{
        public String mText;
        public String mTime;
        public String mO;

        public Message() {

        }

        public Message(String Text, String Time, String O) {
            mText = Text;
            mTime= Time;
            mO = O;
        }
        public String getO(){ return mO;}
        public String getText() { return mText; }
        public String getTime(){ return mTime; }
        public void setO(String o){ this.mO = o; }
        public void setText(String text) { this.mText = text; }
        public void setTime(String Time){ this.mTime = Time; }

    }

}

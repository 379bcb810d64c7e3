/*
 * Lists items stored under mix/<signed-in uid>/<viewed uid>, keeps the list live through a
 * Firebase adapter, and opens DisplayMixActivity when a row is tapped. A separate value listener
 * on the same path shows a placeholder when the path is empty. Once the path holds 50 or more
 * entries, that listener deletes five of them, and each deletion also clears local image files, a
 * row in a per-user SQLite table and remote nodes governed by a counter under delete/. onCreate
 * must run before onCreateView because it sets both uids and the SQLite helper. onStart and onStop
 * bracket the adapter's listening.
 */
package layout;

import android.content.Context;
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
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.storage.FirebaseStorage;
import com.norvinex.snapshot.DisplayActivity;
import com.norvinex.snapshot.DisplayMixActivity;
import com.norvinex.snapshot.R;

import java.io.File;

public class DisplayMixFragment extends Fragment {

    /**
     * Kept in a field so onDestroyView can detach this same instance.
     */
    protected ValueEventListener valueListener;
    protected FirebaseRecyclerAdapter adapter;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    protected RelativeLayout placeholderView;

    protected DatabaseReference rootRef;
    protected DatabaseReference mixRef;

    /**
     * viewedUid is the other user whose items are listed and currentUid is the signed-in user;
     * together they form the database path, and currentUid also names the SQLite table.
     */
    private String viewedUid;
    private String currentUid;
    private Context appContext;

    private DatabaseHelper dbHelper;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_displaymix, container, false);

        recyclerView = (RecyclerView)rootView.findViewById(R.id.displayMixRecyclerView);
        recyclerView.setHasFixedSize(false);

        placeholderView = (RelativeLayout)rootView.findViewById(R.id.mixplaceholderview);
        placeholderView.setVisibility(View.GONE);

        // With reverse layout the first child in key order sits at the bottom and later children
        // stack above it.
        layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, true);
        layoutManager.setStackFromEnd(true);
        recyclerView.setLayoutManager(layoutManager);



        rootRef = FirebaseDatabase.getInstance().getReference();

        // currentUid and viewedUid are assigned in onCreate(Bundle); currentUid stays null when no
        // user is signed in.
        mixRef = rootRef
                .child("mix")
                .child(currentUid)
                .child(viewedUid);


        valueListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot.exists()){
                    placeholderView.setVisibility(View.GONE);

                    int num = (int) dataSnapshot.getChildrenCount();

                    // At 50 entries or more, for example 52, the loop removes the first five
                    // children in the snapshot's order and leaves 47; each removed entry also goes
                    // through deleteEntry for its local and remote data.
                    if (num>= 50){

                        // Trim the oldest five entries once the limit is reached
                        int deleted = 0;

                        for (DataSnapshot child : dataSnapshot.getChildren()) {

                            mixRef.child(child.getKey()).removeValue();

                            deleteEntry(child.getKey());

                            deleted++;

                            if (deleted == 5) {

                                break;

                            }

                        }
                    }

                }else {

                    placeholderView.setVisibility(View.VISIBLE);

                }
            }
            @Override
            public void onCancelled(DatabaseError databaseError) {

                // A cancelled read hides the placeholder, so a failed read is not shown as an
                // empty list.
                placeholderView.setVisibility(View.GONE);

            }
        };

        // This listener stays attached until onDestroyView, independent of the adapter's start and
        // stop.
        mixRef.addValueEventListener(valueListener);

        // The adapter reads the same path, ordered by key, and maps each child to mMessage.
        FirebaseRecyclerOptions<mMessage> options =
                new FirebaseRecyclerOptions.Builder<mMessage>()
                        .setQuery(mixRef, mMessage.class)
                        .build();

        adapter = new FirebaseRecyclerAdapter<mMessage, DisplayMixFragmentViewHolder>(options) {
            @Override
            public DisplayMixFragmentViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                View view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.layout_display, parent, false);

                return new DisplayMixFragmentViewHolder(view);
            }


            @Override
            protected void onBindViewHolder(final DisplayMixFragmentViewHolder viewHolder, int position, mMessage model) {

                viewHolder.mTextDate.setText(model.getTime());

                // The indicator shows only when the item has a time and its o flag is exactly "n";
                // any other value, including the "ff" written on tap, clears it, which matters
                // because holders are reused.
                if (model.getTime() != null && "n".equals(model.getO())){

                    viewHolder.mIndicator.setText(R.string.indicator);

                }else {

                    viewHolder.mIndicator.setText("");

                }

                String text = model.getText();

                if (text != null && text.equals("") ){

                    viewHolder.setText("");

                }else {

                    viewHolder.setText(text);
                }

                viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        // A holder that is being removed or rebound has no adapter position, so
                        // the tap is ignored instead of reading a wrong key.
                        if (viewHolder.getAdapterPosition() == RecyclerView.NO_POSITION) return;
                        final String key = getRef(viewHolder.getAdapterPosition()).getKey();

                        // Marks the item as opened by writing "ff" to its o child; the live
                        // adapter then rebinds the row and the indicator disappears.
                        rootRef
                                .child("mix")
                                .child(currentUid)
                                .child(viewedUid)
                                .child(key)
                                .child("o")
                                .setValue("ff");

                        // openMix reads the text and date back from this row's views, not from the
                        // model.
                        openMix(key,viewHolder);
                    }
                });

            }

        };

        recyclerView.setAdapter(adapter);

        return rootView;

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Requires the hosting activity to be DisplayActivity, because the cast fails for any
        // other host.
        viewedUid = ((DisplayActivity)getActivity()).returnOUid();

        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();

        if (user != null){
            currentUid =user.getUid();
        }

        appContext = getContext();

        // Created after currentUid is set because the helper builds its table-name SQL from
        // currentUid when it is constructed.
        dbHelper = new DatabaseHelper(getContext());

    }

    @Override
    public void onStop() {
        super.onStop();


        // Paired with startListening in onStart(); the adapter receives data only between the two
        // calls.
        adapter.stopListening();

    }

    @Override
    public void onDestroyView() {
        if (valueListener !=null){
            // Detaching here stops the listener from firing after the view, and the placeholder it
            // updates, are gone.
            mixRef.removeEventListener(valueListener);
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
     * Holds one row's three text views, found once when the row is inflated; setText writes only
     * the main text view.
     */
    @Keep
    public static class DisplayMixFragmentViewHolder extends RecyclerView.ViewHolder{

        public TextView mTextView;
        public TextView mTextDate;
        public TextView mIndicator;

        public DisplayMixFragmentViewHolder(View itemView) {
            super(itemView);

            mTextView = (TextView) itemView.findViewById(R.id.displayText);
            mTextDate = (TextView) itemView.findViewById(R.id.layoutdisplaydate);
            mIndicator = (TextView) itemView.findViewById(R.id.displayindicator);

        }

        public void setText(String text) {

            mTextView.setText(text);

        }

    }

    /**
     * The no-argument constructor lets the database client build instances by reflection; getText,
     * getTime and getO read the text, time and o children.
     */
    @Keep
    public static class mMessage{

        public String mText;
        public String mTime;
        public String mO;

        public mMessage() {
        }

        public mMessage(String text, String time, String o) {

            this.mText = text;
            this.mTime = time;
            this.mO = o;

        }

        public String getText() {
            return mText;
        }

        public void setText(String text) {
            this.mText = text;
        }

        public String getTime() {
            return mTime;
        }

        public void setTime(String time) {
            this.mTime = time;
        }

        public String getO() {
            return mO;
        }

        public void setO(String o) {
            this.mO = o;
        }

    }

    /**
     * SQLite helper over FeedReader.db at version 1. Its table is named three followed by the
     * signed-in uid, so each user gets a separate table in the same file, and each row holds a
     * puzzle key and nine integer columns defaulting to 0.
     */
    private class DatabaseHelper extends SQLiteOpenHelper {

        /**
         * Built from currentUid when the helper is constructed, so later changes to currentUid do
         * not change the table name.
         */
        private final String createTableSql = "CREATE TABLE three"+currentUid+"( _id INTEGER PRIMARY KEY AUTOINCREMENT, puzzle TEXT NOT NULL, one INTEGER DEFAULT 0, two INTEGER DEFAULT 0, three INTEGER DEFAULT 0, four INTEGER DEFAULT 0, five INTEGER DEFAULT 0, six INTEGER DEFAULT 0, seven INTEGER DEFAULT 0, eight INTEGER DEFAULT 0, nine INTEGER DEFAULT 0);";
        private final String createTableIfNotExistsSql = "CREATE TABLE IF NOT EXISTS three"+currentUid+"( _id INTEGER PRIMARY KEY AUTOINCREMENT, puzzle TEXT NOT NULL, one INTEGER DEFAULT 0, two INTEGER DEFAULT 0, three INTEGER DEFAULT 0, four INTEGER DEFAULT 0, five INTEGER DEFAULT 0, six INTEGER DEFAULT 0, seven INTEGER DEFAULT 0, eight INTEGER DEFAULT 0, nine INTEGER DEFAULT 0);";
        private final String dropTableSql = "DROP TABLE IF EXISTS three"+currentUid;

        DatabaseHelper(Context context) {
            super(context, "FeedReader.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // Create table
            db.execSQL(createTableSql);
        }

        // onCreate runs for a new file only; a user who signs in later gets the table here.
        @Override
        public void onOpen(SQLiteDatabase db) {
            db.execSQL(createTableIfNotExistsSql);
        }

        @Override
        public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // A downgrade is handled like an upgrade: the table is dropped and recreated empty, so
            // its rows are lost.
            onUpgrade(db, oldVersion, newVersion);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Drop table and recreate
            db.execSQL(dropTableSql);
            onCreate(db);
        }
    }

    /**
     * Packs the tapped item for DisplayMixActivity under the extra "Bundling": its key, the
     * trimmed date and text shown in the row, and viewedUid.
     */
    private void openMix(String key, DisplayMixFragmentViewHolder viewHolder){
        Bundle mixBundle = new Bundle();

        mixBundle.putString("Key", key);

        final TextView textView = viewHolder.mTextView;

        final TextView textDate = viewHolder.mTextDate;

        String text = textView.getText().toString().trim();

        mixBundle.putString("Time", textDate.getText().toString().trim());
        mixBundle.putString("Text", text);
        mixBundle.putString("Uid", viewedUid);


        Intent intent = new Intent(getContext(), DisplayMixActivity.class);
        intent.putExtra("Bundling", mixBundle);
        startActivity(intent);

    }

    /**
     * Removes one item's local and remote data. It deletes two possible image files under
     * files/image (the bare key and key.jpeg) and the SQLite row whose puzzle column matches the
     * key, then handles the database nodes according to a counter.
     */
    private void deleteEntry(final String key) {

        final File dir = new File(appContext.getFilesDir(), "image");
        final File file = new File(dir, key);
        final File jpegFile = new File(dir, key + ".jpeg");

        if (file.exists()) {
            file.delete();
        }

        if (jpegFile.exists()) {
            jpegFile.delete();
        }

        SQLiteDatabase db = dbHelper.getWritableDatabase();

        // The key is bound as a selection argument instead of being spliced into the SQL text.
        String selection = "puzzle" + " = ?";
        String[] selectionArgs = {key};

        // A failing delete is only logged, so the remote cleanup below still runs.
        try {

            db.delete("three"+currentUid, selection, selectionArgs);

        } catch (Exception e) {
            e.printStackTrace();
        }

        final DatabaseReference deleteRef = FirebaseDatabase.getInstance().getReference();

        deleteRef
                .child("delete")
                .child(viewedUid)
                .child(key)
                .child("number")
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        // Whole numbers arrive from the database client as Long.
                        Long count = (Long) dataSnapshot.getValue();

                        // "number" acts as a count. At 1, the storage object under
                        // Mix/viewedUid/key and the whole delete node are targeted. Otherwise only
                        // this user's entries are targeted, and number is written back one lower,
                        // e.g. 3 becomes 2.
                        // No count left means the last copy was cleared already; it is taken as 1.
                        if (count == null || count == 1L) {

                            // The storage and database deletes are issued without waiting for
                            // results, and none of them depends on another finishing first.
                            FirebaseStorage.getInstance().getReference().child("Mix").child(viewedUid).child(key).delete();

                            deleteRef.child("mix").child(currentUid).child(viewedUid).child(key).removeValue();

                            deleteRef.child("delete").child(viewedUid).child(key).removeValue();

                            deleteRef.child("favourite").child(currentUid).child(key).removeValue();

                        } else {

                            deleteRef
                                    .child("mix")
                                    .child(currentUid)
                                    .child(viewedUid)
                                    .child(key)
                                    .removeValue();

                            deleteRef
                                    .child("delete")
                                    .child(viewedUid)
                                    .child(key)
                                    .child("number")
                                    .setValue(count - 1L);

                            deleteRef.child("favourite").child(currentUid).child(key).removeValue();

                        }
                    }
                    @Override
                    public void onCancelled(DatabaseError databaseError) {

                    }
                });
    }

}

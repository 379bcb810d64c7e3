/*
 * Shows the entries under "three"/userUid/ownerUid in Firebase Realtime Database, marks an entry
 * when it is opened, and trims the list as it grows. onCreate reads the owner id from the host
 * DisplayActivity and the signed-in user id, stores the context, and creates a SQLite helper whose
 * table name includes userUid; that order matters because the helper's SQL strings read userUid
 * when it is constructed. In onCreateView one query feeds both a value listener and a
 * FirebaseRecyclerAdapter. The listener toggles an empty placeholder and, once there are 50 or
 * more children, removes the first five through deleteItem. deleteItem clears the matching local
 * image files, the local SQLite row and the remote entries, using a counter to decide whether the
 * storage object is deleted too. The adapter listens from onStart to onStop, the listener is
 * detached in onDestroyView, and the helper is closed in onDestroy.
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
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.norvinex.snapshot.DisplayActivity;
import com.norvinex.snapshot.DisplayThreeActivity;
import com.norvinex.snapshot.R;

import java.io.File;

public class DisplayThreeFragment extends Fragment {

    protected RecyclerView recyclerView;

    protected FirebaseRecyclerAdapter adapter;

    protected LinearLayoutManager layoutManager;

    protected DatabaseReference rootRef;

    protected DatabaseReference query;

    private String userUid;

    private String ownerUid;

    /** Declare context */
    private Context context;

    /**
     * Created in onCreate and closed in onDestroy; only deleteItem uses it, when the trim removes
     * entries.
     */
    private DatabaseHelper dbHelper;

    protected RelativeLayout placeholderView;

    protected ValueEventListener listener;

    public DisplayThreeFragment (){
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        final View view = inflater.inflate(R.layout.fragment_displaythree, container, false);

        recyclerView = view.findViewById(R.id.displayThreeRecyclerView);
        recyclerView.setHasFixedSize(false);

        placeholderView = view.findViewById(R.id.threeplaceholderview);
        placeholderView.setVisibility(View.GONE);


        layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, true);
        layoutManager.setStackFromEnd(true);
        recyclerView.setLayoutManager(layoutManager);


        rootRef = FirebaseDatabase.getInstance().getReference();
        // Here the signed-in user's node comes before the owner's, the reverse of
        // DisplayOneHistory's path, and onCreate must already have set both ids.
        query = rootRef.child("three").child(userUid).child(ownerUid);
        listener = new ValueEventListener() {
            @Override
            public void onDataChange(com.google.firebase.database.DataSnapshot dataSnapshot) {
                if(dataSnapshot.exists()){
                    placeholderView.setVisibility(View.GONE);

                    // Once 50 entries are reached, remove the first five
                    int checkSize = (int) dataSnapshot.getChildrenCount();
                    if(checkSize >= 50){
                        int count = 0;
                        // Children arrive in the query's key order, so the removed entries are the
                        // first five keys. With 50 or with 60 children alike, the loop stops after
                        // the fifth key.
                        for (com.google.firebase.database.DataSnapshot snapshot: dataSnapshot.getChildren()) {
                            String key = snapshot.getKey();
                            // The entry is removed here and again inside deleteItem's counter
                            // callback, which also clears the local copies and the counter.
                            query.child(key).removeValue();
                            deleteItem(key);
                            count = count + 1;
                            if(count == 5){
                                break;
                            }
                        }
                    }
                }else {
                    placeholderView.setVisibility(View.VISIBLE);
                }
            }
            @Override
            public void onCancelled(com.google.firebase.database.DatabaseError databaseError) {
                // A failed or refused read hides the placeholder rather than showing the empty
                // state.
                placeholderView.setVisibility(View.GONE);
            }
        };
        query.addValueEventListener(listener);

        // Each child is mapped to mMessage through its no-argument constructor and accessors.
        FirebaseRecyclerOptions<mMessage> options =
                new FirebaseRecyclerOptions.Builder<mMessage>()
                        .setQuery(query, mMessage.class)
                        .build();

        adapter = new FirebaseRecyclerAdapter<mMessage, DisplayThreeFragmentViewHolder>(options) {

            @Override
            public DisplayThreeFragmentViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_display, parent, false);
                return new DisplayThreeFragmentViewHolder(view);
            }

            @Override
            protected void onBindViewHolder(final DisplayThreeFragmentViewHolder holder, int position, final mMessage model) {
                holder.mTextDate.setText(model.getTime());

                // The indicator shows only when the entry has a time and its O value is exactly
                // "n". Calling equals on the literal keeps a missing O from throwing.
                if(model.getTime() != null && "n".equals(model.getO())){
                    holder.mIndicator.setText(R.string.indicator);
                }else{
                    holder.mIndicator.setText("");
                }

                final String text = model.getText();
                if(text != null && text.equals("")){
                    holder.setText("");
                }else{
                    holder.setText(text);
                }

                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A row being removed has no adapter position, and getRef would then be
                        // handed -1.
                        if (holder.getAdapterPosition() == RecyclerView.NO_POSITION) return;
                        final String key = adapter.getRef(holder.getAdapterPosition()).getKey();
                        // Writing "ff" changes a child under the queried node, so both the value
                        // listener and the adapter receive a fresh snapshot after the tap.
                        rootRef.child("three").child(userUid).child(ownerUid).child(key).child("o").setValue("ff");
                        openDetail(key, holder);
                    }
                });


            }
        };

        recyclerView.setAdapter(adapter);

        return view;
    }

    /**
     * Packs the key, the row's visible text and date (both trimmed) and the owner's id into a
     * bundle under "Bundling", then starts DisplayThreeActivity.
     */
    private void openDetail(String key, DisplayThreeFragmentViewHolder holder){
        Bundle bundle = new Bundle();
        bundle.putString("Key", key);
        final String topic = holder.mTextView.getText().toString().trim();
        final String date = holder.mTextDate.getText().toString().trim();
        bundle.putString("Time", date);
        bundle.putString("Text", topic);
        bundle.putString("Uid", ownerUid);
        Intent intent = new Intent(getContext(), DisplayThreeActivity.class);
        intent.putExtra("Bundling", bundle);
        startActivity(intent);
    }


    /**
     * Called only by the trim loop. Unlike DisplayOneHistory it makes no connectivity check and
     * always runs the local cleanup first.
     */
    private void deleteItem(final String key) {


        // Local images for an entry live in filesDir/image, under the bare key and under the key
        // plus ".jpeg"; each one is deleted only if it exists.
        File dir = new File(context.getFilesDir(), "image");
        File file = new File(dir, key);
        if(file.exists()){
            file.delete();
        }
        File jpegFile = new File(dir, key + ".jpeg");
        if(jpegFile.exists()){
            jpegFile.delete();
        }

        // Opening the database runs the helper's onOpen, so this user's table exists before the
        // delete.
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // Define 'where' part of query.
        String selection = "puzzle" + " = ?";

        // Specify arguments in placeholder order.
        String[] selectionArgs = {key};

        // Issue SQL statement.
        try {
            // The table name is "three" plus userUid, matching the name DatabaseHelper creates. A
            // failed delete is only printed, and the Firebase cleanup below still runs.
            db.delete("three" + userUid, selection, selectionArgs);
        } catch (Exception e) {
            e.printStackTrace();
        }


        final DatabaseReference ref = FirebaseDatabase.getInstance().getReference();
        // This counter sits under ownerUid, whereas DisplayOneHistory keys its counter by userUid.
        // At 1, "Three"/ownerUid/key and the counter node are acted on. Otherwise the count drops
        // by one, for example 2 becomes 1.
        // No count left, once the last copy was cleared, is taken as 1.
        ref.child("delete").child(ownerUid).child(key).child("number").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(com.google.firebase.database.DataSnapshot dataSnapshot) {
                long count = dataSnapshot.getValue() == null ? 1 : (long) dataSnapshot.getValue();
                if(count == 1){
                    FirebaseStorage.getInstance().getReference().child("Three").child(ownerUid).child(key).delete();
                    ref.child("three").child(userUid).child(ownerUid).child(key).removeValue();
                    ref.child("delete").child(ownerUid).child(key).removeValue();
                    ref.child("favourite").child(userUid).child(key).removeValue();
                }else {

                    // Unlike DisplayOneHistory, neither branch writes an "internal" flag.
                    ref.child("three").child(userUid).child(ownerUid).child(key).removeValue();
                    ref.child("delete").child(ownerUid).child(key).child("number").setValue(count - 1);
                    ref.child("favourite").child(userUid).child(key).removeValue();
                }
            }
            @Override
            public void onCancelled(com.google.firebase.database.DatabaseError databaseError) {

            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The host must be a DisplayActivity, because the cast fails for any other activity;
        // returnOUid() supplies ownerUid.
        DisplayActivity screen = (DisplayActivity) getActivity();
        ownerUid = screen.returnOUid();
        FirebaseAuth auth = FirebaseAuth.getInstance();
        FirebaseUser user = auth.getCurrentUser();
        // userUid stays null when nobody is signed in.
        if (user != null) {
            // User is signed in
            String uid = user.getUid();
            userUid = uid;
        }

        // Kept so deleteItem can reach getFilesDir from the listener callback.
        context = getContext();
        // Must follow the userUid assignment above, because the helper's table SQL is built from
        // userUid when the helper is constructed.
        dbHelper = new DatabaseHelper(getContext());
    }

    @Override
    public void onStop() {
        super.onStop();
        // Pairs with startListening in onStart.
        adapter.stopListening();
    }

    @Override
    public void onDestroyView() {

        if (listener != null) {
            // The listener is added once per onCreateView, so removing it here stops a recreated
            // view from adding a duplicate.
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
        // The adapter starts filling rows only from here on.
        adapter.startListening();
    }

    @Keep
    public static class DisplayThreeFragmentViewHolder extends RecyclerView.ViewHolder {

        public TextView mTextView;
        public TextView mTextDate;
        /**
         * Shows R.string.indicator or stays empty, as decided in onBindViewHolder.
         */
        public TextView mIndicator;

        public DisplayThreeFragmentViewHolder(View v) {
            super(v);
            mTextView = v.findViewById(R.id.displayText);
            mTextDate = v.findViewById(R.id.layoutdisplaydate);
            mIndicator = v.findViewById(R.id.displayindicator);

        }

        public void setText(String text) {
            mTextView.setText(text);

        }

    }

    /**
     * Bean for one entry; Firebase creates it with the no-argument constructor and fills it
     * through its public fields and accessors.
     */
    @Keep
    public static class mMessage{
        public String mText;
        public String mTime;
        public String mO;

        public mMessage() {}

        public mMessage(String text, String time, String o) {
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


    /**
     * An inner, non-static class so that its SQL strings can read the enclosing fragment's
     * userUid. Each signed-in user gets a table named "three" plus the id, with a puzzle text
     * column and nine integer columns that default to 0.
     */
    private class DatabaseHelper extends SQLiteOpenHelper {

        // If you change the database schema, you must increment the database version.
        public static final int DATABASE_VERSION = 1;

        /**
         * One database file holds the tables of every user who has used this screen on the device.
         */
        public static final String DATABASE_NAME = "FeedReader.db";

        //////////////TABLES CREATION/UPDATE/DELETE
        private final String createTableSql = "CREATE TABLE three" + userUid +
                "( _id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "puzzle TEXT NOT NULL, " +"one INTEGER DEFAULT 0, two INTEGER DEFAULT 0, three INTEGER DEFAULT 0, " +
                "four INTEGER DEFAULT 0, five INTEGER DEFAULT 0, six INTEGER DEFAULT 0, seven INTEGER DEFAULT 0, " +
                "eight INTEGER DEFAULT 0, nine INTEGER DEFAULT 0);";

        private final String createTableIfNotExistsSql = "CREATE TABLE IF NOT EXISTS three" + userUid +
                "( _id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "puzzle TEXT NOT NULL, " +"one INTEGER DEFAULT 0, two INTEGER DEFAULT 0, three INTEGER DEFAULT 0, " +
                "four INTEGER DEFAULT 0, five INTEGER DEFAULT 0, six INTEGER DEFAULT 0, seven INTEGER DEFAULT 0, " +
                "eight INTEGER DEFAULT 0, nine INTEGER DEFAULT 0);";

        /**
         * Drops only the current user's table; other users' tables in the same file are left
         * alone.
         */
        private final String dropTableSql = "DROP TABLE IF EXISTS three" + userUid;

        public DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }
        /**
         * Runs only when the database file is first created, and creates the table for whichever
         * user is signed in at that moment.
         */
        public void onCreate(SQLiteDatabase db) {
            db.execSQL(createTableSql);
        }

        /**
         * A user who signs in after the file was created gets the table here, on every open.
         */
        public void onOpen(SQLiteDatabase db) {
            db.execSQL(createTableIfNotExistsSql);
        }

        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // On a version change the table is dropped and recreated empty, so its rows are lost.
            db.execSQL(dropTableSql);
            onCreate(db);
        }

        public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // A downgrade is handled the same way as an upgrade: this user's table is dropped and
            // recreated.
            onUpgrade(db, oldVersion, newVersion);
        }

    }

}

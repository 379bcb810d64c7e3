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
import com.norvinex.snapshot.DisplayTwoActivity;
import com.norvinex.snapshot.R;

import java.io.File;

/**
 * Shows entries under two/userUid/otherUid and marks opened ones. When the list reaches 50
 * entries, it trims the oldest ones in snapshot order, together with their local cache and cloud
 * bookkeeping.
 */
public class DisplayTwoFragment extends Fragment {

    // Context
    private Context context;

    // View
    protected RecyclerView recyclerView;
    protected RelativeLayout placeholderView;

    // String
    private String otherUid;
    private String userUid;

    // History Reference
    protected DatabaseReference historyQuery;
    protected FirebaseRecyclerAdapter adapter;
    protected DatabaseReference databaseRef;

    // DB HELPER
    private DisplayTwoDbHelper dbHelper;

    // Layout
    protected LinearLayoutManager layoutManager;

    // Listener
    protected ValueEventListener emptyListener;

    // Data
    @Keep
    public static class mMessageTwo {

        public String mText;
        public String mTime;
        /**
         * The "o" flag. "n" shows the indicator, and opening the item sets it to "ff".
         */
        public String mO;

        public mMessageTwo() {
            // Default constructor required for calls to DataSnapshot.getValue(mMessageTwo.class)
        }

        public mMessageTwo(String text, String time, String o) {
            this.mText = text;
            this.mTime = time;
            this.mO = o;
        }

        public String getO(){

            return mO;
        }

        public String getText(){

            return mText;
        }

        public String getTime(){

            return mTime;
        }

        public void setO(String o) {
            mO = o;
        }

        public void setText(String text){

            mText = text;
        }

        public void setTime(String time){

            mTime = time;
        }
    }

    @Keep
    public static class DisplayTwoFragmentViewHolder extends RecyclerView.ViewHolder {

        public TextView mTextView;
        public TextView mTextDate;
        public TextView mIndicator;

        public DisplayTwoFragmentViewHolder(View itemView) {

            super(itemView);

            mTextView = (TextView) itemView.findViewById(R.id.displayText);
            mTextDate = (TextView) itemView.findViewById(R.id.layoutdisplaydate);
            mIndicator = (TextView) itemView.findViewById(R.id.displayindicator);
        }

        public void setText(String msg){

            mTextView.setText(msg);

        }
    }

    // SQLITE HELPER FOR THIS FRAGMENT
    private class DisplayTwoDbHelper extends SQLiteOpenHelper{

        private final String createTableSql = "CREATE TABLE four"
                + userUid
                + "(" +
                " _id INTEGER PRIMARY KEY AUTOINCREMENT," +
                " puzzle TEXT NOT NULL," +
                " one INTEGER DEFAULT 0," +
                " two INTEGER DEFAULT 0," +
                " three INTEGER DEFAULT 0," +
                " four INTEGER DEFAULT 0," +
                " five INTEGER DEFAULT 0," +
                " six INTEGER DEFAULT 0," +
                " seven INTEGER DEFAULT 0," +
                " eight INTEGER DEFAULT 0," +
                " nine INTEGER DEFAULT 0," +
                " ten INTEGER DEFAULT 0," +
                " eleven INTEGER DEFAULT 0," +
                " twelve INTEGER DEFAULT 0," +
                "thirteen INTEGER DEFAULT 0," +
                " fourteen INTEGER DEFAULT 0," +
                " fifthteen INTEGER DEFAULT 0," +
                " sixteen INTEGER DEFAULT 0" +
                ");";

        private final String createTableIfNotExistsSql = "CREATE TABLE IF NOT EXISTS four"
                + userUid
                + "(" +
                " _id INTEGER PRIMARY KEY AUTOINCREMENT," +
                " puzzle TEXT NOT NULL," +
                " one INTEGER DEFAULT 0," +
                " two INTEGER DEFAULT 0," +
                " three INTEGER DEFAULT 0," +
                " four INTEGER DEFAULT 0," +
                " five INTEGER DEFAULT 0," +
                " six INTEGER DEFAULT 0," +
                " seven INTEGER DEFAULT 0," +
                " eight INTEGER DEFAULT 0," +
                " nine INTEGER DEFAULT 0," +
                " ten INTEGER DEFAULT 0," +
                " eleven INTEGER DEFAULT 0," +
                " twelve INTEGER DEFAULT 0," +
                " thirteen INTEGER DEFAULT 0," +
                " fourteen INTEGER DEFAULT 0," +
                " fifthteen INTEGER DEFAULT 0," +
                " sixteen INTEGER DEFAULT 0" +
                ");";

        private final String dropTableSql = "DROP TABLE IF EXISTS four" + userUid;

        public DisplayTwoDbHelper(Context context) {
            // Schema version 1. onUpgrade and onDowngrade both drop and recreate the table, so any
            // version change loses its stored rows.
            super(context, "FeedReader.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL(createTableSql);
        }

        // A user who signs in after the file was created gets the table here, on every open.
        @Override
        public void onOpen(SQLiteDatabase db) {
            db.execSQL(createTableIfNotExistsSql);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            db.execSQL(dropTableSql);
            onCreate(db);
        }

        @Override
        public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {

            onUpgrade(db, oldVersion, newVersion);
        }
    }

    // FUNCTION
    private void openTwoDetail(final String key, DisplayTwoFragmentViewHolder holder) {

        // Pass Key, Time, Text and Uid here
        final Bundle bundle = new Bundle();
        bundle.putString("Key", key);

        // Trimmed text and date
        String text = holder.mTextView.getText().toString().trim();
        String date = holder.mTextDate.getText().toString().trim();
        bundle.putString("Time", date);
        bundle.putString("Text", text);
        bundle.putString("Uid", otherUid);


        Intent bundleIntent = new Intent(getContext(), DisplayTwoActivity.class);
        bundleIntent.putExtra("Bundling", bundle);
        startActivity(bundleIntent);

    }

    // Deletes the cached files, the local table row and the cloud records of a puzzle.
    private void deleteTwoRecord(String key){

        // The cached copies live in filesDir/image, named key and key + ".jpeg". Missing files are
        // skipped.
        File dir = new File(context.getFilesDir(), "image");

        // delete the cached file named by the key, if any
        File file = new File(dir, key);
        if( file.exists() ){
            file.delete();
        }
        // delete the cached jpeg, if any
        File jpegFile = new File(dir, key + ".jpeg");
        if(jpegFile.exists()){
            jpegFile.delete();

        }

        // clean up the local table "four" + userUid, whose puzzle column holds the key
        final SQLiteDatabase db = dbHelper.getWritableDatabase();
        String selection =  "puzzle = ?";
        String[] selectionArgs = { key } ;

        // A failed delete is only printed, so the cloud cleanup below still runs.
        try {

            db.delete("four" + userUid, selection, selectionArgs);

        }catch(Exception e){
            e.printStackTrace();
        }


        // Book keeping here
        final DatabaseReference ref = FirebaseDatabase.getInstance().getReference();

        // The count under delete/otherUid/key/number decides the branch. At 1, the stored file
        // under Two/otherUid/key and the counter node go too. Above 1, only the count drops, e.g.
        // 4 becomes 3. Both branches remove the two record and the favourite. A failed read is
        // ignored.
        // No count left, once the last copy was cleared, is taken as 1.
        ref.child("delete").child(otherUid).child(key).child("number").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(com.google.firebase.database.DataSnapshot dataSnapshot) {
                long value = dataSnapshot.getValue() == null ? 1 : (Long)dataSnapshot.getValue();
                if(value == 1){
                    // delete the stored file
                    FirebaseStorage.getInstance().getReference().child("Two").child(otherUid).child(key).delete();

                    // clean up Two table record
                    ref.child("two").child(userUid).child(otherUid).child(key).removeValue();
                    //clean up delete list
                    ref.child("delete").child(otherUid).child(key).removeValue();
                    // clean up favourite associated with the puzzle
                    ref.child("favourite").child(userUid).child(key).removeValue();



                }else{
                    // clean up Two table record
                    ref.child("two").child(userUid).child(otherUid).child(key).removeValue();
                    // reduce Number by 1
                    ref.child("delete").child(otherUid).child(key).child("number").setValue(value-1);
                    // clean up favourite associated with the puzzle
                    ref.child("favourite").child(userUid).child(key).removeValue();
                }


            }

            @Override
            public void onCancelled(com.google.firebase.database.DatabaseError databaseError) {

            }
        });


    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        final View rootView = inflater.inflate(R.layout.fragment_displaytwo, container, false);

        //Set up recycleView
        recyclerView = (RecyclerView) rootView.findViewById(R.id.displayTwoRecyclerView);
        recyclerView.setHasFixedSize(false);
        //Place holder
        placeholderView = (RelativeLayout) rootView.findViewById(R.id.twoplaceholderview);
        // Stays hidden until the first result, so it does not flash up before the data arrives.
        placeholderView.setVisibility(View.GONE);

        // Layout manager is set to reverse order. It starts from bottom.
        layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, true);
        layoutManager.setStackFromEnd(true);
        recyclerView.setLayoutManager(layoutManager);

        // set up databaseRef
        databaseRef = FirebaseDatabase.getInstance().getReference();
        // deleteTwoRecord and the click handler write to this same path, so the three must stay in
        // step.
        historyQuery = databaseRef.child("two").child(userUid).child(otherUid);

        // PlaceHolder
        emptyListener = new ValueEventListener() {
            @Override
            public void onDataChange(com.google.firebase.database.DataSnapshot dataSnapshot) {

                if(dataSnapshot.exists()){

                    placeholderView.setVisibility(View.GONE);

                    // With 50 or more records, delete the first 5
                    long numberofRecord = dataSnapshot.getChildrenCount();

                    // At 50 or more children, the first 5 in snapshot order are removed, e.g. 52
                    // entries leave 47. The check runs on every change the listener reports, not
                    // only once.
                    if((int)numberofRecord >= 50){

                        Iterable<com.google.firebase.database.DataSnapshot> dchild = dataSnapshot.getChildren();
                        int count = 0;
                        for(com.google.firebase.database.DataSnapshot child : dchild){

                            String key = child.getKey();

                            // Removes the entry node first, then its cached files, local row and
                            // cloud bookkeeping.
                            historyQuery.child(key).removeValue();
                            deleteTwoRecord(key);

                            count++;

                            if( count == 5){
                                break;
                            }

                        }
                    }


                }else{
                    placeholderView.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onCancelled(com.google.firebase.database.DatabaseError databaseError) {
                placeholderView.setVisibility(View.GONE);

            }
        };
        // This same listener object is removed again in onDestroyView().
        historyQuery.addValueEventListener(emptyListener);

        // Set up Firebase adapter
        FirebaseRecyclerOptions<mMessageTwo> options =
                new FirebaseRecyclerOptions.Builder<mMessageTwo>()
                        .setQuery(historyQuery, mMessageTwo.class)
                        .build();



        // Instantiate Firebase adapter
        adapter = new FirebaseRecyclerAdapter<mMessageTwo, DisplayTwoFragmentViewHolder>(options) {
            public DisplayTwoFragmentViewHolder createHolder(ViewGroup parent, int viewType) {
                View view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.layout_display, parent, false);
                return new DisplayTwoFragmentViewHolder(view);
            }



            protected void bindItem(final DisplayTwoFragmentViewHolder holder, int position, mMessageTwo model ) {

                // Show the indicator when the time is set and the "o" flag is "n".
                if( model.getTime() != null && "n".equals(model.getO())){
                    holder.mIndicator.setText(R.string.indicator);
                }else{
                    holder.mIndicator.setText("");
                }

                holder.mTextDate.setText(model.getTime());
                String text = model.getText();
                if( text != null && text.equals("") ){
                    holder.setText("");
                }else{
                    holder.setText(text);
                }

                // Set click Listener to the item. Send its Key to
                // DisplayTwoActivity, which shows its data.
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // The position is read at click time, because the row may have moved since
                        // it was bound.
                        if (holder.getAdapterPosition() == RecyclerView.NO_POSITION) return;
                        String key = getRef(holder.getAdapterPosition()).getKey();

                        // Set the "o" flag of this item to "ff".
                        databaseRef.child("two").child(userUid).child(otherUid).child(key).child("o").setValue("ff");

                        // Open the detail activity.
                        openTwoDetail(key, holder);

                    }
                });


            }

            @Override
            protected void onBindViewHolder(DisplayTwoFragmentViewHolder holder, int position, mMessageTwo model) {
                bindItem(holder, position, model);
            }

            @Override
            public DisplayTwoFragmentViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                return createHolder(parent, viewType);
            }
        };

        recyclerView.setAdapter(adapter);

        return rootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        // The host must be a DisplayActivity, or this cast throws ClassCastException.
        otherUid = ((DisplayActivity) getActivity()).returnOUid();

        FirebaseAuth auth = FirebaseAuth.getInstance();
        FirebaseUser user = auth.getCurrentUser();
        if( user != null){
            userUid = user.getUid();
        }

        // The helper is built only after userUid is read, because its table name depends on it.
        context = getContext();

        // Set up DB helper
        dbHelper = new DisplayTwoDbHelper(getContext());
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


        // The listener is only created when the view is built, hence the null check.
        if(emptyListener != null){
            historyQuery.removeEventListener(emptyListener);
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

}

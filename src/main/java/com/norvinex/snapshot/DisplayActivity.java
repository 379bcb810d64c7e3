/*
 * Shows one friend's profile screen: the friend's avatar and name in the header, four tabbed
 * puzzle pages below, and a menu to view the contact, open history, start a chat or delete the
 * friend. The friend's uid, name and chat id come from the "Bundling" bundle of the launching
 * intent and are read again each time they are needed. Deleting reads four puzzle kinds in both
 * directions of the friendship from the Firebase database. For each key found it removes local
 * image files and SQLite rows, then decrements or clears a shared "delete" counter before any
 * storage object goes. The signed-in uid must be read in onCreate before the two SQLite helpers
 * are built, because their table names embed it.
 */
package com.norvinex.snapshot;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.io.File;

import layout.DisplayMixFragment;
import layout.DisplayOneFragment;
import layout.DisplayThreeFragment;
import layout.DisplayTwoFragment;

/**
 * Puzzle paths join the signed-in uid and the friend uid in one order or the other, and that order
 * decides whose copy a read or write touches.
 */
public class DisplayActivity extends AppCompatActivity {

    // To show avatar
    private ImageView mImageView;
    // To set text
    private TextView mTextView;
    // To navigate friend profile menu
    private Toolbar mToolbar;
    // Contacts bundle for other activities
    private Bundle mBundle = new Bundle();
    // Bundle for DisplayHistory activities
    private Bundle mHistoryBundle = new Bundle();
    // User unique id
    private String mUid;
    // Referencing firebase database
    private DatabaseReference mDatabaseReference;
    // Referencing firebase storage
    private com.google.firebase.storage.FirebaseStorage mStorage;
    /**
     * Root of Firebase Storage. Avatars are read from ThumbIMG/<friend uid>, and puzzle images are
     * removed from One, Two, Three or Mix followed by the owner uid and the puzzle key.
     */
    private StorageReference mStorageReference;
    // To create SQL table
    private ThreeTableHelper mThreeDbHelper;
    /**
     * Both helpers open the same file, FeedReader.db, at version 1. The three helper serves the
     * three and mix deletions, and this one serves the one and two deletions, each against a table
     * named after the signed-in uid.
     */
    private FourTableHelper mFourDbHelper;

    //region Private function explanation
    // deletingOne, deletingTwo, deletingThree, deletingMix - They delete a puzzle stored under the friend's uid: local image files, local SQL row, firebase storage and database
    // deletingOneReverse, deletingTwoReverse, deletingThreeReverse, deletingMixReverse - They delete a puzzle stored under the user's uid: firebase storage and database
    //endregion

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_display);
        // The toolbar is installed as the support action bar here so that onCreateOptionsMenu can
        // place the display menu on it.
        mToolbar = (Toolbar) findViewById(R.id.displaytoolbar);
        setSupportActionBar(mToolbar);

        //To reference views in layout.xml file
        mImageView = (ImageView) findViewById(R.id.friendImage);
        // The header text comes straight from the intent bundle through returnName below.
        mTextView = (TextView) findViewById(R.id.friendName);

        //To set viewpager
        final TabLayout tabLayout = (TabLayout) findViewById(R.id.displayTabLayout);
        final ViewPager viewPager = (ViewPager) findViewById(R.id.displayViewPager);
        // With four pages and a limit of four, the pager keeps every page alive rather than
        // tearing down distant ones when the user swipes across tabs.
        viewPager.setOffscreenPageLimit(4);
        TabPagerAdapter pagerAdapter = new TabPagerAdapter(getSupportFragmentManager());
        // Tabs appear in insertion order: mix first, then two, then three, and last the
        // DisplayOneFragment page, titled with the fourbyfour string.
        pagerAdapter.addFragments(new DisplayMixFragment(),getString(R.string.mixbymix));
        pagerAdapter.addFragments(new DisplayTwoFragment(),getString(R.string.twobytwo));
        pagerAdapter.addFragments(new DisplayThreeFragment(),getString(R.string.threebythree));
        pagerAdapter.addFragments(new DisplayOneFragment(),getString(R.string.fourbyfour));
        viewPager.setAdapter(pagerAdapter);
        // setupWithViewPager takes its tab titles from the adapter, so it has to follow setAdapter
        // for the four labels to show.
        tabLayout.setupWithViewPager(viewPager);


        // To use firebase authentication function
        FirebaseAuth mAuth = FirebaseAuth.getInstance();
        // getCurrentUser returns null when nobody is signed in.
        FirebaseUser mFirebaseUser = mAuth.getCurrentUser();

        // Without a user, mUid stays null, and string concatenation then turns it into the text
        // null inside the table names built from it.
        if (mFirebaseUser != null) {
            mUid = mFirebaseUser.getUid();
        }

        //To make SQL table when the activity is first created
        mThreeDbHelper = new ThreeTableHelper(this);
        // Order matters here: each helper reads mUid into its table-name strings while it is
        // constructed, so the helpers must be built after the uid has been taken from the current
        // user.
        mFourDbHelper = new FourTableHelper(this);

        // To set Text inside the TextView
        mTextView.setText(returnName());

        // To get reference of firebase database
        mDatabaseReference = FirebaseDatabase.getInstance().getReference();

        // To get instance of firebase storage
        mStorage = com.google.firebase.storage.FirebaseStorage.getInstance();

        // To get reference of firebase storage file location
        mStorageReference = mStorage.getReference();

        // To check whether the image is available or not in device
        final File imageFile = new File(getApplicationContext().getFilesDir(),returnOUid());
        // The avatar is cached as a file named by the friend uid, placed directly in the app files
        // directory; the delete action removes this same path. With no cached file, the view stays
        // empty until the download finishes.
        if (!imageFile.exists() ){
            // To make parent file if parent file does not exist
            imageFile.getParentFile().mkdirs();

            // To download file in device
            mStorageReference.child("ThumbIMG").child(returnOUid()).getFile(imageFile).addOnSuccessListener(new com.google.android.gms.tasks.OnSuccessListener<com.google.firebase.storage.FileDownloadTask.TaskSnapshot>() {
                // A new File is built on the same path as imageFile, so Picasso loads exactly the
                // file the download just wrote.
                @Override
                public void onSuccess(com.google.firebase.storage.FileDownloadTask.TaskSnapshot taskSnapshot) {
                    // To find downloaded file location
                    File mImageFile = new File(getApplicationContext().getFilesDir(),returnOUid());
                    // To load the downloaded file into the image view
                    Picasso.with(getApplicationContext()).load(mImageFile).fit().into(mImageView);
                }
            }).addOnFailureListener(new com.google.android.gms.tasks.OnFailureListener() {
                // Any download failure, including a missing ThumbIMG object, leaves the grey
                // person icon in place of the avatar.
                @Override
                public void onFailure(Exception e) {
                    // To set android default drawable to imageview if downloadin sequence failed
                    mImageView.setImageResource(R.drawable.ic_person_grey);
                }
            });
        } else {
            //To verify network connectivity
            ConnectivityManager mConnectivityManager = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            // getActiveNetworkInfo returns null when there is no active network, hence the null
            // check before isConnectedOrConnecting.
            NetworkInfo mNetworkInfo = mConnectivityManager.getActiveNetworkInfo();
            // isConnectedOrConnecting also counts a network that is still coming up as connected,
            // so the refresh can start on a link that is not ready yet.
            boolean mIsConnected = mNetworkInfo != null && mNetworkInfo.isConnectedOrConnecting();

            // Online with a cached file: the cached copy is shown at once and then overwritten
            // from storage, so a later visit picks up a changed avatar. The view itself is not
            // reloaded after this download.
            if (mIsConnected == true) {
                // To use imageFile if the file already downloaded
                Picasso.with(getApplicationContext()).load(imageFile).fit().into(mImageView);
                // To download the file again from firebase storage
                mStorageReference.child("ThumbIMG").child(returnOUid()).getFile(imageFile).addOnSuccessListener(new com.google.android.gms.tasks.OnSuccessListener<com.google.firebase.storage.FileDownloadTask.TaskSnapshot>() {
                    // The view already shows the cached copy, so a successful refresh needs no
                    // further step.
                    @Override
                    public void onSuccess(com.google.firebase.storage.FileDownloadTask.TaskSnapshot taskSnapshot) {
                        // To do nothing
                    }
                }).addOnFailureListener(new com.google.android.gms.tasks.OnFailureListener() {
                    // On failure the placeholder replaces the shown image and the cached file is
                    // deleted, so the next onCreate takes the download-first branch again.
                    @Override
                    public void onFailure(Exception e) {
                        // To use default android drawable if file is missing or there is something wrong with downloading process.
                        mImageView.setImageResource(R.drawable.ic_person_grey);
                        imageFile.delete();
                    }
                });
            } else {
                // To use the existing file when there is no network connection
                Picasso.with(getApplicationContext()).load(imageFile).fit().into(mImageView);
            }
    }
}



    //To fetch friend the friend UID
    public String returnOUid(){
        // Reads the friend uid under "Key" from the Bundling extra. getBundleExtra returns null
        // when that extra is absent, so the launching intent must carry it or this call throws.
        // Every Firebase path, storage path and avatar file name here depends on this value, and
        // it is read again on each call rather than stored.
        Bundle bundle = getIntent().getBundleExtra("Bundling");
        String key = bundle.getString("Key");
        return key;
    }

    //To fetch friend name
    public String returnName(){
        // Friend name from the same bundle, under "Key1". A missing key gives null, and setText
        // shows null as empty text.
        Bundle bundle = getIntent().getBundleExtra("Bundling");
        String name = bundle.getString("Key1");
        return name;
    }


    //To create menu
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.display, menu);
        // Returning true makes the inflated display menu visible.
        return true;
    }

    // To close SQL helpers
    @Override
    protected void onDestroy() {
        // The null checks let the activity be torn down even if onCreate never reached the helper
        // construction. Closing releases any database the delete methods left open.
        if (mThreeDbHelper != null) {
            mThreeDbHelper.close();
        }
        if (mFourDbHelper != null) {
            mFourDbHelper.close();
        }
        super.onDestroy();
    }

    // To navigate between items in menu
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Each handled item ends in break and reaches the shared return true; unknown ids go to
        // the superclass.
        final int id = item.getItemId();
        switch (id){
            case R.id.displaybardelete :
                // Deleting is confirmed through a dialog. Only the positive button does work; the
                // negative handler is empty.
                android.support.v7.app.AlertDialog.Builder tBuilder = new android.support.v7.app.AlertDialog.Builder(this);
                tBuilder.setPositiveButton(R.string.Delete_contact, new DialogInterface.OnClickListener() {
                    // The whole cleanup needs a connection. Without one only a toast appears, and
                    // the local avatar and rows are left alone too.
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // To check Internet connectivity
                        // We have to have an Internet to delete friend
                        ConnectivityManager connMgr = (ConnectivityManager)
                                getSystemService(Context.CONNECTIVITY_SERVICE);
                        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
                        // isConnected, unlike the check in onCreate, excludes networks that are
                        // still connecting.
                        if (networkInfo != null && networkInfo.isConnected()) {
                            // Deleting Afour information
                            mDatabaseReference.child("one").child(mUid).child(returnOUid()).addListenerForSingleValueEvent(new ValueEventListener() {
                                // onCancelled is empty, so a denied or failed read skips this kind
                                // silently.
                                @Override
                                public void onCancelled(DatabaseError databaseError) {

                                }

                                @Override
                                public void onDataChange(DataSnapshot dataSnapshot) {
                                    // An empty or missing node has no children, so the loop does
                                    // nothing and no counter is touched.
                                    for (DataSnapshot tSnapshot : dataSnapshot.getChildren()){
                                        final String key = tSnapshot.getKey();
                                        deletingOne(key);
                                    }

                                }
                            });

                            //Deleting internal record
                            mDatabaseReference.child("one").child(returnOUid()).child(mUid).addListenerForSingleValueEvent(new ValueEventListener() {
                                // This second read covers the opposite direction, one/<friend
                                // uid>/<user uid>, whose keys deletingOneReverse clears.
                                @Override
                                public void onCancelled(DatabaseError databaseError) {

                                }

                                @Override
                                public void onDataChange(DataSnapshot dataSnapshot) {
                                    for (DataSnapshot tSnapshot: dataSnapshot.getChildren()){
                                        final String key = tSnapshot.getKey();
                                        // For every such key, internal/<friend uid>/<key>/y is set
                                        // to "T" before the reverse deletion is called. No
                                        // completion listener is attached to the write.
                                        mDatabaseReference.child("internal").child(returnOUid()).child(key).child("y").setValue("T");
                                        deletingOneReverse(key);
                                    }
                                }
                            });

                            // Deleting Atwo information
                            mDatabaseReference.child("two").child(mUid).child(returnOUid()).addListenerForSingleValueEvent(new ValueEventListener() {
                                @Override
                                public void onCancelled(DatabaseError databaseError) {

                                }

                                @Override
                                public void onDataChange(DataSnapshot dataSnapshot) {
                                    // Same pattern for the two kind. deletingTwo clears the
                                    // four-prefixed table, as deletingOne does.
                                    for (DataSnapshot tSnapshot : dataSnapshot.getChildren()){
                                        String key = tSnapshot.getKey();
                                        deletingTwo(key);
                                    }
                                }
                            });

                            // Deleting internal record
                            mDatabaseReference.child("two").child(returnOUid()).child(mUid).addListenerForSingleValueEvent(new ValueEventListener() {
                                @Override
                                public void onCancelled(DatabaseError databaseError) {

                                }

                                @Override
                                public void onDataChange(DataSnapshot dataSnapshot) {
                                    for (DataSnapshot tSnapshot: dataSnapshot.getChildren()) {
                                        String key = tSnapshot.getKey();
                                        // The two, three and mix reverse reads repeat the internal
                                        // flag write and hand each key to their own reverse
                                        // method.
                                        mDatabaseReference.child("internal").child(returnOUid()).child(key).child("y").setValue("T");
                                        deletingTwoReverse(key);
                                    }
                                }
                            });

                            // Deleting Athree information
                            mDatabaseReference.child("three").child(mUid).child(returnOUid()).addListenerForSingleValueEvent(new ValueEventListener() {
                                @Override
                                public void onCancelled(DatabaseError databaseError) {

                                }

                                @Override
                                public void onDataChange(DataSnapshot dataSnapshot) {
                                    for (DataSnapshot tSnapshot : dataSnapshot.getChildren()){
                                        String key = tSnapshot.getKey();
                                        // Three puzzles use the three-prefixed table through
                                        // deletingThree.
                                        deletingThree(key);
                                    }
                                }
                            });

                            // Deleting internal record
                            mDatabaseReference.child("three").child(returnOUid()).child(mUid).addListenerForSingleValueEvent(new ValueEventListener() {
                                @Override
                                public void onCancelled(DatabaseError databaseError) {

                                }

                                @Override
                                public void onDataChange(DataSnapshot dataSnapshot) {
                                    for (DataSnapshot tSnapshot : dataSnapshot.getChildren()){
                                        String key = tSnapshot.getKey();
                                        mDatabaseReference.child("internal").child(returnOUid()).child(key).child("y").setValue("T");
                                        deletingThreeReverse(key);
                                    }
                                }
                            });

                            //Deleting Amix information
                            mDatabaseReference.child("mix").child(mUid).child(returnOUid()).addListenerForSingleValueEvent(new ValueEventListener() {
                                @Override
                                public void onCancelled(DatabaseError databaseError) {

                                }

                                @Override
                                public void onDataChange(DataSnapshot dataSnapshot) {
                                    for (DataSnapshot tSnapshot : dataSnapshot.getChildren()){
                                        String key = tSnapshot.getKey();
                                        // Mix puzzles go to deletingMix, which clears the same
                                        // three-prefixed table as deletingThree.
                                        deletingMix(key);
                                    }
                                }
                            });
                            // Last of the eight reads. The friend links and the chat node are
                            // removed only inside its onDataChange, so they go once this read
                            // succeeds, whether or not it found any mix puzzles. A cancelled read
                            // leaves them.
                            mDatabaseReference.child("mix").child(returnOUid()).child(mUid).addListenerForSingleValueEvent(new ValueEventListener() {
                                @Override
                                public void onCancelled(DatabaseError databaseError) {

                                }

                                @Override
                                public void onDataChange(DataSnapshot dataSnapshot) {
                                    for (DataSnapshot tSnapshot : dataSnapshot.getChildren()){
                                        String key = tSnapshot.getKey();
                                        mDatabaseReference.child("internal").child(returnOUid()).child(key).child("y").setValue("T");
                                        deletingMixReverse(key);
                                    }
                                    /**To delete friend from the friend database**/
                                    mDatabaseReference.child("friend").child(mUid).child(returnOUid()).removeValue();
                                    // Both directions of the friendship are removed: friend/<user
                                    // uid>/<friend uid> here and friend/<friend uid>/<user uid> on
                                    // this line.
                                    mDatabaseReference.child("friend").child(returnOUid()).child(mUid).removeValue();
                                    // The chat node is keyed by the chat id from the intent
                                    // ("Key2"), not by either uid.
                                    mDatabaseReference.child("chat").child(returnOCid()).removeValue();
                                }
                            });

                            // The cached avatar file goes right away, before any of the
                            // asynchronous reads above have answered.
                            File avatarFile = new File(getApplicationContext().getFilesDir(), returnOUid());
                            if (avatarFile.exists()) {
                                avatarFile.delete();
                            }

                            // finish runs as soon as the reads are queued. Their callbacks still
                            // arrive later and use this activity's fields, helpers and intent
                            // extras.
                            DisplayActivity.this.finish();
                        } else {
                            //To let users know we have to have an Internet connection
                            Toast.makeText(DisplayActivity.this, "Please check network connection and try again.", Toast.LENGTH_LONG).show();

                    }
                    }
                });
                // Empty handler: the dialog simply closes and nothing is deleted.
                tBuilder.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
                tBuilder.setTitle(R.string.deletetitle);
                tBuilder.setMessage(R.string.deletemessage);
                // show builds the dialog and displays it in one call.
                tBuilder.show();
                break;
            case R.id.displaybarview :
                // mBundle is a field shared by the view and message items and never cleared, so
                // keys put in by one selection remain in it for the next.
                mBundle.putString("imagekey",returnOUid());
                mBundle.putString("namekey",returnName());
                // ViewContactActivity receives the uid and name inside "viewbundle" under imagekey
                // and namekey.
                Intent viewIntent = new Intent(this,ViewContactActivity.class);
                viewIntent.putExtra("viewbundle",mBundle);
                startActivity(viewIntent);
                break;
            case R.id.displayhistory :
                // History gets only the friend uid, under "oUid" in "historybundle".
                mHistoryBundle.putString("oUid",returnOUid());
                Intent historyIntent = new Intent(this,DisplayHistory.class);
                historyIntent.putExtra("historybundle", mHistoryBundle);
                startActivity(historyIntent);
                break;
            case R.id.displaymessage :
                Intent chatIntent = new Intent(this,ChatActivity.class);
                // The chat screen gets the same three keys this activity was started with, Key,
                // Key1 and Key2, inside a bundle also named "Bundling".
                mBundle.putString("Key", returnOUid());
                mBundle.putString("Key1", returnName());
                mBundle.putString("Key2", returnOCid());
                chatIntent.putExtra("Bundling",mBundle);
                // friend/<user uid>/<friend uid>/i is set to "ff" before the chat starts; the
                // write is not waited on.
                mDatabaseReference.child("friend").child(mUid).child(returnOUid()).child("i").setValue("ff");
                startActivity(chatIntent);
                // This activity finishes after starting the chat, so Back from the chat does not
                // return here.
                this.finish();
                break;
            default:
                return super.onOptionsItemSelected(item);
        }

        // true marks the item as handled for every case that reached a break.
        return true;
    }

    /**
     * Chat id under "Key2" of the Bundling bundle. Like the other readers, this needs that extra
     * to be present.
     */
    private String returnOCid(){
        Bundle tempBundle = getIntent().getBundleExtra("Bundling");
        return tempBundle.getString("Key2");
    }

    //Creating table to save three-by-three and mix puzzle information
    private class ThreeTableHelper extends SQLiteOpenHelper {
        // If you change the database schema, you must increment the database version.
        public static final int DATABASE_VERSION = 1;
        /**
         * The same file name is used by FourTableHelper, so both helpers work on one database
         * file.
         */
        public static final String DATABASE_NAME = "FeedReader.db";

        // Constructor
        public ThreeTableHelper(Context context) {
            // The superclass constructor only records the name and version. The file is opened,
            // and onCreate or onUpgrade run, on the first getWritableDatabase call. The table-name
            // strings below are set after this super call returns, from mUid at that moment.
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        // Creates SQL table
        private final String SQL_CREATE_ENTRIES =
                "CREATE TABLE three" + mUid + "( " +
                        "_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                        "puzzle TEXT NOT NULL, " +
                        "one INTEGER DEFAULT 0, " +
                        "two INTEGER DEFAULT 0, " +
                        "three INTEGER DEFAULT 0, " +
                        "four INTEGER DEFAULT 0, " +
                        "five INTEGER DEFAULT 0, " +
                        "six INTEGER DEFAULT 0, " +
                        "seven INTEGER DEFAULT 0, " +
                        "eight INTEGER DEFAULT 0, " +
                        "nine INTEGER DEFAULT 0" + ");";

        // Deletes SQL table
        private final String SQL_DELETE_ENTRIES =
                "DROP TABLE IF EXISTS three" + mUid;

        /**
         * SQLiteOpenHelper calls this only when the file has no version yet. With both helpers on
         * the same file at version 1, it runs for whichever helper opens the file first. The table
         * has a text puzzle column and nine integer columns that default to 0.
         */
        public void onCreate(SQLiteDatabase db) {
            db.execSQL(SQL_CREATE_ENTRIES);
        }
        /**
         * An upgrade drops this uid's table and recreates it empty, so its rows are lost. Tables
         * built for other uids are left as they are.
         */
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            db.execSQL(SQL_DELETE_ENTRIES);
            onCreate(db);
        }
        /**
         * A downgrade reuses the same drop-and-recreate path; SQLiteOpenHelper's default downgrade
         * would throw instead.
         */
        public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            onUpgrade(db, oldVersion, newVersion);
        }
    }
    //Creating table to save four-by-four and two-by-two puzzle information
    private class FourTableHelper extends SQLiteOpenHelper {
        // If you change the database schema, you must increment the database version.
        public static final int DATABASE_VERSION = 1;
        /**
         * Same file name as ThreeTableHelper.
         */
        public static final String DATABASE_NAME = "FeedReader.db";

        // Constructor
        public FourTableHelper(Context context) {
            // As in ThreeTableHelper, nothing is opened here, and the four-prefixed table name is
            // fixed from mUid once construction finishes.
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        // Creates SQL table
        private final String SQL_CREATE_ENTRIES =
                "CREATE TABLE four" + mUid + "( " +
                        "_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                        "puzzle TEXT NOT NULL, " +
                        "one INTEGER DEFAULT 0, " +
                        "two INTEGER DEFAULT 0, " +
                        "three INTEGER DEFAULT 0, " +
                        "four INTEGER DEFAULT 0, " +
                        "five INTEGER DEFAULT 0, " +
                        "six INTEGER DEFAULT 0, " +
                        "seven INTEGER DEFAULT 0, " +
                        "eight INTEGER DEFAULT 0, " +
                        "nine INTEGER DEFAULT 0, " +
                        "ten INTEGER DEFAULT 0, " +
                        "eleven INTEGER DEFAULT 0, " +
                        "twelve INTEGER DEFAULT 0," +
                        "thirteen INTEGER DEFAULT 0, " +
                        "fourteen INTEGER DEFAULT 0, " +
                        "fifthteen INTEGER DEFAULT 0, " +
                        "sixteen INTEGER DEFAULT 0);";
        /**
         * Same schema as SQL_CREATE_ENTRIES, a text puzzle column and sixteen integer columns
         * defaulting to 0, but guarded by IF NOT EXISTS, so running it when the table already
         * exists changes nothing.
         */
        private final String mSQL= "CREATE TABLE IF NOT EXISTS four" + mUid + "( " +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "puzzle TEXT NOT NULL, " +
                "one INTEGER DEFAULT 0, " +
                "two INTEGER DEFAULT 0, " +
                "three INTEGER DEFAULT 0, " +
                "four INTEGER DEFAULT 0, " +
                "five INTEGER DEFAULT 0, " +
                "six INTEGER DEFAULT 0, " +
                "seven INTEGER DEFAULT 0, " +
                "eight INTEGER DEFAULT 0, " +
                "nine INTEGER DEFAULT 0, " +
                "ten INTEGER DEFAULT 0, " +
                "eleven INTEGER DEFAULT 0, " +
                "twelve INTEGER DEFAULT 0, " +
                "thirteen INTEGER DEFAULT 0, " +
                "fourteen INTEGER DEFAULT 0, " +
                "fifthteen INTEGER DEFAULT 0, " +
                "sixteen INTEGER DEFAULT 0);";

        // Deletes SQL table
        private final String SQL_DELETE_ENTRIES =
                "DROP TABLE IF EXISTS four" + mUid;
        /**
         * Runs the IF NOT EXISTS statement on whatever database the caller supplies.
         */
        public void mCreate(SQLiteDatabase DB){
            DB.execSQL(mSQL);
        }

        /**
         * Creates the four-prefixed table for the current uid when the file is new.
         */
        public void onCreate(SQLiteDatabase db) {
            db.execSQL(SQL_CREATE_ENTRIES);
        }
        /**
         * Drops and recreates only this uid's four-prefixed table, so its rows are lost on a
         * version change.
         */
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            db.execSQL(SQL_DELETE_ENTRIES);
            onCreate(db);
        }
        /**
         * Downgrade follows the same drop-and-recreate path rather than the default exception.
         */
        public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            onUpgrade(db, oldVersion, newVersion);
        }
    }

    /**
     * Removes one puzzle key that the friend owns. Local files go first, then the SQLite row, and
     * then the shared counter decides whether the storage object goes as well.
     */
    private void deletingOne(final String mKey){
        // Deleting local storage
        File imageDir = new File(getApplicationContext().getFilesDir(), "image");
        // Two local names are tried in files/image: the bare key and the key plus ".jpeg". Each is
        // deleted only if it exists, and the result of delete is ignored.
        File fbImageFile = new File(imageDir, mKey);
        if (fbImageFile.exists()){
            fbImageFile.delete();
        }
        fbImageFile = new File(imageDir, mKey + ".jpeg");
        if (fbImageFile.exists()){
            fbImageFile.delete();
        }
        // Deleting SQL table entry
        SQLiteDatabase db = mFourDbHelper.getWritableDatabase();
        // The key is bound as a value, so only the row of that very puzzle matches.
        String selection = "puzzle = ?";
        String[] selectionArgs = {mKey};
        try {
            // The table name is "four" plus the user uid. If that table does not exist, delete
            // throws; the catch prints the error, and the method still continues to the Firebase
            // step.
            db.delete("four" + mUid, selection, selectionArgs);
        }catch (Exception e){
            e.printStackTrace();
        }
        // Callbacks run this after onDestroy too, so the database is closed again here.
        mFourDbHelper.close();
        //Deleting Firebase database
        mDatabaseReference.child("delete").child(returnOUid()).child(mKey).child("number").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onCancelled(DatabaseError databaseError) {

            }

            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // Get value from given friend node
                long tNumber = dataSnapshot.getValue() == null ? 1 : (long) dataSnapshot.getValue();
                // Only when the count at delete/<friend uid>/<key>/number is exactly 1 does this
                // branch also touch the One/<friend uid>/<key> storage path and the whole
                // delete/<friend uid>/<key> node. Any other value is passed back reduced by one.
                // For example, 3 becomes 2, and a later call that finds 2 leaves 1, so the storage
                // path is reached on the call that finds 1. The stored value must be a whole
                // number, since the cast to long accepts no other type; a missing value, once the
                // last copy was cleared, is taken as 1.
                if (tNumber == 1){
                    // To delete Firebase storage
                    mStorageReference.child("One").child(returnOUid()).child(mKey).delete();
                    // To delete Firebase database node
                    mDatabaseReference.child("one").child(mUid).child(returnOUid()).child(mKey).removeValue();
                    // The whole delete/<friend uid>/<key> node is removed, not just its number, so
                    // a later read finds no value.
                    mDatabaseReference.child("delete").child(returnOUid()).child(mKey).removeValue();
                    // The favourite entry goes in both branches.
                    mDatabaseReference.child("favourite").child(mUid).child(mKey).removeValue();
                } else {
                    // When the counter is above 1, only this user's link and favourite entry go;
                    // the One storage object stays, and the counter drops by one.
                    mDatabaseReference.child("one").child(mUid).child(returnOUid()).child(mKey).removeValue();
                    mDatabaseReference.child("delete").child(returnOUid()).child(mKey).child("number").setValue(tNumber - 1);
                    mDatabaseReference.child("favourite").child(mUid).child(mKey).removeValue();
                }
            }
        });

    }
    /**
     * Mirror for puzzles the user owns that sit under the friend's side. No local files or SQLite
     * rows are touched. Only the user's own delete counter, the One/<user uid>/<key> object, the
     * friend's one/<friend uid>/<user uid>/<key> link and the friend's favourite entry are
     * involved.
     */
    private void deletingOneReverse(final String mKey){
        // Getting the number from the user's delete node
        mDatabaseReference.child("delete").child(mUid).child(mKey).child("number").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onCancelled(DatabaseError databaseError) {

            }

            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // Get value from given user node
                long tNumber = dataSnapshot.getValue() == null ? 1 : (long) dataSnapshot.getValue();
                // A missing number counts as 1, so a key with no counter is removed fully, storage
                // object included.
                if (tNumber == 1){
                    mStorageReference.child("One").child(mUid).child(mKey).delete();
                    mDatabaseReference.child("one").child(returnOUid()).child(mUid).child(mKey).removeValue();
                    mDatabaseReference.child("delete").child(mUid).child(mKey).removeValue();
                    mDatabaseReference.child("favourite").child(returnOUid()).child(mKey).removeValue();
                } else {
                    mDatabaseReference.child("one").child(returnOUid()).child(mUid).child(mKey).removeValue();
                    // For example, a stored 4 is written back as 3, and the storage object stays.
                    mDatabaseReference.child("delete").child(mUid).child(mKey).child("number").setValue(tNumber - 1);
                    mDatabaseReference.child("favourite").child(returnOUid()).child(mKey).removeValue();
                }
            }
        });
    }
    /**
     * Same flow as deletingOne for the two kind: the four-prefixed table, the Two storage folder
     * and the two database node.
     */
    private void deletingTwo(final String mKey){
        // Deleting local storage
        File imageDir = new File(getApplicationContext().getFilesDir(), "image");
        File fbImageFile = new File(imageDir, mKey);
        if (fbImageFile.exists()){
            fbImageFile.delete();
        }
        fbImageFile = new File(imageDir, mKey + ".jpeg");
        if (fbImageFile.exists()){
            fbImageFile.delete();
        }
        // Deleting SQL table entry
        SQLiteDatabase db = mFourDbHelper.getWritableDatabase();
        String selection = "puzzle = ?";
        String[] selectionArgs = {mKey};
        try{
            // A missing table throws here, and the exception is printed and passed over, as in
            // deletingOne.
            db.delete("four" + mUid, selection, selectionArgs);
        }catch (Exception e){
            e.printStackTrace();
        }
        // Closing right after the single delete means each key in the caller's loop reopens the
        // database through getWritableDatabase.
        mFourDbHelper.close();

        //Deleting Firebase database
        mDatabaseReference.child("delete").child(returnOUid()).child(mKey).child("number").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onCancelled(DatabaseError databaseError) {

            }

            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // Get value from given friend node
                long tNumber = dataSnapshot.getValue() == null ? 1 : (long) dataSnapshot.getValue();
                // Same counter rule. A stored 1 or a missing value removes Two/<friend uid>/<key>
                // and the whole delete/<friend uid>/<key> node; a stored 2 keeps the storage
                // object and writes 1.
                if (tNumber == 1){
                    // To delete Firebase Storage
                    mStorageReference.child("Two").child(returnOUid()).child(mKey).delete();
                    // To delete Firebase Database node
                    mDatabaseReference.child("two").child(mUid).child(returnOUid()).child(mKey).removeValue();
                    mDatabaseReference.child("delete").child(returnOUid()).child(mKey).removeValue();
                    mDatabaseReference.child("favourite").child(mUid).child(mKey).removeValue();
                } else{
                    mDatabaseReference.child("two").child(mUid).child(returnOUid()).child(mKey).removeValue();
                    mDatabaseReference.child("delete").child(returnOUid()).child(mKey).child("number").setValue(tNumber - 1);
                    mDatabaseReference.child("favourite").child(mUid).child(mKey).removeValue();
                }
            }
        });

    }
    /**
     * Reverse of deletingTwo: it works only on the user's delete counter and the friend's two node
     * and favourites, with no local files or rows.
     */
    private void deletingTwoReverse(final String mKey){
        // Getting the number from the user's delete node
        mDatabaseReference.child("delete").child(mUid).child(mKey).child("number").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onCancelled(DatabaseError databaseError) {

            }

            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // Get value from given user node
                long tNumber = dataSnapshot.getValue() == null ? 1 : (long) dataSnapshot.getValue();
                // At 1 or a missing value, the user's Two object and the whole counter node are
                // removed.
                if (tNumber == 1){
                    mStorageReference.child("Two").child(mUid).child(mKey).delete();
                    mDatabaseReference.child("two").child(returnOUid()).child(mUid).child(mKey).removeValue();
                    mDatabaseReference.child("delete").child(mUid).child(mKey).removeValue();
                    mDatabaseReference.child("favourite").child(returnOUid()).child(mKey).removeValue();
                } else {
                    mDatabaseReference.child("two").child(returnOUid()).child(mUid).child(mKey).removeValue();
                    // Above 1 the count drops by one; for example, 3 becomes 2.
                    mDatabaseReference.child("delete").child(mUid).child(mKey).child("number").setValue(tNumber - 1);
                    mDatabaseReference.child("favourite").child(returnOUid()).child(mKey).removeValue();
                }
            }
        });
    }
    /**
     * Same flow for the three kind, but through mThreeDbHelper and the Three storage folder.
     */
    private void deletingThree(final String mKey){
        // Deleting local storage
        File imageDir = new File(getApplicationContext().getFilesDir(), "image");
        File fbImageFile = new File(imageDir, mKey);
        if (fbImageFile.exists()){
            fbImageFile.delete();
        }
        fbImageFile = new File(imageDir, mKey + ".jpeg");
        if (fbImageFile.exists()){
            fbImageFile.delete();
        }
        // Deleting SQL table entry
        SQLiteDatabase db = mThreeDbHelper.getWritableDatabase();
        String selection = "puzzle = ?";
        String[] selectionArgs = {mKey};
        try {
            // The table is "three" plus the user uid, the one ThreeTableHelper creates.
            db.delete("three" + mUid, selection, selectionArgs);
        }catch (Exception e){
            e.printStackTrace();
        }
        // The three helper is closed after its single delete and reopened on the next call.
        mThreeDbHelper.close();

        // Deleting Firebase database
        mDatabaseReference.child("delete").child(returnOUid()).child(mKey).child("number").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onCancelled(DatabaseError databaseError) {

            }

            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // Get value from given friend node
                long tNumber = dataSnapshot.getValue() == null ? 1 : (long) dataSnapshot.getValue();
                // A stored 1 or missing value removes Three/<friend uid>/<key> and the counter
                // node; otherwise the counter drops by one.
                if (tNumber == 1){
                    // To delete Firebase Storage
                    mStorageReference.child("Three").child(returnOUid()).child(mKey).delete();
                    // To delete Firebase database
                    mDatabaseReference.child("three").child(mUid).child(returnOUid()).child(mKey).removeValue();
                    mDatabaseReference.child("delete").child(returnOUid()).child(mKey).removeValue();
                    mDatabaseReference.child("favourite").child(mUid).child(mKey).removeValue();
                } else{
                    mDatabaseReference.child("three").child(mUid).child(returnOUid()).child(mKey).removeValue();
                    // For example, a stored 5 is written back as 4.
                    mDatabaseReference.child("delete").child(returnOUid()).child(mKey).child("number").setValue(tNumber - 1);
                    mDatabaseReference.child("favourite").child(mUid).child(mKey).removeValue();
                }
            }
        });

    }
    /**
     * Reverse of deletingThree: it touches only Firebase, keyed by the user's delete counter.
     */
    private void deletingThreeReverse(final String mKey){
        // Getting the number from the user's delete node
        mDatabaseReference.child("delete").child(mUid).child(mKey).child("number").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onCancelled(DatabaseError databaseError) {

            }

            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // Get value from given user node
                long tNumber = dataSnapshot.getValue() == null ? 1 : (long) dataSnapshot.getValue();
                // At 1 or a missing value, the user's Three object, the friend's link, the counter
                // node and the friend's favourite entry all go.
                if (tNumber == 1){
                    mStorageReference.child("Three").child(mUid).child(mKey).delete();
                    mDatabaseReference.child("three").child(returnOUid()).child(mUid).child(mKey).removeValue();
                    mDatabaseReference.child("delete").child(mUid).child(mKey).removeValue();
                    mDatabaseReference.child("favourite").child(returnOUid()).child(mKey).removeValue();
                } else {
                    mDatabaseReference.child("three").child(returnOUid()).child(mUid).child(mKey).removeValue();
                    // Above 1 only the counter drops, while the link and the favourite entry are
                    // still removed.
                    mDatabaseReference.child("delete").child(mUid).child(mKey).child("number").setValue(tNumber - 1);
                    mDatabaseReference.child("favourite").child(returnOUid()).child(mKey).removeValue();
                }
            }
        });
    }
    /**
     * Same as deletingThree, but it uses the Mix storage folder and the mix database node. The
     * SQLite row lives in the same three-prefixed table.
     */
    private void deletingMix(final String mKey){
        // Deleting local storage
        File imageDir = new File(getApplicationContext().getFilesDir(), "image");
        File fbImageFile = new File(imageDir, mKey);
        if (fbImageFile.exists()){
            fbImageFile.delete();
        }
        fbImageFile = new File(imageDir, mKey + ".jpeg");
        if (fbImageFile.exists()){
            fbImageFile.delete();
        }
        // Deleting SQL table entry
        SQLiteDatabase db = mThreeDbHelper.getWritableDatabase();
        String selection = "puzzle = ?";
        String[] selectionArgs = {mKey};
        try{
            // A failure here is printed and passed over, so the Firebase step still runs.
            db.delete("three" + mUid, selection, selectionArgs);
        } catch (Exception e){
            e.printStackTrace();
        }
        // The helper is closed after each single-key delete, as in the other deletion methods.
        mThreeDbHelper.close();
        // Deleting Firebase database
        mDatabaseReference.child("delete").child(returnOUid()).child(mKey).child("number").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onCancelled(DatabaseError databaseError) {

            }

            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // Get value from given friend node
                long tNumber = dataSnapshot.getValue() == null ? 1 : (long) dataSnapshot.getValue();
                // A stored 1 or missing value removes Mix/<friend uid>/<key> and the whole counter
                // node.
                if (tNumber == 1){
                    // To delete Firebase Storage
                    mStorageReference.child("Mix").child(returnOUid()).child(mKey).delete();
                    // To delete Firebase database
                    mDatabaseReference.child("mix").child(mUid).child(returnOUid()).child(mKey).removeValue();
                    mDatabaseReference.child("delete").child(returnOUid()).child(mKey).removeValue();
                    mDatabaseReference.child("favourite").child(mUid).child(mKey).removeValue();
                } else{
                    mDatabaseReference.child("mix").child(mUid).child(returnOUid()).child(mKey).removeValue();
                    // For example, a stored 2 is written back as 1, so the next deletion of this
                    // key reaches the storage branch.
                    mDatabaseReference.child("delete").child(returnOUid()).child(mKey).child("number").setValue(tNumber - 1);
                    mDatabaseReference.child("favourite").child(mUid).child(mKey).removeValue();
                }
            }
        });
    }
    /**
     * Reverse of deletingMix: it works only on the user's mix counter, the user's Mix object and
     * the friend's mix link and favourite entry.
     */
    private void deletingMixReverse(final String mKey){
        // Getting the number from the user's delete node
        mDatabaseReference.child("delete").child(mUid).child(mKey).child("number").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onCancelled(DatabaseError databaseError) {

            }

            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // Get value from given user node
                long tNumber = dataSnapshot.getValue() == null ? 1 : (long) dataSnapshot.getValue();
                // At 1 or a missing value, the storage object and the whole delete/<user
                // uid>/<key> node are removed.
                if (tNumber == 1){
                    mStorageReference.child("Mix").child(mUid).child(mKey).delete();
                    mDatabaseReference.child("mix").child(returnOUid()).child(mUid).child(mKey).removeValue();
                    mDatabaseReference.child("delete").child(mUid).child(mKey).removeValue();
                    mDatabaseReference.child("favourite").child(returnOUid()).child(mKey).removeValue();
                } else {
                    mDatabaseReference.child("mix").child(returnOUid()).child(mUid).child(mKey).removeValue();
                    // Above 1 only the count changes; for example, 3 is written back as 2.
                    mDatabaseReference.child("delete").child(mUid).child(mKey).child("number").setValue(tNumber - 1);
                    mDatabaseReference.child("favourite").child(returnOUid()).child(mKey).removeValue();
                }
            }
        });
    }
}

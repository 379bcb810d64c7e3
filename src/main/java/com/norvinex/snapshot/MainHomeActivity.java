/*
 * Hosts the signed-in home screen with three tabs, and the Google sign-in flow that guards it.
 * onCreate builds the pager and calls signingIn, which prepares a Firebase auth-state listener and
 * a Google API client; onStart attaches the listener and onStop detaches it. With a user present,
 * the listener shows the main layout and sends users with no stored Email to ProfileActivity. It
 * also watches the addstate flag to pick the app-bar icon, and calls checkInternal to purge local
 * data for puzzles listed under "internal". Sign-in runs from the Google chooser through
 * onActivityResult to firebaseAuthWithGoogle, whose success fires the auth listener again.
 */
package com.norvinex.snapshot;

import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.SignInButton;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GoogleAuthProvider;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.iid.FirebaseInstanceId;

import java.io.File;

import layout.FavouriteFragment;
import layout.HomeFragment;
import layout.PlayFragment;

public class MainHomeActivity extends AppCompatActivity implements GoogleApiClient.OnConnectionFailedListener{
    private SignInButton mGoogleButton;
    private FirebaseAuth mAuth;
    private FirebaseAuth.AuthStateListener mAuthListener;
    /**
     * Request code for the Google chooser; onActivityResult acts only on results carrying this
     * code.
     */
    private static final int RC_SIGN_IN= 9001;
    private GoogleApiClient mGoogleApiClient;
    /**
     * Set on each signed-in callback; the add-friend menu action reads its uid.
     */
    private FirebaseUser User;
    /**
     * Set in the signed-in branch. It names the local tables ("three"/"four" plus uid) and the
     * "internal" path read by checkInternal.
     */
    private String mUid;
    private ProgressBar mProgressBar;
    private DatabaseReference mDatabaseReference;
    /**
     * Icon for the first app-bar item. onPrepareOptionsMenu applies it after
     * invalidateOptionsMenu; it starts black until the addstate listener reports "n".
     */
    private int mDrawable= R.drawable.ic_person_add_black_24dp;
    /**
     * The addstate listener and its reference. Each auth callback and onStop remove it, and the
     * signed-in callback, which onStart brings again, attaches a new one for the current user.
     */
    private DatabaseReference mAddState;
    private ValueEventListener mAddStateListener;
    private TabLayout tabLayout;
    private ViewPager mViewPager;
    private TabPagerAdapter viewPagerAdapter;
    private ViewStub mMainStub;
    private ViewStub mSignInStub;
    private Toolbar toolbar;
    private FloatingActionButton mFloatButton;
    /**
     * Set true on sign-out. The next signed-in callback then refreshes the pager and reapplies the
     * tab icons, and resets the flag.
     */
    private boolean checkSignInHistory;
    /**
     * Both helpers are created anew on each signed-in callback, after mUid is set.
     */
    private ThreeTableHelper mThreeDbHelper;
    private FourTableHelper mFourDbHelper;


    // Removes the locally stored files and table rows of puzzles listed under "internal" for this user
    private void checkInternal(){
        // getActiveNetworkInfo returns null with no network. In that case nothing is read, and the
        // purge waits for a later signed-in callback.
        ConnectivityManager cm =
                (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        boolean isConnected = activeNetwork != null &&
                activeNetwork.isConnectedOrConnecting();

        if (isConnected) {

            try {
                // A single-value read, so the listener fires once and is then dropped. It relies
                // on mUid, mDatabaseReference and both helpers, all set just before the call at
                // the end of the signed-in branch.
                mDatabaseReference.child("internal").child(mUid).addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        // Each child key names one puzzle. With no children the loop is skipped
                        // and the helpers are still closed below.
                        for (DataSnapshot entry : dataSnapshot.getChildren()) {
                            String key = entry.getKey();

                            // Two files per key live under filesDir/image. For key "abc",
                            // image/abc and image/abc.jpeg are removed if present.
                            File Directory = new File(getApplicationContext().getFilesDir(), "image");
                            File keyFile = new File(Directory, key);
                            File jpegFile = new File(Directory, key + ".jpeg");

                            if (keyFile.exists()) {
                                keyFile.delete();
                            }

                            if (jpegFile.exists()) {
                                jpegFile.delete();
                            }

                            // SQLiteOpenHelper keeps its open database, so later passes through
                            // the loop reuse the same connection until close is called below.
                            SQLiteDatabase threedb= mThreeDbHelper.getWritableDatabase();
                            SQLiteDatabase fourdb = mFourDbHelper.getWritableDatabase();

                            String puzzleKey= String.valueOf(key);
                            // The key is bound as a value, so only the row of that very puzzle
                            // matches.
                            String[] selectionArgs = {puzzleKey};

                            // Each delete has its own try. An error in one table, such as a table
                            // not yet created for this uid, is printed, and the other delete and
                            // the remote removal still run.
                            try {
                            // The table name is the prefix plus the uid, so uid "u1" gives table
                            // "threeu1".
                            threedb.delete("three" + mUid, "puzzle = ?", selectionArgs);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            try {
                            fourdb.delete("four" +mUid, "puzzle = ?", selectionArgs);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            // The entry goes only once this read has used it, so its removal
                            // cannot reach the read first and hide it.
                            entry.getRef().removeValue();
                        }
                        // Closed after each read; the next one opens them again.
                        mThreeDbHelper.close();
                        mFourDbHelper.close();
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                    }
                });

            } catch (Exception e) {
                // This catch covers only registering the listener; the callback body runs later,
                // outside it.
                e.printStackTrace();
            }

        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mainhome);

        mMainStub= (ViewStub) findViewById(R.id.viewstubhomemain);
        mSignInStub= (ViewStub) findViewById(R.id.viewstubhome);
        // Making the main stub visible inflates it, which must happen before the pager and toolbar
        // lookups below can find their views.
        mMainStub.setVisibility(View.VISIBLE);

        checkSignInHistory=false;
        toolbar= (Toolbar) findViewById(R.id.mToolbar);
        setSupportActionBar(toolbar);
        tabLayout= (TabLayout) findViewById(R.id.mTabLayout);
        mViewPager= (ViewPager) findViewById(R.id.viewPager);
        // A limit of 3 keeps all three fragments alive instead of recreating them on swipes.
        mViewPager.setOffscreenPageLimit(3);
        viewPagerAdapter= new TabPagerAdapter(getSupportFragmentManager());
        // Insertion order sets the tab positions: 0 play, 1 home, 2 favourite. The icon calls
        // below and in the auth listener depend on this order.
        viewPagerAdapter.addFragments(new PlayFragment(),"");
        viewPagerAdapter.addFragments(new HomeFragment(), "");
        viewPagerAdapter.addFragments(new FavouriteFragment(), "");

        mViewPager.setAdapter(viewPagerAdapter);
        tabLayout.setupWithViewPager(mViewPager);
        // The screen opens on the middle tab.
        mViewPager.setCurrentItem(1);
        // setupWithViewPager builds the tabs from the adapter, so icons can only be set after it.
        tabLayout.getTabAt(0).setIcon(R.drawable.ic_public_statelist);
        tabLayout.getTabAt(1).setIcon(R.drawable.ic_home_statelist);
        tabLayout.getTabAt(2).setIcon(R.drawable.ic_favourite_statelist);

        mFloatButton= (FloatingActionButton) findViewById(R.id.homefloatbutton);
        mFloatButton.setImageResource(R.drawable.ic_create_white_24dp);
        mFloatButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(MainHomeActivity.this,CreationActivity.class);
                startActivity(i);
            }
        });

        // Must run here, before onStart, because onStart uses the mAuth and mAuthListener it
        // creates.
        signingIn();


    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data){
        super.onActivityResult(requestCode,resultCode,data);

        if(requestCode== RC_SIGN_IN){
            // A cancelled chooser or an unsuccessful result does nothing, so the sign-in screen
            // stays as it was.
            if(resultCode==RESULT_OK && data!=null) {
                GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
                if (result.isSuccess()) {
                    GoogleSignInAccount account= result.getSignInAccount();
                    // The switch to the main layout happens in the auth listener once Firebase
                    // sign-in succeeds, not here.
                    firebaseAuthWithGoogle(account);
                }
            }

        }
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        // enableAutoManage delivers connection errors it cannot resolve to this callback.
        Toast.makeText(this,"Google Play Services error.",Toast.LENGTH_SHORT).show();
    }

    private void signingIn() {

        mAuth= FirebaseAuth.getInstance();
        mAuthListener=new FirebaseAuth.AuthStateListener() {
            @Override
            public void onAuthStateChanged(FirebaseAuth firebaseAuth) {
                removeAddStateListener();
                if(firebaseAuth.getCurrentUser() != null){
                    User= FirebaseAuth.getInstance().getCurrentUser();
                    mDatabaseReference= FirebaseDatabase.getInstance().getReference();
                    // One-time read of user/<uid>/Email. A missing value sends the user to
                    // ProfileActivity.
                    mDatabaseReference.child("user").child(User.getUid()).child("Email").addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot snapshot) {
                            if(snapshot.getValue()==null){
                                Intent intent = new Intent(MainHomeActivity.this,ProfileActivity.class);
                                startActivity(intent);
                            }
                        }

                        @Override
                        public void onCancelled(DatabaseError error) {

                        }
                    });
                    mMainStub.setVisibility(View.VISIBLE);
                    mSignInStub.setVisibility(View.GONE);
                    // notifyDataSetChanged makes the TabLayout rebuild its tabs from the adapter,
                    // which drops the icons, so they are set again before the flag is cleared.
                    if(checkSignInHistory){
                        viewPagerAdapter.notifyDataSetChanged();
                        tabLayout.getTabAt(0).setIcon(R.drawable.ic_public_statelist);
                        tabLayout.getTabAt(1).setIcon(R.drawable.ic_home_statelist);
                        tabLayout.getTabAt(2).setIcon(R.drawable.ic_favourite_statelist);
                        checkSignInHistory=false;
                    }
                    // Watches addstate/<uid>/o, a continuing listener, unlike the one-time Email
                    // read.
                    mAddState = mDatabaseReference.child("addstate").child(User.getUid()).child("o");
                    mAddStateListener = mAddState.addValueEventListener(new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot snapshot) {
                            Object value = snapshot.getValue();
                            // The value is compared by its string form. Only "n" turns the icon
                            // blue; a missing node or any other value gives black. Either branch
                            // ends in onPrepareOptionsMenu.
                            if(value!=null&&value.toString().equals("n")){
                                mDrawable=R.drawable.ic_person_add_blue_24dp;
                                invalidateOptionsMenu();
                            }else{
                                mDrawable=R.drawable.ic_person_add_black_24dp;
                                invalidateOptionsMenu();
                            }
                        }

                        @Override
                        public void onCancelled(DatabaseError error) {

                        }
                    });

                    FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
                    if (user != null) {
                        mUid = user.getUid();
                    }
                    // The helpers' SQL strings are field initializers that read mUid at
                    // construction, so they must be built after mUid is assigned just above.
                    mThreeDbHelper= new ThreeTableHelper(MainHomeActivity.this);
                    mFourDbHelper = new FourTableHelper(MainHomeActivity.this);

                    checkInternal();
                }else {
                    // Signed-out callback: the main layout is hidden and the sign-in stub is
                    // inflated on first use.
                    mMainStub.setVisibility(View.GONE);
                    mSignInStub.setVisibility(View.VISIBLE);

                    // These views are looked up only here because they live in mSignInStub's
                    // layout, which a ViewStub inflates once made visible.
                    mGoogleButton= (SignInButton) findViewById(R.id.mainhomesignin);
                    mGoogleButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            signIn();
                        }
                    });
                    mProgressBar= (ProgressBar) findViewById(R.id.signinprogressbar);
                    // Hidden until firebaseAuthWithGoogle shows it.
                    mProgressBar.setVisibility(View.INVISIBLE);

                    TextView mTextView= (TextView) findViewById(R.id.viewstubtermspolicy);
                    mTextView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent in= new Intent(MainHomeActivity.this,TermsPolicyActivity.class);
                            startActivity(in);
                        }
                    });

                }

            }
        };


        // requestIdToken is needed so the returned account carries the ID token that
        // firebaseAuthWithGoogle turns into a Firebase credential.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(getString(R.string.default_web_client_id))
                .requestEmail()
                .build();


        // enableAutoManage ties the client's connection to this activity's lifecycle and routes
        // failures to onConnectionFailed.
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .enableAutoManage(this,this)
                .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                .build();


    }

    private void signIn() {
        Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(mGoogleApiClient);
        // The chooser's result comes back through onActivityResult with RC_SIGN_IN.
        startActivityForResult(signInIntent, RC_SIGN_IN);
    }

    private void firebaseAuthWithGoogle(GoogleSignInAccount acct) {
        // mProgressBar exists only once the sign-in stub has been inflated, hence the null check.
        if(mProgressBar!=null){
            mProgressBar.setVisibility(View.VISIBLE);
        }

        // Only the ID token is passed; the access-token argument is null.
        AuthCredential credential = GoogleAuthProvider.getCredential(acct.getIdToken(), null);
        // Listeners registered with the activity are removed when it stops. On success nothing is
        // done here, because the auth-state listener handles the screen switch.
        mAuth.signInWithCredential(credential)
                .addOnCompleteListener(MainHomeActivity.this, new OnCompleteListener<com.google.firebase.auth.AuthResult>() {
                    @Override
                    public void onComplete(Task<com.google.firebase.auth.AuthResult> task) {
                        if (!task.isSuccessful()) {
                            Toast.makeText(MainHomeActivity.this, "Authentication failed. Please check network connection.",
                                    Toast.LENGTH_LONG).show();

                        }
                    }
                }).addOnFailureListener(this, new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                Toast.makeText(MainHomeActivity.this, "Authentication failed. Please check network connection.",
                        Toast.LENGTH_LONG).show();

            }
        });

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflates the appbar menu; its first item takes the addstate icon in
        // onPrepareOptionsMenu.
        getMenuInflater().inflate(R.menu.appbar,menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id){
            case R.id.addfriend:
                // Clearing addstate/<uid>/o makes the value listener turn the icon black again.
                // User is set only after a signed-in callback has run.
                FirebaseDatabase.getInstance().getReference().child("addstate").child(User.getUid()).child("o").removeValue();
                startActivity(new Intent(MainHomeActivity.this,AddFriendActivity.class));
                break;

            case R.id.appbarsignout:
                // The Firebase sign-out fires the auth listener, which shows the sign-in stub. The
                // Google signOut and revokeAccess calls that follow disconnect the Google account
                // as well, and their results are ignored.
                mAuth.signOut();

                Auth.GoogleSignInApi.signOut(mGoogleApiClient).setResultCallback(new ResultCallback<Status>() {
                    @Override
                    public void onResult(Status status) {
                    }
                });
                Auth.GoogleSignInApi.revokeAccess(mGoogleApiClient).setResultCallback(new ResultCallback<Status>() {
                    @Override
                    public void onResult(Status status) {
                    }
                });

                // Makes the next signed-in callback refresh the pager and tab icons.
                checkSignInHistory=true;
                break;

            case R.id.profile:
                startActivity(new Intent(this,ProfileActivity.class));
                break;

            case R.id.settings:
                startActivity(new Intent(MainHomeActivity.this,SettingsActivity.class));
                break;

            default:
                return super.onOptionsItemSelected(item);
        }

        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu){
        // getItem(0) takes the first item of the appbar menu, so that item must stay first.
        menu.getItem(0).setIcon(mDrawable);
        return true;
    }

    @Override
    public void onResume(){
        super.onResume();
        // getToken can return null before a token exists, and setValue(null) removes the stored
        // value at that path.
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        DatabaseReference databaseReference=FirebaseDatabase.getInstance().getReference();
        FirebaseUser user= FirebaseAuth.getInstance().getCurrentUser();
        if(user!=null) {
            String uid = user.getUid();
            // Stored under fcmtoken/<uid>/token, the same path MyFirebaseInstanceIDService writes
            // on token refresh.
            databaseReference.child("fcmtoken").child(uid).child("token").setValue(refreshedToken);

        }
    }

    @Override
    public void onStart(){
        super.onStart();
        // Adding the listener fires it once with the current state, so each start runs either the
        // signed-in or the signed-out branch.
        mAuth.addAuthStateListener(mAuthListener);

    }

    @Override
    public void onStop(){
        super.onStop();

        if(mAuthListener!=null){
            mAuth.removeAuthStateListener(mAuthListener);

        }
        // Also drops the addstate listener, so no value events reach the activity while it is
        // stopped.
        removeAddStateListener();

    }

    private void removeAddStateListener() {
        // Null until the first signed-in callback; mAddState is assigned together with it.
        if (mAddStateListener != null) {
            mAddState.removeEventListener(mAddStateListener);
        }
    }

    /**
     * Creates table "three<uid>" with a puzzle text column and nine integer columns, one to nine,
     * defaulting to 0. It opens FeedReader.db at version 1, the same file and version as
     * FourTableHelper.
     */
    private class ThreeTableHelper extends SQLiteOpenHelper {
        public static final String DATABASE_NAME = "FeedReader.db";
        public static final int DATABASE_VERSION = 1;
        private final String SQL_CREATE_ENTRIES=
                "CREATE TABLE three" + mUid + "( _id INTEGER PRIMARY KEY AUTOINCREMENT, puzzle TEXT NOT NULL, one INTEGER DEFAULT 0, two INTEGER DEFAULT 0, three INTEGER DEFAULT 0, four INTEGER DEFAULT 0, five INTEGER DEFAULT 0, six INTEGER DEFAULT 0, seven INTEGER DEFAULT 0, eight INTEGER DEFAULT 0, nine INTEGER DEFAULT 0);";
        private final String SQL_DELETE_ENTRIES =
                "DROP TABLE IF EXISTS three" + mUid;

        public ThreeTableHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db){
            db.execSQL(SQL_CREATE_ENTRIES);
        }

        /**
         * An upgrade drops this uid's table and recreates it empty, discarding its rows.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                db.execSQL(SQL_DELETE_ENTRIES);
                onCreate(db);

        }

        /**
         * Overrides SQLiteOpenHelper.onDowngrade even without the annotation, so a downgrade is
         * also a drop and recreate.
         */
        public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            onUpgrade(db, oldVersion, newVersion);
        }
    }

    /**
     * Same layout as ThreeTableHelper, but table "four<uid>" has sixteen integer columns, from one
     * to sixteen.
     */
    private class FourTableHelper extends SQLiteOpenHelper {
        public static final String DATABASE_NAME = "FeedReader.db";
        public static final int DATABASE_VERSION = 1;
        private final String SQL_CREATE_ENTRIES=
                "CREATE TABLE four" +mUid+"( _id INTEGER PRIMARY KEY AUTOINCREMENT, puzzle TEXT NOT NULL, one INTEGER DEFAULT 0, two INTEGER DEFAULT 0, three INTEGER DEFAULT 0, four INTEGER DEFAULT 0, five INTEGER DEFAULT 0, six INTEGER DEFAULT 0, seven INTEGER DEFAULT 0, eight INTEGER DEFAULT 0, nine INTEGER DEFAULT 0, ten INTEGER DEFAULT 0, eleven INTEGER DEFAULT 0, twelve INTEGER DEFAULT 0,thirteen INTEGER DEFAULT 0, fourteen INTEGER DEFAULT 0, fifthteen INTEGER DEFAULT 0, sixteen INTEGER DEFAULT 0);";
        /**
         * Same columns as SQL_CREATE_ENTRIES, but IF NOT EXISTS makes running it on an existing
         * table a no-op.
         */
        private final String mSQL= "CREATE TABLE IF NOT EXISTS four" + mUid
                + "( _id INTEGER PRIMARY KEY AUTOINCREMENT, puzzle TEXT NOT NULL, "
                + "one INTEGER DEFAULT 0, two INTEGER DEFAULT 0, three INTEGER DEFAULT 0, "
                + "four INTEGER DEFAULT 0, five INTEGER DEFAULT 0, six INTEGER DEFAULT 0, "
                + "seven INTEGER DEFAULT 0, eight INTEGER DEFAULT 0, nine INTEGER DEFAULT 0, "
                + "ten INTEGER DEFAULT 0, eleven INTEGER DEFAULT 0, twelve INTEGER DEFAULT 0, "
                + "thirteen INTEGER DEFAULT 0, fourteen INTEGER DEFAULT 0, fifthteen INTEGER DEFAULT 0, "
                + "sixteen INTEGER DEFAULT 0);";
        private final String SQL_DELETE_ENTRIES =
                "DROP TABLE IF EXISTS four" + mUid;

        public FourTableHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        public void onCreate(SQLiteDatabase db) {
            db.execSQL(SQL_CREATE_ENTRIES);
        }

        /**
         * Runs mSQL, which can add this uid's table to a database file that already exists, since
         * onCreate runs only when the file is first made.
         */
        public void mCreate(SQLiteDatabase db) {
            db.execSQL(mSQL);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            db.execSQL(SQL_DELETE_ENTRIES);
            onCreate(db);

        }

        @Override
        public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            onUpgrade(db, oldVersion, newVersion);
        }
    }

}

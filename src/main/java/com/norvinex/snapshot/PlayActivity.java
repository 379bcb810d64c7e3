/*
 * Runs a four-by-four sliding puzzle built from one image in Firebase Storage, found under Play
 * and the key passed in the launching intent's bundle. onCreate wires sixteen cell layouts and
 * sixteen tile views, restores the saved arrangement from a per-user SQLite table, then loads
 * fifteen cropped tiles while the sixteenth view is the blank that swipes move around. Every move
 * ends in Ending, which, once each cell holds its own tile, freezes input, fills in the last tile
 * and shows download, replay and share buttons. onStop writes the current arrangement back so that
 * the next launch with the same key resumes it.
 */
package com.norvinex.snapshot;

import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.GestureDetectorCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Transformation;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Cell i in mPlace, in mList and in the database columns all mean the same grid cell, numbered row
 * by row, so index = row * 4 + column. Tile n is mImages[n - 1], and its home is cell n - 1.
 */
public class PlayActivity extends AppCompatActivity {

    /**
     * Tile views in home order; iSixteen is the blank that moves, and it only gets its picture
     * once the puzzle is solved.
     */
    private ImageView iOne, iTwo, iThree, iFour, iFive, iSix, iSeven, iEight, iNine,
            iTen, iEleven, iTwelve, iThirteen, iFourteen, iFifthteen, iSixteen;
    /**
     * Grid cells; each is meant to hold one tile view at child index 0, which Ending, onStop and
     * the swipe code all read.
     */
    private LinearLayout mOne, mTwo, mThree, mFour, mFive, mSix, mSeven, mEight,
            mNine, mTen, mEleven, mTwelve, mThirteen, mFourteen, mFifteen, mSixteen;
    /**
     * Overlay shown when no network is found; tapping it hides it again.
     */
    private RelativeLayout placeHolder;
    private TextView mTextView;
    /**
     * Signed-in user's id, appended to four to name this user's table. It stays null when no user
     * is signed in, and string concatenation then produces the table name fournull.
     */
    private String mUid;
    /**
     * Swapped between SwipeGestureListener and DownGestureListener. onTouchEvent reads this field
     * on every event, so replacing it changes the behaviour at once.
     */
    private GestureDetectorCompat mDetector;
    private ImageButton mDownload, mHelp, mReplay, mShare;
    private ProgressBar mProgressBar;
    /**
     * Holds the same cells in the same order as mPlace, as a List so that the swipe code can find
     * a cell's index with indexOf.
     */
    private List mList = new ArrayList();
    /**
     * Cells and tiles are paired by index: mPlace[i] is the home cell of mImages[i].
     */
    private LinearLayout[] mPlace;
    private ImageView[] mImages;
    private com.google.firebase.storage.FirebaseStorage mStorage;
    private com.google.firebase.storage.StorageReference mStorageReference;
    private DatabaseHelper mDbHelper;
    /**
     * Puzzle key from the intent. It names the storage child, fills the puzzle column of the saved
     * row, and is the local file name for downloads and shares.
     */
    private String theKey;
    /**
     * Separate request codes let onRequestPermissionsResult tell a pending download from a pending
     * share.
     */
    private static final int
            MY_PERMISSIONS_REQUEST_STORAGE = 6,
            MY_SHARING_REQUEST_STORAGE = 7;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_play);

        //Advertisement
        MobileAds.initialize(getApplicationContext(), "ca-app-pub-XXXXXXXXXXXXXXXX~XXXXXXXXXX");
        final AdView mAdView = (AdView) findViewById(R.id.adplay);
        final AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);

        //Views
        //LinearLayout views
        mOne = (LinearLayout) findViewById(R.id.playone);
        mTwo = (LinearLayout) findViewById(R.id.playtwo);
        mThree = (LinearLayout) findViewById(R.id.playthree);
        mFour = (LinearLayout) findViewById(R.id.playfour);
        mFive = (LinearLayout) findViewById(R.id.playfive);
        mSix = (LinearLayout) findViewById(R.id.playsix);
        mSeven = (LinearLayout) findViewById(R.id.playseven);
        mEight = (LinearLayout) findViewById(R.id.playeight);
        mNine = (LinearLayout) findViewById(R.id.playnine);
        mTen = (LinearLayout) findViewById(R.id.playten);
        mEleven = (LinearLayout) findViewById(R.id.playeleven);
        mTwelve = (LinearLayout) findViewById(R.id.playtwelve);
        mThirteen = (LinearLayout) findViewById(R.id.playthirteen);
        mFourteen = (LinearLayout) findViewById(R.id.playfourteen);
        mFifteen = (LinearLayout) findViewById(R.id.playfifthteen);
        mSixteen = (LinearLayout) findViewById(R.id.playsixteen);

        //ImageView views
        iOne = (ImageView) findViewById(R.id.playoneimg);
        iTwo = (ImageView) findViewById(R.id.playtwoimg);
        iThree = (ImageView) findViewById(R.id.playthreeimg);
        iFour = (ImageView) findViewById(R.id.playfourimg);
        iFive = (ImageView) findViewById(R.id.playfiveimg);
        iSix = (ImageView) findViewById(R.id.playsiximg);
        iSeven = (ImageView) findViewById(R.id.playsevenimg);
        iEight = (ImageView) findViewById(R.id.playeightimg);
        iNine = (ImageView) findViewById(R.id.playnineimg);
        iTen = (ImageView) findViewById(R.id.playtenimg);
        iEleven = (ImageView) findViewById(R.id.playelevenimg);
        iTwelve = (ImageView) findViewById(R.id.playtwelveimg);
        iThirteen = (ImageView) findViewById(R.id.playthirteenimg);
        iFourteen = (ImageView) findViewById(R.id.playfourteenimg);
        iFifthteen = (ImageView) findViewById(R.id.playfifthteenimg);
        iSixteen = (ImageView) findViewById(R.id.playsixteenimg);

        //RelativeLayout views
        placeHolder = (RelativeLayout) findViewById(R.id.playplaceholder);
        // Slightly transparent, so the grid stays faintly visible behind the overlay while it is
        // shown.
        placeHolder.setAlpha(0.9f);
        placeHolder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                placeHolder.setVisibility(View.GONE);
            }
        });

        //Detector instantiation
        mDetector = new GestureDetectorCompat(
                this, new SwipeGestureListener());

        //ImageButton Views
        mDownload = (ImageButton) findViewById(R.id.playdownload);
        mHelp = (ImageButton) findViewById(R.id.playhelp);
        mReplay = (ImageButton) findViewById(R.id.playreplay);
        mTextView = (TextView) findViewById(R.id.playtext);
        mShare = (ImageButton) findViewById(R.id.playshare);
        mProgressBar = (ProgressBar) findViewById(R.id.playprogressbar);
        // Help stays hidden until the image request settles or no network is found. Replay,
        // download and share stay hidden and disabled until Ending sees a solved grid.
        mHelp.setVisibility(View.GONE);
        mReplay.setEnabled(false);
        mReplay.setVisibility(View.GONE);
        mDownload.setEnabled(false);
        mDownload.setVisibility(View.GONE);
        mShare.setEnabled(false);
        mShare.setVisibility(View.GONE);

        //ArrayList & Array instantiation
        mPlace = new LinearLayout[]{
                mOne, mTwo, mThree, mFour, mFive, mSix, mSeven, mEight, mNine, mTen,
                mEleven, mTwelve, mThirteen, mFourteen, mFifteen, mSixteen
        };
        // Both arrays are filled in tile order; checkandupdate, replaying and onStop all depend on
        // mPlace[i] being the home cell of mImages[i].
        mImages = new ImageView[]{
                iOne, iTwo, iThree, iFour, iFive, iSix, iSeven, iEight, iNine, iTen,
                iEleven, iTwelve, iThirteen, iFourteen, iFifthteen, iSixteen
        };


        // The explicit indices give the same row-by-row order as mPlace, which the swipe code
        // relies on when it steps by 1 across a row and by 4 between rows.
        mList.add(0, mOne);
        mList.add(1, mTwo);
        mList.add(2, mThree);
        mList.add(3, mFour);
        mList.add(4, mFive);
        mList.add(5, mSix);
        mList.add(6, mSeven);
        mList.add(7, mEight);
        mList.add(8, mNine);
        mList.add(9, mTen);
        mList.add(10, mEleven);
        mList.add(11, mTwelve);
        mList.add(12, mThirteen);
        mList.add(13, mFourteen);
        mList.add(14, mFifteen);
        mList.add(15, mSixteen);

        //Storage initialization
        mStorage = com.google.firebase.storage.FirebaseStorage.getInstance();

        // Expects the launching intent to carry a bundle named Bundling with Key and Message
        // strings; Key drives every storage, database and file lookup below.
        Bundle mBundle = getIntent().getBundleExtra("Bundling");
        theKey = mBundle.getString("Key");
        String titled = mBundle.getString("Message");
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();

        // mUid must be set before the DatabaseHelper is built, because the helper fixes its table
        // SQL from mUid at construction.
        if (user != null) {
            mUid = user.getUid();
        }

        // Message from the bundle is shown as the puzzle's title.
        mTextView.setText(titled);

        //Database instantiation
        mDbHelper = new DatabaseHelper(getApplicationContext());

        //Check and Update puzzle order
        checkandupdate();

        // checkandupdate has already run, so the grid is in its saved order. This reference is set
        // before Ending at the end of onCreate, because Ending downloads the last tile through it
        // when the restored grid is already solved.
        mStorageReference = mStorage.getReference();

        ConnectivityManager cm = (ConnectivityManager) getApplicationContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        // Checked once here; with no active network no tile is requested and the overlay is shown
        // instead.
        boolean isConnected = activeNetwork != null && activeNetwork.isConnected();

        if (isConnected) {
            //Get download url of the image
            mStorageReference.child("Play").child(theKey).getDownloadUrl()
                    .addOnSuccessListener(new com.google.android.gms.tasks.OnSuccessListener<Uri>() {
                               // Every tile reloads the same URL with a different crop: CropTileN
                               // cuts cell N out of the full image, so iOne gets the top-left
                               // square and iFifthteen the third cell of the bottom row. iSixteen
                               // gets nothing here. fit() makes Picasso wait until each ImageView
                               // has been measured.
                               @Override
                               public void onSuccess(Uri uri) {
                                   //Load images using url with crop transformation and place
                                   com.squareup.picasso.Picasso.with(PlayActivity.this)
                                           .load(uri)
                                           .transform(new CropTile1())
                                           .fit()
                                           .into(iOne);

                                   com.squareup.picasso.Picasso.with(PlayActivity.this)
                                           .load(uri)
                                           .transform(new CropTile2())
                                           .fit()
                                           .into(iTwo);

                                   com.squareup.picasso.Picasso.with(PlayActivity.this)
                                           .load(uri)
                                           .transform(new CropTile3())
                                           .fit()
                                           .into(iThree);

                                   com.squareup.picasso.Picasso.with(PlayActivity.this)
                                           .load(uri)
                                           .transform(new CropTile4())
                                           .fit()
                                           .into(iFour);

                                   com.squareup.picasso.Picasso.with(PlayActivity.this)
                                           .load(uri)
                                           .transform(new CropTile5())
                                           .fit()
                                           .into(iFive);

                                   com.squareup.picasso.Picasso.with(PlayActivity.this)
                                           .load(uri)
                                           .transform(new CropTile6())
                                           .fit()
                                           .into(iSix);

                                   com.squareup.picasso.Picasso.with(PlayActivity.this)
                                           .load(uri)
                                           .transform(new CropTile7())
                                           .fit()
                                           .into(iSeven);

                                   com.squareup.picasso.Picasso.with(PlayActivity.this)
                                           .load(uri)
                                           .transform(new CropTile8())
                                           .fit()
                                           .into(iEight);

                                   com.squareup.picasso.Picasso.with(PlayActivity.this)
                                           .load(uri)
                                           .transform(new CropTile9())
                                           .fit()
                                           .into(iNine);

                                   com.squareup.picasso.Picasso.with(PlayActivity.this)
                                           .load(uri)
                                           .transform(new CropTile10())
                                           .fit()
                                           .into(iTen);

                                   com.squareup.picasso.Picasso.with(PlayActivity.this)
                                           .load(uri)
                                           .transform(new CropTile11())
                                           .fit()
                                           .into(iEleven);

                                   com.squareup.picasso.Picasso.with(PlayActivity.this)
                                           .load(uri)
                                           .transform(new CropTile12())
                                           .fit()
                                           .into(iTwelve);

                                   com.squareup.picasso.Picasso.with(PlayActivity.this)
                                           .load(uri)
                                           .transform(new CropTile13())
                                           .fit()
                                           .into(iThirteen);

                                   com.squareup.picasso.Picasso.with(PlayActivity.this)
                                           .load(uri)
                                           .transform(new CropTile14())
                                           .fit()
                                           .into(iFourteen);

                                   com.squareup.picasso.Picasso.with(PlayActivity.this)
                                           .load(uri)
                                           .transform(new CropTile15())
                                           .fit()
                                           .into(iFifthteen);

                                   // Runs as soon as the URL is known, not after the tiles have
                                   // drawn, since Picasso loads them asynchronously.
                                   mProgressBar.setVisibility(View.GONE);
                                   mHelp.setVisibility(View.VISIBLE);
                               }
                           }
                    ).addOnFailureListener(new com.google.android.gms.tasks.OnFailureListener() {
                        @Override
                        public void onFailure(Exception e) {
                            // Without a URL no tile is loaded; the progress bar is still hidden
                            // and help shown, just as on success.
                            Toast.makeText(getApplicationContext(),
                                    "No image found.", Toast.LENGTH_SHORT).show();
                            mProgressBar.setVisibility(View.GONE);
                            mHelp.setVisibility(View.VISIBLE);
                        }
                    }
            );
            // Hidden right away, before the URL request has completed.
            placeHolder.setVisibility(View.GONE);
        } else {
            // Offline path: nothing is loaded, the overlay covers the grid and help becomes
            // visible.
            placeHolder.setVisibility(View.VISIBLE);
            Toast.makeText(this,
                    "No network connection found.", Toast.LENGTH_SHORT).show();
            mProgressBar.setVisibility(View.GONE);
            mHelp.setVisibility(View.VISIBLE);
        }

        //Button listener
        mDownload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Goes through the permission check first; the actual save only happens in
                // downloadComplete once WRITE_EXTERNAL_STORAGE is granted.
                storagePermission();
            }
        });

        mHelp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent helpIntent = new Intent(PlayActivity.this, GameInfoActivity.class);
                startActivity(helpIntent);
            }
        });

        mReplay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only reachable after a solve, since the replay button is shown and enabled only
                // by Ending and by the download and share callbacks.
                replaying();
            }
        });

        mShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sharingPermission();
            }
        });

        // Runs once after the restore, so a grid saved in its solved order finishes at once, with
        // buttons shown and the last tile loaded.
        Ending();
    }

    /**
     * Reapplies immersive full-screen flags each time the window regains focus, for example after
     * one of the dialogs below closes. Below API 21 the system bars are left as they are.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            View decorView = getWindow().getDecorView();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                decorView.setSystemUiVisibility(
                        View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                                | View.SYSTEM_UI_FLAG_FULLSCREEN
                                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Every touch goes to whichever detector is current, but the default result is returned,
        // so the detector's own return value does not decide whether the event is consumed.
        this.mDetector.onTouchEvent(event);
        return super.onTouchEvent(event);
    }

    /**
     * Restores the saved arrangement for theKey. Each of the 16 stored numbers names the tile in
     * that cell, with 0 meaning the cell was empty. Example: if column one holds 6, iSix is taken
     * from its current cell and added to mPlace[0].
     */
    private void checkandupdate() {

        //Access the database
        SQLiteDatabase db = mDbHelper.getReadableDatabase();
        // The helper's onCreate only runs when the database file is first made, so this user's
        // table is created here with IF NOT EXISTS whenever it is missing.
        mDbHelper.mCreate(db);

        // Define a projection that specifies which columns from the database
        // you will actually use after this query.
        String[] project = {
                "_id",
                "puzzle",
                "one",
                "two",
                "three",
                "four",
                "five",
                "six",
                "seven",
                "eight",
                "nine",
                "ten",
                "eleven",
                "twelve",
                "thirteen",
                "fourteen",
                "fifthteen",
                "sixteen"
        };

        //Where clause
        String selection = "puzzle = ?";
        // Rows are matched by puzzle key inside the current user's table, four followed by mUid.
        String[] selectionArgs = {theKey};

        //Perform the read process
        Cursor cursor = db.query(
                "four" + mUid,
                project,
                selection,
                selectionArgs,
                null,
                null,
                null
        );

        // The saved image numbers, slot by slot.
        List savedImages = new ArrayList();

        // Cursor columns 2 to 17 are one to sixteen, after _id and puzzle. More than one matching
        // row would append further groups of 16, but only the first 16 values are read below.
        while (cursor.moveToNext()) {
            for (int i = 0; i <= 15; i++) {
                savedImages.add(cursor.getInt(i + 2));
            }
        }

        cursor.close();

        // With no saved row nothing moves, and the arrangement the layout inflated stays as it is.
        if (!savedImages.isEmpty()) {
            for (int i = 0; i <= 15; i++) {
                int imageNumber = (int) savedImages.get(i);
                if (imageNumber != 0) {
                    // A tile is removed from its current parent before being added, since a view
                    // may have only one parent. Cell i can briefly hold two children, but when the
                    // saved numbers are a full permutation every tile moves exactly once, so each
                    // earlier occupant is moved out later and every cell ends with one child.
                    LinearLayout linearLayout = (LinearLayout) mImages[imageNumber - 1].getParent();
                    linearLayout.removeView(mImages[imageNumber - 1]);
                    mPlace[i].addView(mImages[imageNumber - 1]);
                }
            }
        }
    }

    /**
     * The puzzle counts as solved only when every cell's first child is its own tile, with
     * iSixteen in the bottom-right cell. It then swaps in DownGestureListener, which has no
     * onFling, so swipes stop moving tiles; shows the three end buttons; and loads the
     * bottom-right crop into iSixteen to complete the picture.
     */
    private void Ending() {
        if ((mOne.getChildAt(0) == iOne) && (mTwo.getChildAt(0) == iTwo)
                && (mThree.getChildAt(0) == iThree) && (mFour.getChildAt(0) == iFour)
                && (mFive.getChildAt(0) == iFive) && (mSix.getChildAt(0) == iSix)
                && (mSeven.getChildAt(0) == iSeven) && (mEight.getChildAt(0) == iEight)
                && (mNine.getChildAt(0) == iNine) && (mTen.getChildAt(0) == iTen)
                && (mEleven.getChildAt(0) == iEleven) && (mTwelve.getChildAt(0) == iTwelve)
                && (mThirteen.getChildAt(0) == iThirteen) && (mFourteen.getChildAt(0) == iFourteen)
                && (mFifteen.getChildAt(0) == iFifthteen) && (mSixteen.getChildAt(0) == iSixteen)) {

            //Detector instantiation
            mDetector = new GestureDetectorCompat(
                    this, new DownGestureListener());

            mDownload.setEnabled(true);
            mReplay.setEnabled(true);
            mShare.setEnabled(true);
            mDownload.setVisibility(View.VISIBLE);
            mReplay.setVisibility(View.VISIBLE);
            mShare.setVisibility(View.VISIBLE);

            // Ending runs after every move, but this check and the download only happen once the
            // grid is solved. Offline, the grid stays solved with a blank last cell and only a
            // toast appears.
            ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            boolean isConnected = activeNetwork != null && activeNetwork.isConnected();

            if (isConnected) {
                mStorageReference.child("Play").child(theKey).getDownloadUrl()
                        .addOnSuccessListener(new com.google.android.gms.tasks.OnSuccessListener<Uri>() {
                            @Override
                            public void onSuccess(Uri uri) {

                                // Only the missing bottom-right square is fetched; the other
                                // fifteen tiles already show their crops.
                                com.squareup.picasso.Picasso.with(PlayActivity.this)
                                        .load(uri)
                                        .transform(new CropTile16())
                                        .fit()
                                        .into(iSixteen);

                            }

                        }
                ).addOnFailureListener(new com.google.android.gms.tasks.OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        Toast.makeText(PlayActivity.this,
                                "No image found.", Toast.LENGTH_SHORT).show();
                    }
                });
            } else {
                Toast.makeText(this,
                        "No network connection found.", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Asks for confirmation, then saves the full image as Snapshot/Snapshot Images/theKey in
     * external storage. An existing file is not downloaded again. While the download runs the four
     * buttons are hidden; success, failure and a lost connection each show them again and hide the
     * progress bar.
     */
    private void downloadComplete() {

        final File mImageDir = getAlbumStorageDir("Snapshot", "Snapshot Images");
        final File mFile = new File(mImageDir, theKey);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setPositiveButton(R.string.save,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        if (!mFile.exists()) {

                            // getFile streams the stored image straight into mFile.
                            mStorageReference.child("Play").child(theKey).getFile(mFile)
                                    .addOnSuccessListener(new com.google.android.gms.tasks.OnSuccessListener<com.google.firebase.storage.FileDownloadTask.TaskSnapshot>() {
                                        @Override
                                        public void onSuccess(com.google.firebase.storage.FileDownloadTask.TaskSnapshot taskSnapshot) {
                                            mProgressBar.setVisibility(View.GONE);
                                            mHelp.setVisibility(View.VISIBLE);
                                            mHelp.setEnabled(true);
                                            mReplay.setVisibility(View.VISIBLE);
                                            mReplay.setEnabled(true);
                                            mDownload.setVisibility(View.VISIBLE);
                                            mDownload.setEnabled(true);
                                            mShare.setVisibility(View.VISIBLE);
                                            mShare.setEnabled(true);

                                            Toast.makeText(getApplicationContext(),
                                                    "Download completed.", Toast.LENGTH_SHORT).show();

                                            // Tells the media scanner about the new file; the scan
                                            // runs in the background through MediaScanner's
                                            // callbacks.
                                            new MediaScanner(getApplicationContext(), mFile);
                                        }
                                    })
                                    .addOnFailureListener(new com.google.android.gms.tasks.OnFailureListener() {
                                        @Override
                                        public void onFailure(Exception e) {
                                            mProgressBar.setVisibility(View.GONE);
                                            mHelp.setVisibility(View.VISIBLE);
                                            mHelp.setEnabled(true);
                                            mReplay.setVisibility(View.VISIBLE);
                                            mReplay.setEnabled(true);
                                            mDownload.setVisibility(View.VISIBLE);
                                            mDownload.setEnabled(true);
                                            mShare.setVisibility(View.VISIBLE);
                                            mShare.setEnabled(true);

                                            Toast.makeText(getApplicationContext(),
                                                    "Download failed.", Toast.LENGTH_SHORT).show();
                                        }
                                    })
                                    .addOnProgressListener(new com.google.firebase.storage.OnProgressListener<com.google.firebase.storage.FileDownloadTask.TaskSnapshot>() {
                                        @Override
                                        public void onProgress(com.google.firebase.storage.FileDownloadTask.TaskSnapshot taskSnapshot) {
                                            // Runs on every progress update, so the buttons are
                                            // hidden and connectivity rechecked each time.
                                            // isConnectedOrConnecting counts a connection still
                                            // being set up as available, unlike the checks in
                                            // onCreate and Ending.
                                            try {
                                                mProgressBar.setVisibility(View.VISIBLE);
                                                mHelp.setVisibility(View.INVISIBLE);
                                                mHelp.setEnabled(false);
                                                mReplay.setVisibility(View.INVISIBLE);
                                                mReplay.setEnabled(false);
                                                mDownload.setVisibility(View.INVISIBLE);
                                                mDownload.setEnabled(false);
                                                mShare.setVisibility(View.INVISIBLE);
                                                mShare.setEnabled(false);
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }

                                            // Check Network Connectivity
                                            ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
                                            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
                                            boolean isConnected = activeNetwork != null
                                                    && activeNetwork.isConnectedOrConnecting();

                                            // A lost connection shows the buttons again, explains
                                            // with a long toast and brings back the overlay.
                                            if (!isConnected) {
                                                mProgressBar.setVisibility(View.GONE);
                                                mHelp.setVisibility(View.VISIBLE);
                                                mHelp.setEnabled(true);
                                                mReplay.setVisibility(View.VISIBLE);
                                                mReplay.setEnabled(true);
                                                mDownload.setVisibility(View.VISIBLE);
                                                mDownload.setEnabled(true);
                                                mShare.setVisibility(View.VISIBLE);
                                                mShare.setEnabled(true);

                                                Toast.makeText(getApplicationContext(),
                                                        "Update failed. Please check" +
                                                                " network connection and try again.", Toast.LENGTH_LONG).show();

                                                placeHolder.setVisibility(View.VISIBLE);
                                            } else {
                                                placeHolder.setVisibility(View.GONE);
                                            }
                                        }
                                    });
                        } else {
                            // An existing file is neither downloaded again nor rescanned; the same
                            // message is shown.
                            Toast.makeText(getApplicationContext(), "Download completed.", Toast.LENGTH_SHORT).show();
                        }
                    }
                }
        );

        // Cancel only dismisses the dialog; nothing is downloaded.
        builder.setNegativeButton(R.string.Cancel,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                }
        );
        builder.setMessage(R.string.downloadcomplete);
        builder.create().show();
    }

    /**
     * Only used after a solve, when each tile sits in its own cell, so removing mImages[i] from
     * mPlace[i] empties every cell. The tiles are then put back in one fixed order with the blank
     * last, the swipe detector is restored and the end buttons are hidden.
     */
    private void replaying() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setPositiveButton(R.string.playagain,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        for (int i = 0; i <= 15; i++) {
                            mPlace[i].removeView(mImages[i]);
                        }
                        //Set detector to the default one
                        mDetector = new GestureDetectorCompat(
                                PlayActivity.this, new SwipeGestureListener());

                        // The blank goes back to plain black, undoing the crop Ending loaded into
                        // it. The fixed order below, cell 0 onward, is tiles 6, 14, 3, 8, 1, 4,
                        // 12, 15, 13, 7, 10, 5, 2, 9, 11, 16.
                        iSixteen.setImageResource(R.color.colorBlack);

                        //Add all the images to the respectively layouts again
                        mPlace[0].addView(iSix);
                        mPlace[1].addView(iFourteen);
                        mPlace[2].addView(iThree);
                        mPlace[3].addView(iEight);
                        mPlace[4].addView(iOne);
                        mPlace[5].addView(iFour);
                        mPlace[6].addView(iTwelve);
                        mPlace[7].addView(iFifthteen);
                        mPlace[8].addView(iThirteen);
                        mPlace[9].addView(iSeven);
                        mPlace[10].addView(iTen);
                        mPlace[11].addView(iFive);
                        mPlace[12].addView(iTwo);
                        mPlace[13].addView(iNine);
                        mPlace[14].addView(iEleven);
                        mPlace[15].addView(iSixteen);

                        // No Ending call follows, since this order is not solved and the end
                        // buttons must stay hidden.
                        mReplay.setEnabled(false);
                        mDownload.setEnabled(false);
                        mShare.setEnabled(false);
                        mReplay.setVisibility(View.GONE);
                        mDownload.setVisibility(View.GONE);
                        mShare.setVisibility(View.GONE);
                    }
                }
        );
        builder.setNegativeButton(R.string.Cancel,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                }
        );
        builder.setMessage(R.string.playagain2);
        builder.create().show();
    }

    /**
     * Shares the full image through a chooser. If it is not saved yet it is first downloaded to
     * the same file downloadComplete uses, and the share intent is sent only from the success
     * listener; an existing file is shared at once.
     */
    private void sharing() {

        File mImageDir = getAlbumStorageDir("Snapshot", "Snapshot Images");
        final File mFile = new File(mImageDir, theKey);

        if (!mFile.exists()) {

            // Makes sure the album directory exists before the download writes into it.
            mFile.getParentFile().mkdirs();

            mStorageReference.child("Play").child(theKey).getFile(mFile)
                    .addOnSuccessListener(new com.google.android.gms.tasks.OnSuccessListener<com.google.firebase.storage.FileDownloadTask.TaskSnapshot>() {
                        @Override
                        public void onSuccess(com.google.firebase.storage.FileDownloadTask.TaskSnapshot taskSnapshot) {
                            mProgressBar.setVisibility(View.GONE);
                            mHelp.setVisibility(View.VISIBLE);
                            mHelp.setEnabled(true);
                            mReplay.setVisibility(View.VISIBLE);
                            mReplay.setEnabled(true);
                            mDownload.setVisibility(View.VISIBLE);
                            mDownload.setEnabled(true);
                            mShare.setVisibility(View.VISIBLE);
                            mShare.setEnabled(true);

                            // The stream extra points at the local file by a file URI, and the
                            // intent grants read access to whichever app the user picks.
                            Uri mFileUri = Uri.fromFile(mFile);

                            Intent shareIntent = new Intent();
                            shareIntent.setAction(Intent.ACTION_SEND);
                            shareIntent.setType("image/*");
                            shareIntent.putExtra(Intent.EXTRA_STREAM, mFileUri);
                            shareIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                            startActivity(Intent.createChooser(shareIntent, getResources()
                                    .getString(R.string.share)));
                        }
                    })
                    .addOnFailureListener(new com.google.android.gms.tasks.OnFailureListener() {
                        @Override
                        public void onFailure(Exception e) {
                            mProgressBar.setVisibility(View.GONE);
                            mHelp.setVisibility(View.VISIBLE);
                            mHelp.setEnabled(true);
                            mReplay.setVisibility(View.VISIBLE);
                            mReplay.setEnabled(true);
                            mDownload.setVisibility(View.VISIBLE);
                            mDownload.setEnabled(true);
                            mShare.setVisibility(View.VISIBLE);
                            mShare.setEnabled(true);

                            // Failure shows the buttons again and reports with the sharingtwo
                            // message; nothing is shared.
                            Toast.makeText(PlayActivity.this, R.string.sharingtwo, Toast.LENGTH_SHORT).show();
                        }
                    }).addOnProgressListener(new com.google.firebase.storage.OnProgressListener<com.google.firebase.storage.FileDownloadTask.TaskSnapshot>() {
                @Override
                public void onProgress(com.google.firebase.storage.FileDownloadTask.TaskSnapshot taskSnapshot) {
                    // Same progress handling as downloadComplete: buttons hidden while running,
                    // restored with the overlay if the connection drops.
                    mProgressBar.setVisibility(View.VISIBLE);
                    mHelp.setVisibility(View.INVISIBLE);
                    mHelp.setEnabled(false);
                    mReplay.setVisibility(View.INVISIBLE);
                    mReplay.setEnabled(false);
                    mDownload.setVisibility(View.INVISIBLE);
                    mDownload.setEnabled(false);
                    mShare.setVisibility(View.INVISIBLE);
                    mShare.setEnabled(false);

                    // Check Network Connectivity
                    ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
                    NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
                    boolean isConnected = activeNetwork != null
                            && activeNetwork.isConnectedOrConnecting();

                    if (!isConnected) {
                        mProgressBar.setVisibility(View.GONE);
                        mHelp.setVisibility(View.VISIBLE);
                        mHelp.setEnabled(true);
                        mReplay.setVisibility(View.VISIBLE);
                        mReplay.setEnabled(true);
                        mDownload.setVisibility(View.VISIBLE);
                        mDownload.setEnabled(true);
                        mShare.setVisibility(View.VISIBLE);
                        mShare.setEnabled(true);

                        Toast.makeText(PlayActivity.this,
                                "Sharing failed. Please check" +
                                        " network connection and try again.", Toast.LENGTH_LONG).show();
                        placeHolder.setVisibility(View.VISIBLE);
                    } else {
                        placeHolder.setVisibility(View.GONE);
                    }
                }
            });
        } else {
            // Already on disk: shared without touching storage or the progress bar.
            Uri mFileUri = Uri.fromFile(mFile);

            Intent shareIntent = new Intent();
            shareIntent.setAction(Intent.ACTION_SEND);
            shareIntent.setType("image/*");
            shareIntent.putExtra(Intent.EXTRA_STREAM, mFileUri);
            shareIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            startActivity(Intent.createChooser(shareIntent, getResources()
                    .getString(R.string.share)));
        }
    }

    /**
     * Three paths: with permission already granted downloadComplete runs at once; if Android says
     * a rationale should be shown, a dialog explains first and Try again sends the request;
     * otherwise the request goes out straight away. The answer arrives in
     * onRequestPermissionsResult under code 6.
     */
    private void storagePermission() {
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE")
                != PackageManager.PERMISSION_GRANTED) {
            if (android.support.v4.app.ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setPositiveButton(R.string.tryAgain,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                android.support.v4.app.ActivityCompat.requestPermissions(PlayActivity.this, new String[]{
                                        "android.permission.WRITE_EXTERNAL_STORAGE"},
                                        MY_PERMISSIONS_REQUEST_STORAGE);
                            }
                        }
                );
                builder.setNegativeButton(R.string.Cancel,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                            }
                        }
                );
                builder.setMessage(R.string.dialogMessage2);
                builder.create().show();

            } else {
                android.support.v4.app.ActivityCompat.requestPermissions(this, new String[]{
                        "android.permission.WRITE_EXTERNAL_STORAGE"},
                        MY_PERMISSIONS_REQUEST_STORAGE);
            }
        } else {
            downloadComplete();
        }
    }

    /**
     * Same three paths as storagePermission, but under request code 7, and a granted permission
     * leads to sharing instead of downloadComplete.
     */
    private void sharingPermission() {
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE")
                != PackageManager.PERMISSION_GRANTED) {
            if (android.support.v4.app.ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setPositiveButton(R.string.tryAgain,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                android.support.v4.app.ActivityCompat.requestPermissions(PlayActivity.this, new String[]{
                                        "android.permission.WRITE_EXTERNAL_STORAGE"},
                                        MY_SHARING_REQUEST_STORAGE);
                            }
                        }
                );
                builder.setNegativeButton(R.string.Cancel,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                            }
                        }
                );
                builder.setMessage(R.string.dialogMessage2);
                builder.create().show();

            } else {
                android.support.v4.app.ActivityCompat.requestPermissions(this, new String[]{
                        "android.permission.WRITE_EXTERNAL_STORAGE"},
                        MY_SHARING_REQUEST_STORAGE);
            }
        } else {
            sharing();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Routes the answer by request code: 6 resumes the download, 7 the share. An empty
        // grantResults array counts as a denial and shows the close-only dialog.
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_STORAGE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    downloadComplete();
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setNegativeButton(R.string.Close,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                }
                            }
                    );
                    builder.setMessage(R.string.dialogMessage3);
                    builder.create().show();
                }
                return;

            case MY_SHARING_REQUEST_STORAGE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    sharing();
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setNegativeButton(R.string.Close,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                }
                            }
                    );
                    builder.setMessage(R.string.dialogMessage3);
                    builder.create().show();
                }
                return;

            // Any other request code goes to the superclass.
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Saves the grid each time the activity stops. The old rows for theKey are deleted and one
     * fresh row inserted, so after this each puzzle has one row in the user's table. Each cell's
     * first child becomes its tile number: iSix in mPlace[0] stores 6 in column one, and an empty
     * cell stores 0, which checkandupdate skips on restore.
     */
    @Override
    protected void onStop() {
        super.onStop();

        List mArrayList = new ArrayList();

        //Access the database
        SQLiteDatabase db = mDbHelper.getWritableDatabase();

        //Where clause
        String selection = "puzzle = ?";
        String[] selectionArgs = {theKey};

        //Delete the previous data
        db.delete(
                "four" + mUid,
                selection,
                selectionArgs
        );

        //Create a new map of values, where column names are the keys
        ContentValues values = new ContentValues();
        values.put("puzzle", theKey);

        // Cells are read in mPlace order, so list position i lines up with column one through
        // sixteen below.
        for (int i = 0; i <= 15; i++) {
            if (mPlace[i].getChildAt(0) == null) {
                mArrayList.add(0);
            } else if (mPlace[i].getChildAt(0) == iOne) {
                mArrayList.add(1);
            } else if (mPlace[i].getChildAt(0) == iTwo) {
                mArrayList.add(2);
            } else if (mPlace[i].getChildAt(0) == iThree) {
                mArrayList.add(3);
            } else if (mPlace[i].getChildAt(0) == iFour) {
                mArrayList.add(4);
            } else if (mPlace[i].getChildAt(0) == iFive) {
                mArrayList.add(5);
            } else if (mPlace[i].getChildAt(0) == iSix) {
                mArrayList.add(6);
            } else if (mPlace[i].getChildAt(0) == iSeven) {
                mArrayList.add(7);
            } else if (mPlace[i].getChildAt(0) == iEight) {
                mArrayList.add(8);
            } else if (mPlace[i].getChildAt(0) == iNine) {
                mArrayList.add(9);
            } else if (mPlace[i].getChildAt(0) == iTen) {
                mArrayList.add(10);
            } else if (mPlace[i].getChildAt(0) == iEleven) {
                mArrayList.add(11);
            } else if (mPlace[i].getChildAt(0) == iTwelve) {
                mArrayList.add(12);
            } else if (mPlace[i].getChildAt(0) == iThirteen) {
                mArrayList.add(13);
            } else if (mPlace[i].getChildAt(0) == iFourteen) {
                mArrayList.add(14);
            } else if (mPlace[i].getChildAt(0) == iFifthteen) {
                mArrayList.add(15);
            } else if (mPlace[i].getChildAt(0) == iSixteen) {
                mArrayList.add(16);
            }
        }
        // Column names match the database cell order, so the value at list index 0 goes into
        // column one.
        values.put("one", (Integer) mArrayList.get(0));
        values.put("two", (Integer) mArrayList.get(1));
        values.put("three", (Integer) mArrayList.get(2));
        values.put("four", (Integer) mArrayList.get(3));
        values.put("five", (Integer) mArrayList.get(4));
        values.put("six", (Integer) mArrayList.get(5));
        values.put("seven", (Integer) mArrayList.get(6));
        values.put("eight", (Integer) mArrayList.get(7));
        values.put("nine", (Integer) mArrayList.get(8));
        values.put("ten", (Integer) mArrayList.get(9));
        values.put("eleven", (Integer) mArrayList.get(10));
        values.put("twelve", (Integer) mArrayList.get(11));
        values.put("thirteen", (Integer) mArrayList.get(12));
        values.put("fourteen", (Integer) mArrayList.get(13));
        values.put("fifthteen", (Integer) mArrayList.get(14));
        values.put("sixteen", (Integer) mArrayList.get(15));

        //Insert the new row
        db.insert(
                "four" + mUid,
                null,
                values
        );
    }

    @Override
    protected void onDestroy() {
        // The helper may be null if onCreate did not get as far as building it.
        if (mDbHelper != null) {
            mDbHelper.close();
        }
        super.onDestroy();
    }

    /**
     * Builds external storage/root/dir/ and calls mkdirs a second time when the first call returns
     * false. mkdirs also returns false when the directory already exists, so the File is returned
     * either way.
     */
    private File getAlbumStorageDir(String root, String dir) {
        File file = new File(
                Environment.getExternalStorageDirectory(), "/"
                + root + "/" + dir + "/");
        if (!file.mkdirs()) {
            file.mkdirs();
        }
        return file;
    }

    //SwipeGestureListener
    private class SwipeGestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onDown(MotionEvent event) {
            return true;
        }

        /**
         * A fling counts when its travel along one axis exceeds half the blank's width, vertical
         * swipes included, and the tests run right, left, up, down, so a diagonal past the
         * threshold horizontally is treated as horizontal. The blank moves against the swipe.
         * Example: blank in cell 6, swipe right gives place 5; that tile moves into cell 6 and the
         * blank into cell 5.
         */
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float vX, float vY) {

            if (e2.getX() - e1.getX() > (iSixteen.getWidth() / 2)) {
                LinearLayout parent = (LinearLayout) iSixteen.getParent();
                int place = mList.indexOf(parent);

                // Cells 0, 4, 8 and 12 are the left column, with nothing to their left; without
                // this check place-- would reach the last cell of the previous row.
                if ((parent != mPlace[0]) && (parent != mPlace[4])
                        && (parent != mPlace[8]) && (parent != mPlace[12])) {
                    place--;
                    //Switching
                    LinearLayout left = (LinearLayout) mList.get(place);
                    // The neighbour's tile is added to the blank's cell before the blank is
                    // removed, so that cell briefly has two children; after removeView the moved
                    // tile sits at index 0, where Ending looks.
                    View view = left.getChildAt(0);
                    left.removeView(view);
                    parent.addView(view);

                    parent.removeView(iSixteen);
                    left.addView(iSixteen);
                    // Checked after every completed move; a solved grid freezes swipes from here
                    // on.
                    Ending();
                }
            } else if (e1.getX() - e2.getX() > (iSixteen.getWidth() / 2)) {
                LinearLayout parent = (LinearLayout) iSixteen.getParent();
                int place = mList.indexOf(parent);

                // Cells 3, 7, 11 and 15 are the right column; without this check place++ would
                // reach the first cell of the next row.
                if ((parent != mPlace[3]) && (parent != mPlace[7])
                        && (parent != mPlace[11]) && (parent != mPlace[15])) {
                    place++;
                    //Switching
                    LinearLayout right = (LinearLayout) mList.get(place);
                    View view = right.getChildAt(0);
                    right.removeView(view);
                    parent.addView(view);

                    parent.removeView(iSixteen);
                    right.addView(iSixteen);
                    Ending();
                }
            } else if ((e1.getY() - e2.getY()) > (iSixteen.getWidth() / 2)) {
                // An upward swipe moves the blank down one row, place + 4, pulling the tile below
                // it up.
                LinearLayout parent = (LinearLayout) iSixteen.getParent();
                int place = mList.indexOf(parent);

                // Cells 12 to 15 are the bottom row; place + 4 would be past 15 there.
                if ((parent != mPlace[12]) && (parent != mPlace[13])
                        && (parent != mPlace[14]) && (parent != mPlace[15])) {
                    place = place + 4;
                    //Switching
                    LinearLayout below = (LinearLayout) mList.get(place);
                    View view = below.getChildAt(0);
                    below.removeView(view);
                    parent.addView(view);

                    parent.removeView(iSixteen);
                    below.addView(iSixteen);
                    Ending();
                }
            } else if ((e2.getY() - e1.getY()) > (iSixteen.getWidth() / 2)) {
                // A downward swipe moves the blank up one row, place - 4, pulling the tile above
                // it down.
                LinearLayout parent = (LinearLayout) iSixteen.getParent();
                int place = mList.indexOf(parent);

                // Cells 0 to 3 are the top row; place - 4 would be negative there.
                if ((parent != mPlace[0]) && (parent != mPlace[1])
                        && (parent != mPlace[2]) && (parent != mPlace[3])) {
                    place = place - 4;
                    //Switching
                    LinearLayout above = (LinearLayout) mList.get(place);
                    View view = above.getChildAt(0);
                    above.removeView(view);
                    parent.addView(view);

                    parent.removeView(iSixteen);
                    above.addView(iSixteen);
                    Ending();
                }
            }
            // Returns true whether or not a tile moved, including flings below the threshold.
            return true;
        }
    }

    /**
     * Used after a solve. It overrides only onDown, so flings reach the default handler and change
     * nothing until replaying restores SwipeGestureListener.
     */
    private class DownGestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onDown(MotionEvent event) {
            return true;
        }
    }

    /**
     * Inner, not static, so its SQL strings read the activity's mUid when the helper is built. All
     * users share FeedReader.db, each with a table named four plus uid. At version 1, onUpgrade
     * and onDowngrade both drop and recreate only the current user's table, losing its saved
     * grids.
     */
    private class DatabaseHelper extends SQLiteOpenHelper {

        public static final int DATABASE_VERSION = 1;

        public static final String DATABASE_NAME = "FeedReader.db";

        /**
         * Columns one to sixteen hold the tile number in each cell, default 0 for empty; used only
         * by onCreate when the database file is first created.
         */
        private final String SQL_CREATE_ENTRIES =
                "CREATE TABLE " + "four" + mUid
                        + "( " + "_id" + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                        + "puzzle TEXT NOT NULL, "
                        + "one INTEGER DEFAULT 0, "
                        + "two INTEGER DEFAULT 0, "
                        + "three INTEGER DEFAULT 0, "
                        + "four INTEGER DEFAULT 0, "
                        + "five INTEGER DEFAULT 0, "
                        + "six INTEGER DEFAULT 0, "
                        + "seven INTEGER DEFAULT 0, "
                        + "eight INTEGER DEFAULT 0, "
                        + "nine INTEGER DEFAULT 0, "
                        + "ten INTEGER DEFAULT 0, "
                        + "eleven INTEGER DEFAULT 0, "
                        + "twelve INTEGER DEFAULT 0,"
                        + "thirteen INTEGER DEFAULT 0, "
                        + "fourteen INTEGER DEFAULT 0, "
                        + "fifthteen INTEGER DEFAULT 0, "
                        + "sixteen INTEGER DEFAULT 0);";

        /**
         * Drops just the current user's table; tables for other uids in the same file are
         * untouched.
         */
        private final String SQL_DELETE_ENTRIES =
                "DROP TABLE IF EXISTS " + "four" + mUid;

        /**
         * Same columns as SQL_CREATE_ENTRIES, but IF NOT EXISTS lets checkandupdate run it on
         * every launch without an error.
         */
        private final String mSQL = "CREATE TABLE IF NOT EXISTS " + "four" + mUid
                + "( " + "_id" + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "puzzle TEXT NOT NULL, "
                + "one INTEGER DEFAULT 0, "
                + "two INTEGER DEFAULT 0, "
                + "three INTEGER DEFAULT 0, "
                + "four INTEGER DEFAULT 0, "
                + "five INTEGER DEFAULT 0, "
                + "six INTEGER DEFAULT 0, "
                + "seven INTEGER DEFAULT 0, "
                + "eight INTEGER DEFAULT 0, "
                + "nine INTEGER DEFAULT 0, "
                + "ten INTEGER DEFAULT 0, "
                + "eleven INTEGER DEFAULT 0, "
                + "twelve INTEGER DEFAULT 0, "
                + "thirteen INTEGER DEFAULT 0, "
                + "fourteen INTEGER DEFAULT 0, "
                + "fifthteen INTEGER DEFAULT 0, "
                + "sixteen INTEGER DEFAULT 0);";

        public DatabaseHelper(Context mContext) {
            super(mContext, DATABASE_NAME, null, DATABASE_VERSION);
        }

        /**
         * Called by checkandupdate on each launch, because onCreate never runs again for an
         * existing database file.
         */
        public void mCreate(SQLiteDatabase db) {
            db.execSQL(mSQL);
        }

        public void onCreate(SQLiteDatabase db) {
            db.execSQL(SQL_CREATE_ENTRIES);
        }

        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            db.execSQL(SQL_DELETE_ENTRIES);
            onCreate(db);
        }

        /**
         * A lower version number takes the same drop-and-recreate path as an upgrade.
         */
        public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            onUpgrade(db, oldVersion, newVersion);
        }
    }

    /**
     * Connects on construction, scans the file once the connection is up, and disconnects when the
     * scan reports completion. The null MIME type leaves the file type to the scanner.
     */
    private class MediaScanner implements MediaScannerConnection.MediaScannerConnectionClient {

        private MediaScannerConnection mScanner;
        private File mFile;

        public MediaScanner(Context context, File file) {
            mFile = file;
            mScanner = new MediaScannerConnection(context, this);
            mScanner.connect();
        }

        public void onMediaScannerConnected() {
            mScanner.scanFile(mFile.getPath(), null);
        }

        public void onScanCompleted(String path, Uri uri) {
            mScanner.disconnect();
        }
    }

    /**
     * All sixteen crops take a square of side height / 4 and use the height for both axes, so they
     * need the image to be at least as wide as it is tall. This one takes the top-left cell.
     * Picasso expects the source to be recycled when a new bitmap is returned; createBitmap can
     * hand back the source itself, and then recycling is skipped.
     */
    private class CropTile1 implements Transformation {
        @Override
        public Bitmap transform(Bitmap bitmap) {

            int tileSize = bitmap.getHeight() / 4;
            Bitmap mNewBitmap = Bitmap.createBitmap(
                    bitmap, 0, 0, tileSize, tileSize);

            if (mNewBitmap != bitmap) {
                bitmap.recycle();
                bitmap = mNewBitmap;
            }
            return bitmap;
        }

        @Override
        public String key() {
            // Picasso folds this key into its cache key, so each crop of the same URL needs its
            // own string to be cached apart.
            return "square()";
        }
    }

    private class CropTile2 implements Transformation {
        @Override
        public Bitmap transform(Bitmap bitmap) {

            int tileSize = bitmap.getHeight() / 4;
            // Row 0, column 1: x starts one tile in.
            Bitmap mNewBitmap = Bitmap.createBitmap(
                    bitmap, tileSize, 0, tileSize, tileSize);

            if (mNewBitmap != bitmap) {
                bitmap.recycle();
                bitmap = mNewBitmap;
            }
            return bitmap;
        }

        @Override
        public String key() {
            return "square2()";
        }
    }

    private class CropTile3 implements Transformation {
        @Override
        public Bitmap transform(Bitmap bitmap) {
            int tileSize = bitmap.getHeight() / 4;
            // Row 0, column 2. Example: height 1000 gives x 500, y 0 and a 250-pixel square.
            Bitmap mNewBitmap = Bitmap.createBitmap(
                    bitmap, bitmap.getHeight() / 2, 0, tileSize, tileSize);

            if (mNewBitmap != bitmap) {
                bitmap.recycle();
                bitmap = mNewBitmap;
            }
            return bitmap;
        }

        @Override
        public String key() {
            return "square3()";
        }
    }

    private class CropTile4 implements Transformation {
        @Override
        public Bitmap transform(Bitmap bitmap) {

            int mHeight = bitmap.getHeight();
            int tileSize = bitmap.getHeight() / 4;
            // Row 0, column 3, with x = height * 3 / 4 rather than 3 * tileSize; the two can
            // differ by a pixel, as height 1002 gives tileSize 250 but x 751.
            Bitmap mNewBitmap = Bitmap.createBitmap(
                    bitmap, mHeight * 3 / 4, 0, tileSize, tileSize);

            if (mNewBitmap != bitmap) {
                bitmap.recycle();
                bitmap = mNewBitmap;
            }
            return bitmap;
        }

        @Override
        public String key() {
            return "square4()";
        }
    }

    private class CropTile5 implements Transformation {
        @Override
        public Bitmap transform(Bitmap bitmap) {

            int tileSize = bitmap.getHeight() / 4;
            // Row 1, column 0: y starts one tile down.
            Bitmap mNewBitmap = Bitmap.createBitmap(
                    bitmap, 0, tileSize, tileSize, tileSize);

            if (mNewBitmap != bitmap) {
                bitmap.recycle();
                bitmap = mNewBitmap;
            }
            return bitmap;
        }

        @Override
        public String key() {
            return "square5()";
        }
    }

    private class CropTile6 implements Transformation {
        @Override
        public Bitmap transform(Bitmap bitmap) {

            int tileSize = bitmap.getHeight() / 4;
            // Row 1, column 1.
            Bitmap mNewBitmap = Bitmap.createBitmap(
                    bitmap, tileSize, tileSize, tileSize, tileSize);

            if (mNewBitmap != bitmap) {
                bitmap.recycle();
                bitmap = mNewBitmap;
            }
            return bitmap;
        }

        @Override
        public String key() {
            return "square6()";
        }
    }

    private class CropTile7 implements Transformation {
        @Override
        public Bitmap transform(Bitmap bitmap) {

            int tileSize = bitmap.getHeight() / 4;
            // Row 1, column 2.
            Bitmap mNewBitmap = Bitmap.createBitmap(
                    bitmap, bitmap.getHeight() / 2, tileSize, tileSize, tileSize);

            if (mNewBitmap != bitmap) {
                bitmap.recycle();
                bitmap = mNewBitmap;
            }
            return bitmap;
        }

        @Override
        public String key() {
            return "square7()";
        }
    }

    private class CropTile8 implements Transformation {
        @Override
        public Bitmap transform(Bitmap bitmap) {

            int height = bitmap.getHeight();
            int tileSize = bitmap.getHeight() / 4;
            // Row 1, column 3.
            Bitmap mNewBitmap = Bitmap.createBitmap(
                    bitmap, height * 3 / 4, tileSize, tileSize, tileSize);

            if (mNewBitmap != bitmap) {
                bitmap.recycle();
                bitmap = mNewBitmap;
            }
            return bitmap;
        }

        @Override
        public String key() {
            return "square8()";
        }
    }

    private class CropTile9 implements Transformation {
        @Override
        public Bitmap transform(Bitmap bitmap) {
            int tileSize = bitmap.getHeight() / 4;
            // Row 2, column 0: y starts at half the height.
            Bitmap mNewBitmap = Bitmap.createBitmap(
                    bitmap, 0, bitmap.getHeight() / 2, tileSize, tileSize);

            if (mNewBitmap != bitmap) {
                bitmap.recycle();
                bitmap = mNewBitmap;
            }
            return bitmap;
        }

        @Override
        public String key() {
            return "square9()";
        }
    }

    private class CropTile10 implements Transformation {
        @Override
        public Bitmap transform(Bitmap bitmap) {

            int tileSize = bitmap.getHeight() / 4;
            // Row 2, column 1.
            Bitmap mNewBitmap = Bitmap.createBitmap(
                    bitmap, tileSize, bitmap.getHeight() / 2, tileSize, tileSize);

            if (mNewBitmap != bitmap) {
                bitmap.recycle();
                bitmap = mNewBitmap;
            }
            return bitmap;
        }

        @Override
        public String key() {
            return "square10()";
        }
    }

    private class CropTile11 implements Transformation {
        @Override
        public Bitmap transform(Bitmap bitmap) {

            int tileSize = bitmap.getHeight() / 4;
            int half = bitmap.getHeight() / 2;
            // Row 2, column 2; with height 1000 the square starts at 500, 500.
            Bitmap mNewBitmap = Bitmap.createBitmap(
                    bitmap, half, half, tileSize, tileSize);

            if (mNewBitmap != bitmap) {
                bitmap.recycle();
                bitmap = mNewBitmap;
            }
            return bitmap;
        }

        @Override
        public String key() {
            return "square11()";
        }
    }

    private class CropTile12 implements Transformation {
        @Override
        public Bitmap transform(Bitmap bitmap) {

            int tileSize = bitmap.getHeight() / 4;
            int mHeight = bitmap.getHeight();
            int half = bitmap.getHeight() / 2;
            // Row 2, column 3.
            Bitmap mNewBitmap = Bitmap.createBitmap(
                    bitmap, mHeight * 3 / 4, half, tileSize, tileSize);

            if (mNewBitmap != bitmap) {
                bitmap.recycle();
                bitmap = mNewBitmap;
            }
            return bitmap;
        }

        @Override
        public String key() {
            return "square12()";
        }
    }

    private class CropTile13 implements Transformation {
        @Override
        public Bitmap transform(Bitmap bitmap) {

            int tileSize = bitmap.getHeight() / 4;
            // Row 3, column 0: y starts at three quarters of the height.
            Bitmap mNewBitmap = Bitmap.createBitmap(
                    bitmap, 0, bitmap.getHeight() * 3 / 4, tileSize, tileSize);

            if (mNewBitmap != bitmap) {
                bitmap.recycle();
                bitmap = mNewBitmap;
            }
            return bitmap;
        }

        @Override
        public String key() {
            return "square13()";
        }
    }

    private class CropTile14 implements Transformation {
        @Override
        public Bitmap transform(Bitmap bitmap) {

            int tileSize = bitmap.getHeight() / 4;
            // Row 3, column 1.
            Bitmap mNewBitmap = Bitmap.createBitmap(
                    bitmap, tileSize, bitmap.getHeight() * 3 / 4, tileSize, tileSize);

            if (mNewBitmap != bitmap) {
                bitmap.recycle();
                bitmap = mNewBitmap;
            }
            return bitmap;
        }

        @Override
        public String key() {
            return "square14()";
        }
    }

    private class CropTile15 implements Transformation {
        @Override
        public Bitmap transform(Bitmap bitmap) {

            int tileSize = bitmap.getHeight() / 4;
            // Row 3, column 2, the last tile loaded at start-up.
            Bitmap mNewBitmap = Bitmap.createBitmap(
                    bitmap, bitmap.getHeight() / 2, bitmap.getHeight() * 3 / 4, tileSize, tileSize);

            if (mNewBitmap != bitmap) {
                bitmap.recycle();
                bitmap = mNewBitmap;
            }
            return bitmap;
        }

        @Override
        public String key() {
            return "square15()";
        }
    }

    private class CropTile16 implements Transformation {
        @Override
        public Bitmap transform(Bitmap bitmap) {

            int tileSize = bitmap.getHeight() / 4;
            int bottomLength = bitmap.getHeight() * 3 / 4;
            // Bottom-right cell, loaded only into iSixteen by Ending; with height 1000 it crops
            // 250 by 250 starting at 750, 750.
            Bitmap mNewBitmap = Bitmap.createBitmap(
                    bitmap, bottomLength, bottomLength, tileSize, tileSize);

            if (mNewBitmap != bitmap) {
                bitmap.recycle();
                bitmap = mNewBitmap;
            }
            return bitmap;
        }

        @Override
        public String key() {
            return "square16()";
        }
    }
}

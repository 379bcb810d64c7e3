package com.norvinex.snapshot;

import android.Manifest;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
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
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v4.view.GestureDetectorCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.storage.FileDownloadTask;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.OnProgressListener;
import com.google.firebase.storage.StorageReference;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;

import java.io.File;
import java.util.Arrays;

/**
 * A received puzzle of type one: a 4x4 sliding puzzle whose blank is the last piece, moved by
 * swipes as in OwnMixFourActivity and PlayActivity. Everything around the moves (image, offline
 * copy, saved places, replay, favourite, delete, save and share) works as in DisplayThreeActivity.
 * DisplayMixActivity (3x3 sliding) and DisplayTwoActivity (2x2 drag) reuse this class through the
 * second constructor.
 */
public class DisplayOneActivity extends AppCompatActivity {

    /**
     * This request code routes the storage permission result into onRequestPermissionsResult.
     */
    private static final int MY_PERMISSIONS_REQUEST_STORAGE = 5;

    /**
     * Column names of the four and three tables in FeedReader.db, in place order. The misspelled
     * "fifthteen" is the column's real name.
     */
    private static final String[] COLUMNS = {"one", "two", "three", "four", "five", "six",
            "seven", "eight", "nine", "ten", "eleven", "twelve", "thirteen", "fourteen",
            "fifthteen", "sixteen"};

    // Places and pieces of the three layouts, row by row. A 3x3 uses the first nine, a 2x2 the
    // first four.
    private static final int[] PLACES = {R.id.puzzleone, R.id.puzzletwo, R.id.puzzlethree,
            R.id.puzzlefour, R.id.puzzlefive, R.id.puzzlesix, R.id.puzzleseven, R.id.puzzleeight,
            R.id.puzzlenine, R.id.puzzleten, R.id.puzzleeleven, R.id.puzzletwelve,
            R.id.puzzlethirteen, R.id.puzzlefourteen, R.id.puzzlefifteen, R.id.puzzlesixteen};
    private static final int[] PIECES = {R.id.puzzleoneimg, R.id.puzzletwoimg,
            R.id.puzzlethreeimg, R.id.puzzlefourimg, R.id.puzzlefiveimg, R.id.puzzlesiximg,
            R.id.puzzlesevenimg, R.id.puzzleeightimg, R.id.puzzlenineimg, R.id.puzzletenimg,
            R.id.puzzleelevenimg, R.id.puzzletwelveimg, R.id.puzzlethirteenimg,
            R.id.puzzlefourteenimg, R.id.puzzlefifteenimg, R.id.puzzlesixteenimg};

    // Storage folder ("One"), database path and favourite type ("one"), table prefix ("four").
    private final String mFolder, mType, mTable;
    private final int mLayout, mSide;
    /**
     * The fixed starting layout, also used by replay: the piece number in each place, 0 for none.
     */
    private final int[] mStart;

    /**
     * Index i in mPlace and mImages refers to the same position: piece i is at home in place i.
     */
    LinearLayout[] mPlace;
    ImageView[] mImages;

    private RelativeLayout placeHolder;
    private TextView mTextView;
    private ImageButton mOffline, mDownload, mHelp, mFavourite, mDelete, mReplay, mShare;
    private ProgressBar mProgressBar;
    private String oUid, mUid, obtainKey, obtainText, obtainDate;
    /**
     * The puzzle image, <folder>/<sender>/<key> in storage.
     */
    private StorageReference mStorageReference;
    /**
     * The image the pieces are cut from, a file:// Uri for a local copy. Null until it is known.
     */
    private Uri mSource;
    /**
     * Null while no swipe may move a tile: once solved, and always on the drag kind.
     */
    private GestureDetectorCompat mDetector;
    private DatabaseHelper mDbHelper;
    /**
     * Set once the puzzle is deleted, so that onStop does not save its places again.
     */
    private boolean mDeleted;

    public DisplayOneActivity() {
        this("One", "one", "four", R.layout.activity_displayone, 4,
                new int[]{6, 14, 3, 8, 1, 4, 12, 15, 13, 7, 10, 5, 2, 9, 11, 16});
    }

    DisplayOneActivity(String folder, String type, String table, int layout, int side, int[] start) {
        mFolder = folder;
        mType = type;
        mTable = table;
        mLayout = layout;
        mSide = side;
        mStart = start;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(mLayout);
        mPlace = new LinearLayout[mSide * mSide];
        mImages = new ImageView[mSide * mSide];
        for (int i = 0; i < mPlace.length; i++) {
            mPlace[i] = (LinearLayout) findViewById(PLACES[i]);
            mImages[i] = (ImageView) findViewById(PIECES[i]);
        }
        mOffline = (ImageButton) findViewById(R.id.puzzleoffline);
        mDownload = (ImageButton) findViewById(R.id.puzzledownload);
        mHelp = (ImageButton) findViewById(R.id.puzzlehelp);
        mReplay = (ImageButton) findViewById(R.id.puzzlereplay);
        mDelete = (ImageButton) findViewById(R.id.puzzledelete);
        mTextView = (TextView) findViewById(R.id.puzzletext);
        mFavourite = (ImageButton) findViewById(R.id.puzzlefavourite);
        mShare = (ImageButton) findViewById(R.id.puzzleshare);
        mProgressBar = (ProgressBar) findViewById(R.id.puzzleprogressbar);

        placeHolder = (RelativeLayout) findViewById(R.id.puzzleplaceholder);
        // This overlay is shown after network failures. Tapping it hides it again.
        placeHolder.setAlpha(0.9f);
        placeHolder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                placeHolder.setVisibility(View.GONE);
            }
        });

        Bundle bundle = getIntent().getBundleExtra("Bundling");
        obtainKey = bundle.getString("Key");
        oUid = bundle.getString("Uid");
        obtainText = bundle.getString("Text");
        obtainDate = bundle.getString("Time");

        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        if (user != null) {
            mUid = user.getUid();
        }
        // The helper's table name is built from mUid, so mUid has to be set first.
        mDbHelper = new DatabaseHelper(this);
        arrange(mStart);
        checkandupdate();
        startMoves();
        // Download, Replay and Share stay hidden until Ending finds the puzzle solved.
        busy(false);
        mStorageReference = FirebaseStorage.getInstance().getReference()
                .child(mFolder).child(oUid).child(obtainKey);

        // The offline copy is "image/" plus obtainKey, with no extension, as in
        // DisplayThreeActivity.
        final File myImageFile = new File(new File(getFilesDir(), "image"), obtainKey);
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        boolean offline = sharedPreferences.getBoolean(getString(R.string.pref_offline_key), true);
        boolean wifi = sharedPreferences.getBoolean(getString(R.string.pref_wifi_key), false);
        NetworkInfo networkInfo = ((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE))
                .getActiveNetworkInfo();
        boolean isConnected = (networkInfo != null && networkInfo.isConnected());
        // An existing local copy is always used first. Otherwise a copy is kept when the offline
        // preference is on, unless Wi-Fi-only is on and the active network is not Wi-Fi: then the
        // image is shown from its remote URI, as it is when the offline preference is off.
        if (myImageFile.exists()) {
            show(Uri.fromFile(myImageFile));
        } else if (offline && !(wifi && isConnected
                && networkInfo.getType() != ConnectivityManager.TYPE_WIFI)) {
            fetch(myImageFile, "Download failed.", new Runnable() {
                @Override
                public void run() {
                    show(Uri.fromFile(myImageFile));
                    Toast.makeText(getApplicationContext(), "Download completed.", Toast.LENGTH_SHORT).show();
                }
            });
        } else {
            if (offline) {
                Toast.makeText(getApplicationContext(), "No Wi-Fi connection found.", Toast.LENGTH_SHORT).show();
            }
            mStorageReference.getDownloadUrl().addOnSuccessListener(new OnSuccessListener<Uri>() {
                @Override
                public void onSuccess(Uri uri) {
                    show(uri);
                }
            }).addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(Exception exception) {
                    Toast.makeText(getApplicationContext(), "No image found.", Toast.LENGTH_SHORT).show();
                }
            });
        }

        // One listener serves the seven buttons, told apart by the view clicked.
        View.OnClickListener buttons = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v == mOffline) {
                    offlineEnable();
                } else if (v == mDownload) {
                    storagePermission();
                } else if (v == mHelp) {
                    startActivity(new Intent(DisplayOneActivity.this, GameInfoActivity.class));
                } else if (v == mReplay) {
                    replaying();
                } else if (v == mDelete) {
                    delete();
                } else if (v == mFavourite) {
                    favourite();
                } else {
                    sharing();
                }
            }
        };
        for (ImageButton button : new ImageButton[]{mOffline, mDownload, mHelp, mReplay, mDelete, mFavourite, mShare}) {
            button.setOnClickListener(buttons);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // checkandupdate may have restored a solved layout, so the finished state is shown again
        // on every start.
        Ending();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Swipes reach the activity only where no view consumed the touch.
        if (mDetector != null) {
            mDetector.onTouchEvent(event);
        }
        return super.onTouchEvent(event);
    }

    /**
     * The piece left empty until the puzzle is solved: the last one on a sliding puzzle.
     */
    ImageView blank() {
        return mImages[mImages.length - 1];
    }

    /**
     * Lets the pieces move. Called on open and on replay.
     */
    void startMoves() {
        mDetector = new GestureDetectorCompat(this, new SwipeGestureListener());
    }

    /**
     * Locks the solved puzzle and gives the blank its own piece of the image.
     */
    void stopMoves() {
        mDetector = null;
        if (mSource != null) {
            load(mImages.length - 1);
        }
    }

    /**
     * Takes every piece out and puts piece places[i] into place i, leaving the place empty for 0.
     */
    void arrange(int[] places) {
        for (ImageView piece : mImages) {
            ((ViewGroup) piece.getParent()).removeView(piece);
        }
        for (int i = 0; i < mPlace.length; i++) {
            if (places[i] != 0) {
                mPlace[i].addView(mImages[places[i] - 1]);
            }
        }
    }

    private class SwipeGestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }

        /**
         * A swipe slides the tile next to the blank into the blank's place, so the blank travels
         * against the swipe. The distance must pass half the blank's width, and horizontal swipes
         * are tested first, as in PlayActivity.
         */
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            LinearLayout parent = (LinearLayout) blank().getParent();
            int place = Arrays.asList(mPlace).indexOf(parent);
            int half = blank().getWidth() / 2;
            int next = -1;
            if (e2.getX() - e1.getX() > half) {
                // Right: the tile on the left moves in, unless the blank is in the left column.
                next = place % mSide == 0 ? -1 : place - 1;
            } else if (e1.getX() - e2.getX() > half) {
                next = place % mSide == mSide - 1 ? -1 : place + 1;
            } else if (e1.getY() - e2.getY() > half) {
                // Up: the tile below moves in, unless the blank is on the bottom row.
                next = place + mSide < mPlace.length ? place + mSide : -1;
            } else if (e2.getY() - e1.getY() > half) {
                next = place - mSide;
            }
            if (next >= 0) {
                View tile = mPlace[next].getChildAt(0);
                mPlace[next].removeView(tile);
                parent.addView(tile);
                parent.removeView(blank());
                mPlace[next].addView(blank());
                Ending();
            }
            return true;
        }
    }

    private boolean solved() {
        for (int i = 0; i < mPlace.length; i++) {
            if (mPlace[i].getChildAt(0) != mImages[i]) {
                return false;
            }
        }
        return true;
    }

    /**
     * The puzzle is solved when each place holds its own piece. Solving locks the pieces, then
     * shows Download, Replay, Share and the puzzle text.
     */
    void Ending() {
        if (solved()) {
            stopMoves();
            showEnd(true);
            mTextView.setText(obtainText);
        }
    }

    private void showEnd(boolean shown) {
        for (ImageButton button : new ImageButton[]{mReplay, mDownload, mShare}) {
            button.setVisibility(shown ? View.VISIBLE : View.GONE);
            button.setEnabled(shown);
        }
    }

    /**
     * While a file is fetched only the progress bar shows. Afterwards the other buttons come
     * back, and Replay, Download and Share only if the puzzle is solved.
     */
    private void busy(boolean busy) {
        mProgressBar.setVisibility(busy ? View.VISIBLE : View.GONE);
        for (ImageButton button : new ImageButton[]{mHelp, mDelete, mOffline, mFavourite}) {
            button.setVisibility(busy ? View.INVISIBLE : View.VISIBLE);
            button.setEnabled(!busy);
        }
        showEnd(!busy && solved());
    }

    /**
     * Cuts the pieces from the image. The blank gets its piece only once the puzzle is solved.
     */
    private void show(Uri source) {
        mSource = source;
        for (int i = 0; i < mImages.length; i++) {
            if (mImages[i] != blank() || solved()) {
                load(i);
            }
        }
    }

    private void load(int piece) {
        Picasso.with(this).load(mSource).transform(new PieceTransform(mSide, piece)).fit()
                .into(mImages[piece]);
    }

    /**
     * Cuts piece index of a side x side grid laid over the image's top-left square, whose side is
     * the height, as the crop transforms of OwnMixFourActivity do. The image must be at least as
     * wide as it is tall.
     */
    private static class PieceTransform implements Transformation {
        private final int mSide, mIndex;

        PieceTransform(int side, int index) {
            mSide = side;
            mIndex = index;
        }

        @Override
        public Bitmap transform(Bitmap source) {
            int height = source.getHeight();
            Bitmap result = Bitmap.createBitmap(source, height * (mIndex % mSide) / mSide,
                    height * (mIndex / mSide) / mSide, height / mSide, height / mSide);
            // createBitmap may return the source itself, which must then stay usable.
            if (result != source) {
                source.recycle();
            }
            return result;
        }

        @Override
        public String key() {
            return "piece" + mSide + "x" + mIndex;
        }
    }

    /**
     * Downloads the puzzle image into file, then runs done. Progress events hide the buttons; if
     * the network is gone meanwhile they come back and the overlay is shown.
     */
    private void fetch(File file, final String failed, final Runnable done) {
        file.getParentFile().mkdirs();
        mStorageReference.getFile(file).addOnSuccessListener(new OnSuccessListener<FileDownloadTask.TaskSnapshot>() {
            @Override
            public void onSuccess(FileDownloadTask.TaskSnapshot taskSnapshot) {
                busy(false);
                done.run();
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception exception) {
                busy(false);
                Toast.makeText(getApplicationContext(), failed, Toast.LENGTH_SHORT).show();
            }
        }).addOnProgressListener(new OnProgressListener<FileDownloadTask.TaskSnapshot>() {
            @Override
            public void onProgress(FileDownloadTask.TaskSnapshot taskSnapshot) {
                busy(true);
                if (!connected()) {
                    busy(false);
                    Toast.makeText(getApplicationContext(), failed + " Please check network connection and try again.", Toast.LENGTH_LONG).show();
                    placeHolder.setVisibility(View.VISIBLE);
                } else {
                    placeHolder.setVisibility(View.GONE);
                }
            }
        });
    }

    private boolean connected() {
        NetworkInfo networkInfo = ((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE))
                .getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnectedOrConnecting();
    }

    /**
     * Shows a message with a positive button and Cancel.
     */
    private void confirm(int button, int message, DialogInterface.OnClickListener listener) {
        new AlertDialog.Builder(this).setPositiveButton(button, listener)
                .setNegativeButton(R.string.Cancel, null).setMessage(message).create().show();
    }

    /**
     * Replay is only enabled once solved. The pieces go back to the fixed starting layout.
     */
    private void replaying() {
        confirm(R.string.playagain, R.string.playagain2, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                if (blank() != null) {
                    blank().setImageDrawable(null);
                }
                arrange(mStart);
                startMoves();
                showEnd(false);
                mTextView.setText("");
            }
        });
    }

    /**
     * Keeps the offline copy after confirmation. If it already exists, it only reports that.
     */
    private void offlineEnable() {
        confirm(R.string.Download, R.string.downloadoffline, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                File myImageFile = new File(new File(getFilesDir(), "image"), obtainKey);
                if (!myImageFile.exists()) {
                    fetch(myImageFile, "Download failed.", new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getApplicationContext(), "Download completed.", Toast.LENGTH_SHORT).show();
                        }
                    });
                } else {
                    Toast.makeText(getApplicationContext(), "Puzzle has been downloaded for offline play.", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Saves the image into the public Snapshot album, then has the media scanner index it. It is
     * only called once write permission is granted.
     */
    private void downloadComplete() {
        confirm(R.string.save, R.string.downloadcomplete, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                final File myImageFile = new File(new File(Environment.getExternalStorageDirectory(),
                        "Snapshot/Snapshot Images"), obtainKey + ".jpg");
                fetch(myImageFile, "Download failed.", new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getApplicationContext(), "Download completed.", Toast.LENGTH_SHORT).show();
                        MediaScannerConnection.scanFile(getApplicationContext(),
                                new String[]{myImageFile.getPath()}, null, null);
                    }
                });
            }
        });
    }

    /**
     * Shares the ".jpeg" copy through the FileProvider, fetching it first if it is missing.
     */
    private void sharing() {
        final File myImageFile = new File(new File(getFilesDir(), "image"), obtainKey + ".jpeg");
        Runnable share = new Runnable() {
            @Override
            public void run() {
                Uri imageUri = FileProvider.getUriForFile(getApplicationContext(), "com.norvinex.snapshot", myImageFile);
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("image/*");
                shareIntent.putExtra(Intent.EXTRA_STREAM, imageUri);
                // The receiving app can read the content URI only through this grant.
                shareIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                startActivity(Intent.createChooser(shareIntent, getString(R.string.share)));
            }
        };
        if (myImageFile.exists()) {
            share.run();
        } else {
            fetch(myImageFile, getString(R.string.sharingtwo), share);
        }
    }

    /**
     * Stores the puzzle's text, time, sender and type under favourite/<me>/<key>.
     */
    private void favourite() {
        DatabaseReference favourite = FirebaseDatabase.getInstance().getReference()
                .child("favourite").child(mUid).child(obtainKey);
        favourite.child("text").setValue(obtainText);
        favourite.child("time").setValue(obtainDate);
        favourite.child("o").setValue(oUid);
        favourite.child("type").setValue(mType);
        Toast.makeText(this, "Added to Favourite.", Toast.LENGTH_SHORT).show();
    }

    /**
     * Asks for confirmation before deleteImage removes this puzzle for the current user.
     */
    private void delete() {
        confirm(R.string.Delete, R.string.deleteimage, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                deleteImage();
            }
        });
    }

    /**
     * Only runs with an active network. It removes both local copies and the saved places, then
     * follows the counter at delete/<sender>/<key>/number: at 1 the stored image and the counter
     * go too, above 1 the counter is lowered. Without a network the overlay is shown.
     */
    private void deleteImage() {
        if (connected()) {
            File localFile = new File(getFilesDir(), "image");
            new File(localFile, obtainKey).delete();
            new File(localFile, obtainKey + ".jpeg").delete();
            mDbHelper.getWritableDatabase().delete(mTable + mUid, "puzzle = ?", new String[]{obtainKey});

            final DatabaseReference mDatabase = FirebaseDatabase.getInstance().getReference();
            final DatabaseReference counter = mDatabase.child("delete").child(oUid).child(obtainKey);
            counter.child("number").addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    long number = dataSnapshot.getValue() == null ? 1 : (long) dataSnapshot.getValue();
                    mDatabase.child(mType).child(mUid).child(oUid).child(obtainKey).removeValue();
                    mDatabase.child("favourite").child(mUid).child(obtainKey).removeValue();
                    if (number == 1) {
                        mStorageReference.delete();
                        counter.removeValue();
                    } else {
                        counter.child("number").setValue(number - 1);
                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                }
            });
            // finish does not wait for the counter to be read.
            mDeleted = true;
            finish();
        } else {
            placeHolder.setVisibility(View.VISIBLE);
            Toast.makeText(getApplicationContext(), "No network connection.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Writing to external storage needs WRITE_EXTERNAL_STORAGE. downloadComplete runs right away
     * if it is held; otherwise it runs from onRequestPermissionsResult.
     */
    private void storagePermission() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED) {
            downloadComplete();
        } else if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            confirm(R.string.tryAgain, R.string.dialogMessage2, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    ActivityCompat.requestPermissions(DisplayOneActivity.this,
                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            MY_PERMISSIONS_REQUEST_STORAGE);
                }
            });
        } else {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    MY_PERMISSIONS_REQUEST_STORAGE);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        if (requestCode != MY_PERMISSIONS_REQUEST_STORAGE) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        } else if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            downloadComplete();
        } else {
            new AlertDialog.Builder(this).setNegativeButton(R.string.Close, null)
                    .setMessage(R.string.dialogMessage3).create().show();
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Sticky immersive fullscreen, reapplied on every focus gain as in DisplayThreeActivity.
        if (hasFocus && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }
    }

    /**
     * The table <mTable><uid> in FeedReader.db, as DisplayActivity's helpers create it: sixteen
     * places for four, nine for three.
     */
    private class DatabaseHelper extends SQLiteOpenHelper {
        DatabaseHelper(Context context) {
            super(context, "FeedReader.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
        }

        /**
         * onCreate runs only for a new file, and each user has their own tables in it, so the
         * table is made on every open if it is missing.
         */
        @Override
        public void onOpen(SQLiteDatabase db) {
            StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS " + mTable + mUid
                    + "( _id INTEGER PRIMARY KEY AUTOINCREMENT, puzzle TEXT NOT NULL");
            for (int i = 0; i < ("four".equals(mTable) ? 16 : 9); i++) {
                sql.append(", ").append(COLUMNS[i]).append(" INTEGER DEFAULT 0");
            }
            db.execSQL(sql.append(");").toString());
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    // Puts every piece back into the place saved for this puzzle.
    private void checkandupdate() {
        Cursor cursor = mDbHelper.getReadableDatabase().query(mTable + mUid,
                Arrays.copyOf(COLUMNS, mPlace.length), "puzzle = ?", new String[]{obtainKey},
                null, null, null);
        if (cursor.moveToFirst()) {
            int[] places = new int[mPlace.length];
            for (int i = 0; i < places.length; i++) {
                places[i] = cursor.getInt(i);
            }
            arrange(places);
        }
        cursor.close();
    }

    // Saves which piece (its number, 0 for none) sits in each place, one row per puzzle, unless
    // the puzzle was deleted.
    @Override
    protected void onStop() {
        super.onStop();
        if (mDeleted) {
            return;
        }
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        db.delete(mTable + mUid, "puzzle = ?", new String[]{obtainKey});
        ContentValues values = new ContentValues();
        values.put("puzzle", obtainKey);
        for (int i = 0; i < mPlace.length; i++) {
            values.put(COLUMNS[i], Arrays.asList(mImages).indexOf(mPlace[i].getChildAt(0)) + 1);
        }
        db.insert(mTable + mUid, null, values);
    }

    @Override
    protected void onDestroy() {
        if (mDbHelper != null) {
            mDbHelper.close();
        }
        super.onDestroy();
    }
}

/*
 * Runs a three-by-three picture puzzle. One image is cut into nine square crops, shown as
 * draggable pieces that the player drops into nine places or back into a holder row. onCreate
 * loads the image from a file in app storage, from a download into that file, or from a streamed
 * URL. It then restores each piece's place from a per-user SQLite table that onStop rewrites. Each
 * successful drop runs the solved check, which locks the pieces and reveals the text and the
 * replay, save and share buttons. Other buttons save or share the image, mark it as a favourite in
 * Firebase, or delete it.
 */
package com.norvinex.snapshot;

import android.Manifest;
import android.content.ClipData;
import android.content.ClipDescription;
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
import android.graphics.Color;
import android.media.MediaScannerConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.BaseColumns;
import android.support.v4.content.FileProvider;
import android.util.DisplayMetrics;
import android.view.DragEvent;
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

import com.squareup.picasso.Transformation;
import com.squareup.picasso.Picasso;
import com.google.firebase.auth.FirebaseAuth;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

/**
 * All puzzle state is kept in the view tree. Which place a piece sits in is read from that place's
 * first child, so there is no separate board array, and every check compares child views by
 * identity.
 */
public class DisplayThreeActivity extends android.support.v7.app.AppCompatActivity {

    /**
     * Request code passed to requestPermissions for the storage permission and matched again in
     * onRequestPermissionsResult, so the two uses must stay equal.
     */
    private static final int MY_PERMISSIONS_REQUEST_STORAGE = 5;

    /**
     * mOne to mNine are the nine target places in order, mHolder is the row that unplaced pieces
     * sit in, and container is the place that last received a drop.
     */
    private LinearLayout mHolder, container, mOne, mTwo, mThree, mFour, mFive, mSix, mSeven, mEight, mNine;

    /**
     * Place n lives at index n-1; checkandupdate, replaying and onStop walk this array from 0 to 8
     * and rely on that order matching the table's one to nine columns.
     */
    private LinearLayout[] mPlace;

    private ViewGroup parentLayout;
    /**
     * iOne to iNine are the nine pieces; movingIMG is the piece the touch listener last started
     * dragging, read by both drop listeners to know which view to move.
     */
    private ImageView iOne, iTwo, iThree, iFour, iFive, iSix, iSeven, iEight, iNine, movingIMG;
    /**
     * Piece n lives at index n-1, so a saved piece number 4 selects iFour through mImages[3].
     */
    private ImageView[] mImages;
    private RelativeLayout placeHolder;

    private TextView mTextView;

    private ImageButton mOffline, mDownload, mHelp, mFavourite, mDelete, mReplay, mShare;
    /**
     * oUid names the storage folder and database branch the image sits under; mUid is the
     * signed-in user's id, used for the local table and the favourite branch; obtainKey names the
     * image in storage, on disk and in the table.
     */
    private String oUid, mUid, obtainKey, obtainText, obtainDate;
    private com.google.firebase.storage.FirebaseStorage mStorage;
    private com.google.firebase.storage.StorageReference mStorageReference;
    /**
     * Kept as a field so replaying can hand the same listener back to the pieces after Ending has
     * cleared it.
     */
    private PieceTouchListener mTouchListener;
    private ProgressBar mProgressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_displaythree);
        mOne = (LinearLayout) findViewById(R.id.one);
        mTwo = (LinearLayout) findViewById(R.id.two);
        mThree = (LinearLayout) findViewById(R.id.three);
        mFour = (LinearLayout) findViewById(R.id.four);
        mFive = (LinearLayout) findViewById(R.id.five);
        mSix = (LinearLayout) findViewById(R.id.six);
        mSeven = (LinearLayout) findViewById(R.id.seven);
        mEight = (LinearLayout) findViewById(R.id.eight);
        mNine = (LinearLayout) findViewById(R.id.nine);
        mHolder = (LinearLayout) findViewById(R.id.pieceholder);
        iOne = (ImageView) findViewById(R.id.imageone);
        iTwo = (ImageView) findViewById(R.id.imagetwo);
        iThree = (ImageView) findViewById(R.id.imagethree);
        iFour = (ImageView) findViewById(R.id.imagefour);
        iFive = (ImageView) findViewById(R.id.imagefive);
        iSix = (ImageView) findViewById(R.id.imagesix);
        iSeven = (ImageView) findViewById(R.id.imageseven);
        iEight = (ImageView) findViewById(R.id.imageeight);
        iNine = (ImageView) findViewById(R.id.imagenine);
        mOffline = (ImageButton)findViewById(R.id.threeoffline);
        mDownload = (ImageButton) findViewById(R.id.threedownload);
        mHelp = (ImageButton) findViewById(R.id.threehelp);
        mReplay = (ImageButton) findViewById(R.id.threereplay);
        mDelete = (ImageButton) findViewById(R.id.threedelete);
        mTextView = (TextView) findViewById(R.id.threetext);
        mFavourite = (ImageButton) findViewById(R.id.threefavourite);
        mShare = (ImageButton)findViewById(R.id.threeshare);
        mProgressBar = (ProgressBar) findViewById(R.id.displaythreeprogressbar);
        // The progress bar starts hidden; only the download progress listeners show it.
        mProgressBar.setVisibility(View.GONE);

        mTextView.setText("");
        // Replay, save and share stay hidden and disabled until Ending finds the puzzle solved.
        mReplay.setEnabled(false);
        mReplay.setVisibility(View.GONE);
        mDownload.setEnabled(false);
        mDownload.setVisibility(View.GONE);
        mShare.setEnabled(false);
        mShare.setVisibility(View.GONE);

        // Both arrays are built only after every findViewById above, because they copy the current
        // field values; building them earlier would store nulls.
        mPlace = new LinearLayout[]{mOne, mTwo, mThree, mFour, mFive, mSix, mSeven, mEight, mNine};
        mImages = new ImageView[]{iOne, iTwo, iThree, iFour, iFive, iSix, iSeven, iEight, iNine};

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int width = metrics.widthPixels;
        // The holder is stretched to at least the screen width, so its drop area spans the whole
        // screen even when few pieces remain in it.
        mHolder.setMinimumWidth(width);

        placeHolder = (RelativeLayout)findViewById(R.id.threeplaceholder);
        // The overlay is drawn at 90% opacity over the puzzle; a tap hides it again, and the
        // network failure paths below show it.
        placeHolder.setAlpha(0.9f);
        placeHolder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                placeHolder.setVisibility(View.GONE);
            }
        });


        mStorage = com.google.firebase.storage.FirebaseStorage.getInstance();
        // The caller must pass a bundle under Bundling holding Key, Uid, Text and Time; without it
        // bundle is null and the first getString fails.
        Bundle bundle = getIntent().getBundleExtra("Bundling");
        obtainKey = bundle.getString("Key");
        oUid = bundle.getString("Uid");
        obtainText = bundle.getString("Text");
        obtainDate = bundle.getString("Time");

        com.google.firebase.auth.FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        if (user != null) {
            mUid = user.getUid();
         }
        // DatabaseHelper builds its table name from mUid in its field initialisers, so it must be
        // created after mUid is read. checkandupdate then needs both the helper and the pieces
        // already present in the layout.
        mDbHelper = new DatabaseHelper(DisplayThreeActivity.this);
        checkandupdate();
        // The storage reference is assigned here, after the board is restored; every use of it
        // runs in the branches below or in later click handlers.
        mStorageReference = mStorage.getReference();

        // The offline copy lives at image/<key> under the app's files directory, with no
        // extension; sharing uses a separate <key>.jpeg file beside it.
        File localFile = new File(getApplicationContext().getFilesDir(), "image");
        File myImageFile = new File(localFile, obtainKey);
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(DisplayThreeActivity.this);
        // Offline defaults to true and Wi-Fi-only defaults to false when the user never set them,
        // so by default a missing file is downloaded into app storage through preferenceOffline.
        boolean offline = sharedPreferences.getBoolean(getString(R.string.pref_offline_key), true);
        boolean wifi = sharedPreferences.getBoolean(getString(R.string.pref_wifi_key), false);

        ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        // getActiveNetworkInfo returns null when there is no active network, which counts here as
        // not connected.
        boolean isConnected = (networkInfo != null && networkInfo.isConnected());
        // Source choice, traced through the branches: if the file is present it is loaded
        // directly. With offline on and Wi-Fi-only on, a Wi-Fi connection downloads the file,
        // while mobile data streams the image without saving it. With offline on and Wi-Fi-only
        // off, or with no connection, preferenceOffline runs. With offline off the image is always
        // streamed.
        if (myImageFile.exists()) {
            // The same file is loaded nine times, each time with a different crop transform, so
            // each piece shows its own one-third-by-one-third square of the image.
            Picasso.with(DisplayThreeActivity.this).load(myImageFile).transform(new TopLeftSquareTransform()).fit().into(iOne);
            Picasso.with(DisplayThreeActivity.this).load(myImageFile).transform(new TopCenterSquareTransform()).fit().into(iTwo);
            Picasso.with(DisplayThreeActivity.this).load(myImageFile).transform(new TopRightSquareTransform()).fit().into(iThree);
            Picasso.with(DisplayThreeActivity.this).load(myImageFile).transform(new MiddleLeftSquareTransform()).fit().into(iFour);
            Picasso.with(DisplayThreeActivity.this).load(myImageFile).transform(new CenterSquareTransform()).fit().into(iFive);
            Picasso.with(DisplayThreeActivity.this).load(myImageFile).transform(new MiddleRightSquareTransform()).fit().into(iSix);
            Picasso.with(DisplayThreeActivity.this).load(myImageFile).transform(new BottomLeftSquareTransform()).fit().into(iSeven);
            Picasso.with(DisplayThreeActivity.this).load(myImageFile).transform(new BottomCenterSquareTransform()).fit().into(iEight);
            Picasso.with(DisplayThreeActivity.this).load(myImageFile).transform(new BottomRightSquareTransform()).fit().into(iNine);

        } else if (offline){
            // networkInfo is non-null inside this branch, because isConnected is only true when it
            // is.
            if (wifi & isConnected){
                if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                    preferenceOffline();

                } else {
                    Toast.makeText(getApplicationContext(), "No Wi-Fi connection found.", Toast.LENGTH_SHORT).show();
                    // Streams the image through a download URL instead; nothing is written to
                    // disk, so the next launch has to fetch it again.
                    mStorageReference.child("Three").child(oUid).child(obtainKey).getDownloadUrl()
                            .addOnSuccessListener(new com.google.android.gms.tasks.OnSuccessListener<Uri>() {
                        @Override
                        public void onSuccess(Uri uri) {
                            Picasso.with(DisplayThreeActivity.this).load(uri).transform(new TopLeftSquareTransform()).fit().into(iOne);
                            Picasso.with(DisplayThreeActivity.this).load(uri).transform(new TopCenterSquareTransform()).fit().into(iTwo);
                            Picasso.with(DisplayThreeActivity.this).load(uri).transform(new TopRightSquareTransform()).fit().into(iThree);
                            Picasso.with(DisplayThreeActivity.this).load(uri).transform(new MiddleLeftSquareTransform()).fit().into(iFour);
                            Picasso.with(DisplayThreeActivity.this).load(uri).transform(new CenterSquareTransform()).fit().into(iFive);
                            Picasso.with(DisplayThreeActivity.this).load(uri).transform(new MiddleRightSquareTransform()).fit().into(iSix);
                            Picasso.with(DisplayThreeActivity.this).load(uri).transform(new BottomLeftSquareTransform()).fit().into(iSeven);
                            Picasso.with(DisplayThreeActivity.this).load(uri).transform(new BottomCenterSquareTransform()).fit().into(iEight);
                            Picasso.with(DisplayThreeActivity.this).load(uri).transform(new BottomRightSquareTransform()).fit().into(iNine);
                        }
                    })
                            .addOnFailureListener(new com.google.android.gms.tasks.OnFailureListener() {
                                @Override
                                public void onFailure(Exception exception) {
                                    Toast.makeText(getApplicationContext(), "No image found.", Toast.LENGTH_SHORT).show();
                                }
                            });
                }
            } else {
                preferenceOffline();
            }
        } else {
            // With offline play turned off, the image is streamed from its download URL and no
            // local copy is kept.
            mStorageReference.child("Three").child(oUid).child(obtainKey).getDownloadUrl()
                    .addOnSuccessListener(new com.google.android.gms.tasks.OnSuccessListener<Uri>() {
                @Override
                public void onSuccess(Uri uri) {
                    Picasso.with(DisplayThreeActivity.this).load(uri).transform(new TopLeftSquareTransform()).fit().into(iOne);
                    Picasso.with(DisplayThreeActivity.this).load(uri).transform(new TopCenterSquareTransform()).fit().into(iTwo);
                    Picasso.with(DisplayThreeActivity.this).load(uri).transform(new TopRightSquareTransform()).fit().into(iThree);
                    Picasso.with(DisplayThreeActivity.this).load(uri).transform(new MiddleLeftSquareTransform()).fit().into(iFour);
                    Picasso.with(DisplayThreeActivity.this).load(uri).transform(new CenterSquareTransform()).fit().into(iFive);
                    Picasso.with(DisplayThreeActivity.this).load(uri).transform(new MiddleRightSquareTransform()).fit().into(iSix);
                    Picasso.with(DisplayThreeActivity.this).load(uri).transform(new BottomLeftSquareTransform()).fit().into(iSeven);
                    Picasso.with(DisplayThreeActivity.this).load(uri).transform(new BottomCenterSquareTransform()).fit().into(iEight);
                    Picasso.with(DisplayThreeActivity.this).load(uri).transform(new BottomRightSquareTransform()).fit().into(iNine);
                }
            })
                    .addOnFailureListener(new com.google.android.gms.tasks.OnFailureListener() {
                        @Override
                        public void onFailure(Exception exception) {
                            Toast.makeText(getApplicationContext(), "No image found.", Toast.LENGTH_SHORT).show();
                        }
                    });
        }

        // One touch listener instance serves all nine pieces; it reads the touched view to know
        // which piece moves.
        mTouchListener = new PieceTouchListener();
        iOne.setOnTouchListener(mTouchListener);
        iTwo.setOnTouchListener(mTouchListener);
        iThree.setOnTouchListener(mTouchListener);
        iFour.setOnTouchListener(mTouchListener);
        iFive.setOnTouchListener(mTouchListener);
        iSix.setOnTouchListener(mTouchListener);
        iSeven.setOnTouchListener(mTouchListener);
        iEight.setOnTouchListener(mTouchListener);
        iNine.setOnTouchListener(mTouchListener);

        // The places share one drag listener while the holder gets its own, because a drop on a
        // place may swap out its occupant, whereas a drop on the holder only appends.
        PieceDragListener dragListener = new PieceDragListener();
        mOne.setOnDragListener(dragListener);
        mTwo.setOnDragListener(dragListener);
        mThree.setOnDragListener(dragListener);
        mFour.setOnDragListener(dragListener);
        mFive.setOnDragListener(dragListener);
        mSix.setOnDragListener(dragListener);
        mSeven.setOnDragListener(dragListener);
        mEight.setOnDragListener(dragListener);
        mNine.setOnDragListener(dragListener);
        mHolder.setOnDragListener(new HolderDragListener());

        mOffline.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                offlineEnable();
            }
        });

        mDownload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Saving to external storage goes through the permission check first;
                // downloadComplete runs only once WRITE_EXTERNAL_STORAGE is held.
                storagePermission();
            }
        });

        mHelp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent hintIntent = new Intent(DisplayThreeActivity.this, GameInfoActivity.class);
                startActivity(hintIntent);
            }
        });

        mReplay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                replaying();
            }
        });

        mDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                delete();
            }
        });

        mFavourite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                favourite();
            }
        });

        mShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sharing();
            }
        });

    }

    /**
     * Drop target for the nine places. Returning true on ACTION_DRAG_STARTED is what makes a view
     * receive the later events of that drag, so every place listens to every plain-text drag.
     */
    private class PieceDragListener implements View.OnDragListener {


        public boolean onDrag(View v, DragEvent e) {
            switch (e.getAction()) {
                case DragEvent.ACTION_DRAG_STARTED:
                    // The touch listener always sends ClipData.newPlainText, so piece drags pass
                    // this test; drags carrying other MIME types are ignored by the places.
                    return e.getClipDescription().hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN);
                case DragEvent.ACTION_DRAG_ENTERED:
                    // Highlights the place under the finger. A drop ends the drag without an exit
                    // event, so a place that took a drop stays white until replaying paints it
                    // black again.
                    v.setBackgroundColor(Color.WHITE);
                    return true;
                // ACTION_DRAG_ENDED reaches every listener that accepted the drag, so after a
                // successful drop Ending runs once per place, up to nine times. It only reads the
                // board and sets the same values each time, so the repeats change nothing.
                case DragEvent.ACTION_DRAG_ENDED:
                    // getResult is true only when the drop target returned true from ACTION_DROP;
                    // a piece let go outside any target skips the check.
                    if (e.getResult()) {
                        Ending();
                    }
                    return true;
                case DragEvent.ACTION_DRAG_LOCATION:
                    return true;
                case DragEvent.ACTION_DRAG_EXITED:
                    v.setBackgroundColor(Color.BLACK);
                    return true;
                case DragEvent.ACTION_DROP:
                    actionDrop(v);
                    return true;
                default:
                    return false;
            }
        }
    }

    /**
     * Any touch event on a piece, not only a press, starts a drag. The piece is recorded in
     * movingIMG before the drag begins, so the drop listeners always see the piece that is moving.
     */
    private class PieceTouchListener implements View.OnTouchListener {
        public boolean onTouch(View v, MotionEvent e) {
            movingIMG = (ImageView) v;
            // The clip carries no data; it only supplies the plain-text MIME type the listeners
            // accept, and the piece itself travels through movingIMG.
            ClipData data = ClipData.newPlainText("", "");
            View.DragShadowBuilder shadowBuilder = new View.DragShadowBuilder(v);
            // startDragAndDrop exists from API 24; older versions use startDrag with the same
            // arguments.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                v.startDragAndDrop(data, shadowBuilder, null, 0);
                v.performClick();
            } else {
                v.startDrag(data, shadowBuilder, null, 0);
                v.performClick();
            }
            return true;
        }
    }

     /**
      * Drop target for the holder row. Any piece dropped here is taken out of its current parent
      * and appended at the end of the holder; a piece already in the holder just moves to the end.
      */
     private class HolderDragListener implements View.OnDragListener {
        public boolean onDrag(View v, DragEvent e) {
            switch (e.getAction()) {
                case DragEvent.ACTION_DRAG_STARTED:
                    return e.getClipDescription().hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN);
                // Returns true without calling Ending, because a piece dropped here ends up
                // outside every place and the board cannot be solved. The places' listeners still
                // run the check when the same drag ends.
                case DragEvent.ACTION_DRAG_ENDED:
                    return true;
                case DragEvent.ACTION_DROP:
                    parentLayout = (ViewGroup) movingIMG.getParent();
                    parentLayout.removeView(movingIMG);
                    mHolder.addView(movingIMG);
                    return true;
                default:
                    return false;
            }
        }
    }

    /**
     * Moves movingIMG into place v. Removing it from its parent first matters: dropped back onto
     * its own place, that place is then empty and the piece is simply re-added. Dropped onto an
     * occupied place, the occupant is swapped out to the end of the holder. Example: iTwo dropped
     * on mOne holding iFive leaves mOne with iTwo and appends iFive to the holder.
     */
    private void actionDrop (View v) {
        parentLayout = (ViewGroup) movingIMG.getParent();
        parentLayout.removeView(movingIMG);
        container = (LinearLayout) v;
        // A place holds at most one piece, so only child 0 is ever checked or replaced.
        if (container.getChildAt(0) == null) {
            container.addView(movingIMG);
        } else {

            View toReplace = container.getChildAt(0);
            container.removeView(toReplace);
            mHolder.addView(toReplace);
            container.addView(movingIMG);
        }
    }

    /**
     * Solved means place n holds piece n for all nine places, compared by view identity. On
     * success the pieces lose their touch listener, so they can no longer be dragged, and the text
     * and the replay, save and share buttons appear. Nothing happens while any place is wrong or
     * empty.
     */
    private void Ending() {
        if (mOne.getChildAt(0) == iOne &
                mTwo.getChildAt(0) == iTwo &
                mThree.getChildAt(0) == iThree &
                mFour.getChildAt(0) == iFour &
                mFive.getChildAt(0) == iFive &
                mSix.getChildAt(0) == iSix &
                mSeven.getChildAt(0) == iSeven &
                mEight.getChildAt(0) == iEight &
                mNine.getChildAt(0) == iNine) {
            iOne.setOnTouchListener(null);
            iTwo.setOnTouchListener(null);
            iThree.setOnTouchListener(null);
            iFour.setOnTouchListener(null);
            iFive.setOnTouchListener(null);
            iSix.setOnTouchListener(null);
            iSeven.setOnTouchListener(null);
            iEight.setOnTouchListener(null);
            iNine.setOnTouchListener(null);
            mDownload.setEnabled(true);
            mReplay.setEnabled(true);
            mShare.setEnabled(true);
            mDownload.setVisibility(View.VISIBLE);
            mReplay.setVisibility(View.VISIBLE);
            mTextView.setText(obtainText);
            mShare.setVisibility(View.VISIBLE);

        }
    }
    /**
     * Same solved test as Ending, but it only brings back the save, replay and share buttons.
     * Download callbacks call it after hiding those buttons, so they return only if the board is
     * solved; it leaves the text and the touch listeners alone.
     */
    private void EndingProgressBar() {
        if (mOne.getChildAt(0) == iOne &
                mTwo.getChildAt(0) == iTwo &
                mThree.getChildAt(0) == iThree &
                mFour.getChildAt(0) == iFour &
                mFive.getChildAt(0) == iFive &
                mSix.getChildAt(0) == iSix &
                mSeven.getChildAt(0) == iSeven &
                mEight.getChildAt(0) == iEight &
                mNine.getChildAt(0) == iNine) {
            mDownload.setEnabled(true);
            mReplay.setEnabled(true);
            mShare.setEnabled(true);
            mDownload.setVisibility(View.VISIBLE);
            mReplay.setVisibility(View.VISIBLE);
            mShare.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Runs the solved check each time the screen starts, so a board restored from the table in
     * onCreate shows the finished state without a new drop.
     */
    @Override
    protected void onStart() {
        super.onStart();
        Ending();
    }

    /**
     * The nine crop transforms split the image into a grid of squares whose side is a third of the
     * image height. Horizontal offsets are taken from the height too, so for a 900-wide, 600-tall
     * image every crop has side 200 and the grid covers x 0 to 599.
     */
    private class TopLeftSquareTransform implements Transformation {
        @Override
        public Bitmap transform(Bitmap source) {
            // Integer division drops the remainder: a height of 601 gives a side of 200 and leaves
            // the last pixel row unused.
            int size = source.getHeight() / 3;
            Bitmap result = Bitmap.createBitmap(source, 0, 0, size, size);
            // createBitmap can return the source itself when the region is the whole bitmap;
            // Picasso expects a transform to recycle the source only when it returns a different
            // bitmap.
            if (result != source) {
                source.recycle();
            }
            return result;
        }

        @Override
        public String key() {
            // Picasso includes this key in its cache key, so each of the nine transforms needs its
            // own key; otherwise pieces loaded from the same file could share one cached crop.
            return "square()";
        }
    }

    private class TopCenterSquareTransform implements Transformation {
        @Override
        public Bitmap transform(Bitmap source) {
            int size = source.getHeight() / 3;
            // Top row, middle column: the crop starts one side length from the left, at (size, 0).
            Bitmap result = Bitmap.createBitmap(source, size, 0, size, size);
            if (result != source) {
                source.recycle();
            }
            return result;
        }

        @Override
        public String key() {
            return "square2()";
        }
    }

    private class TopRightSquareTransform implements Transformation {
        @Override
        public Bitmap transform(Bitmap source) {
            int height = source.getHeight();
            int size = height / 3;
            // height*2/3 multiplies before dividing, so it can land one pixel past 2*size: a
            // height of 602 gives a side of 200 but an offset of 401.
            Bitmap result = Bitmap.createBitmap(source, height * 2 / 3, 0, size, size);
            if (result != source) {
                source.recycle();
            }
            return result;
        }

        @Override
        public String key() {
            return "square3()";
        }
    }

    private class MiddleLeftSquareTransform implements Transformation {
        @Override
        public Bitmap transform(Bitmap source) {
            int size = source.getHeight() / 3;
            // The middle row starts at y = size; for a 600-high image this square spans rows 200
            // to 399.
            Bitmap result = Bitmap.createBitmap(source, 0, size, size, size);
            if (result != source) {
                source.recycle();
            }
            return result;
        }

        @Override
        public String key() {
            return "square4()";
        }
    }

    private class CenterSquareTransform implements Transformation {
        @Override
        public Bitmap transform(Bitmap source) {
            int size = source.getHeight() / 3;
            // The centre square starts at (size, size); for a 600-high image it covers (200, 200)
            // to (399, 399).
            Bitmap result = Bitmap.createBitmap(source, size, size, size, size);
            if (result != source) {
                source.recycle();
            }
            return result;
        }

        @Override
        public String key() {
            return "square5()";
        }
    }

    private class MiddleRightSquareTransform implements Transformation {
        @Override
        public Bitmap transform(Bitmap source) {
            int height = source.getHeight();
            int size = height / 3;
            // Right column of the middle row: x starts at height*2/3 and y at size, so a 600-high
            // image gives (400, 200).
            Bitmap result = Bitmap.createBitmap(source, height * 2 / 3, size, size, size);
            if (result != source) {
                source.recycle();
            }
            return result;
        }

        @Override
        public String key() {
            return "square6()";
        }
    }

    private class BottomLeftSquareTransform implements Transformation {
        @Override
        public Bitmap transform(Bitmap source) {
            int height = source.getHeight();
            int size = height / 3;
            // The bottom row starts at y = height*2/3; with a height of 600 that is 400, so rows
            // 400 to 599.
            Bitmap result = Bitmap.createBitmap(source, 0, height * 2 / 3, size, size);
            if (result != source) {
                source.recycle();
            }
            return result;
        }

        @Override
        public String key() {
            return "square7()";
        }
    }

    private class BottomCenterSquareTransform implements Transformation {
        @Override
        public Bitmap transform(Bitmap source) {
            int height = source.getHeight();
            int size = height / 3;
            Bitmap result = Bitmap.createBitmap(source, size, height * 2 / 3, size, size);
            if (result != source) {
                source.recycle();
            }
            return result;
        }

        @Override
        public String key() {
            return "square8()";
        }
    }

    private class BottomRightSquareTransform implements Transformation {
        @Override
        public Bitmap transform(Bitmap source) {
            int height = source.getHeight();
            int size = height / 3;
            // Both offsets use height*2/3, so for a height of 600 this is the square from (400,
            // 400) to (599, 599).
            Bitmap result = Bitmap.createBitmap(source, height * 2 / 3, height * 2 / 3, size, size);
            if (result != source) {
                source.recycle();
            }
            return result;
        }

        @Override
        public String key() {
            return "square9()";
        }
    }

    /**
     * Created in onCreate once mUid is known and closed in onDestroy; checkandupdate, deleteImage
     * and onStop all use it.
     */
    private DatabaseHelper mDbHelper;
    // Set once the puzzle is deleted, so that onStop does not save its places again.
    private boolean mDeleted;

    /**
     * Keeps one table per signed-in user in a shared database file. The table name is three
     * followed by mUid, with one row per puzzle key and nine place columns holding the piece
     * number, 0 for an empty place.
     */
    private class DatabaseHelper extends SQLiteOpenHelper {
        public static final int DATABASE_VERSION = 1;
        public static final String DATABASE_NAME = "FeedReader.db";
        /**
         * Field initialisers run when the helper is constructed, so these strings capture mUid at
         * that moment; a later change to mUid does not rename the table.
         */
        private final String SQL_CREATE_ENTRIES = "CREATE TABLE three" + mUid +
                "( _id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "puzzle TEXT NOT NULL, " +
                "one INTEGER DEFAULT 0, " +
                "two INTEGER DEFAULT 0, " +
                "three INTEGER DEFAULT 0, " +
                "four INTEGER DEFAULT 0, " +
                "five INTEGER DEFAULT 0, " +
                "six INTEGER DEFAULT 0, " +
                "seven INTEGER DEFAULT 0, " +
                "eight INTEGER DEFAULT 0, " +
                "nine INTEGER DEFAULT 0);";
        /**
         * Same schema with IF NOT EXISTS, run through mCreate on each open. onCreate only fires
         * when the database file itself is first created, so without this a second user's table
         * would never be made.
         */
        private final String mSQL = "CREATE TABLE IF NOT EXISTS three" + mUid +
                "( _id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "puzzle TEXT NOT NULL, " +
                "one INTEGER DEFAULT 0, " +
                "two INTEGER DEFAULT 0, " +
                "three INTEGER DEFAULT 0, " +
                "four INTEGER DEFAULT 0, " +
                "five INTEGER DEFAULT 0, " +
                "six INTEGER DEFAULT 0, " +
                "seven INTEGER DEFAULT 0, " +
                "eight INTEGER DEFAULT 0, " +
                "nine INTEGER DEFAULT 0);";
        /**
         * Drops only the current user's table; other users' tables in the same file are left
         * alone.
         */
        private final String SQL_DELETE_ENTRIES = "DROP TABLE IF EXISTS three" + mUid;

        public DatabaseHelper(Context context) {
            // Version 1 with no cursor factory; changing DATABASE_VERSION makes SQLiteOpenHelper
            // call onUpgrade or onDowngrade on the next open.
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        public void mCreate(SQLiteDatabase db) {
            db.execSQL(mSQL);
        }

        public void onCreate(SQLiteDatabase db) {
            db.execSQL(SQL_CREATE_ENTRIES);
        }

        /**
         * Rebuilds from scratch, so an upgrade loses every saved board in the current user's
         * table.
         */
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            db.execSQL(SQL_DELETE_ENTRIES);
            onCreate(db);
        }

        /**
         * A downgrade is handled exactly like an upgrade: drop and recreate.
         */
        public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            onUpgrade(db, oldVersion, newVersion);
        }
    }

    // Puts every piece back into the place saved for this puzzle.
    private void checkandupdate() {

        // Opening the database may run onCreate; mCreate then makes sure this user's table exists
        // before the query runs.
        SQLiteDatabase chckPiece = mDbHelper.getReadableDatabase();
        mDbHelper.mCreate(chckPiece);

        // Column order matters: puzzle is index 1 and the nine places are indexes 2 to 10, which
        // the loop below reads as i + 2.
        String[] projection = {BaseColumns._ID,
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
        };
        // Bound argument, so the key is passed as a value rather than pasted into the SQL text.
        String selection = "puzzle = ?";
        String[] selectionArgs = {obtainKey};
        Cursor cursor = chckPiece.query("three" + mUid,
                projection, selection, selectionArgs, null, null, null);

        // Flat list of place values, nine per matching row. onStop deletes before it inserts, so
        // normally there is one row and nine entries.
        List loadIndex = new ArrayList<Integer>();
        while (cursor.moveToNext()) {
            // Reads the nine place columns of this row in order, giving the piece number for
            // places one to nine.
            for (int i = 0; i <= 8; i++) {
                loadIndex.add(cursor.getInt(i + 2));
            }
        }
        cursor.close();

        // An empty list means no board was saved for this key, and every piece stays where the
        // layout put it.
        if (!loadIndex.isEmpty()) {
            for (int i = 0; i <= 8; i++) {
                // Only the first nine entries are used, so if more than one row matches, the first
                // row returned wins.
                int j = (int) loadIndex.get(i);
                // Piece numbers are 1-based: a value of 4 at i = 0 moves iFour (mImages[3]) out of
                // the holder into mOne, while 0 leaves the place empty.
                if (j != 0) {
                    mHolder.removeView(mImages[j - 1]);
                    mPlace[i].addView(mImages[j - 1]);
                }
            }
        }
    }

    /**
     * Asks for confirmation, then empties the board. Each piece is taken out of its matching place
     * and given its touch listener back, each place is painted black, and the pieces are appended
     * to the holder in a fixed scrambled order.
     */
    private void replaying() {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(DisplayThreeActivity.this);
        builder.setPositiveButton(R.string.playagain, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // Replay is only shown once the board is solved, where piece i+1 sits in place
                // i+1, so removing mImages[i] from mPlace[i] frees every piece before the addView
                // calls below.
                for (int i = 0; i <= 8; i++) {
                    mPlace[i].removeView(mImages[i]);
                    mImages[i].setOnTouchListener(mTouchListener);
                    mPlace[i].setBackgroundColor(Color.BLACK);
                }
                // The order is fixed as 4, 3, 9, 1, 5, 7, 2, 6, 8, so a replay always starts from
                // the same arrangement.
                mHolder.addView(iFour);
                mHolder.addView(iThree);
                mHolder.addView(iNine);
                mHolder.addView(iOne);
                mHolder.addView(iFive);
                mHolder.addView(iSeven);
                mHolder.addView(iTwo);
                mHolder.addView(iSix);
                mHolder.addView(iEight);
                // Returns to the unsolved state set up in onCreate: the text is cleared and
                // replay, save and share stay hidden until Ending succeeds again.
                mReplay.setEnabled(false);
                mDownload.setEnabled(false);
                mShare.setEnabled(false);
                mReplay.setVisibility(View.GONE);
                mDownload.setVisibility(View.GONE);
                mTextView.setText("");
                mShare.setVisibility(View.GONE);
            }
        });
        builder.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            }
        });
        builder.setMessage(R.string.playagain2);
        builder.create().show();
    }

    /**
     * Confirmation step in front of deleteImage; Cancel does nothing.
     */
    private void delete() {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(DisplayThreeActivity.this);
        builder.setPositiveButton(R.string.Delete, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                deleteImage(obtainKey);
            }
        });
        builder.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            }
        });
        builder.setMessage(R.string.deleteimage);
        builder.create().show();
    }

    /**
     * Writes four values under favourite/mUid/obtainKey: the text, the time, oUid and the type
     * three. The writes are not awaited, so the toast appears without waiting for them to reach
     * the server.
     */
    private void favourite() {
        com.google.firebase.database.DatabaseReference mDatabase = com.google.firebase.database.FirebaseDatabase.getInstance().getReference();
        mDatabase.child("favourite").child(mUid).child(obtainKey).child("text").setValue(obtainText);
        mDatabase.child("favourite").child(mUid).child(obtainKey).child("time").setValue(obtainDate);
        mDatabase.child("favourite").child(mUid).child(obtainKey).child("o").setValue(oUid);
        mDatabase.child("favourite").child(mUid).child(obtainKey).child("type").setValue("three");
        Toast.makeText(DisplayThreeActivity.this, "Added to Favourite.",
                Toast.LENGTH_SHORT).show();
    }

    /**
     * Shares the image through a chooser. The shared file is <key>.jpeg in the app's image folder;
     * if it is absent, it is downloaded there first with the buttons hidden behind the progress
     * bar, and the share starts from the success callback.
     */
    private void sharing () {
        File localFile = new File(getApplicationContext().getFilesDir(), "image");
        File myImageFile = new File(localFile, obtainKey + ".jpeg");
        if (!myImageFile.exists()) {
            // Creates the image folder so getFile has a parent directory to write into.
            myImageFile.getParentFile().mkdirs();

            mStorageReference.child("Three").child(oUid).child(obtainKey).getFile(myImageFile)
                    .addOnSuccessListener(new com.google.android.gms.tasks.OnSuccessListener<com.google.firebase.storage.FileDownloadTask.TaskSnapshot>() {
                @Override
                public void onSuccess(com.google.firebase.storage.FileDownloadTask.TaskSnapshot taskSnapshot) {
                    // With the download done, the progress bar is hidden and all seven buttons are
                    // shown and enabled again. Share is only reachable from the solved board, so
                    // showing replay, save and share here matches what was visible before.
                    mProgressBar.setVisibility(View.GONE);
                    mHelp.setVisibility(View.VISIBLE);
                    mHelp.setEnabled(true);
                    mDelete.setVisibility(View.VISIBLE);
                    mDelete.setEnabled(true);
                    mOffline.setVisibility(View.VISIBLE);
                    mOffline.setEnabled(true);
                    mFavourite.setVisibility(View.VISIBLE);
                    mFavourite.setEnabled(true);
                    mReplay.setVisibility(View.VISIBLE);
                    mReplay.setEnabled(true);
                    mDownload.setVisibility(View.VISIBLE);
                    mDownload.setEnabled(true);
                    mShare.setVisibility(View.VISIBLE);
                    mShare.setEnabled(true);

                    // The FileProvider authority string must match the provider declared for the
                    // app; the content URI lets the receiving app read a file in private storage.
                    Uri imageUri = FileProvider.getUriForFile(getApplicationContext(), "com.norvinex.snapshot", myImageFile);

                    Intent shareIntent = new Intent();
                    shareIntent.setAction(Intent.ACTION_SEND);
                    shareIntent.setType("image/*");
                    shareIntent.putExtra(Intent.EXTRA_STREAM, imageUri);
                    // Grants the receiving app read access to this content URI.
                    shareIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    startActivity(Intent.createChooser(shareIntent, getResources().getString(R.string.share)));
                }
            })
                    .addOnFailureListener(new com.google.android.gms.tasks.OnFailureListener() {
                @Override
                public void onFailure(Exception exception) {
                    mProgressBar.setVisibility(View.GONE);
                    mHelp.setVisibility(View.VISIBLE);
                    mHelp.setEnabled(true);
                    mDelete.setVisibility(View.VISIBLE);
                    mDelete.setEnabled(true);
                    mOffline.setVisibility(View.VISIBLE);
                    mOffline.setEnabled(true);
                    mFavourite.setVisibility(View.VISIBLE);
                    mFavourite.setEnabled(true);
                    mReplay.setVisibility(View.VISIBLE);
                    mReplay.setEnabled(true);
                    mDownload.setVisibility(View.VISIBLE);
                    mDownload.setEnabled(true);
                    mShare.setVisibility(View.VISIBLE);
                    mShare.setEnabled(true);
                    Toast.makeText(DisplayThreeActivity.this, R.string.sharingtwo, Toast.LENGTH_SHORT).show();
                }
            })
                    .addOnProgressListener(new com.google.firebase.storage.OnProgressListener<com.google.firebase.storage.FileDownloadTask.TaskSnapshot>() {
                @Override
                public void onProgress(com.google.firebase.storage.FileDownloadTask.TaskSnapshot taskSnapshot) {
                    // Every progress event hides the other buttons and shows the progress bar, so
                    // nothing else can be started while the file is being written.
                    mProgressBar.setVisibility(View.VISIBLE);
                    mHelp.setVisibility(View.INVISIBLE);
                    mHelp.setEnabled(false);
                    mDelete.setVisibility(View.INVISIBLE);
                    mDelete.setEnabled(false);
                    mOffline.setVisibility(View.INVISIBLE);
                    mOffline.setEnabled(false);
                    mFavourite.setVisibility(View.INVISIBLE);
                    mFavourite.setEnabled(false);
                    mReplay.setVisibility(View.INVISIBLE);
                    mReplay.setEnabled(false);
                    mDownload.setVisibility(View.INVISIBLE);
                    mDownload.setEnabled(false);
                    mShare.setVisibility(View.INVISIBLE);
                    mShare.setEnabled(false);

                    // Checked on each progress event: with no connection the buttons come back and
                    // the overlay is shown, while a live connection hides the overlay again.
                    ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                    NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
                    boolean isConnected = (networkInfo != null && networkInfo.isConnectedOrConnecting());
                    if (!isConnected){
                        mProgressBar.setVisibility(View.GONE);
                        mHelp.setVisibility(View.VISIBLE);
                        mHelp.setEnabled(true);
                        mDelete.setVisibility(View.VISIBLE);
                        mDelete.setEnabled(true);
                        mOffline.setVisibility(View.VISIBLE);
                        mOffline.setEnabled(true);
                        mFavourite.setVisibility(View.VISIBLE);
                        mFavourite.setEnabled(true);
                        mReplay.setVisibility(View.VISIBLE);
                        mReplay.setEnabled(true);
                        mDownload.setVisibility(View.VISIBLE);
                        mDownload.setEnabled(true);
                        mShare.setVisibility(View.VISIBLE);
                        mShare.setEnabled(true);

                        Toast.makeText(DisplayThreeActivity.this, "Sharing failed. Please check network connection and try again.", Toast.LENGTH_LONG).show();
                        placeHolder.setVisibility(View.VISIBLE);

                    } else {
                        placeHolder.setVisibility(View.GONE);
                    }
                }
            });
        } else {
            // If the file is already downloaded, it is shared straight away with the same intent
            // as the success path.
            Uri imageUri = FileProvider.getUriForFile(getApplicationContext(), "com.norvinex.snapshot", myImageFile);
            Intent shareIntent = new Intent();
            shareIntent.setAction(Intent.ACTION_SEND);
            shareIntent.setType("image/*");
            shareIntent.putExtra(Intent.EXTRA_STREAM, imageUri);
            shareIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(Intent.createChooser(shareIntent, getResources().getString(R.string.share)));
        }

    }

    /**
     * Asks for confirmation, then downloads the image to image/<key> in app storage, so later
     * launches load it from disk. If the file is already there, only a toast is shown.
     */
    private void offlineEnable() {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(DisplayThreeActivity.this);
        builder.setPositiveButton(R.string.Download, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                File localFile = new File(getApplicationContext().getFilesDir(), "image");
                File myImageFile = new File(localFile, obtainKey);

                if (!myImageFile.exists()) {
                    myImageFile.getParentFile().mkdirs();

                    mStorageReference.child("Three").child(oUid).child(obtainKey).getFile(myImageFile)
                    .addOnSuccessListener(new com.google.android.gms.tasks.OnSuccessListener<com.google.firebase.storage.FileDownloadTask.TaskSnapshot>() {
                        @Override
                        public void onSuccess(com.google.firebase.storage.FileDownloadTask.TaskSnapshot taskSnapshot) {
                            mProgressBar.setVisibility(View.GONE);
                            mHelp.setVisibility(View.VISIBLE);
                            mHelp.setEnabled(true);
                            mDelete.setVisibility(View.VISIBLE);
                            mDelete.setEnabled(true);
                            mOffline.setVisibility(View.VISIBLE);
                            mOffline.setEnabled(true);
                            mFavourite.setVisibility(View.VISIBLE);
                            mFavourite.setEnabled(true);
                            // Replay, save and share return only if the board is solved; the other
                            // four buttons always come back.
                            EndingProgressBar();
                            Toast.makeText(getApplicationContext(), "Download completed.", Toast.LENGTH_SHORT).show();
                        }
                    })
                    .addOnFailureListener(new com.google.android.gms.tasks.OnFailureListener() {
                        @Override
                        public void onFailure(Exception exception) {
                            mProgressBar.setVisibility(View.GONE);
                            mHelp.setVisibility(View.VISIBLE);
                            mHelp.setEnabled(true);
                            mDelete.setVisibility(View.VISIBLE);
                            mDelete.setEnabled(true);
                            mOffline.setVisibility(View.VISIBLE);
                            mOffline.setEnabled(true);
                            mFavourite.setVisibility(View.VISIBLE);
                            mFavourite.setEnabled(true);
                            EndingProgressBar();
                            Toast.makeText(getApplicationContext(), "Download failed.", Toast.LENGTH_SHORT).show();
                        }
                    })
                    .addOnProgressListener(new com.google.firebase.storage.OnProgressListener<com.google.firebase.storage.FileDownloadTask.TaskSnapshot>() {
                        @Override
                        public void onProgress(com.google.firebase.storage.FileDownloadTask.TaskSnapshot taskSnapshot) {
                            // The visibility changes are wrapped so that an exception while
                            // updating views is logged and the connectivity check below still
                            // runs.
                            try{
                                mProgressBar.setVisibility(View.VISIBLE);
                                mHelp.setVisibility(View.INVISIBLE);
                                mHelp.setEnabled(false);
                                mDelete.setVisibility(View.INVISIBLE);
                                mDelete.setEnabled(false);
                                mOffline.setVisibility(View.INVISIBLE);
                                mOffline.setEnabled(false);
                                mFavourite.setVisibility(View.INVISIBLE);
                                mFavourite.setEnabled(false);
                                // Replay, save and share use GONE here rather than INVISIBLE like
                                // the other four, so they give up their layout space during the
                                // download.
                                mReplay.setVisibility(View.GONE);
                                mReplay.setEnabled(false);
                                mDownload.setVisibility(View.GONE);
                                mDownload.setEnabled(false);
                                mShare.setVisibility(View.GONE);
                                mShare.setEnabled(false);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            // As in sharing, a lost connection restores the buttons at once and
                            // shows the overlay; a live one hides it.
                            ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                            NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
                            boolean isConnected = (networkInfo != null && networkInfo.isConnectedOrConnecting());
                            if (!isConnected){
                                mProgressBar.setVisibility(View.GONE);
                                mHelp.setVisibility(View.VISIBLE);
                                mHelp.setEnabled(true);
                                mDelete.setVisibility(View.VISIBLE);
                                mDelete.setEnabled(true);
                                mOffline.setVisibility(View.VISIBLE);
                                mOffline.setEnabled(true);
                                mFavourite.setVisibility(View.VISIBLE);
                                mFavourite.setEnabled(true);
                                EndingProgressBar();

                                Toast.makeText(getApplicationContext(), "Download failed. Please check network connection and try again.", Toast.LENGTH_LONG).show();
                                placeHolder.setVisibility(View.VISIBLE);

                            } else {
                                placeHolder.setVisibility(View.GONE);
                            }
                        }
                    });
                } else {
                    Toast.makeText(getApplicationContext(), "Puzzle has been downloaded for offline play.", Toast.LENGTH_SHORT).show();
                }
            }
        });
        builder.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            }
        });
        builder.setMessage(R.string.downloadoffline);
        builder.create().show();
    }
    /**
     * Saves a copy of the image to the public Snapshot/Snapshot Images folder after a
     * confirmation. The target file name is fixed when the dialog is built, so it reflects the
     * moment the save button was pressed rather than the moment of confirmation.
     */
    private void downloadComplete () {
        // getAlbumStorageDir creates the folders before the name is even chosen, so they exist
        // even if the user cancels.
        String root = getAlbumStorageDir("Snapshot", "Snapshot Images").toString();
        GregorianCalendar cal_d = new GregorianCalendar();
        int year = cal_d.get(Calendar.YEAR);
        int month = cal_d.get(Calendar.MONTH);
        int date = cal_d.get(Calendar.DAY_OF_MONTH);
        int hour = cal_d.get(Calendar.HOUR_OF_DAY);
        int min = cal_d.get(Calendar.MINUTE);
        int sec = cal_d.get(Calendar.SECOND);
        // Parts are not zero-padded and Calendar.MONTH counts from 0: month index 2, day 5 at
        // 9:07:03 gives the year digits followed by 25_973.jpg.
        String imgName = String.valueOf(year) + String.valueOf(month) + String.valueOf(date) +"_"+
                String.valueOf(hour)+ String.valueOf(min) + String.valueOf(sec) + ".jpg";
        File myImageFile = new File(root, imgName);

        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(DisplayThreeActivity.this);
        builder.setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // getFile writes the storage object straight into the external file; the callbacks
                // follow the same hide-and-restore pattern as sharing.
                mStorageReference.child("Three").child(oUid).child(obtainKey).getFile(myImageFile)
                        .addOnSuccessListener(new com.google.android.gms.tasks.OnSuccessListener<com.google.firebase.storage.FileDownloadTask.TaskSnapshot>() {
                    @Override
                    public void onSuccess(com.google.firebase.storage.FileDownloadTask.TaskSnapshot taskSnapshot) {
                        mProgressBar.setVisibility(View.GONE);
                        mHelp.setVisibility(View.VISIBLE);
                        mHelp.setEnabled(true);
                        mDelete.setVisibility(View.VISIBLE);
                        mDelete.setEnabled(true);
                        mOffline.setVisibility(View.VISIBLE);
                        mOffline.setEnabled(true);
                        mFavourite.setVisibility(View.VISIBLE);
                        mFavourite.setEnabled(true);
                        mReplay.setVisibility(View.VISIBLE);
                        mReplay.setEnabled(true);
                        mDownload.setVisibility(View.VISIBLE);
                        mDownload.setEnabled(true);
                        mShare.setVisibility(View.VISIBLE);
                        mShare.setEnabled(true);

                        Toast.makeText(getApplicationContext(), "Download completed.", Toast.LENGTH_SHORT).show();
                        // Hands the new file to the media scanner so that gallery apps can list
                        // it; the client disconnects itself when the scan finishes.
                        new MediaScanClient(getApplicationContext(), myImageFile);
                    }
                })
                        .addOnFailureListener(new com.google.android.gms.tasks.OnFailureListener() {
                    @Override
                    public void onFailure(Exception exception) {
                        mProgressBar.setVisibility(View.GONE);
                        mHelp.setVisibility(View.VISIBLE);
                        mHelp.setEnabled(true);
                        mDelete.setVisibility(View.VISIBLE);
                        mDelete.setEnabled(true);
                        mOffline.setVisibility(View.VISIBLE);
                        mOffline.setEnabled(true);
                        mFavourite.setVisibility(View.VISIBLE);
                        mFavourite.setEnabled(true);
                        mReplay.setVisibility(View.VISIBLE);
                        mReplay.setEnabled(true);
                        mDownload.setVisibility(View.VISIBLE);
                        mDownload.setEnabled(true);
                        mShare.setVisibility(View.VISIBLE);
                        mShare.setEnabled(true);
                        Toast.makeText(getApplicationContext(), "Download failed.", Toast.LENGTH_SHORT).show();
                    }
                })
                        .addOnProgressListener(new com.google.firebase.storage.OnProgressListener<com.google.firebase.storage.FileDownloadTask.TaskSnapshot>() {
                    @Override
                    public void onProgress(com.google.firebase.storage.FileDownloadTask.TaskSnapshot taskSnapshot) {
                        try{
                            mProgressBar.setVisibility(View.VISIBLE);
                            mHelp.setVisibility(View.INVISIBLE);
                            mHelp.setEnabled(false);
                            mDelete.setVisibility(View.INVISIBLE);
                            mDelete.setEnabled(false);
                            mOffline.setVisibility(View.INVISIBLE);
                            mOffline.setEnabled(false);
                            mFavourite.setVisibility(View.INVISIBLE);
                            mFavourite.setEnabled(false);
                            mReplay.setVisibility(View.INVISIBLE);
                            mReplay.setEnabled(false);
                            mDownload.setVisibility(View.INVISIBLE);
                            mDownload.setEnabled(false);
                            mShare.setVisibility(View.INVISIBLE);
                            mShare.setEnabled(false);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
                        boolean isConnected = (networkInfo != null && networkInfo.isConnectedOrConnecting());
                        if (!isConnected){
                            mProgressBar.setVisibility(View.GONE);
                            mHelp.setVisibility(View.VISIBLE);
                            mHelp.setEnabled(true);
                            mDelete.setVisibility(View.VISIBLE);
                            mDelete.setEnabled(true);
                            mOffline.setVisibility(View.VISIBLE);
                            mOffline.setEnabled(true);
                            mFavourite.setVisibility(View.VISIBLE);
                            mFavourite.setEnabled(true);
                            mReplay.setVisibility(View.VISIBLE);
                            mReplay.setEnabled(true);
                            mDownload.setVisibility(View.VISIBLE);
                            mDownload.setEnabled(true);
                            mShare.setVisibility(View.VISIBLE);
                            mShare.setEnabled(true);
                            Toast.makeText(getApplicationContext(), "Download failed. Please check network connection and try again.", Toast.LENGTH_LONG).show();
                            placeHolder.setVisibility(View.VISIBLE);
                        } else {
                            placeHolder.setVisibility(View.GONE);
                        }
                    }
                });
            }
        });
        builder.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            }
        });
        builder.setMessage(R.string.downloadcomplete);
        builder.create().show();
    }

    /**
     * Downloads the image into image/<key> for offline play and, on success, loads the nine pieces
     * from the saved file. Like offlineEnable, it only shows a toast if the file already exists.
     */
    private void preferenceOffline () {
        File localFile = new File(getApplicationContext().getFilesDir(), "image");
        File myImageFile = new File(localFile, obtainKey);

        if (!myImageFile.exists()) {
            myImageFile.getParentFile().mkdirs();

            mStorageReference.child("Three").child(oUid).child(obtainKey).getFile(myImageFile)
                    .addOnSuccessListener(new com.google.android.gms.tasks.OnSuccessListener<com.google.firebase.storage.FileDownloadTask.TaskSnapshot>() {
                @Override
                public void onSuccess(com.google.firebase.storage.FileDownloadTask.TaskSnapshot taskSnapshot) {
                    mProgressBar.setVisibility(View.GONE);
                    mHelp.setVisibility(View.VISIBLE);
                    mHelp.setEnabled(true);
                    mDelete.setVisibility(View.VISIBLE);
                    mDelete.setEnabled(true);
                    mOffline.setVisibility(View.VISIBLE);
                    mOffline.setEnabled(true);
                    mFavourite.setVisibility(View.VISIBLE);
                    mFavourite.setEnabled(true);
                    // The board was restored before the download started, so a solved board gets
                    // its replay, save and share buttons back here.
                    EndingProgressBar();


                    // Loads from the file just written, so this launch and later ones both take
                    // the pieces from local storage.
                    File localFile = new File(getApplicationContext().getFilesDir(), "image");
                    File myImageFile= new File(localFile, obtainKey);
                    Picasso.with(DisplayThreeActivity.this).load(myImageFile).transform(new TopLeftSquareTransform()).fit().into(iOne);
                    Picasso.with(DisplayThreeActivity.this).load(myImageFile).transform(new TopCenterSquareTransform()).fit().into(iTwo);
                    Picasso.with(DisplayThreeActivity.this).load(myImageFile).transform(new TopRightSquareTransform()).fit().into(iThree);
                    Picasso.with(DisplayThreeActivity.this).load(myImageFile).transform(new MiddleLeftSquareTransform()).fit().into(iFour);
                    Picasso.with(DisplayThreeActivity.this).load(myImageFile).transform(new CenterSquareTransform()).fit().into(iFive);
                    Picasso.with(DisplayThreeActivity.this).load(myImageFile).transform(new MiddleRightSquareTransform()).fit().into(iSix);
                    Picasso.with(DisplayThreeActivity.this).load(myImageFile).transform(new BottomLeftSquareTransform()).fit().into(iSeven);
                    Picasso.with(DisplayThreeActivity.this).load(myImageFile).transform(new BottomCenterSquareTransform()).fit().into(iEight);
                    Picasso.with(DisplayThreeActivity.this).load(myImageFile).transform(new BottomRightSquareTransform()).fit().into(iNine);

                    Toast.makeText(getApplicationContext(), "Download completed.", Toast.LENGTH_SHORT).show();
                }
            })
                    .addOnFailureListener(new com.google.android.gms.tasks.OnFailureListener() {
                @Override
                public void onFailure(Exception exception) {
                    mProgressBar.setVisibility(View.GONE);
                    mHelp.setVisibility(View.VISIBLE);
                    mHelp.setEnabled(true);
                    mDelete.setVisibility(View.VISIBLE);
                    mDelete.setEnabled(true);
                    mOffline.setVisibility(View.VISIBLE);
                    mOffline.setEnabled(true);
                    mFavourite.setVisibility(View.VISIBLE);
                    mFavourite.setEnabled(true);
                    EndingProgressBar();
                    Toast.makeText(getApplicationContext(), "Download failed.", Toast.LENGTH_SHORT).show();
                }
            })
                    .addOnProgressListener(new com.google.firebase.storage.OnProgressListener<com.google.firebase.storage.FileDownloadTask.TaskSnapshot>() {
                @Override
                public void onProgress(com.google.firebase.storage.FileDownloadTask.TaskSnapshot taskSnapshot) {
                    try{
                        mProgressBar.setVisibility(View.VISIBLE);
                        mHelp.setVisibility(View.INVISIBLE);
                        mHelp.setEnabled(false);
                        mDelete.setVisibility(View.INVISIBLE);
                        mDelete.setEnabled(false);
                        mOffline.setVisibility(View.INVISIBLE);
                        mOffline.setEnabled(false);
                        mFavourite.setVisibility(View.INVISIBLE);
                        mFavourite.setEnabled(false);
                        mReplay.setVisibility(View.GONE);
                        mReplay.setEnabled(false);
                        mDownload.setVisibility(View.GONE);
                        mDownload.setEnabled(false);
                        mShare.setVisibility(View.GONE);
                        mShare.setEnabled(false);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                    NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
                    boolean isConnected = (networkInfo != null && networkInfo.isConnectedOrConnecting());
                    if (!isConnected){
                        mProgressBar.setVisibility(View.GONE);
                        mHelp.setVisibility(View.VISIBLE);
                        mHelp.setEnabled(true);
                        mDelete.setVisibility(View.VISIBLE);
                        mDelete.setEnabled(true);
                        mOffline.setVisibility(View.VISIBLE);
                        mOffline.setEnabled(true);
                        mFavourite.setVisibility(View.VISIBLE);
                        mFavourite.setEnabled(true);
                        EndingProgressBar();

                        Toast.makeText(getApplicationContext(), "Download failed. Please check network connection and try again.", Toast.LENGTH_LONG).show();
                        placeHolder.setVisibility(View.VISIBLE);

                    } else {
                        placeHolder.setVisibility(View.GONE);
                    }
                }
            });
        } else {
            Toast.makeText(getApplicationContext(), "Puzzle has been downloaded for offline play.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Owns its own MediaScannerConnection: the constructor connects, onMediaScannerConnected scans
     * the one file, and onScanCompleted disconnects. scanFile has to wait for the connected
     * callback, because the connection is not ready before it.
     */
    private class MediaScanClient implements MediaScannerConnection.MediaScannerConnectionClient {

        private MediaScannerConnection mScanner;
        private File mFile;

        public MediaScanClient(Context context, File myimageFile) {
            mFile = myimageFile;
            mScanner = new MediaScannerConnection(context, this);
            mScanner.connect();
        }

        @Override
        public void onMediaScannerConnected() {
            // A null MIME type lets the scanner infer the type from the .jpg extension.
            mScanner.scanFile(mFile.getPath(), null);
        }

        @Override
        public void onScanCompleted(String path, Uri uri) {
            mScanner.disconnect();
        }
    }

    /**
     * Returns <external storage>/<albumName>/<pathName>, creating the folders if needed.
     */
    private File getAlbumStorageDir(String albumName, String pathName) {
        File root = new File(Environment.getExternalStorageDirectory(), "/" + albumName +"/"+ pathName +"/");
        // mkdirs returns false both when the folders already exist and when creation fails, so the
        // return value alone does not separate the two cases; the folder is returned either way.
        boolean success = root.mkdirs();
        if (!success) {
            root.mkdirs();
        } return root;
    }

    /**
     * Deletes the puzzle for this user, but only when a network is available. Both local files and
     * the saved board are removed at once, and the Firebase removal runs in a one-shot listener.
     * finish is called without waiting for that listener.
     */
    private void deleteImage (final String deletekey) {

        ConnectivityManager connMgr = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        boolean isConnected = (networkInfo != null && networkInfo.isConnectedOrConnecting());
        // With no connection nothing is deleted; the overlay and a toast are shown instead.
        if(isConnected) {

            // Removes the offline copy (<key>) and the share copy (<key>.jpeg); either one may be
            // absent.
            File localFile = new File(getApplicationContext().getFilesDir(), "image");
            File myImageFile = new File(localFile, deletekey);
            if(myImageFile.exists()){
                myImageFile.delete();
            }
            File myShareImageFile = new File(localFile, deletekey + ".jpeg");
            if(myShareImageFile.exists()){
                myShareImageFile.delete();
            }

            SQLiteDatabase deletePiece = mDbHelper.getWritableDatabase();
            String selection = "puzzle = ?";
            String[] selectionArgs = {deletekey};
            // A failing delete, for example when the table does not exist, is logged, and the
            // remote removal still goes ahead.
            try {
                deletePiece.delete("three" + mUid, selection, selectionArgs);
            } catch (Exception e) {
                e.printStackTrace();
            }

            final com.google.firebase.database.DatabaseReference mDatabase = com.google.firebase.database.FirebaseDatabase.getInstance().getReference();
            // Local instance of the storage entry point for use inside the listener; it shadows
            // the field of the same name.
            final com.google.firebase.storage.FirebaseStorage mStorage = com.google.firebase.storage.FirebaseStorage.getInstance();

            // The counter at delete/oUid/key/number decides how much is removed: at 1 the image
            // itself goes, while above 1 only this user's entries go and the counter drops by one.
            mDatabase.child("delete").child(oUid).child(deletekey).child("number").addListenerForSingleValueEvent(
                    new com.google.firebase.database.ValueEventListener() {
                        public void onDataChange(com.google.firebase.database.DataSnapshot dataSnapshot) {
                            // A missing counter counts as 1; Firebase returns whole numbers as
                            // Long, hence the cast.
                            long number = dataSnapshot.getValue() == null ? 1 : (long) dataSnapshot.getValue();
                            // Example: a counter of 1 deletes the storage file, this user's three
                            // and favourite entries, and the counter node. A counter of 3 removes
                            // this user's entries and writes 2.
                            if (number == 1) {
                                mStorage.getReference().child("Three").child(oUid).child(deletekey).delete();
                                mDatabase.child("three").child(mUid).child(oUid).child(deletekey).removeValue();
                                mDatabase.child("delete").child(oUid).child(deletekey).removeValue();
                                mDatabase.child("favourite").child(mUid).child(deletekey).removeValue();
                            } else {
                                mDatabase.child("three").child(mUid).child(oUid).child(deletekey).removeValue();
                                mDatabase.child("delete").child(oUid).child(deletekey).child("number").setValue(--number);
                                mDatabase.child("favourite").child(mUid).child(deletekey).removeValue();
                            }
                        }
                        // Cancellation is ignored; the local files and the saved row are already
                        // gone by the time this listener runs.
                        public void onCancelled(com.google.firebase.database.DatabaseError databaseError) {
                        }
                    });
            // Set before finish so that onStop, which still runs while the activity closes, does
            // not write the board back and recreate the deleted row.
            mDeleted = true;
            finish();
        } else {
            // Shows the overlay so the user sees the failure over the puzzle; a tap on it
            // dismisses it.
            placeHolder.setVisibility(View.VISIBLE);

            Toast.makeText(getApplicationContext(), "No network connection.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Runs downloadComplete at once when WRITE_EXTERNAL_STORAGE is already held. Otherwise it
     * shows a rationale dialog whose button requests the permission, or requests it directly, and
     * onRequestPermissionsResult continues from there.
     */
    private void storagePermission () {
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // True when the user has denied the request before without choosing not to be asked
            // again.
            if (android.support.v4.app.ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(DisplayThreeActivity.this);
                builder.setPositiveButton(R.string.tryAgain, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        android.support.v4.app.ActivityCompat.requestPermissions(DisplayThreeActivity.this,
                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                MY_PERMISSIONS_REQUEST_STORAGE);
                    }
                });
                builder.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });
                builder.setMessage(R.string.dialogMessage2);
                builder.create().show();
            } else {
                android.support.v4.app.ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        MY_PERMISSIONS_REQUEST_STORAGE);
            }
        } else {
            downloadComplete();
        }
    }

    /**
     * Only the storage request code is handled here; any other code is passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_STORAGE: {
                // An empty result array means the request was interrupted, and it is treated like
                // a denial.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    downloadComplete();
                } else {
                    android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(DisplayThreeActivity.this);
                    builder.setNegativeButton(R.string.Close, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                        }
                    });
                    builder.setMessage(R.string.dialogMessage3);
                    builder.create().show();
                }
                return;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Reapplied each time the window regains focus, for example after a dialog closes, so the
        // system bars stay hidden.
        if (hasFocus) {
            View decorView = getWindow().getDecorView();
            // Sticky immersive fullscreen.
            int uiOptions = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
            // The flags are only set from API 21 upward; older versions keep the normal system
            // bars.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                decorView.setSystemUiVisibility(uiOptions);
            }
        }
    }

    // Saves which piece (1-9, 0 for none) sits in each place.
    @Override
    protected void onStop() {
        // Runs on every stop, including the one after finish, unless deleteImage has set mDeleted.
        super.onStop();
        if (mDeleted) {
            return;
        }
        // Holds one entry per place, in order 0 to 8.
        List recordSql = new ArrayList<Integer>();

        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        String delete = "puzzle = ?";
        String[] selectionArgs = {obtainKey};
        // Deleting and then inserting keeps a single row per puzzle key for checkandupdate to
        // read.
        db.delete("three" + mUid, delete, selectionArgs);

        ContentValues values = new ContentValues();
        values.put("puzzle", obtainKey);

        // Example: a board with iTwo in mOne, nothing in mTwo and iThree in mThree stores one = 2,
        // two = 0, three = 3, and so on; checkandupdate later reverses this mapping.
        for (int i = 0; i <= 8; i++) {
            if (mPlace[i].getChildAt(0) == null) {
                recordSql.add(0);
            } else if (mPlace[i].getChildAt(0) == iOne) {
                recordSql.add(1);
            } else if (mPlace[i].getChildAt(0) == iTwo) {
                recordSql.add(2);
            } else if (mPlace[i].getChildAt(0) == iThree) {
                recordSql.add(3);
            } else if (mPlace[i].getChildAt(0) == iFour) {
                recordSql.add(4);
            } else if (mPlace[i].getChildAt(0) == iFive) {
                recordSql.add(5);
            } else if (mPlace[i].getChildAt(0) == iSix) {
                recordSql.add(6);
            } else if (mPlace[i].getChildAt(0) == iSeven) {
                recordSql.add(7);
            } else if (mPlace[i].getChildAt(0) == iEight) {
                recordSql.add(8);
            } else if (mPlace[i].getChildAt(0) == iNine) {
                recordSql.add(9);
            }
        }

        // A place adds one entry when it is empty or its child is one of the nine pieces, giving
        // indexes 0 to 8 to match the one to nine columns.
        values.put("one", (int) recordSql.get(0));
        values.put("two", (int) recordSql.get(1));
        values.put("three", (int) recordSql.get(2));
        values.put("four", (int) recordSql.get(3));
        values.put("five", (int) recordSql.get(4));
        values.put("six", (int) recordSql.get(5));
        values.put("seven", (int) recordSql.get(6));
        values.put("eight", (int) recordSql.get(7));
        values.put("nine", (int) recordSql.get(8));

        // insert reports a failure by returning -1 instead of throwing.
        db.insert("three" + mUid, null, values);
    }

    @Override
    protected void onDestroy() {
        // Closes the database connection opened by the reads and writes above when the activity is
        // destroyed.
        if (mDbHelper != null) {
            mDbHelper.close();
        }
        super.onDestroy();
    }
}

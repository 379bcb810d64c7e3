/*
 * Shows and edits the signed-in user's profile: a display name kept in the Realtime Database under
 * user/<uid>/Name, and a photo kept in Cloud Storage under ProfileIMG/<uid>, with a small
 * thumbnail under ThumbIMG/<uid> and a local copy in external storage named after the email.
 * onCreate records uid and email through registration, shows the cached or remote photo, reads the
 * name once and wires the listeners. A new photo goes from the camera or gallery through a
 * permission check to the crop activity, then to onActivityResult, to the cameraGallery upload, to
 * a download of the uploaded object into the local file, and finally to createThumbnail. Fields
 * such as uid, email, mStorage and fullPhotoUri carry state between these asynchronous steps, so
 * registration must run before any storage or database path is built.
 */
package com.norvinex.snapshot;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.storage.OnProgressListener;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.theartofdev.edmodo.cropper.CropImageView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;

/**
 * Keeps its state in instance fields because every Firebase and activity-result callback arrives
 * later on this same activity and reads them there.
 */
public class ProfileActivity extends AppCompatActivity{

    /**
     * The three photo buttons are hidden and disabled together while an upload reports progress,
     * and are restored together when it succeeds or fails, so they can't be tapped mid-upload.
     */
    private ImageButton mGallery,
            mCamera,
            removeButton;
    private ImageView mImageView;
    private RelativeLayout placeHolder;
    private TextView mEmailTextView,
            mCounter;
    private EditText mEditText;
    private ProgressBar mProgressBar;
    /**
     * fullPhotoUri must be assigned before cameraGallery runs, since both the upload and the
     * Picasso load in its success listener read it.
     */
    private Uri fullPhotoUri,
            pickedPhotoUri;
    /**
     * mStorageReference is the storage root and is assigned in cameraGallery and
     * getStoragePermission before use. mNameRef points at ProfileIMG/<uid>.
     */
    private StorageReference mStorageReference,
            mNameRef;
    private com.google.firebase.storage.FirebaseStorage mStorage;
    /**
     * mDatabase is the database root set in registration. mUserRef is user/<uid>, built in
     * onCreate only once uid is known.
     */
    private DatabaseReference mDatabase,
            mUserRef;
    /**
     * uid and email are copied from the signed-in user in registration. The email also names the
     * local photo copy, so for an email E the file is E.jpg.
     */
    private String mEnteredName,
            uid,
            name,
            email;
    private InputFilter mInputFilter;

    /**
     * Request codes for startActivityForResult, which onActivityResult uses to tell camera results
     * from gallery results.
     */
    private static final int GALLERY_REQUEST = 1;
    private static final int CAMERA_REQUEST = 2;
    /**
     * Permission request codes routed in onRequestPermissionsResult. The two storage codes differ
     * only in what a grant does: a grant under INITIAL opens nothing, while a grant under
     * GALLERY_GALLERY opens the picker.
     */
    private static final int MY_PERMISSIONS_REQUEST_CAMERA = 3;
    private static final int MY_PERMISSIONS_REQUEST_GALLERY_INITIAL = 4;
    private static final int MY_PERMISSIONS_REQUEST_GALLERY_GALLERY = 5;

    /**
     * Binds the views, then runs registration before getStoragePermission and the mUserRef lookup,
     * because both build paths from uid and email. mStorage is assigned first because registration
     * uploads through it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);

        /*get toolbar from activity_profile*/
        android.support.v7.widget.Toolbar mToolbar = (android.support.v7.widget.Toolbar) findViewById(R.id.mToolbar2);
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        /*find buttons, progressbar, textview from activity_profile*/
        mGallery = (ImageButton) findViewById(R.id.profilegallery);
        mCamera = (ImageButton) findViewById(R.id.profilecamera);
        removeButton = (ImageButton) findViewById(R.id.removeButton);
        mImageView = (ImageView) findViewById(R.id.imageView);
        placeHolder = (RelativeLayout) findViewById(R.id.profileplaceholder);
        mEmailTextView = (TextView) findViewById(R.id.emailTextView);
        mProgressBar = (ProgressBar) findViewById(R.id.profileprogressbar);
        // The progress bar and the name counter start hidden. The counter appears only while the
        // name is being edited.
        mProgressBar.setVisibility(View.INVISIBLE);
        mCounter = (TextView) findViewById(R.id.profilecounter);
        mCounter.setVisibility(View.INVISIBLE);
        mEditText = (EditText) findViewById(R.id.editText);
        mEditText.setCursorVisible(false);

        /*limits edittext to 25 characters*/
        mInputFilter = new InputFilter.LengthFilter(25);
        // The counter text below hard-codes the same limit of 25, so the two must change together.
        mEditText.setFilters(new InputFilter[] {mInputFilter});

        /*firebase setup*/
        mStorage = com.google.firebase.storage.FirebaseStorage.getInstance();
        registration();

        getStoragePermission();

        // The same user/<uid> node later receives the Name written on Done.
        mUserRef = mDatabase.child("user").child(uid).getRef();

        // Reads the stored name once rather than listening for changes. A node with no Name child
        // leaves the field as laid out, and a cancelled read is ignored.
        ValueEventListener mProfile = new ValueEventListener() {
            @Override
            public void onDataChange(com.google.firebase.database.DataSnapshot dataSnapshot) {

                if (dataSnapshot.hasChild("Name")) {
                    name = dataSnapshot.child("Name").getValue().toString();
                    mEditText.setText(name);
                }

            }
            @Override
            public void onCancelled(com.google.firebase.database.DatabaseError databaseError) {
            }
        };
        mUserRef.addListenerForSingleValueEvent(mProfile);

        // The placeholder is a nearly opaque overlay shown when an action fails for lack of
        // network. A tap anywhere on it dismisses it.
        placeHolder.setAlpha(0.9f);

        placeHolder.setOnClickListener(
            new View.OnClickListener() {
                public void onClick(View v) {
                    placeHolder.setVisibility(View.GONE);
                    return;
                }
            }
        );

        // Tapping the field only reveals the cursor and the counter. Nothing is saved until the
        // keyboard's Done action.
        mEditText.setOnClickListener(
            new View.OnClickListener() {
                public void onClick(View v) {
                    mEditText.setCursorVisible(true);
                    mCounter.setVisibility(View.VISIBLE);
                }
            }
        );

        mEditText.setOnEditorActionListener(
            new TextView.OnEditorActionListener() {
                public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
                    // Other editor actions return false so the system handles them, and nothing is
                    // written.
                    if(actionId == android.view.inputmethod.EditorInfo.IME_ACTION_DONE) {
                        // Trimming happens only on save, after the length filter has applied:
                        // typing "  Sam " counts as 6 characters but stores "Sam". An empty field
                        // stores an empty string. The toast appears without waiting for setValue
                        // to complete.
                        mEnteredName = mEditText.getText().toString().trim();
                        mDatabase.child("user").child(uid).child("Name").setValue(mEnteredName);
                        mEditText.setCursorVisible(false);
                        Toast.makeText(getApplicationContext(), "Changes saved.", Toast.LENGTH_SHORT).show();
                        mCounter.setVisibility(View.INVISIBLE);
                        InputMethodManager imm = (InputMethodManager) ProfileActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(mEditText.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                        return true;
                    }
                    return false;
                }
            }
        );

        mEditText.addTextChangedListener(
            new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Shows the current length against the limit, for example "Sam" gives (3/25).
                    mCounter.setText("("+String.valueOf(s.length())+"/25)");
                }
            }
        );

        mGallery.setOnClickListener(
            new View.OnClickListener() {
                public void onClick(View v) {
                    gallerySelected();
                }
            }
        );

        mCamera.setOnClickListener(
            new View.OnClickListener() {
                public void onClick(View v) {
                    cameraSelected();
                }
            }
        );

        removeButton.setOnClickListener(
            new View.OnClickListener() {
                public void onClick(View v) {
                    // Deletion runs only when a network is active or connecting. Otherwise nothing
                    // is removed and the overlay is shown instead.
                    ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                    NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
                    boolean isConnected = (activeNetwork != null && activeNetwork.isConnectedOrConnecting());
                    if(isConnected) {
                        // The local copy is deleted first, so a later getStoragePermission finds
                        // no file and does not display the removed photo.
                        File mImage = getAlbumStorageDir("Snapshot", "Snapshot Profile Photo");
                        File file = new File(mImage, email + ".jpg");
                        if (file.exists()) {
                            file.delete();
                        }

                        StorageReference storageRef = ProfileActivity.this.mStorage.getReference();
                        // Only the full photo's delete updates the view. A failed delete leaves
                        // the photo shown and gives no message.
                        storageRef.child("ProfileIMG").child(uid).delete().addOnSuccessListener(
                            new OnSuccessListener<Void>() {
                                @Override
                                public void onSuccess(Void aVoid) {
                                    // A black color resource replaces the photo in the view. The
                                    // local copy was already removed above.
                                    mImageView.setImageResource(R.color.colorBlack);
                                    Toast.makeText(ProfileActivity.this.getApplicationContext(), "Profile photo removed.", Toast.LENGTH_SHORT).show();
                                }
                            }
                        ).addOnFailureListener(
                            new com.google.android.gms.tasks.OnFailureListener() {
                                public void onFailure(Exception exception) {
                                }
                            }
                        );
                        // The thumbnail delete is started without waiting for it and without
                        // regard to the full photo's outcome.
                        storageRef.child("ThumbIMG").child(uid).delete();
                        placeHolder.setVisibility(View.GONE);
                    } else {
                        // Apart from the toast, this overlay is the only sign of failure. Tapping
                        // it hides it again.
                        placeHolder.setVisibility(View.VISIBLE);
                        Toast.makeText(ProfileActivity.this.getApplicationContext(), "No network connection, please try again.", Toast.LENGTH_LONG).show();
                    }
                }
            }
        );

    }

    /**
     * Three steps share this method: camera and gallery results start the crop activity, and the
     * crop result starts the upload. The camera branch reads the photo from cameraFile rather than
     * from data, because the capture intent wrote it there through EXTRA_OUTPUT.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The photo, from the camera's output file or the gallery's returned URI, is passed to the
        // crop step, whose result comes back under 203.
        if (requestCode == CAMERA_REQUEST && resultCode == RESULT_OK) {
            // length() is 0 for a missing or empty file, which means the camera app wrote nothing,
            // so the user is asked to try again.
            if (cameraFile(this).length() > 0) {
                pickedPhotoUri = Uri.fromFile(cameraFile(this));
                com.theartofdev.edmodo.cropper.CropImage.activity(pickedPhotoUri).setGuidelines(CropImageView.Guidelines.ON).setFixAspectRatio(false).setAspectRatio(1, 1).start(this);
            } else {
                Toast.makeText(this, "Please try again.", Toast.LENGTH_SHORT).show();
            }
        }

        if (requestCode == GALLERY_REQUEST && resultCode == RESULT_OK) {
            // A result without a content Uri gives the crop activity nothing to open, so it ends
            // with the retry toast instead.
            if (data.getData() != null) {
                pickedPhotoUri = data.getData();
                com.theartofdev.edmodo.cropper.CropImage.activity(pickedPhotoUri).setGuidelines(CropImageView.Guidelines.ON).setFixAspectRatio(false).setAspectRatio(1, 1).start(this);
            } else {
                Toast.makeText(this, "Please try again.", Toast.LENGTH_SHORT).show();
            }
        }

        /*203 is the crop activity's request code, 204 its error result*/
        if(requestCode == com.theartofdev.edmodo.cropper.CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            com.theartofdev.edmodo.cropper.CropImage.ActivityResult result = com.theartofdev.edmodo.cropper.CropImage.getActivityResult(data);
            // A cancelled crop matches neither branch and leaves the current photo untouched. An
            // error result is read but not shown to the user.
            if (resultCode == RESULT_OK) {
                // Only the cropped image in fullPhotoUri is uploaded. pickedPhotoUri holds the
                // uncropped pick.
                fullPhotoUri = result.getUri();
                // The upload begins as soon as cropping succeeds, with no separate confirm step.
                cameraGallery();
            } else if (resultCode == com.theartofdev.edmodo.cropper.CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                result.getError();
            }
        }
    }

    /**
     * Permission answers arrive here. Each request code either repeats the action that asked for
     * the permission or shows a dialog whose button opens the system's app settings list.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {

            case MY_PERMISSIONS_REQUEST_CAMERA:
                // Results follow the order of the request array, storage then camera, so index 0
                // is WRITE_EXTERNAL_STORAGE and index 1 is CAMERA. Both must be granted to launch
                // the same capture intent that cameraSelected builds.
                if ((grantResults.length > 1) && (grantResults[0] == PackageManager.PERMISSION_GRANTED) && (grantResults[1] == PackageManager.PERMISSION_GRANTED)) {
                    Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(this, "com.norvinex.snapshot", cameraFile(this)));
                    if (cameraIntent.resolveActivity(getPackageManager()) != null) {
                        startActivityForResult(cameraIntent, CAMERA_REQUEST);
                    }
                }
                else if((grantResults.length > 1) && ((grantResults[0] == PackageManager.PERMISSION_DENIED) || (grantResults[1] == PackageManager.PERMISSION_DENIED))) {
                    android.support.v7.app.AlertDialog.Builder builderSingle = new android.support.v7.app.AlertDialog.Builder(ProfileActivity.this);
                    builderSingle.setNegativeButton(R.string.settings, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intentSettings = new Intent(Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS);
                            startActivityForResult(intentSettings, 0);
                        }
                    });
                    builderSingle.setMessage(R.string.dialogMessage1);
                    builderSingle.create().show();
                }
                else {
                    // Reached when fewer than two results come back, for example the empty arrays
                    // Android delivers when the request dialog is interrupted. The same settings
                    // dialog is shown.
                    android.support.v7.app.AlertDialog.Builder builderSingle = new android.support.v7.app.AlertDialog.Builder(ProfileActivity.this);
                    builderSingle.setNegativeButton(R.string.settings, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intentSettings = new Intent(Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS);
                            startActivityForResult(intentSettings, 0);
                        }
                    });
                    builderSingle.setMessage(R.string.dialogMessage1);
                    builderSingle.create().show();
                }
                break;

            case MY_PERMISSIONS_REQUEST_GALLERY_INITIAL:
                // A grant from the startup request runs nothing here. The saved photo is shown by
                // getStoragePermission the next time the activity is created.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {

                }
                else {
                    android.support.v7.app.AlertDialog.Builder builderSingle = new android.support.v7.app.AlertDialog.Builder(ProfileActivity.this);
                    builderSingle.setNegativeButton(R.string.settings, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intentSettings = new Intent(Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS);
                            startActivityForResult(intentSettings, 0);
                        }
                    });
                    builderSingle.setMessage(R.string.dialogMessage1);
                    builderSingle.create().show();
                }
                break;

            case MY_PERMISSIONS_REQUEST_GALLERY_GALLERY:
                // A grant repeats the gallery launch that gallerySelected would have made with
                // permission already held.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    Intent galleryIntent = new Intent(Intent.ACTION_GET_CONTENT);
                    galleryIntent.setType("image/*");
                    if (galleryIntent.resolveActivity(getPackageManager()) != null) {
                        startActivityForResult(galleryIntent, GALLERY_REQUEST);
                    }
                }
                else {
                    android.support.v7.app.AlertDialog.Builder builderSingle = new android.support.v7.app.AlertDialog.Builder(ProfileActivity.this);
                    builderSingle.setNegativeButton(R.string.settings, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intentSettings = new Intent(Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS);
                            startActivityForResult(intentSettings, 0);
                        }
                    });
                    builderSingle.setMessage(R.string.dialogMessage1);
                    builderSingle.create().show();
                }
                break;

            // Codes not issued by this activity are passed to the superclass.
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    /**
     * Opens the system picker for any image type when storage permission is held. Otherwise it
     * asks under MY_PERMISSIONS_REQUEST_GALLERY_GALLERY, so that a grant in
     * onRequestPermissionsResult opens the picker.
     */
    private void gallerySelected() {
        int checkExternal = android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if(checkExternal != PackageManager.PERMISSION_GRANTED) {
            // This is true after an earlier denial without "don't ask again", so the user first
            // sees why storage is needed. Cancel closes the dialog without asking.
            if (android.support.v4.app.ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                android.support.v7.app.AlertDialog.Builder builderSingle = new android.support.v7.app.AlertDialog.Builder(ProfileActivity.this);
                builderSingle.setPositiveButton(R.string.tryAgain, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        android.support.v4.app.ActivityCompat.requestPermissions(ProfileActivity.this,
                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                MY_PERMISSIONS_REQUEST_GALLERY_GALLERY);
                    }
                });
                builderSingle.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
                builderSingle.setMessage(R.string.dialogMessage2);
                builderSingle.create().show();
            } else {
                android.support.v4.app.ActivityCompat.requestPermissions(ProfileActivity.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        MY_PERMISSIONS_REQUEST_GALLERY_GALLERY);
            }
        }
        else {
            Intent galleryIntent = new Intent(Intent.ACTION_GET_CONTENT);
            galleryIntent.setType("image/*");
            // resolveActivity returns null when no installed app handles the intent, and in that
            // case the tap does nothing.
            if (galleryIntent.resolveActivity(getPackageManager()) != null) {
                startActivityForResult(galleryIntent, GALLERY_REQUEST);
            }
        }
    }

    /**
     * The camera needs both CAMERA and storage permission. If either is missing, both are
     * requested together in storage-then-camera order, which the result handler depends on.
     */
    private void cameraSelected() {
        int checkCamera = android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA);
        int checkExternal = android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (checkCamera == PackageManager.PERMISSION_GRANTED && checkExternal == PackageManager.PERMISSION_GRANTED) {
            Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // getUriForFile fails unless a FileProvider with this authority covers the file. Each
            // capture overwrites the same camera.jpg.
            cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(this, "com.norvinex.snapshot", cameraFile(this)));
            if (cameraIntent.resolveActivity(getPackageManager()) != null) {
                startActivityForResult(cameraIntent, CAMERA_REQUEST);
            }
        } else if (android.support.v4.app.ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA) ||
                android.support.v4.app.ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

            // Shown when the user has denied either permission before. "Try again" repeats the
            // combined request.
            android.support.v7.app.AlertDialog.Builder builderSingle = new android.support.v7.app.AlertDialog.Builder(ProfileActivity.this);
            builderSingle.setPositiveButton(R.string.tryAgain, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    android.support.v4.app.ActivityCompat.requestPermissions(ProfileActivity.this,
                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA},
                            MY_PERMISSIONS_REQUEST_CAMERA);
                }
            });
            builderSingle.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {

                }
            });
            builderSingle.setMessage(R.string.dialogMessage0);
            builderSingle.create().show();
        } else {
            android.support.v4.app.ActivityCompat.requestPermissions(ProfileActivity.this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA},
                    MY_PERMISSIONS_REQUEST_CAMERA);
        }
    }

    /**
     * Uploads the cropped image to ProfileIMG/<uid>, replacing whatever was stored there, and
     * drives the buttons and progress bar from the task's listeners. Progress events hide the
     * buttons, and success or failure brings them back.
     */
    private void cameraGallery() {
        mStorageReference = mStorage.getReference();
        // mNameRef keeps the path of the uploaded object. The success listener reaches the same
        // path again through mStorageReference when downloading.
        mNameRef = mStorageReference.child("ProfileIMG").child(uid);
        mNameRef.putFile(fullPhotoUri).addOnFailureListener(
            new com.google.android.gms.tasks.OnFailureListener() {
                public void onFailure(Exception exception) {
                    mProgressBar.setVisibility(View.GONE);
                    removeButton.setVisibility(View.VISIBLE);
                    removeButton.setEnabled(true);
                    mCamera.setVisibility(View.VISIBLE);
                    mCamera.setEnabled(true);
                    mGallery.setVisibility(View.VISIBLE);
                    mGallery.setEnabled(true);
                    Toast.makeText(getApplicationContext(), "Update failed. Please check network connection, or try again.", Toast.LENGTH_LONG).show();
                }}
        ).addOnProgressListener(
            new OnProgressListener<UploadTask.TaskSnapshot>() {
                @Override
                public void onProgress(UploadTask.TaskSnapshot taskSnapshot) {

                    // This runs on every progress event, not only the first, and repeating it
                    // changes nothing. Exceptions are only logged so that the network check below
                    // still runs.
                    try {
                        mProgressBar.setVisibility(View.VISIBLE);
                        removeButton.setVisibility(View.INVISIBLE);
                        removeButton.setEnabled(false);
                        mCamera.setVisibility(View.INVISIBLE);
                        mCamera.setEnabled(false);
                        mGallery.setVisibility(View.INVISIBLE);
                        mGallery.setEnabled(false);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                    /*checking for new connection*/
                    ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                    NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
                    boolean isConnected = (activeNetwork != null && activeNetwork.isConnectedOrConnecting());
                    // Connectivity is checked again on each progress event. When it is lost, the
                    // buttons come back and the overlay and toast report the failure.
                    if(isConnected) {
                        placeHolder.setVisibility(View.GONE);
                    } else {
                        mProgressBar.setVisibility(View.GONE);
                        removeButton.setVisibility(View.VISIBLE);
                        removeButton.setEnabled(true);
                        mCamera.setVisibility(View.VISIBLE);
                        mCamera.setEnabled(true);
                        mGallery.setVisibility(View.VISIBLE);
                        mGallery.setEnabled(true);
                        Toast.makeText(ProfileActivity.this.getApplicationContext(), "Update failed. Please check network connection and try again.", Toast.LENGTH_LONG).show();
                        placeHolder.setVisibility(View.VISIBLE);
                    }
                }
            }
        ).addOnSuccessListener(
            new OnSuccessListener<UploadTask.TaskSnapshot>() {
                @Override
                public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {

                    // Shows the local cropped Uri at once instead of waiting for the download
                    // below.
                    Picasso.with(ProfileActivity.this).load(fullPhotoUri).fit().into(mImageView);

                    // The album directory, the empty target file and the .nomedia marker are
                    // created before downloading. getFile then has a target path, and the media
                    // scanner skips the folder.
                    File mImage = getAlbumStorageDir("Snapshot","Snapshot Profile Photo");
                    File file = new File(mImage,  email + ".jpg");
                    File nomediaFile = new File(mImage, ".nomedia");

                    try {
                        file.createNewFile();
                        nomediaFile.createNewFile();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    // Downloads the object just uploaded into the email-named copy. The thumbnail
                    // is built only after this finishes because createThumbnail decodes that file.
                    mStorageReference.child("ProfileIMG").child(uid).getFile(file).addOnSuccessListener(
                        new OnSuccessListener<com.google.firebase.storage.FileDownloadTask.TaskSnapshot>() {
                            @Override
                            public void onSuccess(com.google.firebase.storage.FileDownloadTask.TaskSnapshot taskSnapshot) {
                                createThumbnail();
                            }
                        }
                    ).addOnFailureListener(
                        new com.google.android.gms.tasks.OnFailureListener() {
                            @Override
                            public void onFailure(Exception e) {
                                // Later visits would show the empty copy instead of
                                // downloading the photo again.
                                file.delete();
                            }
                        }
                    );

                    // The buttons return as soon as the upload succeeds, while the download and
                    // thumbnail continue in the background.
                    mProgressBar.setVisibility(View.GONE);
                    removeButton.setVisibility(View.VISIBLE);
                    removeButton.setEnabled(true);
                    mCamera.setVisibility(View.VISIBLE);
                    mCamera.setEnabled(true);
                    mGallery.setVisibility(View.VISIBLE);
                    mGallery.setEnabled(true);
                    Toast.makeText(getApplicationContext(), "Update completed.", Toast.LENGTH_SHORT).show();
                }
            }
        );
    }

    /**
     * Builds a small JPEG from the local copy and uploads it to ThumbIMG/<uid>, replacing the
     * previous thumbnail. A failed upload is ignored.
     */
    private void createThumbnail() {
        StorageReference mThumbStorage = mStorage.getReference();
        File mImage = getAlbumStorageDir("Snapshot", "Snapshot Profile Photo");
        File file = new File(mImage, email + ".jpg");
        // Power-of-two sampling keeps the decode small: a 4000x3000 photo is decoded at 1/16,
        // about 250x187, before JPEG compression at quality 22.
        Bitmap bitmap = decodeSampledBitmapFromFile(file, 150, 150);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        if(bitmap != null) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 22, baos);
        }
        else {
            // A coarser decode is tried when the first one returns null. For the same 4000x3000
            // photo, the sample size becomes 64.
            Bitmap smallerBitmap = decodeSampledBitmapFromFile(file, 35, 35);
            // The same file again gives no bitmap either, so no thumbnail is made.
            if (smallerBitmap == null) {
                return;
            }
            smallerBitmap.compress(Bitmap.CompressFormat.JPEG, 28, baos);
        }
        // The compressed bytes are uploaded directly, and no thumbnail file is written locally.
        byte[] newdata = baos.toByteArray();
        mThumbStorage.child("ThumbIMG").child(uid).putBytes(newdata).addOnFailureListener(
            new com.google.android.gms.tasks.OnFailureListener() {
                @Override
                public void onFailure(Exception e) {
                }
            }
        );
    }

    /** The camera app writes the full-size photo to this file, given to it as a content Uri. */
    static File cameraFile(Context context) {
        // mkdirs has no effect when the directory already exists. The fixed file name means only
        // one capture can be pending at a time.
        File dir = new File(context.getFilesDir(), "image");
        dir.mkdirs();
        return new File(dir, "camera.jpg");
    }

    /**
     * Builds the path under the shared external storage root, not the app's private files.
     */
    private File getAlbumStorageDir(String folder, String subfolder) {
        // Resolves to the external storage root followed by folder and subfolder, here
        // Snapshot/Snapshot Profile Photo.
        File file = new File(Environment.getExternalStorageDirectory(), "/" + folder + "/" + subfolder + "/");
        // mkdirs returns false both when the directory already exists and when it can't be made,
        // so the second call is a retry. The path is returned either way, and callers then create
        // files in it.
        if (!file.mkdirs()) {
            file.mkdirs();
        }
        return file;
    }

    /**
     * Runs once from onCreate. Without storage permission it only asks for it. With permission, it
     * shows the local copy, or downloads and shows the stored photo when no copy exists and a
     * network is up.
     */
    private void getStoragePermission() {
        int checkExternal = android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        /*checking for permission*/
        if(checkExternal != PackageManager.PERMISSION_GRANTED) {

            if (android.support.v4.app.ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                android.support.v7.app.AlertDialog.Builder builderSingle = new android.support.v7.app.AlertDialog.Builder(ProfileActivity.this);
                builderSingle.setPositiveButton(R.string.tryAgain, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        android.support.v4.app.ActivityCompat.requestPermissions(ProfileActivity.this,
                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                MY_PERMISSIONS_REQUEST_GALLERY_INITIAL);
                    }
                });
                builderSingle.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
                builderSingle.setMessage(R.string.dialogMessage2);
                builderSingle.create().show();

            } else {

                android.support.v4.app.ActivityCompat.requestPermissions(ProfileActivity.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        MY_PERMISSIONS_REQUEST_GALLERY_INITIAL);
            }

        } else { /*permission already granted*/

            File mImage = getAlbumStorageDir("Snapshot", "Snapshot Profile Photo");
            File file = new File(mImage, email + ".jpg");
            File nomediaFile = new File(mImage, ".nomedia");

            if(!nomediaFile.exists()) {
                try {
                    nomediaFile.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            if(file.exists()) {
                // invalidate drops Picasso's cached image for this path, so a file rewritten by a
                // later upload isn't shown stale from memory.
                Picasso.with(this).invalidate(file);
                Picasso.with(ProfileActivity.this).load(file.getAbsoluteFile()).fit().into(mImageView);
            } else {
                /*checking for network connection*/
                ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
                boolean isConnected = (activeNetwork != null && activeNetwork.isConnectedOrConnecting());
                // When offline with no local copy, the view is left as laid out. A failed download
                // has no listener, so nothing is shown.
                if(isConnected) {
                    mStorageReference = mStorage.getReference();
                    // getFile writes into the email-named file, which then serves later launches
                    // without another download.
                    mStorageReference.child("ProfileIMG").child(uid).getFile(file).addOnSuccessListener(
                        new OnSuccessListener<com.google.firebase.storage.FileDownloadTask.TaskSnapshot>() {
                            @Override
                            public void onSuccess(com.google.firebase.storage.FileDownloadTask.TaskSnapshot taskSnapshot) {
                                Picasso.with(ProfileActivity.this).load(file.getAbsoluteFile()).fit().into(mImageView);
                            }
                        }
                    );
                }
            }
        }
    }

    /**
     * Must run after mStorage is set and before anything that builds a path from uid or email. It
     * copies the signed-in user's id and email into fields.
     */
    private void registration(){
        FirebaseAuth mAuth = FirebaseAuth.getInstance();
        com.google.firebase.auth.FirebaseUser mUser = mAuth.getCurrentUser();
        if (mUser != null) {
            uid = mUser.getUid();
            email = mUser.getEmail();
        }
        mEmailTextView.setText(email);

        mDatabase = FirebaseDatabase.getInstance().getReference();
        // The email is written each time the activity is created, so the stored value follows the
        // account's current email.
        mDatabase.child("user").child(uid).child("Email").setValue(email);

        StorageReference storageRef = mStorage.getReference();
        // Stores the uid's bytes at emailUid/<email>, so the storage object named by an email
        // yields that user's uid. Upload failures are ignored.
        storageRef.child("emailUid").child(email).putBytes(uid.getBytes()).addOnFailureListener(
            new com.google.android.gms.tasks.OnFailureListener() {
                public void onFailure(Exception exception) {
                }
            }
        );
    }

    /**
     * Returns the largest power of two for which half of each dimension, divided by it, still
     * reaches the requested size. For a 600x400 image with 150x150 requested, the halves are 300
     * and 200. Size 1 passes and becomes 2, then 200/2=100 fails, so the result is 2 and the
     * decode is 300x200.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        // An image no larger than the request in both dimensions keeps 1 and is decoded at full
        // size. This includes the -1 bounds reported for a file that isn't an image.
        if (height > reqHeight || width > reqWidth) {
            final int halfHeight = height / 2;
            final int halfWidth = width / 2;
            while ((halfHeight / inSampleSize) >= reqHeight && (halfWidth / inSampleSize) >= reqWidth) {
                inSampleSize *= 2;
            }
        }

        return inSampleSize;
    }

    /**
     * Decodes twice. The first pass, with inJustDecodeBounds set, only fills options with the
     * dimensions and returns no bitmap. The second pass decodes pixels at the chosen sample size.
     * An unreadable or non-image file yields null, which createThumbnail checks.
     */
    public static Bitmap decodeSampledBitmapFromFile(File file, int reqWidth, int reqHeight) {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getAbsolutePath(), options);
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(file.getAbsolutePath(), options);
    }

}

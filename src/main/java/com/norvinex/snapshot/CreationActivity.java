package com.norvinex.snapshot;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.UploadTask;
import com.squareup.picasso.Picasso;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;

import java.io.File;
import java.text.DateFormat;
import java.util.Date;

/**
 * Makes a puzzle from a photo picked in the gallery or taken with the camera, cropped square. The
 * type and the message are chosen here; try opens the type's own puzzle screen, and send picks the
 * friends in ContactListActivity, then uploads the image and writes the puzzle for each of them.
 */
public class CreationActivity extends AppCompatActivity {

    private ImageView mImageView;
    private RadioGroup mRadioGroup;
    private EditText mEditText;
    private Button mTry;
    private ProgressBar mProgressBar;
    private Uri fullPhotoUri;

    /**
     * Indexed by the type buttons' order in the layout: one, two, three, mix. TYPES names the
     * database node, FOLDERS the storage folder, NAMES the text ContactListActivity shows and TRY
     * the screen that plays it here. Two has no such screen.
     */
    private static final String[] TYPES = {"one", "two", "three", "mix"};
    private static final String[] FOLDERS = {"One", "Two", "Three", "Mix"};
    private static final int[] NAMES = {R.string.fourbyfour, R.string.twobytwo, R.string.threebythree, R.string.mixbymix};
    private static final Class<?>[] TRY = {OwnMixFourActivity.class, null, OwnThreeActivity.class, OwnMixThreeActivity.class};

    /**
     * Request codes must stay distinct from each other and from 203, the crop step's.
     */
    private static final int GALLERY_REQUEST = 1;
    private static final int CAMERA_REQUEST = 2;
    private static final int MY_PERMISSIONS_REQUEST_CAMERA = 3;
    private static final int MY_PERMISSIONS_REQUEST_GALLERY = 5;
    private static final int CONTACT_REQUEST = 6;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_creation);

        mImageView = (ImageView) findViewById(R.id.creationimage);
        mRadioGroup = (RadioGroup) findViewById(R.id.creationtype);
        mEditText = (EditText) findViewById(R.id.creationtext);
        mTry = (Button) findViewById(R.id.creationtry);
        mProgressBar = (ProgressBar) findViewById(R.id.creationprogressbar);

        findViewById(R.id.creationgallery).setOnClickListener(
            new View.OnClickListener() {
                public void onClick(View v) {
                    gallerySelected();
                }
            }
        );

        findViewById(R.id.creationcamera).setOnClickListener(
            new View.OnClickListener() {
                public void onClick(View v) {
                    cameraSelected();
                }
            }
        );

        mRadioGroup.setOnCheckedChangeListener(
            new RadioGroup.OnCheckedChangeListener() {
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    mTry.setEnabled(TRY[checkedType()] != null);
                }
            }
        );

        mTry.setOnClickListener(
            new View.OnClickListener() {
                public void onClick(View v) {
                    if (fullPhotoUri == null) {
                        Toast.makeText(CreationActivity.this, "Please choose a photo first.", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // The try-it screens read the cropped image from the intent's data.
                    Intent intent = new Intent(CreationActivity.this, TRY[checkedType()]);
                    intent.setData(fullPhotoUri);
                    startActivity(intent);
                }
            }
        );

        findViewById(R.id.creationsend).setOnClickListener(
            new View.OnClickListener() {
                public void onClick(View v) {
                    if (fullPhotoUri == null) {
                        Toast.makeText(CreationActivity.this, "Please choose a photo first.", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // ContactListActivity writes the chosen friends under check and returns
                    // RESULT_OK only when at least one is chosen.
                    Intent intent = new Intent(CreationActivity.this, ContactListActivity.class);
                    intent.putExtra("thePuzzleID", getString(NAMES[checkedType()]));
                    intent.putExtra("thePuzzle", fullPhotoUri);
                    startActivityForResult(intent, CONTACT_REQUEST);
                }
            }
        );
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The photo, from the camera's output file or the gallery's returned URI, goes to the crop
        // step, whose result comes back under 203.
        if ((requestCode == CAMERA_REQUEST || requestCode == GALLERY_REQUEST) && resultCode == RESULT_OK) {
            File photo = ProfileActivity.cameraFile(this);
            Uri picked = requestCode == GALLERY_REQUEST ? data.getData() : photo.length() > 0 ? Uri.fromFile(photo) : null;
            if (picked != null) {
                CropImage.activity(picked).setGuidelines(CropImageView.Guidelines.ON).setAspectRatio(1, 1).start(this);
            } else {
                Toast.makeText(this, "Please try again.", Toast.LENGTH_SHORT).show();
            }
        }

        if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE && resultCode == RESULT_OK) {
            fullPhotoUri = CropImage.getActivityResult(data).getUri();
            Picasso.with(this).load(fullPhotoUri).fit().into(mImageView);
        }

        if (requestCode == CONTACT_REQUEST && resultCode == RESULT_OK) {
            sendPuzzle();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Every permission asked for must be granted. An empty result array, as when the request
        // is interrupted, counts as denied.
        boolean granted = grantResults.length > 0;
        for (int result : grantResults) {
            granted = granted && result == PackageManager.PERMISSION_GRANTED;
        }

        if (requestCode == MY_PERMISSIONS_REQUEST_CAMERA && granted) {
            openPicker(cameraIntent(), CAMERA_REQUEST);
        } else if (requestCode == MY_PERMISSIONS_REQUEST_GALLERY && granted) {
            openPicker(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), GALLERY_REQUEST);
        } else if (requestCode == MY_PERMISSIONS_REQUEST_CAMERA || requestCode == MY_PERMISSIONS_REQUEST_GALLERY) {
            AlertDialog.Builder builderSingle = new AlertDialog.Builder(CreationActivity.this);
            builderSingle.setNegativeButton(R.string.settings, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // Opens the system app list so the user can grant permissions by hand.
                    startActivity(new Intent(Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS));
                }
            });
            builderSingle.setMessage(R.string.dialogMessage1);
            builderSingle.create().show();
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    private void gallerySelected() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            openPicker(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), GALLERY_REQUEST);
        } else {
            askPermission(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    MY_PERMISSIONS_REQUEST_GALLERY, R.string.dialogMessage2);
        }
    }

    private void cameraSelected() {
        // Both permissions are required. When either is missing, both are requested again
        // together.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            openPicker(cameraIntent(), CAMERA_REQUEST);
        } else {
            askPermission(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA},
                    MY_PERMISSIONS_REQUEST_CAMERA, R.string.dialogMessage0);
        }
    }

    /** Asks the camera app to write the full-size photo to ProfileActivity.cameraFile. */
    private Intent cameraIntent() {
        return new Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT,
                FileProvider.getUriForFile(this, "com.norvinex.snapshot", ProfileActivity.cameraFile(this)));
    }

    /**
     * When no app can handle the intent, the request is dropped without a message.
     */
    private void openPicker(Intent intent, int requestCode) {
        if (intent.resolveActivity(getPackageManager()) != null) {
            startActivityForResult(intent, requestCode);
        }
    }

    /**
     * Requests the permissions. When the system says an explanation is due, a dialog with the
     * message comes first, and its try-again button makes the same request.
     */
    private void askPermission(final String[] permissions, final int requestCode, int message) {
        boolean explain = false;
        for (String permission : permissions) {
            explain = explain || ActivityCompat.shouldShowRequestPermissionRationale(this, permission);
        }

        if (explain) {
            AlertDialog.Builder builderSingle = new AlertDialog.Builder(CreationActivity.this);
            builderSingle.setPositiveButton(R.string.tryAgain, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    ActivityCompat.requestPermissions(CreationActivity.this, permissions, requestCode);
                }
            });
            builderSingle.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {

                }
            });
            builderSingle.setMessage(message);
            builderSingle.create().show();
        } else {
            ActivityCompat.requestPermissions(CreationActivity.this, permissions, requestCode);
        }
    }

    /**
     * Position of the checked type button, an index into TYPES, FOLDERS, NAMES and TRY.
     */
    private int checkedType() {
        return mRadioGroup.indexOfChild(findViewById(mRadioGroup.getCheckedRadioButtonId()));
    }

    /**
     * Uploads the image under the type's folder, then writes the puzzle for every friend under
     * check and clears check. Offline, or when the upload fails, nothing is written.
     */
    private void sendPuzzle() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        boolean isConnected = (activeNetwork != null && activeNetwork.isConnectedOrConnecting());
        if (!isConnected) {
            Toast.makeText(this, R.string.connectionnull, Toast.LENGTH_SHORT).show();
            return;
        }

        final String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        final int index = checkedType();
        final String type = TYPES[index];
        final String text = mEditText.getText().toString().trim();
        final DatabaseReference mDatabase = FirebaseDatabase.getInstance().getReference();
        // The same key names the stored image, each friend's copy and the delete counter.
        final String key = mDatabase.child(type).push().getKey();

        mProgressBar.setVisibility(View.VISIBLE);
        FirebaseStorage.getInstance().getReference().child(FOLDERS[index]).child(uid).child(key).putFile(fullPhotoUri)
            .addOnSuccessListener(
                new OnSuccessListener<UploadTask.TaskSnapshot>() {
                    @Override
                    public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {
                        mDatabase.child("check").child(uid).addListenerForSingleValueEvent(
                            new ValueEventListener() {
                                @Override
                                public void onDataChange(DataSnapshot dataSnapshot) {
                                    String time = DateFormat.getDateTimeInstance().format(new Date());
                                    for (DataSnapshot friend : dataSnapshot.getChildren()) {
                                        // o "n" marks the puzzle, and the friend's row for me, as
                                        // not opened yet.
                                        DatabaseReference puzzle = mDatabase.child(type).child(friend.getKey()).child(uid).child(key);
                                        puzzle.child("text").setValue(text);
                                        puzzle.child("time").setValue(time);
                                        puzzle.child("o").setValue("n");
                                        mDatabase.child("friend").child(friend.getKey()).child(uid).child("o").setValue("n");
                                    }
                                    // Every delete path counts this down, and the image goes with
                                    // the last copy.
                                    mDatabase.child("delete").child(uid).child(key).child("number").setValue(dataSnapshot.getChildrenCount());
                                    mDatabase.child("check").child(uid).removeValue();
                                    mProgressBar.setVisibility(View.GONE);
                                    Toast.makeText(CreationActivity.this, "Puzzle sent.", Toast.LENGTH_SHORT).show();
                                    finish();
                                }

                                @Override
                                public void onCancelled(DatabaseError databaseError) {
                                    mProgressBar.setVisibility(View.GONE);
                                    Toast.makeText(CreationActivity.this, "Failed to send.", Toast.LENGTH_SHORT).show();
                                }
                            }
                        );
                    }
                }
            ).addOnFailureListener(
                new OnFailureListener() {
                    @Override
                    public void onFailure(Exception exception) {
                        mProgressBar.setVisibility(View.GONE);
                        Toast.makeText(CreationActivity.this, "Upload failed. Please check network connection, or try again.", Toast.LENGTH_LONG).show();
                    }
                }
            );
    }

}

/*
 * Shows one contact's profile. The name and id come from the "viewbundle" extra of the launching
 * intent, the email comes from a one-time database read, and the picture is loaded first from a
 * locally stored file and then, when a network is available, from cloud storage. The progress bar
 * is visible only while that download is pending, and it is hidden on success or failure.
 */
package com.norvinex.snapshot;

import android.app.Activity;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;

import java.io.File;

public class ViewContactActivity extends Activity {

    private ImageView mImageView;
    private ProgressBar mProgressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_viewcontact);

        mImageView = (ImageView)findViewById(R.id.viewcontactimage);
        mProgressBar = (ProgressBar)findViewById(R.id.viewcontactbar);
        final TextView mTextView = (TextView) findViewById(R.id.viewcontactname);
        final TextView textEmail = (TextView) findViewById(R.id.viewcontactemail);

        mTextView.setText(returnName());

        // Reads user/<id>/Email once; a cancelled read leaves the email field blank.
        DatabaseReference getInfo =
                FirebaseDatabase.getInstance().getReference().child("user").child(returnOUid()).child("Email");

        getInfo.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // A user with no Email on record leaves the field empty.
                if (dataSnapshot.getValue() != null) {
                    String result =  dataSnapshot.getValue().toString();

                    textEmail.setText(result);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });

        StorageReference storageRef = FirebaseStorage.getInstance().getReference();

        // The cached picture is a file in internal storage named by the contact id; it is shown at
        // once, so the image is not empty while offline.
        File file = new File(getApplicationContext().getFilesDir(), returnOUid());

        if(file.exists()){

            Picasso.with(getApplicationContext())
                    .load(file)
                    .fit()
                    .into(mImageView);
        }

        ConnectivityManager connectivityManager = (ConnectivityManager)getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // isConnectedOrConnecting also counts a network that is still coming up; with no active
        // network the download is skipped and only the cached picture can show.
        boolean isConnected = networkInfo != null && networkInfo.isConnectedOrConnecting();

        if(isConnected){

            mProgressBar.setVisibility(View.VISIBLE);

            // Fetches a download URL for ProfileIMG/<id>; Picasso then loads that URL and replaces
            // whatever the cached file had put into the image view.
            storageRef.child("ProfileIMG").child(returnOUid()).getDownloadUrl().addOnSuccessListener(new OnSuccessListener<Uri>() {
                @Override
                public void onSuccess(Uri uri) {
                    Picasso.with(ViewContactActivity.this)
                            .load(uri)
                            .fit()
                            .into(mImageView);

                    mProgressBar.setVisibility(View.INVISIBLE);

                }

            }).addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(Exception exception) {

                    mProgressBar.setVisibility(View.INVISIBLE);

                }
            });

        }



    }

    public String returnName() {

        // Both getters expect the launching intent to carry a bundle extra named viewbundle, with
        // namekey holding the display name.
        String viewName = getIntent().getBundleExtra("viewbundle").getString("namekey");

        return viewName;
    }

    public String returnOUid() {

        // imagekey holds the contact's user id, which is used as the database key, the storage
        // object name and the cache file name.
        String vuid = getIntent().getBundleExtra("viewbundle").getString("imagekey");

        return vuid;
    }
}

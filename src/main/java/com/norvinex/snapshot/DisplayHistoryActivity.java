/*
 * Shows one saved history entry. It reads the text, number, key and uid from the "Bundling" bundle
 * extra and puts the text on screen. It then asks Firebase Storage for a download URL at
 * number/uid/key and loads that image with Picasso. A semi-transparent placeholder covers the
 * image until the URL resolves, or until the user taps it away. A failed lookup shows the
 * placeholder again with a toast.
 */
package com.norvinex.snapshot;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.storage.FirebaseStorage;

public class DisplayHistoryActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_displayhistory2);

        final ImageView mImageView= (ImageView) findViewById(R.id.displayhistoryimage);
        final TextView textView = (TextView) findViewById(R.id.displayhistorytext);
        final RelativeLayout placeHolder = (RelativeLayout) findViewById(R.id.historyplaceholder);
        // At 0.9 alpha the placeholder lets the image area show faintly through.
        placeHolder.setAlpha(0.9f);

        // A tap hides the placeholder by hand, for example after a failed download.
        placeHolder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                placeHolder.setVisibility(View.GONE);
            }
        });

        final FirebaseStorage mStorage = FirebaseStorage.getInstance();
        Intent intent = getIntent();
        // The starting intent must carry a bundle under "Bundling"; getBundleExtra returns null
        // otherwise, and the getString calls below would fail on it.
        Bundle bundle = intent.getBundleExtra("Bundling");
        String texting= bundle.getString("Text");
        final String numbering=  bundle.getString("number");
        final String key=  bundle.getString("Key");
        String mUid =  bundle.getString("Uid");
        textView.setText(texting);

        // The path is built number first, then uid, then key, as <number>/<Uid>/<Key>. The lookup
        // is asynchronous, so the placeholder stays up until one of the two listeners runs.
        mStorage.getReference().child(numbering).child(mUid).child(key).getDownloadUrl().addOnSuccessListener(new OnSuccessListener<Uri>() {
                    @Override
                    public void onSuccess(Uri uri) {
                        // fit() scales the image to the ImageView's measured size.
                        Picasso.with(DisplayHistoryActivity.this).load(uri).fit().into(mImageView);
                        placeHolder.setVisibility(View.GONE);
                    }
                }).addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        // Any failure makes the placeholder visible again, even if the user tapped
                        // it away, and shows the same network message.
                        placeHolder.setVisibility(View.VISIBLE);
                        Toast.makeText(DisplayHistoryActivity.this,"No network connection, please try again.",Toast.LENGTH_LONG).show();
                    }
                });



    }
}

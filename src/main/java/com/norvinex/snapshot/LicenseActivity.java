/*
 * Shows the static activity_license layout and does nothing beyond setting the content view.
 */
package com.norvinex.snapshot;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

public class LicenseActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_license);
    }

}

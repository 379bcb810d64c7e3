/*
 * Shows the extra settings screen with an up-enabled toolbar, and makes the moretexttwo text open
 * the system screen for managing installed applications.
 */
package com.norvinex.snapshot;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

public class MoreSettingsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_moresettings);

        Toolbar mToolbar= (Toolbar) findViewById(R.id.moresettingstoolbar);
        // setSupportActionBar must run first; getSupportActionBar would return null otherwise.
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        TextView mTextView= (TextView) findViewById(R.id.moretexttwo);
        mTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ACTION_MANAGE_APPLICATIONS_SETTINGS opens the system list of installed apps. The
                // user returns here with Back.
                Intent intent= new Intent( android.provider.Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS);
                // This class does not override onActivityResult, so request code 0 only starts the
                // screen.
                startActivityForResult(intent,0);
            }
        });


    }
}

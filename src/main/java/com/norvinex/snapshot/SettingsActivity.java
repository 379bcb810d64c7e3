/*
 * Hosts the settings screen: a toolbar with an Up arrow, a preference fragment filling the content
 * area, and an options menu whose items either open other screens of the app or hand a plain-text
 * message to a sending app the user picks.
 */
package com.norvinex.snapshot;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;

import layout.SettingsFragment;

public class SettingsActivity extends AppCompatActivity {


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        Toolbar toolbar = (Toolbar)findViewById(R.id.settingsToolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Uses the framework fragment manager, not the support one; replace clears whatever the
        // container already holds, so a recreated activity still ends up with one settings
        // fragment.
        getFragmentManager().beginTransaction().replace(R.id.settingsPrefeference, new SettingsFragment()).commit();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.deleteaccount, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean result = true;

        if (item.getItemId() == R.id.deleteaccount) {
            Intent intent = new Intent(SettingsActivity.this, DeleteAccountActivity.class);
            startActivity(intent);
        }else if(item.getItemId() == R.id.feedback)
        {
            // ACTION_SEND with a plain-text type, addressed to the support mailbox and given a
            // subject; the chooser makes the user pick an app each time instead of using a saved
            // default.
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_EMAIL, new String[] { "support@mail.example" });
            intent.putExtra(Intent.EXTRA_SUBJECT, "Feedback");

            startActivity(Intent.createChooser(intent, "Select E-mail method"));

        }else if(item.getItemId() == R.id.termspolicymenu)
        {
            Intent intent = new Intent(SettingsActivity.this, TermsPolicyActivity.class);
            startActivity(intent);

        }else if(item.getItemId() == R.id.about)
        {
            Intent intent = new Intent(SettingsActivity.this, LicenseActivity.class);
            startActivity(intent);

        }else if(item.getItemId() == R.id.inviteafriend)
        {
            // Same send pattern but with no recipient: the body carries the invitation and store
            // link, so the user can share it anywhere.
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_SUBJECT, "Snapshot - Create & Share Puzzles");
            intent.putExtra(Intent.EXTRA_TEXT, "Download Snapshot on Android today! https://play.google.com/store/apps/details?id=com.norvinex.snapshot");
            startActivity(Intent.createChooser(intent, "Invite a friend via"));



        }else {

            // Unmatched items, such as the Up arrow, return false so the framework can still
            // handle them.
            result = false;
        }

        return result;
    }
}

/*
 * Shows the static activity_gameinfo layout on a plain Activity rather than an AppCompatActivity.
 */
package com.norvinex.snapshot;

import android.app.Activity;
import android.os.Bundle;

public class GameInfoActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gameinfo);
    }
}

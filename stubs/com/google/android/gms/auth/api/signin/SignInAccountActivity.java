// Stand-in for Google Sign-In's account picker screen (Google Play services), which is not served.
// An email field and a button, built in code. A non-empty email returns RESULT_OK with that
// account; back leaves the default RESULT_CANCELED.
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

public class SignInAccountActivity extends Activity {

    static final String EXTRA_EMAIL = "email";

    private EditText mEmailEditText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);

        mEmailEditText = new EditText(this);
        mEmailEditText.setHint("Email");
        mEmailEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        layout.addView(mEmailEditText);

        Button button = new Button(this);
        button.setText("Sign in");
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String email = mEmailEditText.getText().toString().trim();
                if (!email.isEmpty()) {
                    setResult(RESULT_OK, new Intent().putExtra(EXTRA_EMAIL, email));
                    finish();
                }
            }
        });
        layout.addView(button);

        setContentView(layout);
    }
}

// Stand-in for com.google.android.gms.common.SignInButton (Google Sign-In), which is not served.
// A plain button with the usual label, usable from XML.
package com.google.android.gms.common;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

public class SignInButton extends Button {

    public SignInButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setText("Sign in with Google");
    }
}

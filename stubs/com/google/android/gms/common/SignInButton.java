package com.google.android.gms.common;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * STAND-IN for Google Play services' SignInButton: a plain button labelled for Google sign-in.
 */
public class SignInButton extends Button {

	public SignInButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		setText("Sign in with Google");
	}
}

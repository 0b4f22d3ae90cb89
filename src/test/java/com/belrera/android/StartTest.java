/*
 * Launches from the launcher intent with no user signed in and checks that following the started
 * screens ends on BasicGoogleLogin with its sign-in button visible.
 */
package com.belrera.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void signedOutStartShowsLogin() {
		Activity screen = StartApp.launch();
		assertTrue(screen instanceof BasicGoogleLogin);
		assertEquals(View.VISIBLE, screen.findViewById(R.id.sign_in_button).getVisibility());
	}
}

/*
 * Drives sign-in against the running web app through StartApp, which starts each activity an
 * intent resolves to, and through awaitDialog, which idles the main looper until the server's
 * reply shows a dialog. The first test needs its account system properties set before launch, and
 * forgetAccount clears them after each test. The other two tests call the posting service directly
 * on the test thread, with local user rows set up by hand.
 */
package com.belrera.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.PowerManager;
import android.os.ResultReceiver;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.belrera.android.library.DatabaseHandler;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/**
 * Signs in a new stand-in Google account through the running web app: login finds no user, the
 * app asks for a nickname, refuses an empty one, registers, and opens the home screen. Then posts
 * once the user is no longer signed in.
 */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {

	@After
	public void forgetAccount() {
		System.clearProperty("google.account.email");
		System.clearProperty("google.account.name");
	}

	@Test
	public void newGoogleUserRegistersAndReachesHome() throws Exception {
		String nick = "n" + System.nanoTime() % 1000000000L;
		System.setProperty("google.account.email", nick + "@example.com");
		System.setProperty("google.account.name", "Signin Test");

		Activity login = StartApp.launch();
		login.findViewById(R.id.sign_in_button).performClick();
		ShadowActivity shadow = shadowOf(login);
		// The account chooser picks the device account.
		Intent chooser = shadow.getNextStartedActivity();
		shadow.receiveResult(chooser, Activity.RESULT_OK, chooser);

		// Any dialog qualifies here; the first one shown after the server's reply is the nickname
		// prompt.
		AlertDialog prompt = awaitDialog(null);
		((EditText) prompt.findViewById(R.id.nickname)).setText("");
		prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Passing the old prompt makes the wait skip it, so the error must arrive in a newly shown
		// dialog.
		prompt = awaitDialog(prompt);
		assertEquals(login.getString(R.string.errorBlankNickname),
				((TextView) prompt.findViewById(R.id.login_error)).getText().toString());

		((EditText) prompt.findViewById(R.id.nickname)).setText(nick);
		prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Intent home = null;
		// Polls up to 200 times, 100 ms apart; idling the main looper runs the callbacks queued by
		// the registration reply. If nothing starts, home stays null, follow returns null and the
		// instanceof check fails.
		for (int i = 0; i < 200 && home == null; i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
			home = shadow.getNextStartedActivity();
		}
		Activity screen = StartApp.follow(home);
		assertTrue(screen instanceof HomeActivity);
		assertFalse(screen.isFinishing());
		assertEquals(3, ((ViewGroup) ((ViewGroup) screen.findViewById(R.id.tabs)).getChildAt(0)).getChildCount());
	}

	@Test
	public void aPostForAGoogleUserNoLongerSignedInFailsAndReleasesTheWakeLock() {
		new DatabaseHandler(RuntimeEnvironment.getApplication()).addUser("Nick", "gone@example.com", "7", "2024-01-01", "key", "1");
		PowerManager.WakeLock lock = SequenceApplication.getInstance().getWakeLock();
		lock.acquire();
		int[] result = {0};
		// With a null handler, send calls onReceiveResult at once on the sending thread, so the
		// code is stored before onHandleIntent returns.
		ResultReceiver receiver = new ResultReceiver(null) {
			@Override
			protected void onReceiveResult(int code, Bundle data) {
				result[0] = code;
			}
		};
		// onHandleIntent is called straight on the test thread instead of through startService, so
		// the whole post finishes within this call.
		Robolectric.buildIntentService(PostToSequenceService.class).create().get().onHandleIntent(new Intent()
				.putExtra("proposed_messages", new Object[] {"CommunityUpdateWithProfile"}).putExtra("receiver", receiver));
		assertEquals(-1, result[0]);
		assertFalse(lock.isHeld());
	}

	@Test
	public void aPostRefusedAfterSignOutLeavesTheQueuedPostsToTheService() {
		DatabaseHandler users = new DatabaseHandler(RuntimeEnvironment.getApplication());
		users.addUser("Nick", "out@example.com", "7", "2024-01-01", "key", "0");
		PostToSequenceService service = Robolectric.buildIntentService(PostToSequenceService.class).create().get();
		// Empties the tables after the service exists, so the post runs with no signed-in user.
		users.resetTables();
		service.onHandleIntent(new Intent().putExtra("proposed_messages", new Object[] {"CommunityUpdateWithProfile"}));
		assertFalse(shadowOf(service).isStoppedBySelf());
	}

	/** Waits for the reply from the web app: a dialog other than the one given or the progress. */
	private static AlertDialog awaitDialog(Dialog previous) throws InterruptedException {
		// Each of the 200 rounds idles the main looper before looking, then sleeps 100 ms, about
		// 20 seconds in all.
		for (int i = 0; i < 200; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Dialog latest = ShadowDialog.getLatestDialog();
			// A ProgressDialog is the wait indicator, and the same instance as previous is the
			// dialog already handled; both are skipped.
			if (latest != null && latest != previous && latest.isShowing() && !(latest instanceof ProgressDialog)) {
				return (AlertDialog) latest;
			}
			Thread.sleep(100);
		}
		throw new AssertionError("no dialog");
	}
}

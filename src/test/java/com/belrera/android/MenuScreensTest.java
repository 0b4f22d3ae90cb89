/*
 * Drives the screens of the shared menu in Robolectric, each started from the home screen of a
 * user signed in through signIn. menu clicks an item, runs the main looper and returns the intent
 * it started, which StartApp.follow or buildActivity turns into the next screen. The tests check
 * the account screen's logout and deletion, the settings that schedule the sync job, the help
 * pages' swipes, the about dialog, the start-up dialogs that can be switched off, and the store
 * and browser links. forgetAccount clears the account property after each test.
 */
package com.belrera.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.SwitchPreference;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.belrera.android.library.DatabaseHandler;
import com.belrera.android.library.UserFunctions;
import com.belrera.stubs.GoogleIdTokenIssuer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * The shared menu's screens of a signed-in user, reached from the home screen as the app joins
 * them, and the help screen signed out. Deleting the account needs the running web app.
 */
@RunWith(RobolectricTestRunner.class)
public class MenuScreensTest {

	/** A signed-in Google user, stored as the login screen stores one. */
	static void signIn(String email) {
		// Three places hold the account: a user row in the local database, the
		// google.account.email system property, and the signed_in_email preference.
		Context app = RuntimeEnvironment.getApplication();
		new DatabaseHandler(app).addUser("Nick", email, "7", "2024-01-01", "key", "1");
		System.setProperty("google.account.email", email);
		app.getSharedPreferences("google_sign_in", Context.MODE_PRIVATE).edit()
				.putString("signed_in_email", email).commit();
	}

	@After
	public void forgetAccount() {
		// Clears the property so a later test does not start signed in as this test's user.
		System.clearProperty("google.account.email");
	}

	private static HomeActivity home() {
		signIn("menu@example.com");
		Activity screen = StartApp.launch();
		// Being signed in, the launch lands on home rather than on login.
		assertTrue(screen instanceof HomeActivity);
		return (HomeActivity) screen;
	}

	private static Intent menu(Activity screen, int item) {
		shadowOf(screen).clickMenuItem(item);
		// Idling runs the work the click posts, so a screen it starts is already recorded.
		shadowOf(Looper.getMainLooper()).idle();
		// Null when the item starts no activity, as with the about dialog.
		return shadowOf(screen).getNextStartedActivity();
	}

	@Test
	public void accountShowsGoogleUserAndLogsOutOfEveryScreen() {
		HomeActivity home = home();
		Activity account = StartApp.follow(menu(home, R.id.itemAccount));
		assertEquals(account.getString(R.string.labelNickname) + ": Nick",
				((TextView) account.findViewById(R.id.acc_username)).getText().toString());
		assertTrue(((TextView) account.findViewById(R.id.acc_email)).getText().toString().endsWith("menu@example.com"));
		assertTrue(((TextView) account.findViewById(R.id.acc_type)).getText().toString()
				.endsWith(account.getString(R.string.labelAccountTypeGoogle)));
		// A Google account has no password, so the password field and update button are hidden.
		assertEquals(View.GONE, account.findViewById(R.id.old_password).getVisibility());
		assertEquals(View.GONE, account.findViewById(R.id.btnUpdate).getVisibility());

		account.findViewById(R.id.btnLogout).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Logout starts the login action, named by the package plus ACTION_LOGIN.
		assertEquals(account.getPackageName() + SequenceBaseActivity.ACTION_LOGIN,
				shadowOf(account).getNextStartedActivity().getAction());
		assertFalse(new UserFunctions().isUserLoggedIn(account));
		// Both the account screen and the home screen behind it are finishing, so none of them is
		// left open.
		assertTrue(account.isFinishing());
		assertTrue(home.isFinishing());
	}

	/** Needs the web app at the address the app's strings name. */
	@Test
	public void deleteAccountRemovesItOnTheServerThenLogsOut() throws Exception {
		// The nanoTime remainder gives a fresh nickname each run, "d" followed by at most nine
		// digits, so registering never meets an earlier test's account.
		String nick = "d" + System.nanoTime() % 1000000000L;
		String email = nick + "@example.com";
		Context app = RuntimeEnvironment.getApplication();
		UserFunctions server = new UserFunctions();
		assertEquals(1, server.registerGoogle(app, email, nick, GoogleIdTokenIssuer.issue(email)).getInt("success"));
		signIn(email);
		Activity account = StartApp.follow(menu(StartApp.launch(), R.id.itemAccount));

		account.findViewById(R.id.btnDeleteAccount).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Intent login = null;
		// Waits real time, up to 200 rounds of 100 ms, about 20 seconds, for the login screen,
		// idling the main looper each round so the server's reply is handled.
		for (int i = 0; i < 200 && login == null; i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
			login = shadowOf(account).getNextStartedActivity();
		}
		assertEquals(account.getPackageName() + SequenceBaseActivity.ACTION_LOGIN, login.getAction());
		assertFalse(server.isUserLoggedIn(app));
		// Signing in again finds no account: the server starts a new one, asking for a nickname.
		assertEquals(0, server.loginGoogle(app, email, GoogleIdTokenIssuer.issue(email)).getInt("success"));
	}

	@Test
	public void preferencesSwitchSyncAndRescheduleIt() {
		ActivityController<FragmentPreferences> screen =
				Robolectric.buildActivity(FragmentPreferences.class, menu(home(), R.id.itemPrefs)).setup();
		Activity settings = screen.get();
		// Clicking the first header shows PrefsFragment, which is then the only fragment.
		shadowOf(((PreferenceActivity) settings).getListView()).performItemClick(0);
		shadowOf(Looper.getMainLooper()).idle();
		PrefsFragment fragment = (PrefsFragment) settings.getFragmentManager().getFragments().get(0);

		// prefs.xml's defaults are written at start: sounds on, whatever default a reader gives.
		assertTrue(PreferenceManager.getDefaultSharedPreferences(settings).getBoolean("soundsPreference", false));
		ListPreference interval = (ListPreference) fragment.findPreference("liveIntervalList");
		SwitchPreference sync = (SwitchPreference) fragment.findPreference("syncPreference");
		assertTrue(interval.isEnabled());
		// Turning sync off disables the interval list.
		sync.setChecked(false);
		assertFalse(interval.isEnabled());
		JobScheduler jobs = settings.getSystemService(JobScheduler.class);
		// With sync off, a new interval schedules no job.
		interval.setValue("7200000");
		assertTrue(jobs.getAllPendingJobs().isEmpty());
		sync.setChecked(true);
		assertTrue(interval.isEnabled());
		// With sync back on, the new interval reschedules job 10 at 3600000 ms.
		interval.setValue("3600000");
		assertEquals(3600000, jobs.getPendingJob(10).getIntervalMillis());
		// From Android 8 notification vibration and sound are the channel's: the rows go.
		assertNull(fragment.findPreference("vibratePreference"));
		// Coming back to the screen later leaves it up.
		screen.pause().resume();
		// A pause then resume does not close the settings screen.
		assertFalse(settings.isFinishing());
	}

	@Test
	public void helpFlipsSixPagesSignedOut() {
		HelpActivity help = Robolectric.buildActivity(HelpActivity.class).setup().get();
		assertNull(shadowOf(help).getNextStartedActivity());
		ViewFlipper pages = help.findViewById(R.id.view_flipper);
		assertEquals(6, pages.getChildCount());
		assertTrue(((TextView) help.findViewById(R.id.page60)).getText().length() > 0);
		// A leftward swipe from x 300 to 100 moves from page 0 to page 1.
		swipe(help, 300, 100);
		assertEquals(1, pages.getDisplayedChild());
		// Two rightward swipes go back from page 1 to 0, then wrap round to the last page, 5.
		swipe(help, 100, 300);
		swipe(help, 100, 300);
		assertEquals(5, pages.getDisplayedChild());
	}

	private static void swipe(Activity screen, float fromX, float toX) {
		// Idling first lets pending layout and earlier events run before the gesture.
		shadowOf(Looper.getMainLooper()).idle();
		long now = SystemClock.uptimeMillis();
		// Down and up 50 ms apart, moving 200 px across and 10 px down, so the gesture reads as a
		// horizontal swipe.
		screen.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, fromX, 200, 0));
		screen.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, toX, 210, 0));
	}

	@Test
	public void aboutShowsVersionMemoryAndServer() {
		HomeActivity home = home();
		// The about item opens a dialog rather than a screen, so the returned intent is not used.
		menu(home, R.id.itemAbout);
		Dialog about = ShadowDialog.getLatestDialog();
		assertTrue(about instanceof AboutDialog);
		assertTrue(((TextView) about.findViewById(R.id.info_text)).getText().toString().endsWith("1.0"));
		assertTrue(((TextView) about.findViewById(R.id.legal_text)).getText().length() > 0);
		assertTrue(((TextView) about.findViewById(R.id.memory1)).getText().toString().startsWith("avail: "));
		assertEquals("localhost", ((TextView) about.findViewById(R.id.server)).getText().toString());
	}

	@Test
	public void whatsNewAndRatingsStopWhenToldNotToShowAgain() {
		HomeActivity home = home();
		// Home shows the new features dialog on start; ticking skip and pressing OK turns it off.
		dismissForGood((AlertDialog) ShadowDialog.getLatestDialog(), home.getString(R.string.titleNewFeatures));
		((ViewPager) home.findViewById(R.id.pager)).setCurrentItem(2);
		dismissForGood((AlertDialog) ShadowDialog.getLatestDialog(), home.getString(R.string.titleAboutRatings));

		// After resetting the dialog record, a new home and the same tab show neither dialog, so
		// both choices were kept.
		ShadowDialog.reset();
		HomeActivity again = Robolectric.buildActivity(HomeActivity.class).setup().get();
		((ViewPager) again.findViewById(R.id.pager)).setCurrentItem(2);
		assertNull(ShadowDialog.getLatestDialog());
	}

	private static void dismissForGood(AlertDialog dialog, String title) {
		assertTrue(dialog.isShowing());
		assertEquals(title, shadowOf(dialog).getTitle().toString());
		((CheckBox) dialog.findViewById(R.id.skip)).setChecked(true);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void versionAndUpgradeOpenTheStoreOrTheBrowser() {
		HomeActivity home = home();
		// From here a started intent that no activity resolves fails, so answer registers a viewer
		// for each link first.
		shadowOf(home.getApplication()).checkActivities(true);
		String market = home.getString(R.string.linkMarketApp);
		String browser = home.getString(R.string.linkMarketBrowser);
		answer(browser + home.getPackageName());
		// The version item opens this app's page through the browser link.
		assertEquals(browser + home.getPackageName(), menu(home, R.id.itemVersion).getDataString());

		String other = home.getString(R.string.otherPackageName);
		answer(market + other);
		// The upgrade link to the other package is shown, and a click opens its market link.
		View upgrade = home.findViewById(R.id.link_to_other);
		assertTrue(upgrade.isShown());
		upgrade.performClick();
		assertEquals(market + other, shadowOf(home).getNextStartedActivity().getDataString());
	}

	/** An app installed that views the link. */
	private static void answer(String link) {
		// The package and class names are placeholders; only the match on ACTION_VIEW with this
		// exact URI matters.
		ResolveInfo viewer = new ResolveInfo();
		viewer.activityInfo = new ActivityInfo();
		viewer.activityInfo.packageName = "viewer";
		viewer.activityInfo.name = "viewer.View";
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(link)), viewer);
	}
}

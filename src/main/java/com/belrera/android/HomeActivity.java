/*
 * Hosts a three-page swipe screen: two game lists built by ItemFragment ("mymove" and "theirmove")
 * and a leaderboard, with tabs from SlidingTabLayout. Each onResumeFragments shows the
 * new-features dialog when due, rewrites certain stored refresh intervals, and registers four
 * local broadcast receivers that onPause unregisters. After a fresh login it starts two
 * post-service requests; otherwise it calls postPlayComputer once, then records that in
 * preferences. The Refresh menu item is disabled by any menu selection and by database-update
 * broadcasts, and re-enabled by onReceiveResult or a send-complete broadcast. The two help dialogs
 * keep their "don't show again" choices in prefs.
 */
package com.belrera.android;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.text.Spannable;
import android.text.format.DateUtils;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import java.util.Locale;

/**
 * Acts as the ViewPager page listener and as the callback target for both fragment types, which
 * reach it through onFragmentInteraction.
 */
public class HomeActivity extends SequenceBaseActivity implements
		ViewPager.OnPageChangeListener, ItemFragment.OnFragmentInteractionListener,
		LeaderboardFragment.OnFragmentInteractionListener {
	
	private final String TAG = HomeActivity.class.getSimpleName();

	/**
	 * These positions set the tab order and are shared by getItem, getPageTitle and
	 * onPageSelected, so changing one means changing all three.
	 */
	private static final int MY_MOVE_TAB_POSITION = 0;
	private static final int THEIR_MOVE_TAB_POSITION = 1;
	private static final int LEADERBOARD_TAB_POSITION = 2;

	SectionsPagerAdapter mSectionsPagerAdapter;

	ViewPager mViewPager;
	protected AlertDialog ratingsHelpDialog;

	/**
	 * Loaded from prefs in checkLogin and written back by updateFirstLocalGameInPreferences; false
	 * means postPlayComputer has not yet been called.
	 */
	private boolean firstLocalGameCreated = false;

	/**
	 * Taken from the "new_login" intent extra in onResumeFragments and cleared at the end of that
	 * method.
	 */
	boolean isLogin = false;

	/**
	 * One intent reused for every post request; its "proposed_messages" extra is overwritten
	 * before each startService call.
	 */
	Intent postIntent;

	private static final String LOCAL_GAME_KEY = "PREFS_LOCAL_GAME_KEY";
	private static final String ABOUT_RATINGS_HELP_KEY = "PREFS_ABOUT_RATINGS_HELP_KEY";
	/**
	 * When true, a help dialog is shown even if its skip flag is stored, and its checkbox is
	 * hidden; showing the dialog resets it to false.
	 */
	boolean userRequestedHelp = false;
	private boolean skipRatingsMessage = false;
	/**
	 * Reassigned by each dialog builder to the checkbox of the layout it just inflated.
	 */
	protected CheckBox dontShowAgain;
	protected TextView textEloLink;
	protected ActionBar actionBar;

	private static final String NEW_FEATURES_KEY = "PREFS_NEW_FEATURES_KEY";
	protected AlertDialog newFeatureDialog;
	private boolean skipNewFeaturesMessage = false;

	protected IntentFilter filter;
	protected IntentFilter dbFilter;
	protected DatabaseActivityReceiver dbReceiver;
	protected IntentFilter sendCompleteFilter;
	protected SendCompleteReceiver sendCompleteReceiver;
	protected IntentFilter zeroGamesFilter;
	protected ZeroGamesReceiver zeroGamesReceiver;
	protected IntentFilter storageFilter;
	protected StorageAlertReceiver storageReceiver;
	/**
	 * The storage alert is built once here and reused, so showAlert can check whether it is
	 * already on screen.
	 */
	protected AlertDialog alertDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.gamelist);
		actionBar = getActionBar();

		// Prepare the request that posts the community update with profile.
		postIntent = new Intent(this, SequenceApplication.postServiceClass);
		// The extra is an Object array of message names handed to the post service; the receiver
		// extra lets the service report back.
		postIntent.putExtra("proposed_messages", new Object[] { "CommunityUpdateWithProfile" });
		postIntent.putExtra("receiver", postResultReceiver);

		dbReceiver = new DatabaseActivityReceiver();
		// Action strings are prefixed with the package name, matching the scheme
		// initializeProgressReport uses for its own broadcast.
		dbFilter = new IntentFilter(getPackageName() + ".DATABASE_UPDATE");
		sendCompleteReceiver = new SendCompleteReceiver();
		sendCompleteFilter = new IntentFilter(getPackageName() + ".SEND_COMPLETE");
		zeroGamesReceiver = new ZeroGamesReceiver();
		zeroGamesFilter = new IntentFilter(getPackageName() + ".ZERO_GAMES");
		storageReceiver = new StorageAlertReceiver();
		storageFilter = new IntentFilter(getPackageName() + ".STORAGE_ALERT");

		alertDialog = new AlertDialog.Builder(this)
				.setMessage(getString(R.string.messageStorageDialog))
				.setPositiveButton("OK", storageAlertOnClickListener)
				.create();

		// Create the adapter that will return a fragment for each of the three
		// primary sections of the app.
		mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());

		// Set up the ViewPager with the sections adapter.
		mViewPager = (ViewPager) findViewById(R.id.pager);
		// A limit of 2 with three pages keeps every page attached, whichever page is current.
		mViewPager.setOffscreenPageLimit(2);
		mViewPager.setAdapter(mSectionsPagerAdapter);
		mViewPager.addOnPageChangeListener(this);

		SlidingTabLayout tabLayout = (SlidingTabLayout) findViewById(R.id.tabs);
		tabLayout.setDistributeEvenly(true); // spread tabs evenly across the width
		tabLayout.setCustomTabView(R.layout.custom_tab_text_only, 0);
		tabLayout.setViewPager(mViewPager);

		// Set blue underline color for active tab
		tabLayout.setCustomTabColorizer(new SlidingTabLayout.TabColorizer() {

			@Override
			public int getIndicatorColor(int position) {
				// Every tab gets the same underline color, whatever its position.
				return ContextCompat.getColor(HomeActivity.this, android.R.color.holo_blue_bright);
			}
		});
	}

	@Override
	protected void checkLogin() {
		super.checkLogin();
		// Defaults to false when nothing has been stored, so a first run leads to
		// postPlayComputer.
		firstLocalGameCreated = prefs.getBoolean(LOCAL_GAME_KEY, false);
	}

	@Override
	public void onResumeFragments() {
		super.onResumeFragments();
		
		// Called on every resume; the dialog method itself decides from prefs whether to show
		// anything.
		showNewFeatureDialog();

		// The interval is stored as a string of milliseconds; a non-numeric value makes parseLong
		// throw NumberFormatException.
		long intervalTime = Long.parseLong(prefs.getString("liveIntervalList",
				getString(R.string.intervalDefaultString)));

		// Matching values are replaced by "1800000", which is 30 × 60 × 1000 ms; for example a
		// stored "900000" equals 15 × 60000 and is rewritten, then the update alarm is reset.
		if (intervalTime == SequenceApplication.INTERVAL_30
				|| intervalTime == 15 * DateUtils.MINUTE_IN_MILLIS
				|| intervalTime == -1) {
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString("liveIntervalList", "1800000");
			editor.apply();
			SequenceApplication.getInstance().resetUpdateAlarm(this, true, 
					getPackageName() + ".ACTION_REFRESH_COMMUNITY_ALARM", "liveIntervalList", false);
		}

		actionBar.setSubtitle(userName);

		// Check if we're logging in. If so, update community and top 10 lists.
		isLogin = getIntent().getBooleanExtra("new_login", false);

		// Registered here and unregistered in onPause, so each resume/pause cycle adds and removes
		// each receiver once.
		LocalBroadcastManager.getInstance(this).registerReceiver(
				sendCompleteReceiver, sendCompleteFilter);
		LocalBroadcastManager.getInstance(this).registerReceiver(dbReceiver, dbFilter);
		LocalBroadcastManager.getInstance(this).registerReceiver(storageReceiver, storageFilter);
		LocalBroadcastManager.getInstance(this).registerReceiver(zeroGamesReceiver, zeroGamesFilter);

		// Clears all of the app's posted notifications whenever this screen resumes.
		notificationManager.cancelAll();

		// Login requests go out only while connected; offline, nothing is sent and isLogin is
		// still cleared below.
		if (isLogin) {
			if (SequenceApplication.getInstance().isConnected()) {
				postIntent.putExtra("proposed_messages", new Object[] { "CommunityUpdateWithProfile" });
				// Exceptions from startService are swallowed so a failed start cannot abort the
				// rest of resume.
				try { startService(postIntent); }
				catch (Exception e) { }
				
				// Same intent, new payload: replacing the extra before the second startService
				// sends the top-ten request after the community request.
				postIntent.putExtra("proposed_messages", new Object[] { "TopTenUpdateWithPhoto" });
				postIntent.putExtra("receiver", postResultReceiver);
				try { startService(postIntent); }
				catch (Exception e) { }
			}

		} else {// may be revisiting activity, not from logging in
			// Runs at most once while the stored flag stays true, because the flag is persisted
			// right after the call.
			if (! firstLocalGameCreated) {
				postPlayComputer();
				firstLocalGameCreated = true;
				updateFirstLocalGameInPreferences();
			}
		}
		isLogin = false;
		// Writing false back into the intent stops a later resume with the same intent from
		// repeating the login requests.
		getIntent().putExtra("new_login", isLogin);
	}

	@Override
	protected void onPause() {
		super.onPause();
		LocalBroadcastManager.getInstance(HomeActivity.this).unregisterReceiver(dbReceiver);
		LocalBroadcastManager.getInstance(HomeActivity.this).unregisterReceiver(sendCompleteReceiver);
		LocalBroadcastManager.getInstance(HomeActivity.this).unregisterReceiver(zeroGamesReceiver);
		LocalBroadcastManager.getInstance(HomeActivity.this).unregisterReceiver(storageReceiver);
		// Dialogs are dismissed on pause; alertDialog is created in onCreate, while the other two
		// exist only after being shown, hence their null checks.
		try { if (alertDialog.isShowing()) alertDialog.dismiss(); } 
		catch (Exception e) { }
		try { if (newFeatureDialog != null && newFeatureDialog.isShowing()) newFeatureDialog.dismiss(); } 
		catch (Exception e) { }
		try { if (ratingsHelpDialog != null && ratingsHelpDialog.isShowing()) ratingsHelpDialog.dismiss(); } 
		catch (Exception e) { e.printStackTrace(); }
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		isLogin = false;
		// Replacing the intent makes the next onResumeFragments read "new_login" from the newly
		// delivered intent.
		setIntent(intent);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		// Per-game items are dropped from the menu built by super; removeItem ignores IDs the menu
		// lacks.
		menu.removeItem(R.id.itemPass);
		menu.removeItem(R.id.itemDraw);
		menu.removeItem(R.id.itemDead);
		menu.removeItem(R.id.itemRefreshGame);
		menu.removeItem(R.id.itemView);
		menu.removeItem(R.id.itemChat);
		menu.removeItem(R.id.itemNext);

		// Kept so receivers and result callbacks can toggle the Refresh item later.
		optionsMenu = menu;

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Any menu selection disables Refresh. onReceiveResult or SendCompleteReceiver turns it
		// back on. This relies on onCreateOptionsMenu having set optionsMenu first.
		optionsMenu.findItem(R.id.itemRefresh).setEnabled(false);
		if (item.getItemId() == R.id.itemRefresh) {
			// Refresh first broadcasts a progress value of 1.0, then lets super handle the item;
			// the method returns true for any item.
			initializeProgressReport();
		}
		super.onOptionsItemSelected(item);
		return true;
	}

	@Override
	public void onReceiveResult(int resultCode, Bundle resultData) {
		super.onReceiveResult(resultCode, resultData);
		// Re-enables Refresh once the base class has handled the service result.
		optionsMenu.findItem(R.id.itemRefresh).setEnabled(true);
	}
	
	/**
	 * Required by OnPageChangeListener; scroll events are not used.
	 */
	@Override
	public void onPageScrollStateChanged(int state) {
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	@Override
	public void onPageSelected(int position) {
		// Show About Ratings
		if (position == LEADERBOARD_TAB_POSITION) {
			showRatingsHelpDialog();
		}
	}
	
	/**
	 * A state adapter may destroy off-screen fragments and keep their saved state, though the
	 * offscreen limit of 2 keeps all three here.
	 */
	public class SectionsPagerAdapter extends FragmentStatePagerAdapter {

		public SectionsPagerAdapter(FragmentManager fragmentManager) {
			super(fragmentManager);
		}

		@Override
		public Fragment getItem(int pos) {
			// Positions outside 0 to 2 return null; getCount keeps the pager from asking for them.
			Fragment fragment = null;
			switch (pos) {
			case MY_MOVE_TAB_POSITION:
				fragment = ItemFragment.newInstance("mymove");
				break;

			case THEIR_MOVE_TAB_POSITION:
				fragment = ItemFragment.newInstance("theirmove");
				break;

			case LEADERBOARD_TAB_POSITION:
				fragment = LeaderboardFragment.newInstance();
				break;

			default:
				break;
			}

			return fragment;
		}

		@Override
		public int getCount() {
			// Must equal the number of tab positions handled in getItem and getPageTitle.
			return 3;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			// Titles are uppercased with the default locale, so locale-specific case rules apply.
			Locale l = Locale.getDefault();
			CharSequence pageTitle = null;
			switch (position) {
			case MY_MOVE_TAB_POSITION:
				pageTitle = getString(R.string.titleMyMove).toUpperCase(l);
				break;
			case THEIR_MOVE_TAB_POSITION:
				pageTitle = getString(R.string.titleTheirMove).toUpperCase(l);
				break;
			case LEADERBOARD_TAB_POSITION:
				pageTitle = getString(R.string.titleTopTen).toUpperCase(l);
				break;
			}
			return pageTitle;
		}
	}

	class SendCompleteReceiver extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent) {

			// A finished send re-enables Refresh, just as onReceiveResult does.
			optionsMenu.findItem(R.id.itemRefresh).setEnabled(true);

		}
	}

	class StorageAlertReceiver extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent) {
			// Skips showing when the activity is finishing; showAlert also skips it if already
			// visible.
			if (!isFinishing()) 
				showAlert(alertDialog);			
		}
	}

	class ZeroGamesReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Builds and shows a new dialog on each broadcast received.
			buildCreateGameDialog();			
		}	
	}

	/**
	 * Shows the dialog only if it is not already visible; any exception from show, such as a
	 * window no longer being valid, is swallowed.
	 */
	private void showAlert(AlertDialog mDialog) {
		try {
			if (!mDialog.isShowing()) {
				mDialog.show();
			}
		} catch (Exception e) {
		}
	}

	private void initializeProgressReport() {
		// Sends a progress value of 1.0 through a local broadcast to whatever listens on the
		// PROGRESS_UPDATE action.
		Intent intent = new Intent(getPackageName() + ".PROGRESS_UPDATE");
		intent.putExtra("progress", 1.0);
		LocalBroadcastManager.getInstance(HomeActivity.this).sendBroadcast(intent);
	}

	class DatabaseActivityReceiver extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent) {

			// A database update disables Refresh and sends the same progress broadcast as a manual
			// refresh.
			optionsMenu.findItem(R.id.itemRefresh).setEnabled(false);
			initializeProgressReport();
		}
	}

	private void buildCreateGameDialog() {
		// OK and Cancel share createGameOnClickListener, which tells them apart by button
		// constant.
		AlertDialog.Builder gameDialog = new AlertDialog.Builder(this)
				.setMessage(getString(R.string.messageZeroGames))
				.setPositiveButton(getString(R.string.buttonOK), createGameOnClickListener)
				.setNegativeButton(getString(R.string.buttonCancel), createGameOnClickListener);
		gameDialog.show();
	}

	/**
	 * AlertDialog buttons dismiss the dialog on their own, so no body is needed.
	 */
	private DialogInterface.OnClickListener storageAlertOnClickListener = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int whichButton) {
			// Just dismiss dialog
		}
	};

	private DialogInterface.OnClickListener createGameOnClickListener = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int whichButton) {
			switch (whichButton) {
			case DialogInterface.BUTTON_POSITIVE:
				// SINGLE_TOP and REORDER_TO_FRONT bring an existing CreateGameActivity forward
				// instead of stacking a new one; this activity then finishes.
				startActivity(new Intent(HomeActivity.this, CreateGameActivity.class).
						addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP).
						addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
				finish();
				break;
			case DialogInterface.BUTTON_NEGATIVE:
				break;
			}
		}
	};

	/**
	 * apply writes asynchronously, so the in-memory flag is set before this call.
	 */
	private void updateFirstLocalGameInPreferences() {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean(LOCAL_GAME_KEY, firstLocalGameCreated);
		editor.apply();
	}

	/**
	 * Builds a fresh dialog on every call. Trace: with userRequestedHelp true and stored skip
	 * true, the checkbox is set checked and hidden, so OK writes true back unchanged; with
	 * userRequestedHelp false and skip true, nothing is shown.
	 */
	protected void showRatingsHelpDialog() {
		AlertDialog.Builder adb = new AlertDialog.Builder(this);
		LayoutInflater adbInflater = LayoutInflater.from(this);
		View aboutRatingsLayout = adbInflater.inflate(R.layout.about_ratings, null);
		dontShowAgain = (CheckBox) aboutRatingsLayout.findViewById(R.id.skip);
		textEloLink = (TextView) aboutRatingsLayout.findViewById(R.id.eloLink);
		textEloLink.setClickable(true);
		// LinkMovementMethod lets links in the checkbox layout's text respond to taps.
		textEloLink.setMovementMethod(LinkMovementMethod.getInstance());

		skipRatingsMessage = prefs.getBoolean(ABOUT_RATINGS_HELP_KEY, false);

		if (userRequestedHelp) {
			if (skipRatingsMessage) {
				dontShowAgain.setChecked(true);
			} else {
				dontShowAgain.setChecked(false);
			}
			dontShowAgain.setVisibility(View.INVISIBLE);
		}

		adb.setView(aboutRatingsLayout);
		adb.setTitle(getString(R.string.titleAboutRatings));
		// The message is HTML read from a raw resource file.
		adb.setMessage(Html.fromHtml(TextHelper.readRawTextFile(this, R.raw.aboutratings)));

		DialogInterface.OnClickListener cancelClickListener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Both buttons store the checkbox state; closing the dialog without a button does
				// not call this, so prefs keep their old value.
				skipRatingsMessage = false;
				if (dontShowAgain.isChecked()) skipRatingsMessage = true;
				updateShowAgainInPreferences(ABOUT_RATINGS_HELP_KEY, skipRatingsMessage);
			}
		};

		adb.setPositiveButton(getString(R.string.buttonOK), cancelClickListener);
		adb.setNegativeButton(getString(R.string.buttonCancel), cancelClickListener);

		// Shows when help was requested or the user has not opted out; the request flag is
		// consumed here.
		if (userRequestedHelp || !skipRatingsMessage) {
			userRequestedHelp = false;
			ratingsHelpDialog = adb.create();
			if (!isFinishing()) showAlert(ratingsHelpDialog);
		}
	}

	/**
	 * Callers pass their skip flag as showAgain, so true stored under the key means the dialog
	 * should not show.
	 */
	private void updateShowAgainInPreferences(String key, boolean showAgain) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean(key, showAgain);
		editor.apply();		
	}
	
	/**
	 * Same pattern as showRatingsHelpDialog, with its own preference key and raw text file.
	 */
	protected void showNewFeatureDialog() {
		AlertDialog.Builder adb = new AlertDialog.Builder(this);
		LayoutInflater adbInflater = LayoutInflater.from(this);
		View newFeaturesLayout = adbInflater.inflate(R.layout.about_new_features, null);
		dontShowAgain = (CheckBox) newFeaturesLayout.findViewById(R.id.skip);

		skipNewFeaturesMessage = prefs.getBoolean(NEW_FEATURES_KEY, false);

		if (userRequestedHelp) {
			if (skipNewFeaturesMessage) {
				dontShowAgain.setChecked(true);
			} else {
				dontShowAgain.setChecked(false);
			}
			dontShowAgain.setVisibility(View.INVISIBLE);
		}

		adb.setView(newFeaturesLayout);
		adb.setTitle(getString(R.string.titleNewFeatures));
		CharSequence messageText = Html.fromHtml(TextHelper.readRawTextFile(this, R.raw.whatsnew));
		// Linkify adds spans for web, email, phone and map patterns found in the HTML text.
		Linkify.addLinks((Spannable) messageText, Linkify.ALL);
		adb.setMessage(messageText);

		DialogInterface.OnClickListener cancelClickListener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				skipNewFeaturesMessage = false;
				if (dontShowAgain.isChecked()) skipNewFeaturesMessage = true;
				updateShowAgainInPreferences(NEW_FEATURES_KEY, skipNewFeaturesMessage);
			}
		};

		adb.setPositiveButton(getString(R.string.buttonOK), cancelClickListener);
		adb.setNegativeButton(getString(R.string.buttonCancel), cancelClickListener);

		// Like the ratings dialog, this consumes userRequestedHelp when it shows.
		if (userRequestedHelp || !skipNewFeaturesMessage) {
			userRequestedHelp = false;
			newFeatureDialog = adb.create();
			if (!isFinishing()) showAlert(newFeatureDialog);
		}
	}

	@Override
	public void onFragmentInteraction(String callback) {
		// Only "refreshGames" is acted on; any other callback string is ignored.
		if (callback.equals("refreshGames")) {
			refreshGames();
			// Records that pull-to-refresh has been used and persists it under PREFS_REFRESH_KEY.
			usedPullDownToRefresh = true;
			
			SharedPreferences.Editor editor = prefs.edit();
			editor.putBoolean("PREFS_REFRESH_KEY", usedPullDownToRefresh);
			editor.apply();
		}
	}
}

/*
 * Base activity for the app's screens: it loads the stored user, checks login, and provides the
 * options menu, server requests, email invites and logout. onCreate builds UserFunctions, a
 * PostResultReceiver bound to this activity and a local logout receiver. checkLogin then either
 * routes to the login screen and finishes, or starts Google silent sign-in and calls allowAccess,
 * which runs onLoginCreate. Requests go to the post service as a proposed_messages array plus
 * postResultReceiver, and replies come back through onReceiveResult. Logout runs signOut and then
 * completeLogout, whose ACTION_LOGOUT broadcast makes every live instance finish.
 */
package com.belrera.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.Toast;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.OptionalPendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.belrera.android.library.UserFunctions;
import com.belrera.common.GameRequest;
import com.belrera.common.GameStatus;

import java.io.Serializable;
import java.lang.reflect.Constructor;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * Implementing IReceiver lets postResultReceiver deliver service replies to onReceiveResult. The
 * connection-failure listener is what enableAutoManage needs for the Google client.
 */
public abstract class SequenceBaseActivity extends FragmentActivity implements PostResultReceiver.IReceiver, GoogleApiClient.OnConnectionFailedListener {

	protected final String TAG = "SequenceBaseActivity";
	protected Activity thisActivity = this;

	protected PackageManager packageManager;
	
	protected LogoutReceiver logoutReceiver;
	protected IntentFilter logoutFilter;
	protected PostResultReceiver postResultReceiver;
	/**
	 * Holds the last game settings array built by postInviteUser or postPlayComputer; each call
	 * overwrites it.
	 */
	protected Object[] gameParameters;
	protected NotificationManager notificationManager;
	protected Intent homeIntent;

	/**
	 * Holds the email apps that sendEmail found for the invite intent; it is refreshed on each
	 * invite.
	 */
	protected List<ResolveInfo> activities;
	/**
	 * Read from REFRESH_KEY in onLoginCreate; while it is false, the refresh menu item also shows
	 * a swipe hint.
	 */
	protected boolean usedPullDownToRefresh = false;

	protected static final int SHOW_PREFERENCES = 1;
	static final int SEND_EMAIL_REQUEST = 2;
	protected final static String REFRESH_KEY = "PREFS_REFRESH_KEY";
	/**
	 * Appended to the package name to build the implicit login action used by showLoginScreen and
	 * completeLogout.
	 */
	static final String ACTION_LOGIN = ".ACTION_LOGIN";

	protected String userId;
	protected String userEmail;
	protected String userSigninType;
	protected String userName;

	protected SharedPreferences prefs;

	protected Menu optionsMenu;

	protected ProgressDialog mProgressDialog;

	protected GoogleApiClient mGoogleApiClient;
	protected GoogleSignInAccount selectedAccount;
	protected String downloadUrl;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Must exist before getUser below and before checkLogin, since both use it.
		userFunctions = new UserFunctions();

		notificationManager = (NotificationManager) getSystemService(Activity.NOTIFICATION_SERVICE);

		setProgressBarIndeterminateVisibility(false);

		// The Handler is created on the main thread here, so service replies reach onReceiveResult
		// on that thread.
		postResultReceiver = new PostResultReceiver(new Handler());
		postResultReceiver.setReceiver(this);

		logoutReceiver = new LogoutReceiver();
		// Uses the same action string that completeLogout broadcasts, so a logout from any screen
		// finishes this activity.
		logoutFilter = new IntentFilter(getPackageName() + ".ACTION_LOGOUT");
		LocalBroadcastManager.getInstance(this).registerReceiver(logoutReceiver, logoutFilter);

		// Only uid, email and account_type are read now; the name is loaded later in
		// onLoginCreate.
		HashMap<String, String> user = userFunctions.getUser(this);
		userId = user.get("uid");
		userEmail = user.get("email");
		userSigninType = user.get("account_type");

		// Runs last because it may finish this activity and it needs the user fields just read.
		checkLogin();
	}

	@Override
	protected void onResume() {
		super.onResume();

		setProgressBarIndeterminateVisibility(false);
		invalidateOptionsMenu();
		// Paired with unRegisterAlarms in onPause, so subclass alarms are active only while the
		// screen is in the foreground.
		registerAlarms();
	}

	@Override
	protected void onPause() {
		super.onPause();
		unRegisterAlarms();
	}

	/**
	 * Empty hooks; subclasses override them to set up and tear down their own alarms.
	 */
	protected void registerAlarms() {		
	}

	protected void unRegisterAlarms() {
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu, menu);

		this.optionsMenu = menu;

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;

		// Each navigation item uses SINGLE_TOP and REORDER_TO_FRONT, so an existing instance of
		// the target screen is brought forward instead of a new one being stacked.
		if(item.getItemId() == R.id.itemCreate) {
			startActivity(new Intent(this, CreateGameActivity.class)
				.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
				.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
		} else if (item.getItemId() == R.id.itemOldGames) {
			startActivity(new Intent(this, OldGamesActivity.class)
				.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
				.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
		} else if (item.getItemId() == R.id.itemRefresh) {
			// The hint appears only when REFRESH_KEY was false at login; the refresh runs either
			// way.
			if(!usedPullDownToRefresh) {
				Toast.makeText(getApplication(), "You can now swipe down to refresh!", Toast.LENGTH_LONG).show();				
			}
			refreshGames();
		} else if (item.getItemId() == R.id.itemPrefs) {
			Intent prefsIntent = new Intent(this, FragmentPreferences.class);
			startActivityForResult(prefsIntent, SHOW_PREFERENCES);
		} else if (item.getItemId() == R.id.itemAccount) {
			startActivity(new Intent(this, AccountActivity.class)
				.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
				.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
		} else if (item.getItemId() == R.id.itemAbout) {
			AboutDialog about = new AboutDialog(this);
			about.setTitle(getString(R.string.titleAboutDialog));
			about.show();

		} else if (item.getItemId() == R.id.itemHelp) {
			startActivity(new Intent(this, HelpActivity.class)
				.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
				.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
		} else if (item.getItemId() == R.id.itemVersion) {
			// The store link is the linkMarketApp prefix plus the package name. If no app handles
			// it, the same name is appended to the browser prefix instead.
			String appName = getPackageName();
			try {
				Intent viewIntent_store = 
						new Intent("android.intent.action.VIEW",
								Uri.parse(getString(R.string.linkMarketApp) + appName));
				startActivity(viewIntent_store);
			} catch (ActivityNotFoundException anfe) {
				// No store app available, fall back to the browser link
				Intent viewIntent_browser = 
						new Intent("android.intent.action.VIEW", 
								Uri.parse(getString(R.string.linkMarketBrowser) + appName));
				startActivity(viewIntent_browser);
			}
		} else {
			// Unhandled ids report false so the framework or a subclass can handle them.
			result = false;
		}		

		return result;
	}

	/**
	 * Sends two independent one-message requests to the post service, community first and then top
	 * ten, both answered through postResultReceiver. It then reschedules the community refresh
	 * alarm. A failure to start either service is ignored and does not stop the remaining steps.
	 */
	protected void refreshGames() {
		// Update the Community List
		Intent postIntent = new Intent(this, SequenceApplication.postServiceClass);
		postIntent.putExtra("proposed_messages", (Serializable) new Object[] {"CommunityUpdateWithProfile"});
		postIntent.putExtra("receiver", postResultReceiver);
		try {
			startService(postIntent);
		} catch (Exception e){
		}	

		// refresh the top ten list
		Intent topTenIntent = new Intent(this, SequenceApplication.postServiceClass);
		topTenIntent.putExtra("proposed_messages", (Serializable) new Object[] {"TopTenUpdateWithPhoto"});
		topTenIntent.putExtra("receiver", postResultReceiver);
		try {
			startService(topTenIntent);
		} catch (Exception e){
		}	

		// reset the update manager
		SequenceApplication.getInstance().resetUpdateAlarm(getApplicationContext(),
				true,
				getPackageName() + ".ACTION_REFRESH_COMMUNITY_ALARM",
				"liveIntervalList",
				false);
	}

	/**
	 * Loads packageManager and prefs first because onLoginCreate, postInviteUser and sendEmail use
	 * them. Access is granted only to a logged-in user whose sign-in type is "1"; any other type,
	 * including null, goes to the login screen. allowAccess runs at once and does not wait for
	 * silent sign-in to finish.
	 */
	protected void checkLogin() {

		packageManager = getPackageManager();

		prefs = PreferenceManager.getDefaultSharedPreferences(this);

		if(userFunctions.isUserLoggedIn(getApplicationContext())){
			if("1".equals(userSigninType)) {
				authenticateWithGoogleSignIn(userEmail);
				allowAccess();
			} else {
				showLoginScreen(null);
			}			
		} else {
			showLoginScreen(null);
		}
	}

	/**
	 * Opens the login screen by implicit action with the account name, which may be null. It then
	 * finishes this activity so that it is not left behind the login screen in the back stack.
	 */
	protected void showLoginScreen(String accountName) {		
		Intent login = new Intent(getPackageName() + ACTION_LOGIN);
		login.putExtra("accountName", accountName);
		login.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(login);
		finish();
	}

	/**
	 * Runs after access is granted. It rebuilds the menu, reloads uid and name, prepares
	 * homeIntent to return home with CLEAR_TOP, and reads the swipe hint flag. prefs must already
	 * be set, which checkLogin does.
	 */
	protected void onLoginCreate() {

		invalidateOptionsMenu();

		HashMap<String, String> user = userFunctions.getUser(getApplicationContext());
		userId = user.get("uid");
		userName = user.get("name");

		homeIntent = new Intent(this,HomeActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

		usedPullDownToRefresh = prefs.getBoolean(REFRESH_KEY, false);
	}

	/**
	 * Builds the game settings from two preferences: scorePhase1Preference (default true) gives
	 * "1" and multipleHandPreference (default false) gives "0", so the defaults yield
	 * {"2","1","0","Auto","1","0"}. The request holds the message name, the invited id, a
	 * GameRequest of those settings and 2. The busy indicator stays on until onReceiveResult.
	 */
	protected void postInviteUser(int userid, boolean hasComputerPlayer) {
		String phase1 = "1";
		if(!prefs.getBoolean("scorePhase1Preference", true)) { phase1 = "0"; }

		String multiple = "0";
		if(prefs.getBoolean("multipleHandPreference", false)) { multiple = "1"; }

		gameParameters = new Object[] {"2","1","0","Auto", phase1, multiple };
		Intent postIntent = new Intent(this, SequenceApplication.postServiceClass);
		postIntent.putExtra("proposed_messages", (Serializable) new Object[] {"InviteUserGetPhoto",
				userid,
				new GameRequest(gameParameters),
				2
		});

		postIntent.putExtra("receiver", postResultReceiver);
		setProgressBarIndeterminateVisibility(true);
		try {
			startService(postIntent);
		} catch (Exception e){
		}
	}

	/**
	 * Starts a local game against the computer. All stored computer games and the status rows
	 * under "/1" are deleted first.
	 */
	protected void postPlayComputer() {
		//Clear the local db of the player's computer only games in all cases
		getContentResolver().delete(ComputerGameProvider.CONTENT_URI, 
			null , 
			null);	

		//Clear the local db of the player's computer only updates
		Uri updateUri = Uri.parse(StatusProvider.CONTENT_URI + "/1");
		getContentResolver().delete(updateUri, 
			null , 
			null);	

		String phase1 = "1";
		if(!prefs.getBoolean("scorePhase1Preference", true)) { phase1 = "0"; }

		String multiple = "0";
		if(prefs.getBoolean("multipleHandPreference", false)) { multiple = "1"; }

		// Uses the same settings rule as postInviteUser.
		gameParameters = new Object[] {"2","1","0","Auto", phase1, multiple };
		try {
			// computerGameClass is instantiated by reflection, so its constructor must take
			// exactly these 14 parameter types in this order. Any failure, including a null or
			// non-numeric userId in parseInt, is swallowed and no game is created, yet the busy
			// indicator is still turned on.
			Constructor<?> computerGameConstructor =
				SequenceApplication.computerGameClass.getConstructor(
					int.class,
					Date.class,
					String.class,
					String.class,
					int.class,
					GameStatus.class,
					int.class,
					GameRequest.class,
					int.class,
					String.class,
					String.class,
					int.class,
					Context.class,
					PostResultReceiver.class);	
			// Creates game id 1, with this user as player 0 and the computer as player 1 under
			// user id 2.
			computerGameConstructor.newInstance(1, // gameid 
				new Date(), // lastActivityDate 
				userName, //player 0 display name
				userName, //player 0 user name
				Integer.parseInt(userId), // player 0 user id
				GameStatus.PENDING, //current game status
				0, // player 0 score
				new GameRequest(gameParameters), //game parameters
				0, // player index id
				getString(R.string.titleComputerPlayer), //player index 1 display name
				getString(R.string.titleComputerPlayer), //player index 1 user name
				2, // player index 1 user id
				this, //context
				postResultReceiver); //postResultReceiver
		} catch (Exception e) {
		}
		
		setProgressBarIndeterminateVisibility(true);
	}

	/**
	 * Replaces the shared builder and dialog on each call. The dialog cannot be cancelled by back
	 * or an outside touch, and it is not shown once the activity is finishing.
	 */
	protected void displayIllegalGoogleUserDialog() {
		builder = new AlertDialog.Builder(this);
		builder
			.setMessage(R.string.errorIllegalGoogleUser)
			.setPositiveButton("OK", googleOnClickListener)
			.setCancelable(false);

		dialog = builder.create();
		if(!(this.isFinishing())) {
			dialog.show();
		}
	}

	/**
	 * Pressing OK only closes the dialog.
	 */
	private DialogInterface.OnClickListener googleOnClickListener = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {

		}};

	/**
	 * Builds a plain-text email to the given address, with the invite subject and a body read from
	 * the raw invite resource. It wraps the email in a chooser and lets sendEmail decide whether
	 * to launch it.
	 */
	protected void inviteUserWithMessage(String user) {
		Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);

		emailIntent.setType("text/plain");
		emailIntent.putExtra("android.intent.extra.EMAIL", new String[] {user});
		emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, 
			getString(R.string.emailInviteSubject));
		emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, 
			TextHelper.readRawTextFile(getApplicationContext(), R.raw.invite));

		Intent chooser = Intent.createChooser(emailIntent, 
			getString(R.string.messageEmailInvite));

		sendEmail(emailIntent, chooser);
	}

	/**
	 * Checks the bare email intent rather than the chooser, because a chooser always resolves.
	 * With no matching app, a toast is shown instead. packageManager must have been set by
	 * checkLogin.
	 */
	private void sendEmail(Intent emailIntent, Intent chooser) {
		boolean isIntentSafe = false;

		activities = packageManager.queryIntentActivities(emailIntent, 0);
		if(activities.size() > 0) {
			isIntentSafe = true;
		}
		
		if (isIntentSafe) {
			startActivityForResult(chooser, SEND_EMAIL_REQUEST);
		} else {
			Toast.makeText(getApplication(), 
				getString(R.string.messageNoMessagingApp),
				Toast.LENGTH_LONG).show();
		}

	}

	/**
	 * Every reply turns the busy indicator off. Success shows nothing, and both illegal-user codes
	 * show the same dialog. Known errors get a specific toast, and any other code gets the generic
	 * failure message.
	 */
	@Override
	public void onReceiveResult(int resultCode, Bundle resultData) {

		setProgressBarIndeterminateVisibility(false);

		if(resultCode == Client.SEND_SUCCESS) {
			// This is a successful completion, nothing to report

		} else {
			//Do not launch game, report error
			if(resultCode == Client.RECEIVE_ERROR_ILLEGAL_USER) { 
				// error illegal user
				displayIllegalGoogleUserDialog();
			} else if (resultCode == Client.RECEIVE_ERROR_ILLEGAL_GOOGLE_USER) { 
				// error illegal google user
				displayIllegalGoogleUserDialog();
			}
			else if (resultCode == Client.RECEIVE_ERROR_SAME_USER)
				Toast.makeText(getApplication(), "You can't start a game with yourself.", Toast.LENGTH_LONG).show();
			else if (resultCode == Client.RECEIVE_ERROR_UNKNOWN_MESSAGE)
				Toast.makeText(getApplication(), "Server did not understand. Try again.", Toast.LENGTH_LONG).show();
			else if (resultCode == Client.RECEIVE_ERROR_GAME_NOT_FOUND)
				Toast.makeText(getApplication(), "Game not found.", Toast.LENGTH_LONG).show();
			else
				Toast.makeText(getApplication(), getString(R.string.messagePostFailed), Toast.LENGTH_LONG).show();
		} 
	}
	
	@Override
	protected void onDestroy(){
		super.onDestroy();
		// Matches the registration made in onCreate.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(logoutReceiver);
		// mProgressDialog is null unless showProgressDialog has run, so the dismiss is wrapped to
		// ignore that case.
		try {
			//Ensure dialog is taken down on screen rotates
			mProgressDialog.dismiss();
		} catch (Exception e) {
			// do nothing
		}
		
		thisActivity = null;
	}

	UserFunctions userFunctions;
	/**
	 * Rebuilt by displayIllegalGoogleUserDialog on each call.
	 */
	AlertDialog dialog;
	private AlertDialog.Builder builder;
	private static String KEY_SUCCESS = "success";
	private static String KEY_ERROR_MSG = "error_msg";
	private static String KEY_UID = "uid";
	private static String KEY_NAME = "name";
	private static String KEY_EMAIL = "email";
	private static String KEY_CREATED_AT = "created_at";
	private static String KEY_CKEY = "cookie_key";

	private DialogInterface.OnClickListener versionOnClickListener = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
		
		}};

	/**
	 * Builds a sign-in request for email and an ID token for the web client id, preselecting the
	 * given account. The client is auto-managed by this activity, and failures go to
	 * onConnectionFailed. Silent sign-in either completes at once or finishes later in the
	 * callback, which hides the progress dialog shown in the meantime.
	 */
	protected void authenticateWithGoogleSignIn(String accountName) {

		String serverClientId = getString(R.string.CLIENT_ID_WEB);

		// Configure sign-in to request the user's ID, email address, and basic
		// profile. ID and basic profile are included in DEFAULT_SIGN_IN.
		GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
				.requestEmail()
				.requestIdToken(serverClientId)
				.setAccountName(accountName)
				.build();

		mGoogleApiClient = new GoogleApiClient.Builder(this)
				.enableAutoManage(this /* FragmentActivity */, this /* OnConnectionFailedListener */)
				.addApi(Auth.GOOGLE_SIGN_IN_API, gso)
				.build();

		OptionalPendingResult<GoogleSignInResult> opr = Auth.GoogleSignInApi.silentSignIn(mGoogleApiClient);
		if (opr.isDone()) {
			// If the user's cached credentials are valid, the OptionalPendingResult will be "done"
			// and the GoogleSignInResult will be available instantly.
			GoogleSignInResult result = opr.get();
			handleSignInResult(result);
		} else {
			// If the user has not previously signed in on this device or the sign-in has expired,
			// this asynchronous branch will attempt to sign in the user silently.  Cross-device
			// single sign-on will occur in this branch.
			showProgressDialog();
			opr.setResultCallback(new ResultCallback<GoogleSignInResult>() {
				@Override
				public void onResult(GoogleSignInResult googleSignInResult) {
					hideProgressDialog();
					handleSignInResult(googleSignInResult);
				}
			});
		}
	}

	/**
	 * Only a successful result sets selectedAccount. On failure it keeps its previous value, which
	 * is null if never set, and access already granted is not withdrawn.
	 */
	protected void handleSignInResult(GoogleSignInResult result) {
		if (result.isSuccess()) {
			// Signed in successfully, show authenticated UI.
			selectedAccount = result.getSignInAccount();
		}
	}

	/**
	 * Hook called by checkLogin once access is granted; by default it just runs onLoginCreate.
	 */
	protected void allowAccess() {
		onLoginCreate();
	}

	/**
	 * The dialog is created once and reused; hideProgressDialog only hides it, and onDestroy
	 * dismisses it.
	 */
	protected void showProgressDialog() {
		if (mProgressDialog == null) {
			mProgressDialog = new ProgressDialog(this);
			mProgressDialog.setMessage(getString(R.string.loading));
			mProgressDialog.setIndeterminate(true);
		}

		if(!(this.isFinishing())) {
			mProgressDialog.show();
		}
	}

	protected void hideProgressDialog() {
		if (mProgressDialog != null && mProgressDialog.isShowing()) {
			mProgressDialog.hide();
		}
	}

	/**
	 * completeLogout runs after Google sign-out reports back, or at once if starting the sign-out
	 * throws, so the local logout happens either way.
	 */
	protected void signOut() {
        try {
		// Google sign out
        Auth.GoogleSignInApi.signOut(mGoogleApiClient).setResultCallback(
                new ResultCallback<Status>() {
                    @Override
                    public void onResult(Status status) {
                    	completeLogout();
                    }
                });
		} catch (Exception e) {
			completeLogout();
		}
    }

	/**
	 * Clears the stored user, notifications, the post service, the community alarm and every
	 * status row. It then opens the login screen as a new task with CLEAR_TOP. The logout
	 * broadcast comes last, so every live activity based on this class, this one included,
	 * finishes with the login screen already started.
	 */
	protected void completeLogout() {
		userFunctions.logoutUser(getApplicationContext());

		notificationManager.cancelAll();

		Intent postIntent = 
		    new Intent(this, SequenceApplication.postServiceClass);
		stopService(postIntent);

		SequenceApplication.getInstance().cancelUpdateAlarm(this,
		    getPackageName() + ".ACTION_REFRESH_COMMUNITY_ALARM");

		getContentResolver().delete(StatusProvider.CONTENT_URI, 
		    null , 
		    null);
		
		Intent login = new Intent(getPackageName() + ACTION_LOGIN);
		login.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(login);

		// Notice that we need to notify active activities that the logout is occuring.
		LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(getPackageName() + ".ACTION_LOGOUT"));
		
	}

	@Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
    }

	/**
	 * Registered per instance in onCreate; any ACTION_LOGOUT broadcast finishes the enclosing
	 * activity.
	 */
	public class LogoutReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent){
			finish();
		}
	}
}

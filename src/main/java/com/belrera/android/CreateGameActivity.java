/*
 * Runs the screen where a logged-in player starts a new game in one of four ways: from a contact's
 * email, by searching for a nickname or email, with a random opponent, or against the computer.
 * Button clicks open confirmation dialogs, and their listeners call the post methods, which hand
 * requests to the posting service. A user search comes back as a local broadcast that
 * SearchUserReceiver passes to handleUserSearchResult, which then offers a server invite or an
 * email invite. Two loaders share one set of callbacks: loader 1 reads the picked contact's email,
 * and loader 2 checks the stored computer game so the right warning text is chosen. The fields
 * foundUser, invitedUser and searchIsUsername carry state from one dialog step to the next, and
 * buttons stay disabled while a request is outstanding.
 */
package com.belrera.android;

import android.app.AlertDialog;
import android.app.LoaderManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.CursorLoader;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.Loader;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.content.LocalBroadcastManager;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.belrera.android.library.UserFunctions;
import com.belrera.common.BlobHelper;
import com.belrera.common.GameRequest;
import com.belrera.common.GameStatus;
import com.belrera.server.SequenceGame;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class CreateGameActivity extends SequenceBaseActivity implements View.OnClickListener, 
																LoaderManager.LoaderCallbacks<Cursor> {
	/**
	 * Request code passed to startActivityForResult in pickContact and matched again in
	 * onActivityResult.
	 */
	final static int PICK_CONTACT_REQUEST = 1;
	private final static String TAG = "CreateGameActivity";
	private static String KEY_SUCCESS = "success";
	private static String KEY_ERROR = "error";
    private static String KEY_ERROR_MSG = "error_msg";
	private static String KEY_UID = "uid";

	/**
	 * Server id of the opponent to invite, set by a successful search or a temporary registration;
	 * -1 means no user found, and postInviteUser sends whatever value is here.
	 */
	private int foundUser = -1;
	/**
	 * Sent with each search request: true searches by nickname, false by email. The contact,
	 * random and computer buttons set it false, so a contact's email is searched as an email.
	 */
	private boolean searchIsUsername = true;
	/**
	 * Set from the contact picker result and read by loader 1 in onCreateLoader, so it must be
	 * assigned before that loader restarts.
	 */
	private Uri contactUri;
	/**
	 * Name or email of the person being invited; it shows in the heading and is the address
	 * registered by PendingRegisterAction.
	 */
	private String invitedUser;
	private LoaderManager loaderManager;
	/**
	 * Columns read from the computer-game provider by loader 2.
	 */
	private static final String [] COMPUTER_GAME_PROJECTION = 
		new String[] {"_id", "game_blob"};
	/**
	 * Starts true, so until loader 2 finishes the play-computer dialog warns about overwriting an
	 * existing game.
	 */
	private boolean activeComputerGame = true;

	SearchUserReceiver receiver;
	IntentFilter filter;
	
	Button contactsButton;
	Button searchUserButton;
	Button randomPlayerButton;
	Button playComputerButton;
	
	private EditText searchUser;
	/**
	 * Lets the inner SearchUserReceiver call back into this activity.
	 */
	CreateGameActivity thisActivity = this;
	
	/**
	 * Restricting the picker to the email content type makes the returned Uri point at an email
	 * row, which is why loader 1 can project Email.DATA from it.
	 */
	Intent pickContactIntent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI)
		.setType(ContactsContract.CommonDataKinds.Email.CONTENT_TYPE);
	
	
	// Listener for Get Contacts confirmation dialog
    private DialogInterface.OnClickListener contactPrivacyOnClickListener = new DialogInterface.OnClickListener() {
    	
    	public void onClick(DialogInterface dialog, int which) {
            switch (which){
            case DialogInterface.BUTTON_POSITIVE:
                pickContact();
                break;
            default:
                break;
            }
    	}
    };
		

    // Listener for Random Player confirmation dialog
	private DialogInterface.OnClickListener randomPlayerOnClickListener = new DialogInterface.OnClickListener() {
 	
		public void onClick(DialogInterface dialog, int which) {
	        switch (which){
	        case DialogInterface.BUTTON_POSITIVE:
	            postRandomPlayer();
	            break;
	        default:
	            break;
	        }
		}
	};
	
	// Listener for Play Computer confirmation before overwriting existing game
    private DialogInterface.OnClickListener playComputerOnClickListener = new DialogInterface.OnClickListener() {
    	
    	public void onClick(DialogInterface dialog, int which) {
            switch (which){
            case DialogInterface.BUTTON_POSITIVE:
                postPlayComputer();
                break;
            default:
                break;
            }
    	}
    };
		
    
    // Listener for Play Computer info started dialog
    private DialogInterface.OnClickListener computerGameStartingOnClickListener = new DialogInterface.OnClickListener() {
    	
    	public void onClick(DialogInterface dialog, int which) {
            switch (which){
            case DialogInterface.BUTTON_POSITIVE:
            	// Once the computer game has been started, OK returns to the home screen and
            	// closes this one.
            	startActivity(homeIntent);
            	finish();
                break;
            default:
                break;
            }
    	}
    };
    
	
	// Listener for Search dialog
    private DialogInterface.OnClickListener searchOnClickListener = new DialogInterface.OnClickListener() {
    	
    	public void onClick(DialogInterface dialog, int which) {
            switch (which){
            case DialogInterface.BUTTON_POSITIVE:
                // searchUser points at the EditText of the most recently built search dialog, so
                // this reads what was typed there.
                postSearchUser(searchUser.getText().toString());
                break;
            default:
                break;
        	}
        }
    };
    
    
    // Listener for email invite if search failed on server
    private DialogInterface.OnClickListener emailInviteOnClickListener = new DialogInterface.OnClickListener() {
    	
    	public void onClick(DialogInterface dialog, int which) {
            switch (which){
            case DialogInterface.BUTTON_POSITIVE:
                // Opens the email invite flow; on return, onActivityResult registers invitedUser
                // as a temporary user.
                inviteUserWithMessage(invitedUser);
                break;
            case DialogInterface.BUTTON_NEGATIVE:
            	// Cancelling clears the pending invitee so no registration follows.
            	invitedUser = null; 
                break;
            default:
                break;
        	}
        }
    };
    
    
    // Listener for server invite if search succeeded
    private DialogInterface.OnClickListener serverInviteOnClickListener = new DialogInterface.OnClickListener() {
    	
    	public void onClick(DialogInterface dialog, int which) {
            switch (which){
            case DialogInterface.BUTTON_POSITIVE:
                // Invites the server user id stored in foundUser by handleUserSearchResult.
                postInviteUser();
                Toast.makeText(getApplication(), 
                		"Game started.  Waiting for opponent to accept", Toast.LENGTH_LONG).show();
                break;
            case DialogInterface.BUTTON_NEGATIVE:
            	// Cancelling resets foundUser to the "not found" value.
            	foundUser = -1; 
                break;
            default:
                break;
        	}
        }
    };

    
	@Override 
	public void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before any content view is set, so this comes before
		// super.onCreate, which can lead on to setContentView.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);		
		super.onCreate(savedInstanceState);				
		this.loaderManager = getLoaderManager();
	}
	
	@Override  
	protected void onLoginCreate() {	
		super.onLoginCreate();
		// Layout and button wiring happen here, not in onCreate.
		setContentView(R.layout.creategame);
		
		// set up contact button
		this.contactsButton = (Button) findViewById(R.id.buttonContacts);
		contactsButton.setOnClickListener(this);
		
		// set up search user button
		this.searchUserButton = (Button) findViewById(R.id.buttonSearchUser);
		searchUserButton.setOnClickListener(this);

		// set up random player button
		this.randomPlayerButton= (Button) findViewById(R.id.buttonRandomPlayer);
		randomPlayerButton.setOnClickListener(this);
		
		// set up play computer button
		this.playComputerButton = (Button) findViewById(R.id.buttonPlayComputer);
		playComputerButton.setOnClickListener(this);
	}

	@Override
	public void onResume() {
		super.onResume();

		setHeadings("Invite your opponent");
		
		// register for user search response
		this.receiver = new SearchUserReceiver();
		// Only broadcasts with this package-prefixed action reach SearchUserReceiver.
		this.filter = new IntentFilter(getPackageName() + ".USER_SEARCH_RESULT");
		// Registered in onResume and unregistered in onPause, so search results that arrive while
		// the screen is paused are not delivered.
		LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);
	                
        // will set the button enabled or not when query returns
    	setProgressBarIndeterminateVisibility(true);
	    // The play-computer button stays disabled with "checking" text until loader 2 reports in
	    // onLoadFinished.
	    playComputerButton.setText(R.string.messageCheckingGamesWithComputer);
	    playComputerButton.setEnabled(false);
		// restartLoader rather than initLoader, so the stored computer game is checked again on
		// every resume.
		loaderManager.restartLoader(2, null, this);
	}

	@Override
	public void onPause() {
		super.onPause();
		
		// unregister for user search
    	LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);

	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		
		//remove unneeded menu items
		menu.removeItem(R.id.itemRefresh);
		menu.removeItem(R.id.itemCreate);
		menu.removeItem(R.id.itemPass);
		menu.removeItem(R.id.itemDraw);
		menu.removeItem(R.id.itemDead);
		menu.removeItem(R.id.itemRefreshGame);
		menu.removeItem(R.id.itemView);
		menu.removeItem(R.id.itemChat);
		menu.removeItem(R.id.itemNext);
		
		// put in the up arrow
		getActionBar().setDisplayHomeAsUpEnabled(true);
		
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The base handler still runs, but this method returns true only for the up arrow.
		super.onOptionsItemSelected(item);
		
		boolean handled = false;
		
		switch (item.getItemId()) {
		
		case android.R.id.home:  
			startActivity(homeIntent);
			finish();
			handled = true;
			break;
		
		}
		
		return handled;
	}
	
	// Method for setting subtitles
	private void setHeadings(String actionString) {
		getActionBar().setSubtitle(actionString);
	}

	public void onClick(View v) {
	
		// Branches compare view identity against the stored button fields.
		if (v == this.contactsButton) {
			
			// A contact's address will be searched as an email.
			searchIsUsername = false;
 		    try {
		    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
		        builder.setMessage(getString(R.string.messageServerPrivacy))
		        .setPositiveButton(getString(R.string.buttonOK), contactPrivacyOnClickListener)
		        .setNegativeButton(getString(R.string.buttonCancel), contactPrivacyOnClickListener)
		        .show();
		    } catch (Exception e) {
		    	// activity not visible
		    }
		        	        
		} else if (v == this.searchUserButton) {
			
			// Opens the search dialog with an empty field; the typed text is sent only when OK is
			// pressed.
			createSearchDialog("");
			
		} if (v == this.randomPlayerButton) {
					
			searchIsUsername = false;
		    try {
		    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
		        builder.setMessage(getString(R.string.messageRandomPlayer))
		        .setNegativeButton("Cancel", randomPlayerOnClickListener)
		        .setPositiveButton("OK", randomPlayerOnClickListener)
		        .show();
		    } catch (Exception e) {
		    	// activity not visible
		    }
		    	        
		} else if (v == this.playComputerButton) {
			
			searchIsUsername = false;
			String playComputerMessage;
			// activeComputerGame comes from loader 2; when it is true, the user is warned that the
			// existing computer game will be overwritten.
			if (activeComputerGame) {
				playComputerMessage = getString(R.string.messageOverwritePlayComputer);
			} else {
				playComputerMessage = getString(R.string.messagePlayComputer);
			}
		    try {
		    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
		        builder.setMessage(playComputerMessage)
		        .setNegativeButton("Cancel", playComputerOnClickListener)
		        .setPositiveButton("OK", playComputerOnClickListener)
		        .show();
		    } catch (Exception e) {
		    	// activity not visible
		    }
		}

	}

	
	private void createSearchDialog(String startText) {
		
		// A new dialog starts out searching by nickname; the radio group changes this through the
		// listener below.
		searchIsUsername = true;
    	AlertDialog.Builder builder = new AlertDialog.Builder(CreateGameActivity.this);

        LayoutInflater factory = LayoutInflater.from(CreateGameActivity.this);

        final View searchView = factory.inflate(R.layout.searchuser,
              null);
        
        builder.setTitle(getString(R.string.titleActivePlayerSearch))
               .setView(searchView);
              
       final EditText emailAddress = (EditText) searchView.findViewById(R.id.searchEmail);
       // Published to the field so searchOnClickListener reads this dialog's text.
       searchUser = emailAddress;
       emailAddress.setText(startText);
              
        RadioGroup searchFor = (RadioGroup) searchView.findViewById(R.id.radioGroup1);
        searchFor.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			                		
            	@Override
				public void onCheckedChanged(RadioGroup group, int checkedId) {
            	// checkedId is the RadioButton selected
					if (checkedId == R.id.radioUser) {												
						// Nickname search uses plain text input.
						emailAddress.setHint(R.string.labelNickname);
						emailAddress.setInputType(InputType.TYPE_CLASS_TEXT);
						searchIsUsername = true;
					} else if (checkedId == R.id.radioEmail) {
						emailAddress.setHint(R.string.labelEmail);
						// Email search switches the keyboard to email input and marks the search
						// as email.
						emailAddress.setInputType(
							InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
						searchIsUsername = false;
					}
				}
       		});
       
		builder.setNegativeButton("Cancel", searchOnClickListener);
		builder.setPositiveButton("OK", searchOnClickListener);
		AlertDialog searchUserDialog = builder.create();
		// check that activity is active
		if (!isFinishing()) {
			searchUserDialog.show();
		}
	}
	
	private void pickContact() {
		boolean isIntentSafe = false;
		// Checks that at least one app can handle the pick intent; if none can, a toast is shown
		// instead of launching.
		activities = packageManager.queryIntentActivities(pickContactIntent, 0);
		if (activities.size() > 0) isIntentSafe = true;
		
		if (isIntentSafe) {
			startActivityForResult(pickContactIntent, PICK_CONTACT_REQUEST);
		} else {
			Toast.makeText(getApplication(), 
					getString(R.string.messageNoContactsApp), Toast.LENGTH_LONG).show();
		}
	}
	
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	    // Check which request we're responding to
	    if (requestCode == PICK_CONTACT_REQUEST) {
	        // Make sure the request was successful
	        if (resultCode == RESULT_OK) {
	       		// Get the Uri that points to the selected contact

	            contactUri = data.getData();
	            // initialize the loader to access the contact Uri
            	loaderManager.restartLoader(1, null, this);
	        }
	    }
	    
	    // After the email app returns, invitedUser is registered on the server in the background,
	    // and loader 1 is dropped so a redelivered cursor cannot start another search.
	    if (requestCode == SEND_EMAIL_REQUEST) {
	    	// start asyncTask to register user
	    	new PendingRegisterAction().execute(new String[]{invitedUser});
	    	loaderManager.destroyLoader(1);
	    }
	}

	// called to check whether a user exists before the actual invitation
	private void postSearchUser(String user) {
		
		// if sending invite to yourself, warn and return
		String userEmail = userFunctions.getUser(this).get("email");
	    // Exact string match against the logged-in user's email; if it matches, nothing is sent
	    // and the buttons are re-enabled.
	    if (userEmail.equals(user)) {
			Toast.makeText(getApplication(), 
					getString(R.string.messageSameUser), Toast.LENGTH_SHORT).show();
			setHeadings("Invite your opponent");
			contactsButton.setEnabled(true);
			searchUserButton.setEnabled(true);
	    	return;
	    }


	    setHeadings("Searching for " + user + "...");
		// All four buttons stay disabled until onReceiveResult runs for this request.
		contactsButton.setEnabled(false);
		searchUserButton.setEnabled(false);
		randomPlayerButton.setEnabled(false);
		playComputerButton.setEnabled(false);

		// invoke the service to post the user search 
		Intent postIntent = new Intent(this, SequenceApplication.postServiceClass);
		// The service message is a command name followed by its arguments: the user to find and
		// whether it is a nickname.
		postIntent.putExtra("proposed_messages", (Serializable) new Object[]{
			"SearchUser", user, searchIsUsername});
		// The service reports completion through postResultReceiver, which leads to
		// onReceiveResult and re-enables the buttons.
		postIntent.putExtra("receiver", postResultReceiver);
		setProgressBarIndeterminateVisibility(true);
		try {
			startService(postIntent);
		} catch (Exception e) {
			// unable to start service - this is okay						
		}

	}
	
    // subsequent action to invite user to a game
	private void postInviteUser() {
			
		setHeadings("Inviting " + invitedUser + "...");
		contactsButton.setEnabled(false);
		searchUserButton.setEnabled(false);
		randomPlayerButton.setEnabled(false);
		playComputerButton.setEnabled(false);
		// The base class sends the invite for foundUser; the buttons are disabled first so no
		// second request can start.
		super.postInviteUser(foundUser, false);		

	}
	
	private void postRandomPlayer() {
		
		setHeadings("Inviting random player...");
		contactsButton.setEnabled(false);
		searchUserButton.setEnabled(false);
		randomPlayerButton.setEnabled(false);
		playComputerButton.setEnabled(false);

		// Each boolean preference becomes "1" or "0"; with both defaults (true, false) the array
		// is {"2","1","0","Auto","1","0"}.
		boolean scorePhase1 = prefs.getBoolean("scorePhase1Preference", true);
		String scorePhase1Str = "0";
		if (scorePhase1) scorePhase1Str = "1";
		boolean multipleHands = prefs.getBoolean("multipleHandPreference", false);
		String multipleHandsStr = "0";
		if (multipleHands) multipleHandsStr = "1";

		gameParameters = new Object[]{"2", "1", "0", "Auto", scorePhase1Str, multipleHandsStr};
		
		// invoke the service to post the random player request
		Intent postIntent = new Intent(this, SequenceApplication.postServiceClass);
		postIntent.putExtra("proposed_messages", (Serializable) new Object[] {
				"RandomPlayerGetPhoto", new GameRequest(gameParameters), 2});
		postIntent.putExtra("receiver", postResultReceiver);
		setProgressBarIndeterminateVisibility(true);
		try {
			startService(postIntent);
		} catch (Exception e) {
			// unable to start service - this is okay						
		}
	}
	
	@Override
    protected void postPlayComputer() {
		
		// The base class starts the computer game; this override only disables the buttons and
		// tells the user.
		super.postPlayComputer();
		
		setHeadings("Inviting the COMPUTER...");
		contactsButton.setEnabled(false);
		searchUserButton.setEnabled(false);
		randomPlayerButton.setEnabled(false);
		playComputerButton.setEnabled(false);
		
	    try {
		    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
		        builder.setMessage(getString(R.string.messageComputerGameStarting))
		        .setPositiveButton("OK", computerGameStartingOnClickListener)
		        .show();
		    } catch (Exception e) {
		    	// activity not visible
		    }

	}

	
	private void handleUserSearchResult(
			String requiredUser, int foundUser, boolean searchIsUsername) {
			
		// -1 means the server found nobody, and what happens next depends on how the search was
		// made.
		if (foundUser == -1) {
			if (!searchIsUsername) {
					// search by email failed - query to invite a non-user
		    	invitedUser = requiredUser;
		    	this.foundUser = foundUser;
		    	try {
		    		AlertDialog.Builder inviteDialog = new AlertDialog.Builder(this)
		    			.setMessage(getString(R.string.messageEmailNotFound))
		    			.setPositiveButton(getString(R.string.buttonOK), emailInviteOnClickListener) 
		    			.setNegativeButton(getString(R.string.buttonCancel), emailInviteOnClickListener);
		    		inviteDialog.show();
		    	} catch (Exception e) {
		    		// activity not visible
		    	}		    			
	    	} else {
	    			// search by user failed - display message, then open search dialog again
	    		Toast.makeText(getApplication(), 
	   		    		getString(R.string.messageUserNotFound), Toast.LENGTH_LONG).show();
	    		// A nickname that was not found brings the search dialog back with the typed text
	    		// filled in.
	    		createSearchDialog(requiredUser);
		    }
		} else {
		    // User found on server
		    invitedUser = requiredUser;
		    try {
				// Stored before the dialog so serverInviteOnClickListener can invite this id.
				this.foundUser = foundUser;					    
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
			    builder.setMessage(getString(R.string.messageUserFound))
			        .setPositiveButton(getString(R.string.buttonOK), serverInviteOnClickListener)
			    	.setNegativeButton(getString(R.string.buttonCancel), serverInviteOnClickListener)
			    	.show();
		    } catch (Exception e) {
		    	// activity not visible
		    }
		}
			
		// Runs on every branch, undoing the "Searching for" heading set in postSearchUser.
		setHeadings("Invite your opponent");

	}	
	
	// loader callbacks
	
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
    	    	
    	CursorLoader loader = null;
    	
    	// Loader 1 reads the email address from the picked contact's Uri.
    	if (id == 1) {
    		String[] projection = { ContactsContract.CommonDataKinds.Email.DATA };
			loader = new CursorLoader(this, contactUri, projection, null, null, null);
		} else if (id == 2) {
			Uri baseUri = ComputerGameProvider.CONTENT_URI;
			// Loader 2 reads only the row with _id 1 from the computer-game provider.
			String selection = "_id = 1";
			loader = new CursorLoader(this, baseUri, COMPUTER_GAME_PROJECTION, selection, null, null);
		}
		// Any other id gives null.
		return loader;
	}

     public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
    	 if (loader.getId() == 1) {
    		cursor.moveToFirst();
    		int columnIndex = 
    			cursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA);
    		// Takes the email from the first row and searches the server for it as an email, since
    		// the contact button set searchIsUsername to false.
    		String contactEmail = cursor.getString(columnIndex);
    		postSearchUser(contactEmail);
    		// Read once: a redelivered cursor must not search and invite again.
    		loaderManager.destroyLoader(1);
    	 } else if (loader.getId() == 2) {
    		// Loader 2's result ends the "checking" state started in onResume.
    		setProgressBarIndeterminateVisibility(false);
 			playComputerButton.setText(R.string.buttonPlayComputer);
 			playComputerButton.setEnabled(true);
    		 if (cursor.moveToFirst()) {
    			int columnIndex = cursor.getColumnIndex("game_blob");
 	 			byte[] dbObject = cursor.getBlob(columnIndex);
 	 			// The blob holds a serialized game, and its status decides the overwrite warning.
 	 			SequenceGame game = (SequenceGame) BlobHelper.getBlob(dbObject);
 	 			try {
 	 				// Only an ACTIVE game counts; any other status, or an exception while reading
 	 				// it, clears the flag.
 	 				if (GameStatus.ACTIVE.equals(game.getGameStatus())) {
 	 					activeComputerGame = true;
 	 				} else {
 	 					activeComputerGame = false;
 	 				}
 	 			} catch (Exception e) {
 	 				activeComputerGame = false;
 	 			}
 	 				    			
    		 } else {
    			 // No stored row means there is no game to overwrite.
    			 activeComputerGame = false;
    		 }			
     	}
    }

    /**
     * Neither loader's cursor is kept in a field, so a reset needs no cleanup.
     */
    public void onLoaderReset(Loader<Cursor> loader) {
    	
    	if (loader.getId() == 1) {
    			
    	} else if (loader.getId() == 2) {
    		
    	}
    }
    
    
	/**
	 * Called when the posting service finishes any request; after the base handling, it restores
	 * the heading, hides progress and re-enables all four buttons.
	 */
	public void onReceiveResult(int resultCode, Bundle resultData) {    		    	
 		super.onReceiveResult(resultCode, resultData);
  		setProgressBarIndeterminateVisibility(false);		
    	setHeadings("Invite your opponent");
		
		contactsButton.setEnabled(true);
		searchUserButton.setEnabled(true);
		randomPlayerButton.setEnabled(true);
		playComputerButton.setEnabled(true);
	}
    
    
/**
 * Registers the email invitee as a temporary user off the main thread, then invites the returned
 * uid on the main thread.
 */
class PendingRegisterAction extends AsyncTask<String, Integer, JSONObject> {
		
		UserFunctions userFunction = new UserFunctions();
		
		@Override
		protected JSONObject doInBackground(String... postData) {

			// register the user with the server
			UserFunctions userFunction = new UserFunctions();		
			// postData[0] is invitedUser, passed in by onActivityResult.
			return userFunction.registerTemporaryUser(getApplicationContext(), postData[0]);
		}
	      
		protected void onProgressUpdate(Integer... progress) {
			super.onProgressUpdate(progress);
		}
		  	    
		protected void onPostExecute(JSONObject json) {
	    	
			try {
				// getString throws JSONException when the key is missing; that is caught below and
				// nothing more happens.
				if (json.getString(KEY_SUCCESS) != null) {
					// user registered - send invite to uid
					String res = json.getString(KEY_SUCCESS);
					// A success value of "1" means the user was registered, for example
					// {"success":"1","uid":"42"} sets foundUser to 42 and sends the invite; any
					// other value shows the server's error message.
					if(Integer.parseInt(res) == 1) {
						foundUser = Integer.parseInt(json.getString(KEY_UID));
						postInviteUser();
						Toast.makeText(getApplication(), 
								getString(R.string.messagePendingRegistration), Toast.LENGTH_LONG).show();
					} else {
						Toast.makeText(getApplication(), 
								"Invite failed. " + json.getString(KEY_ERROR_MSG), Toast.LENGTH_LONG).show();					
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}	
		}
	}

/**
 * Unpacks a search result broadcast and hands it to the activity, using -1 (not found) and true
 * (nickname) when an extra is absent.
 */
class SearchUserReceiver extends BroadcastReceiver {

   @Override
    public void onReceive(Context context, Intent intent) {

	   String requiredUser = intent.getStringExtra("requiredUser");
	   int foundUser = intent.getIntExtra("foundUser", -1);
	   boolean searchIsUsername = intent.getBooleanExtra("searchIsUsername", true);
	   
	   thisActivity.handleUserSearchResult(requiredUser, foundUser, searchIsUsername);
   }
}
}

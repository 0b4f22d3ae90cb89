/*
 * Shows and runs the chat screen for one game. It reads the game id, the partner id and whether
 * chat is on from the launching intent, and it shows the pager, counter, input and send button
 * only while chat is on. The switch turns chat on or off, writes that choice through the content
 * provider and posts it to the server. The send button checks the text (1 to 140 characters) and
 * posts a "NewChat" message. While chat is on, a handler task asks for "ChatUpdate" every 15
 * seconds; leaving the screen, a network drop or a low battery pauses it. The refresh item is
 * disabled on any menu tap and enabled again when a result or send-complete broadcast arrives.
 */
package com.belrera.android;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import java.io.Serializable;
import java.util.Locale;

public class ChatActivity extends SequenceBaseActivity implements
		ChatFragment.OnFragmentInteractionListener,
		TextWatcher {
	
	/**
	 * Comes from the intent extras and falls back to 0 when absent; it feeds the title, every
	 * posted message, the provider Uri and the chat fragment.
	 */
	private int gameId = 0;
	private String chatToSend=null;
	/**
	 * An empty string means the last send attempt passed validateForm; any other value is the
	 * error text shown to the user.
	 */
	private String lastFormError = "";
	
	protected ActionBar actionBar;
	
	/**
	 * The database and send-complete receivers are local broadcasts, registered in onResume and
	 * unregistered in onPause, so they only act while the screen is in front.
	 */
	protected DatabaseActivityReceiver dbReceiver;	
	protected IntentFilter dbFilter;
	
	protected IntentFilter filter;
	
	SectionsPagerAdapter mSectionsPagerAdapter;
	
	ViewPager mViewPager;	
		
	Intent postIntent;
		
	protected AlertDialog alertDialog;
	
	protected SendCompleteReceiver sendCompleteReceiver;
	protected IntentFilter sendCompleteFilter;
	
	/**
	 * The network and battery receivers are system broadcasts. They are registered in
	 * registerAlarms rather than onResume, and both only start or stop timerTask.
	 */
	protected BroadcastReceiver networkReceiver;
	protected IntentFilter networkFilter;
	
	protected BroadcastReceiver batteryReceiver;
	protected IntentFilter batteryFilter;
	
	private TextView textCount;
	private EditText editText;
	private ImageView sendButton;
	private TextView chatErrorMsg;
	private Switch chatToggle;
	
	private final String TAG = ChatActivity.class.getSimpleName();
	
	private int withId = 0;
	
	/**
	 * Gates both the polling in timerTask and the visibility of the refresh menu item; only
	 * setChatInterfaceOn and setChatInterfaceOff change it after the intent is read.
	 */
	private boolean chatEnabled = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		gameId = intent.getIntExtra(ChatData.C_GAME_ID, 0);
		withId = intent.getIntExtra("with_id", 0);
		chatEnabled = intent.getBooleanExtra("chat_enabled", false);
		setContentView(R.layout.chatlist);

		actionBar = getActionBar();
		actionBar.setTitle("Talk about game "+gameId);
		
		dbReceiver = new DatabaseActivityReceiver();
		// Listen for database updates
		dbFilter = new IntentFilter(getPackageName() + ".DATABASE_UPDATE");		
		
		sendCompleteReceiver = new SendCompleteReceiver();
		sendCompleteFilter = new IntentFilter(getPackageName() + ".SEND_COMPLETE");

		// Filter for the game refresh alarm
		filter = new IntentFilter(getPackageName() + ".ACTION_REFRESH_GAME_ALARM");
		
		// Listen for network changes
		networkReceiver = new NetworkReceiver();
		networkFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
		
		// Listen for low and okay battery broadcasts
		batteryReceiver = new BatteryReceiver();
		batteryFilter = new IntentFilter(Intent.ACTION_BATTERY_LOW);
		batteryFilter.addAction(Intent.ACTION_BATTERY_OKAY);		
		
		// Must be built after gameId and withId are read, because getItem passes them to the chat
		// fragment.
		mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());

		// Set up the ViewPager with the sections adapter.
		mViewPager = (ViewPager) findViewById(R.id.pager);
		mViewPager.setAdapter(mSectionsPagerAdapter);
		
		chatToggle = (Switch) findViewById(R.id.toggleChat);
		chatToggle.setOnCheckedChangeListener(chatToggleOnCheckedChangedListener);
		
		textCount = (TextView) findViewById(R.id.textCount);
		editText = (EditText) findViewById(R.id.editText);
		chatErrorMsg = (TextView) findViewById(R.id.chat_error);
		sendButton = (ImageView) findViewById(R.id.imageSend);		
		
		// The starting count matches the 140-character limit enforced by afterTextChanged and
		// validateForm.
		textCount.setText("140");
		textCount.setTextColor(Color.GREEN);
		
		editText.addTextChangedListener(this);
		sendButton.setOnClickListener(sendMessageOnClickListener);
		
		// Keeps the keyboard closed when the screen opens, even though the input may be shown.
		this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		
		// Hide the chat interface unless it is enabled
		mViewPager.setVisibility(View.GONE);
		// Everything starts hidden; onResume then shows or hides it again according to
		// chatEnabled.
		textCount.setVisibility(View.GONE);
		editText.setVisibility(View.GONE);
		chatErrorMsg.setVisibility(View.GONE);
		sendButton.setVisibility(View.GONE);
	}
	
	private View.OnClickListener sendMessageOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {			
			chatToSend = editText.getText().toString();
			chatErrorMsg.setText("");
			lastFormError = validateForm(chatToSend);
			
			// Sending only goes ahead when validation returned no error text.
			if(lastFormError.equals("")) {
				chatErrorMsg.setText("Sending...");
				
				// Stays disabled until onReceiveResult runs, so the same message cannot be posted
				// twice while the first is in flight.
				sendButton.setEnabled(false);
								
				Intent postIntent = new Intent(ChatActivity.this, SequenceApplication.postServiceClass);
				// The message is an array of type tag, game id and text. postResultReceiver is
				// passed along so that the service's reply reaches onReceiveResult.
				postIntent.putExtra("proposed_messages", 
						(Serializable) new Object[]{
						"NewChat", 
						gameId,
						chatToSend
						});
				postIntent.putExtra("receiver", postResultReceiver);
				try {
					startService(postIntent);
				} catch(Exception e) {
					// Ignore failures to start the service
				}								
				// Cleared as soon as the service is asked, not after the server answers; clearing
				// also fires afterTextChanged, which resets the counter to 140.
				editText.setText("");
				chatToSend = "";
								
				InputMethodManager imm = (InputMethodManager)getSystemService(ChatActivity.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
				
			} else {
				chatErrorMsg.setText(lastFormError);
			}
		}
	};

	private CompoundButton.OnCheckedChangeListener chatToggleOnCheckedChangedListener = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			// Switching on shows the interface and stores status 1; switching off hides it, stops
			// polling and stores 0.
			if(isChecked) {
				setChatInterfaceOn();
				setChatStatus(1);
			} else {
				setChatInterfaceOff();
				setChatStatus(0);				
			}
		}
	};	
		
	public void onResume() {
		super.onResume();
		
		// Update the subtitle on the actionbar
		actionBar.setSubtitle(userName);
		
		chatErrorMsg.setText("");
		
		// Register listeners that update the action bar after send queries
	    LocalBroadcastManager.getInstance(this).registerReceiver(sendCompleteReceiver, sendCompleteFilter);
		
	    // Register listeners that update on DB changes
	    LocalBroadcastManager.getInstance(this).registerReceiver(dbReceiver, dbFilter);
	    
	    // setChecked runs the toggle listener only when the switch changes state, so on a state
	    // change the chat status is also written back through setChatStatus.
	    if(chatEnabled) {
			chatToggle.setChecked(true);
			setChatInterfaceOn();
		} else {
			// If chat not enabled, hide the input
			chatToggle.setChecked(false);
			setChatInterfaceOff();
		}
		
	}
	
	protected void onPause() {
		super.onPause();
		LocalBroadcastManager.getInstance(this).unregisterReceiver(dbReceiver);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(sendCompleteReceiver);
		// Stops the polling loop while the screen is away; onResume starts it again through
		// setChatInterfaceOn if chat is enabled and a network is up.
		mHandler.removeCallbacks(timerTask); // Turn off while not looking
		if (alertDialog != null && alertDialog.isShowing()) alertDialog.dismiss();
	}	
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Replacing the stored intent means later getIntent calls see the new game. The new
		// chatEnabled value reaches the UI in onResume, which follows onNewIntent.
		setIntent(intent);
		
		// Reset the game id
		gameId = intent.getIntExtra(ChatData.C_GAME_ID, 0);
		withId = intent.getIntExtra("with_id", 0);
		chatEnabled = intent.getBooleanExtra("chat_enabled", false);
		actionBar.setTitle("Talk about game "+gameId);
		// A new adapter makes the chat fragment anew for this game.
		mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());
		mViewPager.setAdapter(mSectionsPagerAdapter);
	}	
	
	/**
	 * Each receiver only starts or stops timerTask, so these registrations decide whether network
	 * and battery changes pause polling.
	 */
	protected void registerAlarms() {
		// Register to get changes in network connectivity
			registerReceiver(networkReceiver, networkFilter, null, null);
			// Register to get low battery warnings
			registerReceiver(batteryReceiver, batteryFilter);
	}
	
	protected void unRegisterAlarms() {
		// Each unregister call is wrapped separately because unregisterReceiver throws if that
		// receiver was never registered; one failure must not skip the other.
		SequenceApplication.getInstance().cancelUpdateAlarm(getApplicationContext(), getPackageName() + ".ACTION_REFRESH_GAME_ALARM");
		try {
			unregisterReceiver(networkReceiver);
		} catch(Exception e) {
			// Receiver was not registered
		}
		try {
			unregisterReceiver(batteryReceiver);
		} catch(Exception e) {
			// Receiver was not registered
		}
	}	
	
	@Override
	   public boolean onCreateOptionsMenu(Menu menu) {
	       super.onCreateOptionsMenu(menu);
	       // The items removed here come from the parent's menu; this screen keeps refresh and the
	       // home button.
	       menu.removeItem(R.id.itemPass); // remove pass option
	       menu.removeItem(R.id.itemDraw); // remove draw option
	       menu.removeItem(R.id.itemDead); // remove death option
	       menu.removeItem(R.id.itemRefreshGame); // remove refresh game option
	       menu.removeItem(R.id.itemView); // remove view
	       menu.removeItem(R.id.itemChat); // remove chat list option
	       menu.removeItem(R.id.itemNext); // remove; this would make no sense
	       // Stored so the refresh item can be disabled and enabled later by the menu handler, the
	       // result callback and both local receivers.
	       optionsMenu = menu;
	       // Set the go upwards button
		   getActionBar().setDisplayHomeAsUpEnabled(true);
	       return true;
	   }
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		// Refresh only appears while chat is on; invalidateOptionsMenu in the on and off methods
		// makes this run again.
		if(chatEnabled) {
			menu.findItem(R.id.itemRefresh).setVisible(true);
		} else {
			menu.findItem(R.id.itemRefresh).setVisible(false);
		}
		return true;
	}		
		
	@Override
   	public boolean onOptionsItemSelected(MenuItem item) {	
       	// As soon as we register a tap, disable options menu item to prevent 
       	// a possible double tap.  Subsequent activities should re-enable 
       	// it upon completion
		optionsMenu.findItem(R.id.itemRefresh).setEnabled(false);       		       	
       	
       	// By this point refresh has been disabled for any tapped item, not just refresh itself. A
       	// refresh tap posts a "ChatUpdate" request for this game only.
       	if(item.getItemId() == R.id.itemRefresh) {
       		Intent postIntent = new Intent(this, SequenceApplication.postServiceClass);
       		postIntent.putExtra("proposed_messages", 
       				(Serializable) new Object[]{
       				"ChatUpdate", 
       				gameId,});
       		postIntent.putExtra("receiver", postResultReceiver);
       		try {
       			startService(postIntent);
       		} catch(Exception e) {
       			// Ignore failures to start the service
       		}	
        } else {
       		// Home starts homeIntent and finishes this screen; super.onOptionsItemSelected still
       		// runs afterwards for every non-refresh item, and the method returns true in all
       		// cases.
       		switch (item.getItemId()) {
       		case android.R.id.home:
       			// Return to the home activity
       			startActivity(homeIntent);
       			finish();
       			break;
           	}
          
       		super.onOptionsItemSelected(item);
		}
		return true;
	}
		
	@Override
	public void onReceiveResult(int resultCode, Bundle resultData) {
		super.onReceiveResult(resultCode, resultData);
		// Re-enable the refresh item and the send button
		optionsMenu.findItem(R.id.itemRefresh).setEnabled(true);
		// Enabled again for every result code, so a failed post also frees the button.
		sendButton.setEnabled(true);
	}
	
	public void onFragmentInteraction(String id) {
		// The fragment reports a pull-down through this callback, and the flag set here is kept by
		// the parent class.
		usedPullDownToRefresh = true;
	}	
	
	/**
	 * Any database update broadcast disables refresh; SendCompleteReceiver or onReceiveResult
	 * later enables it again.
	 */
	class DatabaseActivityReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent incomingIntent) {
			// Turn off the refresh menu item to prevent double posting
			optionsMenu.findItem(R.id.itemRefresh).setEnabled(false);
		}
	}	
	
	@Override
	public void afterTextChanged(Editable s) {
		// Remaining characters out of 140. For example, 100 typed gives 40 in green, 135 gives 5
		// in yellow and 145 gives -5 in red, because the red check runs last.
		int chars = 140-s.length();
		textCount.setText(Integer.toString(chars));
		textCount.setTextColor(Color.GREEN);
		chatErrorMsg.setText("");
		if(chars < 10) {textCount.setTextColor(Color.YELLOW);}
		if(chars < 0) {textCount.setTextColor(Color.RED);}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
		
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before,
			int count) {
		
	}
	
	/**
	 * Returns "" when the text is valid. An empty string gives the blank error, 141 characters
	 * gives the long error, and exactly 140 passes.
	 */
	protected String validateForm(String textToValidate) {
		String errorMsg = "";
     
        if(textToValidate.equals("")) {
        	errorMsg = getString(R.string.errorBlankChat);
        } else if(textToValidate.length()>140) {
        	errorMsg = getString(R.string.errorLongChat);
        }        
        return errorMsg;
	}		
	
    /**
     * Runs whenever a send completes; the catch covers a null optionsMenu when the menu has not
     * been built.
     */
    class SendCompleteReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent recdIntent) {
			try {
				optionsMenu.findItem(R.id.itemRefresh).setEnabled(true);
			} catch(Exception e) {
				// If the activity has moved on, optionsMenu
				// may be null, which will throw an exception
			}
				
		}
	}
    
    private class NetworkReceiver extends BroadcastReceiver {
    	
    	private SequenceApplication sequence;
    	
        @Override
        public void onReceive(Context context, Intent intent) {
        	sequence = SequenceApplication.getInstance();
        	// When the extra is missing it defaults to false, so the broadcast is treated as
        	// connected and polling is posted.
        	boolean isNetworkDown = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY,
                    false);
            // Stop polling while the network is down, resume otherwise
        	if (isNetworkDown) {
        		mHandler.removeCallbacks(timerTask);
        	} else {
        		mHandler.post(timerTask);
        	}	
        }
   }  
    
   public class BatteryReceiver extends BroadcastReceiver { 
	   public void onReceive(Context context, Intent intent) {
	       // A low battery stops polling. An okay battery restarts it only if a network is
	       // connected or connecting, the same check setChatInterfaceOn makes.
	       if (intent.getAction().equals(Intent.ACTION_BATTERY_LOW)) {
	    	   mHandler.removeCallbacks(timerTask); //stop
	       } else if (intent.getAction().equals(Intent.ACTION_BATTERY_OKAY)) {
	    	       ConnectivityManager cm =
	    	               (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
	    	       NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
	    	       boolean isConnected = (activeNetwork != null) && 
	    	           	      (activeNetwork.isConnectedOrConnecting());
	    	       if(isConnected) {
	    	    	   mHandler.post(timerTask); // restart timerTask
	    	       } 
	       } 
       }
   }  
   
   protected Handler mHandler = new Handler();
   /**
    * Each run posts "ChatUpdate" only while chat is enabled, but it always schedules itself again;
    * only removeCallbacks ends the loop.
    */
   protected Runnable timerTask = new Runnable() {
       public void run() {
    	   if(chatEnabled) {
				Intent postIntent = new Intent(getApplicationContext(), SequenceApplication.postServiceClass);
				postIntent.putExtra("receiver", postResultReceiver);			
				postIntent.putExtra("proposed_messages", 
						(Serializable) new Object[]{
		    				"ChatUpdate", 
		    				gameId,
		    				});
				try {
					getApplicationContext().startService(postIntent);
				} catch(Exception e) {
					// Ignore failures to start the service
				}		
	    	}
	    	// 15000 ms gives one update request every 15 seconds while the loop is alive.
	    	mHandler.postDelayed(timerTask,15000);
       }
   };	
   
   protected void setChatInterfaceOn() {
	   chatEnabled = true;
	   mViewPager.setVisibility(View.VISIBLE);
	   textCount.setVisibility(View.VISIBLE);
	   editText.setVisibility(View.VISIBLE);
	   chatErrorMsg.setVisibility(View.VISIBLE);
	   sendButton.setVisibility(View.VISIBLE);
	   invalidateOptionsMenu(); // show refresh
	   // Polling starts at once only when a network is up; otherwise NetworkReceiver starts it
	   // when connectivity returns.
	   ConnectivityManager connectivity = (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);
	   NetworkInfo activeNetwork = connectivity.getActiveNetworkInfo();
	   boolean isConnected = activeNetwork != null &&
	                         activeNetwork.isConnectedOrConnecting();
	   if(isConnected) {
		   mHandler.post(timerTask);
	   }
   }
   
   protected void setChatInterfaceOff() {
	   chatEnabled = false;
	   mViewPager.setVisibility(View.GONE);
	   textCount.setVisibility(View.GONE);
	   editText.setVisibility(View.GONE);
	   chatErrorMsg.setVisibility(View.GONE);
	   sendButton.setVisibility(View.GONE);
	   invalidateOptionsMenu(); // hide the refresh
	   // Removes every pending run of timerTask, so polling stops until something posts it again.
	   mHandler.removeCallbacks(timerTask);
   }
	
   private void setChatStatus(int chatStatus) {
	   	// Update the db...
		ContentValues values = new ContentValues();
		
		// Stores 1 or 0 in the chat column of the game row; for game 42 the Uri is CONTENT_URI
		// followed by "/42".
		values.put("chat", chatStatus);

		// Get the game with the proper gameId
		Uri updateUri = Uri.parse(StatusProvider.CONTENT_URI +
				"/" + gameId);

		getContentResolver().update(updateUri, values, null, null);
		
		// Update the server:
		Intent postIntent = new Intent(this, SequenceApplication.postServiceClass);
		// Unlike sending and refresh, this post passes no result receiver, so it does not
		// re-enable the send button or the refresh item.
		postIntent.putExtra("proposed_messages", 
				(Serializable) new Object[]{
	    				"ChatPreference", 
	    				gameId,
	    				chatStatus
	    				});
		
		try {
			startService(postIntent);
		} catch(Exception e) {
			// Ignore failures to start the service
		}	   
   }   
   
   public class SectionsPagerAdapter extends FragmentStatePagerAdapter {

	    public SectionsPagerAdapter(FragmentManager fm) {
	        super(fm);
	    }

	    @Override
	    public Fragment getItem(int position) {
	    	Fragment fragment = null;
	        // getCount returns 1, so only position 0 is asked for; any other position would give
	        // null.
	        switch (position) {
	            case 0:
	            	fragment = ChatFragment.newInstance("chat", gameId, withId);
	            	break;
	        }
	        return fragment;
	    }

	    @Override
	    public int getCount() {
	        // Show 1 total pages.
	        return 1;
	    }

	    @Override
	    public CharSequence getPageTitle(int position) {
	        // The title is upper-cased with the device's default locale.
	        Locale l = Locale.getDefault();
	        switch (position) {
	            case 0:
	                return getString(R.string.titleChat).toUpperCase(l);
	        }
	        return null;
	    }
	}

}

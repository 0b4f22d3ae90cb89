/*
 * Shows a ranked list of players from TopTenProvider and, separately, the current user's own row,
 * each fed by its own CursorLoader. Loader 0 selects every row except _id -1 into the adapter, and
 * loader 1 selects only the _id -1 row into the three header text views. Tapping a listed player
 * either explains the user's own standing or offers to invite that player through HomeActivity,
 * and a pull-to-refresh is passed to the host activity as "refreshGames". While resumed, two local
 * broadcast receivers drive the progress bars and restart both loaders when a send completes. The
 * host has to be a HomeActivity that implements OnFragmentInteractionListener, because several
 * handlers cast getActivity() to it.
 */
package com.belrera.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Acts as its own list click listener and as the callbacks for both loaders, which it tells apart
 * by loader id.
 */
public class LeaderboardFragment extends Fragment 
		implements AdapterView.OnItemClickListener, LoaderManager.LoaderCallbacks<Cursor> {
	private static final String TAG = "LeaderboardFragment";
    /**
     * Host activity as set in onAttach; cleared in onDetach so the refresh listener skips the call
     * once detached.
     */
    private OnFragmentInteractionListener mListener;

    private SwipeRefreshLayout swipeContainer;
    private AbsListView mListView;
    private TextView myName;
    private TextView myPlayed;
    private TextView myRating;
    protected TopTenAdapter adapter;
    protected ProgressBar progressBar;
    protected ProgressBar smallProgressBar;
    protected TextView sync;
    /**
     * Holds the adapter's cursor after a click or long click has moved it to the touched row.
     */
    protected Cursor cursor;
    LoaderManager loaderManager;
    Loader<Cursor> mLoader;
    
    protected ProgressReceiver progressReceiver;
    protected IntentFilter progressFilter;
    protected SendCompleteReceiver sendCompleteReceiver;
    protected IntentFilter sendCompleteFilter;
    /**
     * Reread from the "soundsPreference" preference on every resume, with false as the default
     * there, so this initial true only matters before the first resume.
     */
    private boolean soundsOn =  true;
    /**
     * Set from the tapped row in onItemClick and read later by the invite dialog's OK handler,
     * which runs after the dialog is closed.
     */
    protected int selectedPlayerId;
    protected String selectedPlayerName;
    protected int selectedPlayerRating;

    public static LeaderboardFragment newInstance() {
        return new LeaderboardFragment();
    }

    /**
     * Creates the adapter with no cursor and starts both loaders before any view exists;
     * onLoadFinished later fills them in. Receivers and filters are built here but registered only
     * between onResume and onPause. Action names carry the package name as a prefix, so senders
     * must use the same prefix, as OldGamesActivity does for PROGRESS_UPDATE.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        adapter = new TopTenAdapter(getActivity(), null);     
        loaderManager = getLoaderManager();
        // Loader 0 feeds the ranked list and loader 1 the user's own row; after both calls mLoader
        // refers to loader 1.
        mLoader = loaderManager.initLoader(0, null, this);
        mLoader = loaderManager.initLoader(1, null, this);
        progressReceiver = new ProgressReceiver();
        progressFilter = new IntentFilter(getActivity().getPackageName() + ".PROGRESS_UPDATE");
        sendCompleteReceiver = new SendCompleteReceiver();
        sendCompleteFilter = new IntentFilter(getActivity().getPackageName() + ".SEND_COMPLETE");
    }


    
    /**
     * Wires the layout: pull-to-refresh, hidden progress indicators, the user's row whose three
     * fields all open the ratings help, and the list with its empty view.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
    	View view = inflater.inflate(R.layout.fragment_leaderboard, container, false);
    	swipeContainer = view.findViewById(R.id.swipeContainer);
        swipeContainer.setOnRefreshListener( new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        // The listener is null after onDetach, so a refresh then does nothing
                        // here; the spinner is stopped again in onLoadFinished.
                        if (mListener != null ) {
                            mListener.onFragmentInteraction("refreshGames");
                        }
                    }
                });
        swipeContainer.setColorSchemeResources(android.R.color.holo_blue_bright, 
                android.R.color.holo_green_light, 
                android.R.color.holo_orange_light, 
                android.R.color.holo_red_light);
        
    	progressBar = view.findViewById(R.id.adprogress_progressBar);
    	// All three progress views start hidden; updateProgress shows them and restart hides them
    	// again.
    	progressBar.setVisibility(View.GONE);
    	smallProgressBar = view.findViewById(R.id.small_progressBar);   
    	smallProgressBar.setVisibility(View.GONE);
    	sync = view.findViewById(R.id.sync);
    	sync.setVisibility(View.GONE);
    	myName = view.findViewById(R.id.textMyPlayer);
    	myPlayed = view.findViewById(R.id.textMyGamesPlayed);
    	myRating = view.findViewById(R.id.textMyRating);
    	myName.setOnClickListener(myRatingOnClickListener);
    	myPlayed.setOnClickListener(myRatingOnClickListener);
    	myRating.setOnClickListener(myRatingOnClickListener);
    	mListView = view.findViewById(android.R.id.list);    	
        // Set the adapter
        mListView.setEmptyView(view.findViewById(android.R.id.empty));
        // The empty view has to be set first, because setEmptyText reads it back from the list and
        // only writes text when it is a TextView.
        setEmptyText(getEmptyMessage());          
        mListView.setAdapter(adapter);
        // Set OnItemClickListener so we can be notified on item clicks
        mListView.setOnItemClickListener(this);

        // A long click moves the cursor to the pressed row
    	mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

    		@Override
    		public boolean onItemLongClick(AdapterView<?> av, View v, int position, long id) {
    			// Returning true consumes the long press, so a normal item click is not also
    			// delivered for it.
    			handleLongClick( position);        
    			return true;
    		}
    	});
        return view;
    }
 
    /**
     * Registers both receivers, rereads the sound preference and restarts both loaders, so the
     * list and the user's row are requeried on every return to the screen. The cast fails for any
     * host other than HomeActivity.
     */
    @Override
	public void onResume() {	
		super.onResume();
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(progressReceiver, progressFilter);
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(sendCompleteReceiver, sendCompleteFilter);		
		soundsOn = ((HomeActivity) getActivity()).prefs.getBoolean("soundsPreference", false);
		restart();
	}

    /**
     * Unregisters the same receiver objects registered in onResume, so broadcasts sent while
     * paused do not reach this fragment.
     */
    @Override
	public void onPause() {
		super.onPause();		
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(progressReceiver);
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(sendCompleteReceiver);
	}

	/**
	 * Reads the activity through getActivity() rather than the passed context; a host that does
	 * not implement the listener gets a ClassCastException naming it.
	 */
	@Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Activity activity = getActivity();
        try {
            mListener = (OnFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    
    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnFragmentInteractionListener {
        public void onFragmentInteraction(String action);
    }

	/**
	 * Moves the adapter cursor to the tapped row and keeps its id, name and rating. If the id as
	 * text equals HomeActivity.userId, the row is the user's own. Position 0 gets the top-rating
	 * message, with a sound when sounds are on. Any other position shows the rating and the
	 * 1-based rank, so position 4 reads as rank 5. Any other player gets an invite dialog whose
	 * buttons go to serverInviteOnClickListener.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	    cursor = adapter.getCursor();
	    cursor.moveToPosition(position);
	    selectedPlayerId = cursor.getInt(cursor.getColumnIndex("_id"));
	    selectedPlayerName = cursor.getString(cursor.getColumnIndex("player_name"));
	    selectedPlayerRating = cursor.getInt(cursor.getColumnIndex("rating"));
	    LayoutInflater adbInflater = LayoutInflater.from(getActivity());
	    View adbView = adbInflater.inflate(R.layout.dialog_text_view, null);
	    TextView messageText = adbView.findViewById(R.id.message_text);
	    // Concatenating with an empty string turns the int id into text so it can be compared with
	    // the String userId.
	    if ((selectedPlayerId + "").equals(((HomeActivity) getActivity()).userId)) {
	       	AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());	       		
    	    if (position == 0)  {
        	    messageText.setText(Html.fromHtml(getString(R.string.messageMyRatingTop)
        			+ getString(R.string.msgNotificationTicker) + "."));
    	    	if (soundsOn) {
    	    	    // Any failure to play the sound is swallowed, so the dialog below is still
    	    	    // shown.
    	    	    try {SequenceApplication.getInstance().playSound(SequenceApplication.getInstance().wildTone, 1.0f, 1.0f, 0, 0, 1);}
    	    	    catch (Exception e) {}
    	    	}
    	    } 
    	    else 
    	    	messageText.setText(Html.fromHtml(getString(R.string.messageMyRatingInfo1) + selectedPlayerRating + ". " +
    	    			getString(R.string.messageMyRatingInfo2) + (position + 1) + "."));
        	builder.setView(adbView).setPositiveButton("OK", null).show();
	    } else {
	       	AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
    	    messageText.setText(getString(R.string.messageInviteTopPlayer) +  selectedPlayerName + " ?");
        	builder.setView(adbView)
	    	.setPositiveButton("OK", serverInviteOnClickListener)
	    	.setNegativeButton("Cancel", serverInviteOnClickListener).show();
	    }	    
	}

    /**
     * OK posts an invite for selectedPlayerId with false as the second argument and shows a toast;
     * Cancel only closes the dialog. Both act on the fields set by the most recent onItemClick.
     */
    private DialogInterface.OnClickListener serverInviteOnClickListener =
	    new DialogInterface.OnClickListener() {
	   	@Override
	   	public void onClick(DialogInterface dialog, int which) {
	   		switch (which) {
	    	case DialogInterface.BUTTON_POSITIVE:
	    		((HomeActivity) getActivity()).postInviteUser(selectedPlayerId, false);
	    		Toast.makeText(getActivity(), "Game started.  Waiting for opponent to accept", Toast.LENGTH_LONG).show();
	    		break;
	    	case DialogInterface.BUTTON_NEGATIVE:
	    		break;
	   		}
	   	}
   	};

	/**
	 * Exceptions, including a failed cast to HomeActivity, are caught and ignored, so such a tap
	 * fails silently.
	 */
	private View.OnClickListener myRatingOnClickListener = new View.OnClickListener() {
		// called when the user taps their own rating row; shows the ratings help
		@Override
		public void onClick(View view) {
			try {
				((HomeActivity) getActivity()).userRequestedHelp = true;
				((HomeActivity) getActivity()).showRatingsHelpDialog();
			} catch (Exception e) {}
	}
};

	
	/**
	 * Depends on mListView, so it cannot run before onCreateView; an empty view that is not a
	 * TextView is left unchanged.
	 */
	public void setEmptyText(CharSequence emptyText) {
        View emptyView = mListView.getEmptyView();

        if (emptyView instanceof TextView) {
            ((TextView) emptyView).setText(emptyText);
        }
    }

	/**
	 * Both loaders read the same six columns with the same ordering; only the selection differs.
	 * Id 0 keeps every row except _id -1, id 1 keeps only that row, and any other id runs with no
	 * selection. Rows sort by rating, then by more games played, then by earlier joined date, so
	 * two players rated 1500 with 40 and 12 games list the 40-game player first.
	 */
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {	
		 Uri baseUri = TopTenProvider.CONTENT_URI;
		    String[] projection = null;
		    String selection = null;
		    projection = new String [] {
  	          "_id",
		      "player_name",
		      "joined_date",
		      "games_played",
		      "rating",
		      "photo_url"
		    };
		    if (id == 0)
		        selection = "_id<>-1";
		    else if (id == 1)
		    	selection = "_id=-1";
		    return new CursorLoader(getActivity(), baseUri, 
		                            projection, selection, null, 
		                            "rating DESC," + 
		                            "games_played DESC,"+
		                            "joined_date ASC");
	}

	/**
	 * Loader 0's cursor replaces the adapter's cursor, while loader 1's cursor only fills the
	 * header texts and is not kept. The end of either load stops the refresh spinner and shows the
	 * list.
	 */
	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {		
		if (loader.getId() == 0) {
	        adapter.swapCursor(data);
		 } else if (loader.getId() == 1)
			populateMyRatingsRow(data);
		swipeContainer.setRefreshing(false);
		mListView.setVisibility(View.VISIBLE);
	}

	/**
	 * Only the adapter drops its cursor; the header texts keep their last values because loader
	 * 1's cursor was never stored.
	 */
	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
	    if (loader.getId() == 0) {
	        adapter.swapCursor(null);
	    }	
	}
	
	/**
	 * Reads the first row by column name. On an empty cursor or a missing column the exception is
	 * swallowed, and the texts keep their old values or are only partly updated.
	 */
	public void populateMyRatingsRow(Cursor cursor) {
		try {
			cursor.moveToFirst();
			int col = cursor.getColumnIndex("player_name");
			myName.setText(cursor.getString(col));
			col = cursor.getColumnIndex("games_played");
			myPlayed.setText(cursor.getString(col));
			col = cursor.getColumnIndex("rating");
			myRating.setText(cursor.getString(col));
		} catch (Exception e) {}	
	}

	/**
	 * Hides the progress indicators and restarts both loaders so they requery the provider; it
	 * runs on resume and whenever a send completes.
	 */
	public void restart() {
		progressBar.setVisibility(View.GONE);
		smallProgressBar.setVisibility(View.GONE);
		sync.setVisibility(View.GONE);
		mLoader = loaderManager.restartLoader(0, null, this);
		mLoader = loaderManager.restartLoader(1, null, this);
	}

    protected void handleLongClick( int position) {
        cursor = adapter.getCursor();
    	cursor.moveToPosition(position); 	
    }	

    class PopupListener implements PopupMenu.OnMenuItemClickListener {
        @Override
            public boolean onMenuItemClick(MenuItem item) {
            return true;
        }
    } 

	/**
	 * Reads "progress" from the broadcast, with 0.0 as the default. Exactly 100 sets the empty
	 * text to "Refreshing...", and any other value appends a server-check note to the default
	 * empty text. In both cases the bars are then shown with the rounded value.
	 */
	class ProgressReceiver extends BroadcastReceiver {
	    @Override
	     public void onReceive(Context context, Intent intent) {
	        double progress = intent.getDoubleExtra("progress", 0.0);
	    	if (progress == 100)
	    		setEmptyText("Refreshing...");           		
	    	else
	    		setEmptyText(getEmptyMessage() + ". Checking server...");
	    	updateProgress(progress);
	    }
	}

	/**
	 * Any send-complete broadcast requeries both loaders and hides the progress views.
	 */
	class SendCompleteReceiver extends BroadcastReceiver {
	    @Override
	     public void onReceive(Context context, Intent intent) {
	    	restart();
	    }
	}

	/**
	 * Rounds to the nearest whole value before passing it to the bar, so 99.6 becomes 100. The
	 * null check skips the views when onCreateView has not run yet.
	 */
	public void updateProgress(double progress) {
		long intProgress = Math.round(progress);
	    if (progressBar != null) {
	    	progressBar.setVisibility(View.VISIBLE);
	        smallProgressBar.setVisibility(View.VISIBLE);
	        sync.setVisibility(View.VISIBLE);
	        progressBar.setProgress((int) intProgress);
	    }
	}

	/**
	 * Also serves as the prefix of the progress message in ProgressReceiver.
	 */
	protected String getEmptyMessage() {
		return getString(R.string.messageBuildingTable);
	}

}

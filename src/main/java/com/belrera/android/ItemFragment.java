package com.belrera.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.Serializable;

/**
 * A fragment representing a list of games.
 * <p />
 * Activities containing this fragment MUST implement the {@link OnFragmentInteractionListener}
 * interface.
 */
public class ItemFragment extends Fragment implements AdapterView.OnItemClickListener, 
	LoaderManager.LoaderCallbacks<Cursor>
{
    // the fragment initialization parameters
    private static final String TAG = "ItemFragment";
    private static final String ARG_FILTER = "filter";

    private String paramFilter;

    private OnFragmentInteractionListener mListener;
    protected GameListAdapter adapter;
	LoaderManager loaderManager;
	Loader<Cursor> mLoader;
	protected ProgressBar progressBar, smallProgressBar;
	protected TextView sync;

    /**
     * The fragment's ListView/GridView.
     */
    private AbsListView mListView;

    // for updating the swipe to refresh.
    private SwipeRefreshLayout swipeContainer;

	// These broadcast receivers handle refreshing the UI as it communicates with the server
	protected ProgressReceiver progressReceiver;
	protected IntentFilter progressFilter;
	protected SendCompleteReceiver sendCompleteReceiver;
	protected IntentFilter sendCompleteFilter;
	protected GameUpdateReceiver gameUpdateReceiver;
	protected IntentFilter gameUpdateFilter;
	
	protected Cursor cursor;
	protected int selectedGame;
	protected String selectedGameStatus;
	protected String selectedGameWith;
	protected int selectedGameWithId;
	protected String selectedGameWithEmail;
	protected boolean isLocalGame;

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param filter the filter selecting which games are listed.
     * @return A new instance of fragment ItemFragment.
     */
    public static ItemFragment newInstance(String filter) {
        // The filter must be "mymove", "theirmove", "finished" or "canceled". Any other value
        // lists all games with no empty message.
        ItemFragment fragment = new ItemFragment();
        Bundle args = new Bundle();
        args.putString(ARG_FILTER, filter);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public ItemFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
        	paramFilter = getArguments().getString(ARG_FILTER);
        }

        // Set up the list adapter
        adapter = new GameListAdapter(getActivity(), null, paramFilter);

		// bind this to the loader and start it up
		loaderManager = getLoaderManager();
		// Loader id 0 is the only one used here. restart() reuses the same id to replace this
		// loader's query.
		mLoader = loaderManager.initLoader(0, null, this);

		// set up the broadcast receiver
		progressReceiver = new ProgressReceiver();
    	// The action is prefixed with the package name, so senders must broadcast exactly
    	// getPackageName() + ".PROGRESS_UPDATE" to reach this receiver.
    	progressFilter = new IntentFilter(getActivity().getPackageName() + ".PROGRESS_UPDATE");

    	// set up broadcast receiver for when we have sent a new message
		sendCompleteReceiver = new SendCompleteReceiver();
		sendCompleteFilter = new IntentFilter(getActivity().getPackageName() + ".SEND_COMPLETE");

		// set up broadcast receiver for when we have a game update
		gameUpdateReceiver = new GameUpdateReceiver();
		gameUpdateFilter = new IntentFilter(getActivity().getPackageName() + ".GAME_UPDATE");
	}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_item, container, false);

        swipeContainer = (SwipeRefreshLayout) view.findViewById(R.id.swipeContainer);
        // Setup refresh listener which triggers new data loading
        swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener()
		{
            @Override
            public void onRefresh() {
				// mListener is null after onDetach. The activity does the refresh, and the list
				// reloads when its broadcasts arrive.
				if (mListener != null) {
					// ask the activity to refresh the games
					mListener.onFragmentInteraction("refreshGames");
				}
            }
        });
        // Configure the refreshing colors
        swipeContainer.setColorSchemeResources(
				android.R.color.holo_blue_bright,
				android.R.color.holo_green_light,
				android.R.color.holo_orange_light,
				android.R.color.holo_red_light);

		// grab a reference to the progress bars
		progressBar = (ProgressBar) view.findViewById(R.id.adprogress_progressBar);
		// The progress widgets stay hidden until a PROGRESS_UPDATE broadcast reaches
		// updateProgress.
		progressBar.setVisibility(View.GONE);
		smallProgressBar = (ProgressBar) view.findViewById(R.id.small_progressBar);
		smallProgressBar.setVisibility(View.GONE);
		sync = (TextView) view.findViewById(R.id.sync);
		sync.setVisibility(View.GONE);

        // Set the adapter
        mListView = (AbsListView) view.findViewById(android.R.id.list);
        mListView.setEmptyView(view.findViewById(android.R.id.empty));
		// This must follow setEmptyView, because setEmptyText reads the empty view back from the
		// list.
		setEmptyText(getEmptyMessage());
        ((AdapterView<ListAdapter>) mListView).setAdapter(adapter);

        // Set OnItemClickListener so we can be notified on item clicks
        mListView.setOnItemClickListener(this);
        // Set OnLongItemClickListener so we can pop up context menu
        mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			// Returning true consumes the long click, so onItemClick does not also fire for it.
			public boolean onItemLongClick(AdapterView<?> av, View v, int position, long id) {
				handleLongClick(position);
				return true;
			}
		});

        return view;
	}

	@Override
	public void onResume() {
		super.onResume();

		// hook up the receivers
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(progressReceiver, progressFilter);
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(sendCompleteReceiver, sendCompleteFilter);
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(gameUpdateReceiver, gameUpdateFilter);

		// Reloading on every resume picks up changes made while the receivers were unhooked.
		restart();
	}

    @Override
    public void onPause() {
        super.onPause();

		// unhook the receivers
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(progressReceiver);
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(sendCompleteReceiver);
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(gameUpdateReceiver);
	}

    @Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// getActivity() already returns the host here because onAttach runs after the fragment is
		// bound to it. A host that does not implement the listener fails fast with a clear
		// message.
		Activity activity=getActivity();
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
        // Cleared so that no callbacks reach an activity that has gone.
        mListener = null;
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnFragmentInteractionListener {
        public void onFragmentInteraction(String command);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		cursor = adapter.getCursor();
		// position comes from the list, which is backed by this same cursor, so the move lands on
		// the tapped row.
		cursor.moveToPosition(position);
		selectedGame = cursor.getInt(cursor.getColumnIndex(BaseColumns._ID));
		selectedGameStatus = cursor.getString(cursor.getColumnIndex("game_status"));
		selectedGameWith = cursor.getString(cursor.getColumnIndex("with_name"));
		selectedGameWithId = cursor.getInt(cursor.getColumnIndex("with_id"));
		selectedGameWithEmail = cursor.getString(cursor.getColumnIndex("with_email"));

        // This decides from the row read just above: ACTIVE, FINISHED and ARCHIVED games open the
        // board. PENDING games only prompt under the "mymove" or "theirmove" filters. Any other
        // status does nothing on click.
        if (selectedGameStatus.equals("ACTIVE") || selectedGameStatus.equals("FINISHED") || selectedGameStatus.equals("ARCHIVED")) {
			// user can play
			playGame();
		} else if (selectedGameStatus.equals("PENDING")) {
			if (paramFilter.equals("mymove")) {
				// user can accept or cancel
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setMessage(getString(R.string.messageAcceptInvite))
						.setPositiveButton("Yes", acceptInviteOnClickListener)
						.setNegativeButton("No", acceptInviteOnClickListener)
						.setNeutralButton("Later", acceptInviteOnClickListener)
						.show();
			} else if (paramFilter.equals("theirmove")) {
				// tell user to wait
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setMessage(getString(R.string.messageNotAccepted))
						.setPositiveButton("Ok", notAcceptedOnClickListener)
						.show();
			}
		}

		// The dialogs shown above do not block, so isLocalGame is set here before any of their
		// buttons can call cancelGame.
		if (getString(R.string.titleComputerPlayer).equals(selectedGameWith)) {
			// this is a local game
			isLocalGame = true;
		} else {
			// this is a remote game
			isLocalGame = false;
		}
	}

	/**
	 * The default content for this Fragment has a TextView that is
	 * shown when the list is empty. If you would like to change the
	 * text, call this method to supply the text it should use.
	 */
	public void setEmptyText(CharSequence emptyText) {
		View emptyView = mListView.getEmptyView();

		// The text is set only when the empty view is a TextView; any other view is left
		// unchanged.
		if (emptyView instanceof TextView) {
			((TextView) emptyView).setText(emptyText);
		}
	}

	private DialogInterface.OnClickListener acceptInviteOnClickListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			switch (which){
				case DialogInterface.BUTTON_POSITIVE:
					// accept and play
					acceptInvite();
					break;

				case DialogInterface.BUTTON_NEGATIVE:
					// cancel game
					cancelGame();
					break;

				// "Later" closes the dialog and changes nothing, so the invite stays PENDING.
				case DialogInterface.BUTTON_NEUTRAL:
					// decide later
					break;
			}
		}
	};

	/**
	 * An invite is always from a remote player, so the game is not against the computer.
	 */
	private void acceptInvite() {
		SequenceApplication.getInstance().setPlayingComputer(false);

		// launch the game board and ask it to play the game
		Intent gameIntent;
		gameIntent = new Intent(getActivity().getApplicationContext(),SequenceApplication.gameBoardClass);
		gameIntent.putExtra("game_id", selectedGame);
		gameIntent.putExtra("game_status", selectedGameStatus);
		gameIntent.putExtra("game_with", selectedGameWith);
		gameIntent.putExtra("game_with_id", selectedGameWithId);
		startActivity(gameIntent);

	}

	protected void playGame() {
		// launch the game board and play the game
		Intent gameIntent;
		gameIntent = new Intent(getActivity().getApplicationContext(),SequenceApplication.gameBoardClass);
		gameIntent.putExtra("game_id", selectedGame);
		gameIntent.putExtra("game_status", selectedGameStatus);
		gameIntent.putExtra("game_with", selectedGameWith);
		gameIntent.putExtra("game_with_id", selectedGameWithId);

		if (getString(R.string.titleComputerPlayer).equals(selectedGameWith)) {
			// this is a local game
			SequenceApplication.getInstance().setPlayingComputer(true);
		} else {
			// this is a remote game
			SequenceApplication.getInstance().setPlayingComputer(false);
		}
		startActivity(gameIntent);
	}

	protected void cancelGame() {
		// popup a confirmation that we are deciding to cancel the game
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setMessage(getString(R.string.messageConfirmCancel))
				.setPositiveButton("Yes", confirmCancelOnClickListener)
				.setNegativeButton("No", confirmCancelOnClickListener)
				.show();
	}

	private DialogInterface.OnClickListener confirmCancelOnClickListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			switch (which){
				case DialogInterface.BUTTON_POSITIVE:
					commitCancelGame();
					break;

				case DialogInterface.BUTTON_NEGATIVE:
					break;
			}
		}
	};

	private DialogInterface.OnClickListener notAcceptedOnClickListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			switch (which){
				case DialogInterface.BUTTON_POSITIVE:
					break;
			}
		}
	};

	protected void commitCancelGame() {
		// cancel locally, then tell the server or drop the local computer game.
		ContentValues updateValues = new ContentValues();
		// Status strings must match those tested in onItemClick and constructSelection, or the row
		// drops out of every filtered list.
		updateValues.put("game_status", "CANCELED");
		updateValues.put("game_date", "1000");
		Uri cancelUri = Uri.parse(StatusProvider.CONTENT_URI + "/" + selectedGame);
		getActivity().getContentResolver().update(cancelUri, updateValues, null, null);
		// The list reload is requested after the status update, so the new query sees CANCELED.
		// selectedGame and isLocalGame are not touched by restart, so the code below still uses
		// this game.
		restart();
		if (isLocalGame == true) {
			// delete the local game
			getActivity().getContentResolver().delete(ComputerGameProvider.CONTENT_URI, null, null);
		} else {
			// also need to send the end of game to the server for remote game.
			Intent postIntent = new Intent(getActivity(),SequenceApplication.postServiceClass);
			// The array holds a String and an autoboxed Integer, so it can travel as a
			// Serializable extra, e.g. {"EndGame", 42} for game 42.
			Object[] proposedMessages = new Object[2];
			proposedMessages[0] = "EndGame";
			proposedMessages[1] = selectedGame;
			postIntent.putExtra("proposed_messages", (Serializable)proposedMessages);
			try {
				getActivity().startService(postIntent);
			} catch (Exception e) {
			}
		}
	}

	protected void archiveGame() {
		// archive locally, then tell the server or drop the local computer game.
		ContentValues updateValues = new ContentValues();
		updateValues.put("game_status", "ARCHIVED");
		updateValues.put("game_date", "1000");
		Uri archiveUri = Uri.parse(StatusProvider.CONTENT_URI + "/" + selectedGame);
		getActivity().getContentResolver().update(archiveUri, updateValues, null, null);
		restart();
		if (isLocalGame == true) {
			// delete the local game
			getActivity().getContentResolver().delete(ComputerGameProvider.CONTENT_URI, null, null);
		} else {
			// also need to send the archive to the server for remote game.
			Intent postIntent = new Intent(getActivity(),SequenceApplication.postServiceClass);
			Object[] proposedMessages = new Object[2];
			proposedMessages[0] = "ArchiveGame";
			proposedMessages[1] = selectedGame;
			postIntent.putExtra("proposed_messages", (Serializable)proposedMessages);
			try {
				getActivity().startService(postIntent);
			} catch (Exception e) {
			}
		}
	}

	protected void deleteGame() {
		// delete locally, then tell the server or drop the local computer game.
		Uri deleteUri = Uri.parse(StatusProvider.CONTENT_URI + "/" + selectedGame);
		// The row is removed rather than updated, so the game leaves every filtered list.
		getActivity().getContentResolver().delete(deleteUri, null, null);
		if (isLocalGame == true) {
			// delete the local game
			getActivity().getContentResolver().delete(ComputerGameProvider.CONTENT_URI, null, null);
		} else {
			// also need to send a delete to the server for remote game.
			Intent postIntent = new Intent(getActivity(),SequenceApplication.postServiceClass);
			Object[] proposedMessages = new Object[2];
			proposedMessages[0] = "DeleteGame";
			proposedMessages[1] = selectedGame;
			postIntent.putExtra("proposed_messages", (Serializable)proposedMessages);
			try {
				getActivity().startService(postIntent);
			} catch (Exception e) {
			}
		}
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args)
	{
		// This is called when a new Loader needs to be created.  This
		// fragment only has one Loader, so we don't care about the ID.
		Uri baseUri;
		baseUri = StatusProvider.CONTENT_URI;

		// Now create and return a CursorLoader that will take care of
		// creating a Cursor for the data being displayed.
		String select;
		// onItemClick and handleLongClick read columns by name, so every column they read must
		// stay in this projection.
		String[] projectionFields = new String[] {
				BaseColumns._ID,
				"owner_email",
				"game_date",
				"with_name",
				"with_email",
				"players",
				"game_status",
				"with_id",
				"lastmovex",
				"lastmovey",
				"timestamp",
				"chat",
				"photo_url"
		};

		select = constructSelection();
		// Rows come sorted by descending _ID, so the highest id is listed first.
		return new CursorLoader(getActivity(),baseUri,projectionFields,select,null,BaseColumns._ID + " DESC");
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data)
	{
		// Swap the new cursor in.  (The framework will take care of closing the
		// old cursor once we return.)
		adapter.swapCursor(data);

		// all done refreshing UI, so stop the spinner
		swipeContainer.setRefreshing(false);
		mListView.setVisibility(View.VISIBLE);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader)
	{
		// This is called when the last Cursor provided to onLoadFinished()
		// above is about to be closed.  We need to make sure we are no
		// longer using it.
		adapter.swapCursor(null);
	}

	public void restart( ) {
		progressBar.setVisibility(View.GONE);
		smallProgressBar.setVisibility(View.GONE);
		sync.setVisibility(View.GONE);
		// The widgets are hidden before the reload. They reappear only on the next progress
		// broadcast.
		mLoader = loaderManager.restartLoader(0, null, this);
	}

	public void updateProgress(double percent) {

		// Math.round on a double yields a long, e.g. 42.6 becomes 43, which is then narrowed to
		// int for setProgress.
		long total = Math.round(percent);
		// The widgets exist only after onCreateView, so nothing is shown before the view is built.
		if (progressBar != null) {
			progressBar.setVisibility(View.VISIBLE);
			smallProgressBar.setVisibility(View.VISIBLE);
			sync.setVisibility(View.VISIBLE);
			progressBar.setProgress((int)total);
		}
	}

	class ProgressReceiver extends BroadcastReceiver
	{
		public void onReceive(Context context, Intent intent) {
			// show the progress of the server fetch
			double percent = intent.getDoubleExtra("progress", 0);
			// Only an exact 100 is treated as finished, so a value such as 99.9 still shows
			// "Checking server...".
			if (percent == 100) {
				// fetch is done, the list is reloading
				setEmptyText("Refreshing...");
			} else {
				setEmptyText(getEmptyMessage() + ". Checking server...");
			}
			updateProgress(percent);
		}
	}

	// After delivering, reload
	class SendCompleteReceiver extends BroadcastReceiver
	{
		public void onReceive(Context context, Intent intent) {
			setEmptyText(getEmptyMessage());
			restart();
		}
	}

	class GameUpdateReceiver extends BroadcastReceiver
	{
		public void onReceive(Context context, Intent intent) {
			setEmptyText(getEmptyMessage());
			restart();
		}
	}

	protected String constructSelection() {
		String select;

		if (paramFilter.equals("mymove")) {
			// userId is appended as text, e.g. userId 7 gives "next_to_play = 7 AND (game_status =
			// 'ACTIVE' OR ...)". The getActivity() cast requires the host to be a HomeActivity.
			select = "next_to_play = ".concat(((HomeActivity)getActivity()).userId+"");
			select = select.concat(" AND (game_status = 'ACTIVE' OR game_status = 'PENDING' OR game_status = 'FINISHED')");
		} else if (paramFilter.equals("theirmove")) {
			select = "next_to_play != ".concat(((HomeActivity)getActivity()).userId+"");
			select = select.concat(" AND (game_status = 'ACTIVE' OR game_status = 'PENDING' OR game_status = 'FINISHED')");
		} else if (paramFilter.equals("finished")) {
			select = "game_status = 'ARCHIVED'";
		} else if (paramFilter.equals("canceled")) {
			select = "game_status = 'CANCELED'";
		} else {
			// A null selection applies no filter, so every row of the provider is listed.
			select = null;
		}
		return select;
	}

	protected String getEmptyMessage() {
		String message;

		if (paramFilter.equals("mymove")) {
			message = getString(R.string.messageNoGamesYou);
		} else if (paramFilter.equals("theirmove")) {
			message = getString(R.string.messageNoGamesThem);
		} else if (paramFilter.equals("finished")) {
			message = getString(R.string.messageNoGamesArchived);
		} else if (paramFilter.equals("canceled")) {
			message = getString(R.string.messageNoGamesCanceled);
		} else {
			message = null;
		}

		return message;
	}

	// pop up a context menu when the user long clicks
	protected void handleLongClick(int position) {
		cursor = adapter.getCursor();
		cursor.moveToPosition(position);
		// The menu drops down from the pressed row as the list shows it.
		View v = mListView.getChildAt(position - mListView.getFirstVisiblePosition());
		PopupMenu popup = new PopupMenu(getActivity(), v);
		popup.inflate(R.menu.list_menu);
		int id = cursor.getInt(cursor.getColumnIndex(BaseColumns._ID));
		String status = cursor.getString(cursor.getColumnIndex("game_status"));
		selectedGameWith = cursor.getString(cursor.getColumnIndex("with_name"));
		selectedGameWithId = cursor.getInt(cursor.getColumnIndex("with_id"));
		selectedGameWithEmail = cursor.getString(cursor.getColumnIndex("with_email"));

		// keep track of the selected game
		selectedGame = id;
		selectedGameStatus = status;

		if (getString(R.string.titleComputerPlayer).equals(selectedGameWith)) {
			// this is a local game
			isLocalGame = true;
		} else {
			// this is a remote game
			isLocalGame = false;
		}

		// Items are removed per filter and status so that only the actions that apply stay in the
		// menu. A status not matched below keeps the full menu.
		if (paramFilter.equals("mymove")) {
			if (status.equals("ACTIVE")) {
				popup.getMenu().removeItem(R.id.itemAccept);
				popup.getMenu().removeItem(R.id.itemReject);
				popup.getMenu().removeItem(R.id.itemReview);
				popup.getMenu().removeItem(R.id.itemArchive);
			} else if (status.equals("PENDING")) {
				popup.getMenu().removeItem(R.id.itemPlay);
				popup.getMenu().removeItem(R.id.itemDelete);
				popup.getMenu().removeItem(R.id.itemReview);
				popup.getMenu().removeItem(R.id.itemArchive);
			} else if (status.equals("FINISHED")) {
				popup.getMenu().removeItem(R.id.itemAccept);
				popup.getMenu().removeItem(R.id.itemReject);
				popup.getMenu().removeItem(R.id.itemPlay);
				popup.getMenu().removeItem(R.id.itemDelete);
			}
		} else if (paramFilter.equals("theirmove")) {
			popup.getMenu().removeItem(R.id.itemAccept);
			popup.getMenu().removeItem(R.id.itemReject);
			if (status.equals("ACTIVE")) {
				popup.getMenu().removeItem(R.id.itemReview);
				popup.getMenu().removeItem(R.id.itemArchive);
			} else if (status.equals("PENDING")) {
				popup.getMenu().removeItem(R.id.itemReview);
				popup.getMenu().removeItem(R.id.itemPlay);
				popup.getMenu().removeItem(R.id.itemArchive);
			} else if (status.equals("FINISHED")) {
				popup.getMenu().removeItem(R.id.itemPlay);
				popup.getMenu().removeItem(R.id.itemDelete);
			}
		} else if (paramFilter.equals("finished")) {
			popup.getMenu().removeItem(R.id.itemAccept);
			popup.getMenu().removeItem(R.id.itemReject);
			popup.getMenu().removeItem(R.id.itemPlay);
			popup.getMenu().removeItem(R.id.itemDelete);
		} else if (paramFilter.equals("canceled")) {
			popup.getMenu().removeItem(R.id.itemAccept);
			popup.getMenu().removeItem(R.id.itemReject);
			popup.getMenu().removeItem(R.id.itemPlay);
			popup.getMenu().removeItem(R.id.itemReview);
			popup.getMenu().removeItem(R.id.itemDelete);
		}

		popup.setOnMenuItemClickListener(new PopupListener());
		popup.show();
	}

	// react to the user tapping on the context menu
	class PopupListener implements PopupMenu.OnMenuItemClickListener
	{
		@Override
		public boolean onMenuItemClick(MenuItem item) {
			boolean result = false;

			if (item.getItemId() == R.id.itemAccept) {
				// user accepted outstanding game
				acceptInvite();
				result = true;
			} else if (item.getItemId() == R.id.itemReject) {
				// user rejected outstanding game
				cancelGame();
				result = true;
			} else if (item.getItemId() == R.id.itemReview) {
				// user wants to review game with no action
				playGame();
				result = true;
			} else if (item.getItemId() == R.id.itemPlay) {
				// user wants to continue playing
				playGame();
				result = true;
			} else if (item.getItemId() == R.id.itemDelete) {
				// user wants to delete game
				cancelGame();
				result = true;
			} else if (item.getItemId() == R.id.itemArchive) {
				// user wants to archive
				if (paramFilter.equals("finished") || paramFilter.equals("canceled")) {
					// just delete the game instead of archive it.
					deleteGame();
				} else {
					// archive the game.
					archiveGame();
				}
				result = true;
			}
			return result;
		}
	}
}

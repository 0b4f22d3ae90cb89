/*
 * Shows the chat messages of one game in a list, loaded newest first from the chat content
 * provider and drawn by ChatListAdapter. The creation arguments set the filter, the game and the
 * other player. The loader starts in onCreate. It is restarted on each resume, and whenever a
 * local SEND_COMPLETE broadcast arrives while the fragment is resumed. Each finished load copies
 * the newest message and its sender into the game's row of the status provider. Tapping a row
 * notifies the host activity and records that row's chat and game ids.
 */
package com.belrera.android;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.TextView;

public class ChatFragment extends Fragment implements AdapterView.OnItemClickListener, LoaderManager.LoaderCallbacks<Cursor>
{
    private static final String TAG = "ChatFragment";
    private static final String ARG_FILTER = "filter";
    private static final String ARG_GAME = "game";
    private static final String ARG_WITH = "with";

    /**
     * These three values are copied from the arguments in onCreate; they stay null and 0 when no
     * arguments were set.
     */
    private String paramFilter;
    private int gameId;
    private int withId;
    private OnFragmentInteractionListener mListener;

    /**
     * Filled by onItemClick from the tapped row's _id and game_id columns.
     */
    protected int selectedChat;
    protected int selectedGameId;
    protected IntentFilter sendCompleteFilter;

    protected SendCompleteReceiver sendCompleteReceiver;
    private AbsListView mListView;
    protected ChatListAdapter adapter;
    protected Cursor cursor;
    LoaderManager loaderManager;
    Loader<Cursor> mLoader;

    /**
     * Stores the three values in the argument bundle, which survives re-creation of the fragment,
     * so that onCreate can read them back.
     */
    public static ChatFragment newInstance(String paramFilter, int gameId, int withId) {
        ChatFragment fragment = new ChatFragment();
        Bundle args = new Bundle();
        args.putString(ARG_FILTER, paramFilter);
        args.putInt(ARG_GAME, gameId);
        args.putInt(ARG_WITH, withId);
        fragment.setArguments(args);
        return fragment;
    }

    public ChatFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        if (getArguments() != null)
        {
            paramFilter = getArguments().getString(ARG_FILTER);
            gameId = getArguments().getInt(ARG_GAME);
            withId = getArguments().getInt(ARG_WITH);
        }

        // The adapter starts with no cursor, so rows appear only once onLoadFinished swaps one in;
        // withId lets the adapter pick a row layout per sender.
        adapter = new ChatListAdapter(getActivity(), null, withId);
        loaderManager = getLoaderManager();
        // Loader id 0 is the only loader; restart reuses it with these callbacks, so the query is
        // rebuilt from the current filter.
        mLoader = loaderManager.initLoader(0, null, this);

        sendCompleteReceiver = new SendCompleteReceiver();
        // The action is the package name followed by .SEND_COMPLETE, e.g.
        // com.belrera.android.SEND_COMPLETE when that is the package name.
        sendCompleteFilter = new IntentFilter(getActivity().getPackageName() + ".SEND_COMPLETE");

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_chat, container, false);
        mListView = (AbsListView) view.findViewById(android.R.id.list);
        mListView.setAdapter(adapter);
        mListView.setOnItemClickListener(this);
        return view;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // The receiver is registered only between onResume and onPause, so broadcasts sent while
        // paused are not delivered; the restart below reloads anyway to pick up changes made
        // meanwhile.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(sendCompleteReceiver, sendCompleteFilter);
        restart();
    }

    @Override
    public void onPause()
    {
        super.onPause();
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(sendCompleteReceiver);
    }

    class SendCompleteReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // A finished send refreshes the empty-list text and reloads so the new message shows;
            // this relies on onCreateView having already set mListView.
            setEmptyText(getEmptyMessage());
            restart();
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The host activity must implement the listener, otherwise attaching fails with a
            // ClassCastException that names the activity.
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

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (null != mListener) {
            mListener.onFragmentInteraction("test");
        }
        // The adapter's own cursor is moved to the tapped position to read the ids, so the list's
        // cursor position changes as well.
        cursor = adapter.getCursor();
        cursor.moveToPosition(position);
        selectedChat = cursor.getInt(cursor.getColumnIndex("_id"));
        selectedGameId = cursor.getInt(cursor.getColumnIndex("game_id"));
    }

    public void setEmptyText(CharSequence emptyText) {
        // Only a TextView empty view receives the text; with no empty view, or a view of another
        // type, nothing changes.
        View emptyView = mListView.getEmptyView();

        if (emptyView instanceof TextView) {
            ((TextView) emptyView).setText(emptyText);
        }
    }

    public interface OnFragmentInteractionListener {
        public void onFragmentInteraction(String id);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Uri baseUri = ChatProvider.CONTENT_URI;
        // These are the columns the adapter reads, plus game_id, which onItemClick needs.
        String[] projection = {
                "_id",
                "chat_date",
                "from_name",
                "from_id",
                "game_id",
                "message"
        };
        String selection = constructSelection();
        // Sorting by _id descending puts the highest id at row 0; the adapter highlights that row
        // and onLoadFinished reports it as the latest.
        return new CursorLoader(getActivity(), baseUri,
                projection, selection, null, "_id DESC");
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        adapter.swapCursor(data);

        try
        {
            // Row 0 is the newest message; its text and sender go to the status row whose _id
            // equals the game id, e.g. selection _id=7 for game 7. If reading fails, for example
            // with no rows, the catch leaves the status row unchanged.
            data.moveToFirst();
            int column = data.getColumnIndex("message");
            String newLatestChat = data.getString(column);
            column = data.getColumnIndex("from_id");
            int newLatestChatFrom = data.getInt(column);
            String selection = "_id=" + gameId;
            ContentValues values = new ContentValues();
            values.put("chat_from_latest", newLatestChatFrom);
            values.put("chat_latest", newLatestChat);
            getActivity().getContentResolver().update(StatusProvider.CONTENT_URI, values, selection, null);
        }
        catch (Exception e)
        {
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Dropping the cursor keeps the list from reading a cursor the loader is about to close.
        adapter.swapCursor(null);
    }

    public void restart() {
        mLoader = loaderManager.restartLoader(0, null, this);
    }

    protected String constructSelection() {
        // The filter chat limits rows to this game, e.g. game_id = 7; any other filter returns
        // null, which loads every chat row.
        if (paramFilter.equals("chat")) {
            return "game_id = " + gameId;
        }
        else {
            return null;
        }
    }

    protected void handleLongClick(int position) {

    }

    protected String getEmptyMessage() {
        // For any filter other than chat the empty text becomes null.
        if (paramFilter.equals("chat")) {
            return getString(R.string.messageNoChats);
        }
        else {
            return null;
        }
    }

}

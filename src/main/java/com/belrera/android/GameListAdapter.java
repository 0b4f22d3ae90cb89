/*
 * Renders one game per row of the games list from a Cursor, filling each row view by hand in
 * getView instead of through SimpleCursorAdapter's column-to-view binding. For each row it loads a
 * thumbnail through AsyncImageView with a shared RowImageProcessor and default bitmap, and shows
 * the game id and opponent. It turns stored move times into an "N units ago" text and colours and
 * labels the row by game status. The usedIn string given by the creator picks the move caption for
 * active games.
 */
package com.belrera.android;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SimpleCursorAdapter;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Date;

public class GameListAdapter extends SimpleCursorAdapter {
	
	private static final int COLOR_ACTIVE = android.R.color.holo_blue_bright;
	private static final int COLOR_FINISHED = android.R.color.holo_red_dark;
	private static final int COLOR_PENDING = android.R.color.holo_orange_dark;
	private static final int COLOR_GENERAL = android.R.color.white;
	
	static final String TAG = "GameListAdapter";
	// row layout here: folder res/layout/row.xml
	// sequence of input columns must match this array
	static String[] FROM = {
	    "_id",
	    "with_name",
	    "game_date",
	    "with_email",
	    "players",
	    "game_status",
	    "with_id",
	    "lastmovex",
	    "lastmovey",
	    "timestamp",
	    "photo_url"
	};
	private Context context;
	/**
	 * Only "mymove" and "theirmove" change the output; any other value leaves the caption empty
	 * for a game that has a last move.
	 */
	private String usedIn;
	private RowImageProcessor mRowImageProcessor;			// handles bitmap
	private int displayDpi;									// set once in the constructor
	private Bitmap defaultGameBitmap;						// default image
	
	 public GameListAdapter(Context context, Cursor cursor, String usedIn) {
		// With null target view ids the base class binds nothing, and getView fills every field
		// itself.
		super(context, R.layout.row, cursor, FROM, null, 0);	// layout, cursor, CursorAdapter / TO not used
		this.context = context;
		this.usedIn = usedIn;
		
		mRowImageProcessor = new RowImageProcessor();
		// get device display dpi setting
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		displayDpi = metrics.densityDpi;
		// correct settings for icon image loading into the row
		BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
		// With inDensity set to the display density, source and target densities match, so
		// decodeResource does not rescale the drawable.
		bitmapOptions.inDensity = displayDpi;
		// load the default game bitmap
		defaultGameBitmap = mRowImageProcessor.processImage(BitmapFactory.decodeResource(context.getResources(), R.drawable.game, bitmapOptions));		
	 }	
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled row keeps the text and colours of its earlier game, which is why every field
		// below is set again on each call.
		if (convertView == null) {           
			convertView = View.inflate(context, R.layout.row, null);
		} 
    	View row = convertView;
		Cursor cursor = getCursor();
		// Every later read comes from this row of the shared cursor.
		cursor.moveToPosition(position);			// position the cursor on this row
		AsyncImageView thumbnailView = (AsyncImageView)convertView.findViewById(R.id.thumbnail);
		TextView textGameWith = (TextView)convertView.findViewById(R.id.textGameWith);	
		TextView textGameId = (TextView)convertView.findViewById(R.id.textGameId);	
		TextView textCreatedAt = (TextView)convertView.findViewById(R.id.textCreatedAt);	
		TextView textLastMoveValue = (TextView)convertView.findViewById(R.id.textLastMoveValue);	
		TextView textLastMoveSuit = (TextView)convertView.findViewById(R.id.textLastMoveSuit);	
		TextView textPlayerCount = (TextView)convertView.findViewById(R.id.textPlayerCount);	
		TextView textPlayers = (TextView)convertView.findViewById(R.id.textPlayers);	
		TextView textNewGame = (TextView)convertView.findViewById(R.id.textNewGame);
		TextView textNewGameSpacer = (TextView)convertView.findViewById(R.id.textNewGameSpacer);

		// read out the photo URL first
		int col = cursor.getColumnIndex(FROM[10]);
		thumbnailView.setImageProcessor(mRowImageProcessor);
		thumbnailView.setInDensity(displayDpi);
		thumbnailView.setDefaultImageBitmap(defaultGameBitmap);
		// The image view gets its processor, density and fallback bitmap first, and only then the
		// photo URL from the cursor.
		thumbnailView.setUrl(cursor.getString(col));
		col = cursor.getColumnIndex(FROM[0]);
		String stringGameId = cursor.getString(col);
		col = cursor.getColumnIndex(FROM[1]);
		textGameId.setText("#" + stringGameId);
		String stringGameWith = cursor.getString(col);
		textGameWith.setText(stringGameWith);
		col = cursor.getColumnIndex(FROM[2]);
		String stringLastMoveTime = cursor.getString(col);
		// player count and players display if more than one player
		textPlayerCount.setText("");
		textPlayers.setText("");

		col = cursor.getColumnIndex(FROM[5]);
		String stringStatus = cursor.getString(col);
		int lastMoveX;
		int lastMoveY;
		col = cursor.getColumnIndex(FROM[7]);
		lastMoveX = Integer.parseInt(cursor.getString(col));
		col = cursor.getColumnIndex(FROM[8]);
		lastMoveY = Integer.parseInt(cursor.getString(col));
		textGameWith.setTextColor(ContextCompat.getColor(context, COLOR_ACTIVE));
		textGameId.setTextColor(ContextCompat.getColor(context, COLOR_ACTIVE));
		// milliseconds since the last move, as stored
		double lastMoveTime = Double.parseDouble(stringLastMoveTime);
		// get the client timestamp and find actual difference to say "less than a minute, minute, minutes x, hours x ..."
		col = cursor.getColumnIndex(FROM[9]);
		long timeStamp = cursor.getLong(col);
		long timeNow = new Date().getTime();
		long timeSinceUpdate = timeNow - timeStamp;
		// The current age of the last move is the stored age plus the time elapsed since the row
		// was stored. For example, a stored 90000 ms saved 30000 ms ago gives 120000 ms, which
		// falls in the minutes branch as 2.
		double timeSinceLastMove = lastMoveTime + (double)timeSinceUpdate;
		int lastMoveAgo;
		String lastMoveAgoUnits;
		// Thresholds are checked from largest down and use >=, so exactly 86400000 ms is 1 day and
		// 3599999 ms is 59 minutes; the integer cast truncates rather than rounds.
		if (timeSinceLastMove >= 86400000) {			// number of days
			lastMoveAgo = (int)(timeSinceLastMove / 86400000);
			if (lastMoveAgo == 1) {
				lastMoveAgoUnits = " " + context.getString(R.string.day);
			} else {
				lastMoveAgoUnits = " " + context.getString(R.string.days);
			}
		} else if (timeSinceLastMove >= 3600000) { 		// number of hours
			lastMoveAgo = (int)(timeSinceLastMove / 3600000);
			if (lastMoveAgo == 1) {
				lastMoveAgoUnits = " " + context.getString(R.string.hour);
			} else {
				lastMoveAgoUnits = " " + context.getString(R.string.hours);
			}
		} else if (timeSinceLastMove >= 60000) { 		// less than an hour - number of minutes 
			lastMoveAgo = (int)(timeSinceLastMove / 60000);
			if (lastMoveAgo == 1) {
				lastMoveAgoUnits = " " + context.getString(R.string.minute);
			} else {
				lastMoveAgoUnits = " " + context.getString(R.string.minutes);
			}
		} else {													// less than a minute - number of seconds 
			lastMoveAgo = (int)(timeSinceLastMove / 1000);
			// Unlike the other branches, the seconds unit is appended without a leading space.
			lastMoveAgoUnits = context.getString(R.string.seconds);
		}
		String lastMoveText = " " + lastMoveAgo + lastMoveAgoUnits + " " + context.getString(R.string.ago);

		textCreatedAt.setTextColor(ContextCompat.getColor(context, COLOR_GENERAL));
		// color of row layout is different based on game status
		if (stringStatus.equals("PENDING")) {
			textGameWith.setTextColor(ContextCompat.getColor(context, COLOR_PENDING));
			textGameId.setTextColor(ContextCompat.getColor(context, COLOR_PENDING));
			textLastMoveValue.setText("");
			textLastMoveSuit.setText(context.getString(R.string.started));
			textLastMoveSuit.setTextColor(ContextCompat.getColor(context, COLOR_GENERAL));
		} else if (stringStatus.equals("FINISHED") || stringStatus.equals("ARCHIVED")) {
			textGameWith.setTextColor(ContextCompat.getColor(context, COLOR_FINISHED));
			textGameId.setTextColor(ContextCompat.getColor(context, COLOR_FINISHED));
			textLastMoveValue.setText("");
			if (stringStatus.equals("FINISHED")) {
				textLastMoveSuit.setText(context.getString(R.string.ended));
			} else {
				textLastMoveSuit.setText(context.getString(R.string.archived));
			}
			textLastMoveSuit.setTextColor(ContextCompat.getColor(context, COLOR_FINISHED));
			textCreatedAt.setTextColor(ContextCompat.getColor(context, COLOR_FINISHED));
		} else if (stringStatus.equals("CANCELED")) {
			textGameWith.setTextColor(ContextCompat.getColor(context, COLOR_GENERAL));
			textGameId.setTextColor(ContextCompat.getColor(context, COLOR_GENERAL));
			textLastMoveValue.setText("");
			textLastMoveSuit.setText(context.getString(R.string.canceled));
			textLastMoveSuit.setTextColor(ContextCompat.getColor(context, COLOR_GENERAL));
			// Canceled games hide the elapsed time.
			lastMoveText = " ";
		} else if (lastMoveX != -1 && lastMoveY != -1) {			// ignore games that have move id of -1, -1
			textLastMoveValue.setText("");
			textLastMoveSuit.setText("");
			textLastMoveSuit.setTextColor(ContextCompat.getColor(context, COLOR_GENERAL));
			if ("mymove".equals(this.usedIn)) {
				textLastMoveSuit.setText(context.getString(R.string.titleTheyMoved));
			} else if ("theirmove".equals(this.usedIn)) {
				textLastMoveSuit.setText(context.getString(R.string.titleIMoved));
			}
		} else {
			textLastMoveValue.setText("");
			textLastMoveSuit.setText(context.getString(R.string.lastMove));
			textLastMoveSuit.setTextColor(ContextCompat.getColor(context, COLOR_GENERAL));
		}
		// conditional logic here is for canceled, finished, active, pending games - not for display their/my move/inactive
		textCreatedAt.setText(lastMoveText);

		
		// set colors and text on the display
		textNewGame.setText("");
		textNewGameSpacer.setText("");
		if (stringStatus.equals("PENDING")) {
			textNewGame.setText(" NEW ");
			textNewGame.setBackgroundColor(ContextCompat.getColor(context, COLOR_PENDING));
			textNewGame.setTextColor(ContextCompat.getColor(context, COLOR_GENERAL));
			textNewGameSpacer.setText(" ");
		}
		
		return row;
	}

}

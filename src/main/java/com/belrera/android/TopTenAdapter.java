/*
 * Binds leaderboard rows from a TopTenData cursor to the toptenrow layout, filling in player,
 * games played and rating text plus an asynchronously loaded photo. The constructor decodes the
 * default game image at the display density and runs it once through a RowImageProcessor. getView
 * hands that same processor, density and default bitmap to each row's AsyncImageView. The first
 * row is coloured orange and every other row blue.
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

public class TopTenAdapter extends SimpleCursorAdapter
{
	static final String TAG = "GameListAdapter";
	
	private Context context;

	private Bitmap defaultGameBitmap;
	private RowImageProcessor mRowImageProcessor;
	
	private int displayDpi;
	
	/**
	 * getView reads columns by index into this array: 1 is player, 3 is games played, 4 is rating
	 * and 5 is photo URL. Reordering the array changes which column each view shows.
	 */
	static String[] FROM = { 
		TopTenData.C_ID, 
		TopTenData.C_PLAYER, 
		TopTenData.C_JOINED_DATE,
		TopTenData.C_GAMES_PLAYED, 
		TopTenData.C_RATING,		
		TopTenData.C_PHOTO_URL
	};
	
	private static final int COLOR_GENERAL = android.R.color.white;
	private static final int COLOR_TOP = android.R.color.holo_orange_dark;
	private static final int COLOR_OTHERS = android.R.color.holo_blue_bright;
	
    public TopTenAdapter(Context context, Cursor c) 
     {         
         // With no target view ids and flags 0, the base class neither binds nor observes the
         // cursor. All binding happens in getView.
         super(context, R.layout.toptenrow, c, FROM,null,0);
         
         this.context = context;
         
     	 mRowImageProcessor = new RowImageProcessor();
         
	    DisplayMetrics dm = context.getResources().getDisplayMetrics();
	    displayDpi = dm.densityDpi;
      
         BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
         // Setting inDensity to the screen density means decodeResource applies no density scaling
         // to the bitmap.
         bitmapOptions.inDensity = displayDpi;
         Bitmap imageToProcess = BitmapFactory.decodeResource(context.getResources(), R.drawable.game, bitmapOptions);
      
         // The default bitmap is processed once here and shared as the placeholder for every row.
         defaultGameBitmap = mRowImageProcessor.processImage(imageToProcess);
         
     }
    
	@Override
	public View getView(int position, View convertView, ViewGroup parent) 
	{
		View row = convertView;
		
		// A recycled row is reused as it is; a new one is inflated only when none is supplied.
		if (row == null) 
			row = View.inflate(context,R.layout.toptenrow,null); 
		
        Cursor cursor = getCursor(); 

        // getView is overridden instead of bindView, so the cursor must be moved to this row
        // before any column is read.
        cursor.moveToPosition(position); 
        
        AsyncImageView imgPhoto = (AsyncImageView) row.findViewById(R.id.thumbnail); 
        
        TextView textPlayer = (TextView) row.findViewById(R.id.textPlayer);
        TextView textGamesPlayed = (TextView) row.findViewById(R.id.textGamesPlayed);
        TextView textRating = (TextView) row.findViewById(R.id.textRating);        
        
        int col;
         
        col = cursor.getColumnIndex(FROM[5 /*C_PHOTO_URL*/]);
	     
        // These are set on every call because a recycled view may have last shown another row.
        imgPhoto.setImageProcessor(mRowImageProcessor);
		imgPhoto.setInDensity(displayDpi);
		imgPhoto.setDefaultImageBitmap(defaultGameBitmap);
		
        imgPhoto.setUrl(cursor.getString(col)); 
               
         col = cursor.getColumnIndex(FROM[1 /*C_PLAYER*/]);
         String playerName = cursor.getString(col);

         col = cursor.getColumnIndex(FROM[3 /*C_GAMES_PLAYED*/]);

         textPlayer.setText(playerName);
         String gamesPlayed = cursor.getString(col);

         textGamesPlayed.setText(gamesPlayed);
         
         col = cursor.getColumnIndex(FROM[4 /*C_RATING*/]);
         String rating = cursor.getString(col);
         
         textRating.setText(rating);
         
         // Position 0 is the first cursor row, the top player when the cursor uses TopTenData's
         // GET_ALL_ORDER_BY (rating desc, games played desc, joined date asc). Both branches set
         // colours so that a view recycled from row 0 does not stay orange.
         if (position == 0) {
             textPlayer.setTextColor(ContextCompat.getColor(context,COLOR_TOP));
             textGamesPlayed.setTextColor(ContextCompat.getColor(context,COLOR_TOP));
             textRating.setTextColor(ContextCompat.getColor(context,COLOR_TOP));
         } else {
             textPlayer.setTextColor(ContextCompat.getColor(context,COLOR_OTHERS));
             textGamesPlayed.setTextColor(ContextCompat.getColor(context,COLOR_OTHERS));
             textRating.setTextColor(ContextCompat.getColor(context,COLOR_OTHERS));
         }
         
          return row; 	
	}

}

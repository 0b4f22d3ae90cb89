/*
 * Shows six help pages, each read from a raw HTML text resource, in a ViewFlipper that the user
 * pages through with horizontal swipes, and offers a trimmed options menu with an Up button back
 * to the home screen. When checkLogin runs it records the login state and calls onLoginCreate,
 * which rebuilds the menu and prepares homeIntent. onCreateOptionsMenu then reads that state, and
 * onOptionsItemSelected uses homeIntent. Every touch is routed through dispatchTouchEvent to
 * onTouchEvent, which stores the press position and compares it with the release position.
 */
package com.belrera.android;

import android.app.ActionBar;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.belrera.android.library.UserFunctions;

public class HelpActivity extends SequenceBaseActivity {
	/**
	 * Set by checkLogin and read by onCreateOptionsMenu to hide the account item.
	 */
	private boolean isLoggedIn			= false;
	
	private int     tutorialContext;
	/**
	 * Position of the last ACTION_DOWN, kept between events so ACTION_UP can measure the swipe.
	 */
	private float lastX, lastY;
	private ViewFlipper vf;
	
	@Override
	    public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.help);
			vf = (ViewFlipper) findViewById(R.id.view_flipper);
			
			TextView tv10 = (TextView) findViewById(R.id.page10);
	        // Html.fromHtml turns the markup in each raw file into styled text for its page.
	        tv10.setText(Html.fromHtml(TextHelper.readRawTextFile(getApplicationContext(), R.raw.helptext10)));
	        TextView tv20 = (TextView) findViewById(R.id.page20);
	        tv20.setText(Html.fromHtml(TextHelper.readRawTextFile(getApplicationContext(), R.raw.helptext20)));
	        TextView tv30 = (TextView) findViewById(R.id.page30);
	        tv30.setText(Html.fromHtml(TextHelper.readRawTextFile(getApplicationContext(), R.raw.helptext30)));
	        TextView tv40 = (TextView) findViewById(R.id.page40);
	        tv40.setText(Html.fromHtml(TextHelper.readRawTextFile(getApplicationContext(), R.raw.helptext40)));
	        TextView tv50 = (TextView) findViewById(R.id.page50);
	        tv50.setText(Html.fromHtml(TextHelper.readRawTextFile(getApplicationContext(), R.raw.helptext50)));
	        TextView tv60 = (TextView) findViewById(R.id.page60);
	        tv60.setText(Html.fromHtml(TextHelper.readRawTextFile(getApplicationContext(), R.raw.helptext60)));
		}
	
	@Override
	protected void checkLogin() {
		packageManager = this.getPackageManager();
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
	    userFunctions = new UserFunctions();
	    if(userFunctions.isUserLoggedIn(getApplicationContext())){
	    	isLoggedIn = true;
	    }else{
	    	isLoggedIn = false;
	    } 
	    // The menu is invalidated here so it is rebuilt with the new isLoggedIn value.
	    onLoginCreate();
	}
	
	@Override
	protected void onLoginCreate(){
		invalidateOptionsMenu();
		// With FLAG_ACTIVITY_CLEAR_TOP, an existing HomeActivity in the task is brought forward
		// and the activities above it are cleared.
		homeIntent = new Intent(this, HomeActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    super.onCreateOptionsMenu(menu);
	    // remove unused items
	    menu.removeItem(R.id.itemRefresh);
	    menu.removeItem(R.id.itemHelp);
	    menu.removeItem(R.id.itemPass);
	    menu.removeItem(R.id.itemDraw);
	    menu.removeItem(R.id.itemDead);
	    menu.removeItem(R.id.itemRefreshGame);
	    menu.removeItem(R.id.itemView);
	    menu.removeItem(R.id.itemChat);
	    menu.removeItem(R.id.itemNext);

	    if (!isLoggedIn) {
	    	menu.findItem(R.id.itemAccount).setVisible(false);
	    }

	    ActionBar bar = getActionBar();
	    bar.setDisplayHomeAsUpEnabled(true);
	    return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);
		switch (item.getItemId()) {
		case android.R.id.home:
			// finish removes this screen, so Back does not return to help after going home.
			startActivity(homeIntent);
	        finish();
	        return true;
		default:
			return false;
		}
	}
	
	@Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // The views still get the event, so pages can scroll, but its result is ignored and
        // onTouchEvent sees every touch even if a child consumed it.
        super.dispatchTouchEvent(ev);
        return onTouchEvent(ev);
    }

	@Override
	public boolean onTouchEvent(MotionEvent touchevent) {
		switch (touchevent.getAction()) {
		case MotionEvent.ACTION_DOWN: {
			lastX = touchevent.getX();
			lastY = touchevent.getY();
			break;
		}
		case MotionEvent.ACTION_UP: {
			float currentX = touchevent.getX();
			float currentY = touchevent.getY();
			 
			// Example: down at (100,200) and up at (300,230) give deltaX 200 and deltaY 30, so it
			// is horizontal, and lastX < currentX shows the previous page.
			float deltaX = Math.abs(lastX - currentX);
            float deltaY = Math.abs(lastY - currentY);
           // Mostly vertical moves, and equal deltas, flip nothing, so scrolling text does not
           // change the page.
           if(deltaY < deltaX) {
           // Swipe right (previous)
            if (lastX < currentX) {               
                vf.setInAnimation(this, R.anim.in_from_left);
                vf.setOutAnimation(this, R.anim.out_to_right);
                vf.showPrevious();
                // The new page and its children are scrolled back to the top, so a page never
                // opens part-way down; the cast needs each page to be a ViewGroup.
                vf.getCurrentView().setScrollY(0);
                ViewGroup vg = (ViewGroup)vf.getCurrentView();
                int views = vg.getChildCount();
                for (int i = 0; i < views; i++) {
                    vg.getChildAt(i).setScrollY(0);
                }
               }
            // Swipe left (next)
            if (lastX > currentX) {
                vf.setInAnimation(this, R.anim.in_from_right);
                vf.setOutAnimation(this, R.anim.out_to_left);
                vf.showNext();
                vf.getCurrentView().setScrollY(0);
                ViewGroup vg = (ViewGroup)vf.getCurrentView();
                int views = vg.getChildCount();
                for (int i = 0; i < views; i++) {
                    vg.getChildAt(i).setScrollY(0);
                }
            }   
           }
            
            break;
        }
        default:
            break;
		}
		// Returning true marks every touch as handled.
		return true;
	}	
		
}

/*
 * Hosts two ItemFragment tabs, one for finished and one for canceled games, in a ViewPager with a
 * sliding tab strip, adding to SequenceBaseActivity's menu and refresh handling. A DATABASE_UPDATE
 * broadcast disables the Refresh item and broadcasts a PROGRESS_UPDATE at 1.0. A SEND_COMPLETE
 * broadcast or a result through onReceiveResult enables Refresh again. Both receivers are
 * registered only between onResumeFragments and onPause, and a pull-to-refresh in a tab arrives as
 * "refreshGames" and calls refreshGames().
 */
package com.belrera.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;

import java.util.Locale;

/**
 * It is a subclass of {@link SequenceBaseActivity} but adds {@link ItemFragment} tabs
 * used to show lists of 'Old' (finished and canceled) games.
 */

public class OldGamesActivity extends SequenceBaseActivity
implements ItemFragment.OnFragmentInteractionListener		  {
	private static final String TAG = "OldGamesActivity";	


    protected IntentFilter filter;
    protected IntentFilter storageFilter;
    protected DatabaseActivityReceiver dbReceiver;
    protected SendCompleteReceiver sendCompleteReceiver;
    protected IntentFilter dbFilter;
    protected IntentFilter sendCompleteFilter;

    SectionsPagerAdapter mSectionsPagerAdapter;
    ViewPager mViewPager;
	
	/**
	 * Receivers and filters are created here but registered only in onResumeFragments. Every tab
	 * indicator uses the same bright blue, whatever its position.
	 */
	@Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.gamelist);
		dbReceiver = new DatabaseActivityReceiver();
    	dbFilter = new IntentFilter(getPackageName() + ".DATABASE_UPDATE");
	    sendCompleteReceiver = new SendCompleteReceiver();
	    sendCompleteFilter = new IntentFilter(getPackageName() + ".SEND_COMPLETE");
        mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());
        mViewPager = findViewById(R.id.pager);
        mViewPager.setAdapter(mSectionsPagerAdapter);        

        SlidingTabLayout slidingTabLayout = findViewById(R.id.tabs);
        slidingTabLayout.setDistributeEvenly(true);
        slidingTabLayout.setCustomTabView(R.layout.custom_tab_text_only, 0);
        slidingTabLayout.setViewPager(mViewPager);
        slidingTabLayout.setCustomTabColorizer(new SlidingTabLayout.TabColorizer() {
            @Override
            public int getIndicatorColor(int position) {
                return ContextCompat.getColor(OldGamesActivity.this, android.R.color.holo_blue_bright);
            }
        });
	}	 
	    
	/**
	 * Registration happens here, after the fragments resume, and is undone in onPause; the two
	 * methods are paired, so adding a receiver means changing both.
	 */
	public void onResumeFragments() {  
		super.onResumeFragments();
        LocalBroadcastManager.getInstance(this).registerReceiver(sendCompleteReceiver, sendCompleteFilter);
        LocalBroadcastManager.getInstance(this).registerReceiver(dbReceiver, dbFilter);
	}
	
	/**
	 * Unregister the database update and send complete receivers
	 */
	
	public void onPause() { 
		super.onPause();		
		LocalBroadcastManager.getInstance(this).unregisterReceiver(dbReceiver);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(sendCompleteReceiver);
	 }	 
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		// The base class builds the menu first in super.onCreateOptionsMenu, and items that do not
		// apply to a list of old games are then removed from it.
		menu.removeItem(R.id.itemOldGames);
		menu.removeItem(R.id.itemPass);
		menu.removeItem(R.id.itemDraw);
		menu.removeItem(R.id.itemDead);
		menu.removeItem(R.id.itemRefreshGame);
		menu.removeItem(R.id.itemView);
		menu.removeItem(R.id.itemChat);
		menu.removeItem(R.id.itemNext);
		// Shows the up arrow, which arrives as android.R.id.home in onOptionsItemSelected.
		getActionBar().setDisplayHomeAsUpEnabled(true);				
	    return true;
	}

	// Pass on the pull down to refresh message from the fragments 
	
	public void onFragmentInteraction(String action) {
		// Only "refreshGames" is acted on, and the flag records that this refresh came from the
		// pull gesture.
		if (action.equals("refreshGames")) {
			 refreshGames();		
			 usedPullDownToRefresh = true;
			}
	}	
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		//optionsMenu is the menu associated with this activity, i.e. NOT with the fragments
		if (item.getItemId() == R.id.itemRefresh ) {
			optionsMenu.findItem(R.id.itemRefresh).setEnabled(false);
			initializeProgressReport();
		}
		switch (item.getItemId()) {    
		// Up starts homeIntent and finishes this activity; every item, including this one, still
		// falls through to the base handler, and true is returned in all cases.
		case android.R.id.home:    
			startActivity(homeIntent);    
			finish();        
			break;    
		}
		super.onOptionsItemSelected(item);
		return true;
	}
	    
	/**
	 * Re-enables Refresh after the base class has handled the result, whatever the result code.
	 */
	public void onReceiveResult(int resultCode, Bundle resultData) {
		super.onReceiveResult(resultCode, resultData);
		optionsMenu.findItem(R.id.itemRefresh).setEnabled(true);
	}	
	
	/**
	 * Sends PROGRESS_UPDATE with the "progress" extra set to 1.0. Receivers such as
	 * LeaderboardFragment's read that extra, and since 1.0 is not 100 they show a checking-server
	 * message.
	 */
	private void initializeProgressReport() {
		Intent intent = new Intent(getPackageName() + ".PROGRESS_UPDATE");
		intent.putExtra("progress", 1.0);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);		
	}
		
	/**
	 * A database update is handled like a manual refresh: Refresh is disabled and progress starts
	 * at 1.0.
	 */
	class DatabaseActivityReceiver extends BroadcastReceiver {
	    @Override
	     public void onReceive(Context context, Intent intent) {
	    	optionsMenu.findItem(R.id.itemRefresh).setEnabled(false);
	       	initializeProgressReport();
	        return;
	    }
	}

	/**
	 * Re-enables Refresh once a send has completed.
	 */
	class SendCompleteReceiver extends BroadcastReceiver {
	    @Override
	     public void onReceive(Context context, Intent intent) {
    		optionsMenu.findItem(R.id.itemRefresh).setEnabled(true);
	    }
	}
	
    /**
     * Has two pages. getItem and getPageTitle return null for any position past 1, and getCount
     * keeps the pager from asking for one.
     */
    public class SectionsPagerAdapter extends FragmentStatePagerAdapter {

        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * Each call builds a new fragment for the given status string when the pager needs that
         * page.
         */
        @Override
        public Fragment getItem(int position) {
        	Fragment fragment;
            switch (position) {  
                case 0:
                    fragment = ItemFragment.newInstance("finished");
                    break;
                case 1:
                    fragment = ItemFragment.newInstance("canceled");
                    break;
               default:
            	   fragment = null;
            }
            return fragment;
        }

        @Override
        public int getCount() {
            return 2;
        }

        
        /**
         * Titles are uppercased using the default locale.
         */
        @Override
        public CharSequence getPageTitle(int position) {
        	String s;
        	Locale l = Locale.getDefault();
            switch (position) {  
                case 0:
                    s = getString(R.string.titleFinished).toUpperCase(l);
                    break;   
                case 1:
                	s = getString(R.string.titleCancelled).toUpperCase(l);
                    break;
                default:
                    s = null;
            }
            return s;
        }
        
    }
}

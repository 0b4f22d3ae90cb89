/*
 * Settings screen that lists preference headers from a resource and adds an Up button to the
 * action bar that returns to HomeActivity. It lets only PrefsFragment be opened from a header.
 */
package com.belrera.android;

import android.app.ActionBar;
import android.content.Intent;
import android.preference.PreferenceActivity;
import android.view.Menu;
import android.view.MenuItem;

import java.util.List;

public class FragmentPreferences extends PreferenceActivity {
	private static final String TAG = "SequencePrefsActivity";
	
	// get header list (res/xml/preference_headers.xml)
	@Override
	public void onBuildHeaders(List<Header> target) {
		loadHeadersFromResource(R.xml.preference_headers, target);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
	    ActionBar actionBar = getActionBar();
	    actionBar.setDisplayHomeAsUpEnabled(true);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);
		boolean consumed = false;
		switch (item.getItemId()) {
			case android.R.id.home:			// clear top, clear activity
				// FLAG_ACTIVITY_CLEAR_TOP brings an existing HomeActivity forward and closes the
				// activities above it; finish then drops this screen too.
				Intent startingIntent = new Intent(this, HomeActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(startingIntent);
				finish();
				consumed = true;
				break;
		}
		// True only for the Up item; the base result is ignored.
		return consumed;
	}
	
	@Override
	protected boolean isValidFragment(String fragmentName)  {
	   if (PrefsFragment.class.getName().equals(fragmentName))
	       return true;
	   return false;
	}

}

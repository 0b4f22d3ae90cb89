/*
 * Fragment that inflates the upgrade ad layout, keeps the ad view in the inherited ad field, and
 * wires the "other" button to open the store page of the package named in resources. The click
 * handler first tries the store-app link and, if no activity can handle it, opens the same package
 * through the browser link.
 */
package com.belrera.android.free;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.google.android.gms.ads.AdView;

public class AdFragmentUpgrade extends AdFragment 
{
	Button linkToFullVersion;
	Button linkToFeedback;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) 
	{
		// The view and ad fields are inherited from AdFragment; both must be set here, before
		// anything else uses them.
		view = inflater.inflate(R.layout.adfragmentupgrade,
								container, false);
		ad = (AdView)view.findViewById(R.id.adView);

		linkToFullVersion = (Button)view.findViewById(R.id.link_to_other);
		// The store link is the concatenation of the base URI string and otherPackageName, so the
		// base must end where the package name begins.
		linkToFullVersion.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				String appName = getString(R.string.otherPackageName);
				// ActivityNotFoundException is thrown when no installed app handles the store-app
				// URI, which triggers the browser URI as the second attempt.
				try
				{
					//Market app
	        		startActivity(new Intent(Intent.ACTION_VIEW, 
	        				Uri.parse(getString(R.string.linkMarketApp) + appName)));
				}
				catch (ActivityNotFoundException e)
				{
					//Market browser
					startActivity(new Intent(Intent.ACTION_VIEW, 
	        				Uri.parse(getString(R.string.linkMarketBrowser) + appName)));
				}
				
			}
		});
		return view;
	}
	
}

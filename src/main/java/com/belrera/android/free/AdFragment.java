package com.belrera.android.free;

import android.support.v4.app.Fragment;
import android.view.View;

import com.google.android.gms.ads.AdView;

/**
 * Base of the ad fragments: the inflated view and the ad view in it, set by the subclass's
 * onCreateView.
 */
public class AdFragment extends Fragment
{
	protected View view;
	protected AdView ad;
}

/*
 * Builds one tab per ViewPager page in setViewPager and keeps the two in step: a tap sets the
 * pager's item, and a page change selects the tab and scrolls it to the centre, after which the
 * inner TabStrip paints the indicator. The layout, text view and even-spread settings only take
 * effect on the next setViewPager call, when the tabs are inflated.
 */
package com.belrera.android;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The tab strip over a ViewPager: one tab per page titled with the adapter's page title, a tap
 * selects the page, and a bar under the selected tab in the colour the TabColorizer gives.
 */
public class SlidingTabLayout extends HorizontalScrollView {

	public interface TabColorizer {
		int getIndicatorColor(int position);
	}

	private final TabStrip tabStrip;
	private boolean distributeEvenly;
	private int tabViewLayoutId;
	private int tabViewTextViewId;
	private ViewPager viewPager;

	public SlidingTabLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		setHorizontalScrollBarEnabled(false);
		// Stretches the strip to the view's width when the tabs are narrower, so even-spread
		// weights have width to share.
		setFillViewport(true);
		tabStrip = new TabStrip(context);
		addView(tabStrip, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
	}

	public void setDistributeEvenly(boolean distributeEvenly) {
		this.distributeEvenly = distributeEvenly;
	}

	/**
	 * Each tab is inflated from layoutResId; its title goes into the TextView textViewId, or into
	 * the layout's root when textViewId is 0.
	 */
	public void setCustomTabView(int layoutResId, int textViewId) {
		tabViewLayoutId = layoutResId;
		tabViewTextViewId = textViewId;
	}

	public void setCustomTabColorizer(TabColorizer tabColorizer) {
		tabStrip.colorizer = tabColorizer;
		tabStrip.invalidate();
	}

	public void setViewPager(ViewPager pager) {
		// Drops the tabs of an earlier pager so that repeated calls don't stack them.
		tabStrip.removeAllViews();
		viewPager = pager;
		if (pager == null) {
			return;
		}
		pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				tabStrip.select(position);
				View tab = tabStrip.getChildAt(position);
				// Centres the tab: in a 400-px-wide view, a 100-px tab at left 600 scrolls to 600
				// - (400 - 100) / 2 = 450.
				smoothScrollTo(tab.getLeft() - (getWidth() - tab.getWidth()) / 2, 0);
			}
		});
		PagerAdapter adapter = pager.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			View tabView = LayoutInflater.from(getContext()).inflate(tabViewLayoutId, tabStrip, false);
			TextView title = (TextView) (tabViewTextViewId != 0 ? tabView.findViewById(tabViewTextViewId) : tabView);
			title.setText(adapter.getPageTitle(i));
			if (distributeEvenly) {
				LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) tabView.getLayoutParams();
				// Width 0 with weight 1 gives each tab an equal share of the strip.
				params.width = 0;
				params.weight = 1;
			}
			final int position = i;
			tabView.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					viewPager.setCurrentItem(position);
				}
			});
			tabStrip.addView(tabView);
		}
		// Marks the pager's current page, since no page-change event fires for it.
		tabStrip.select(pager.getCurrentItem());
	}

	/**
	 * The row of tabs; draws the indicator under the selected one.
	 */
	private static class TabStrip extends LinearLayout {
		private final Paint paint = new Paint();
		private final int indicatorHeight;
		private TabColorizer colorizer;
		private int selected;

		TabStrip(Context context) {
			super(context);
			setWillNotDraw(false);
			// Three density-independent pixels cut to an int: 3 at density 1.0, 4 at density 1.5,
			// 9 at density 3.0.
			indicatorHeight = (int) (3 * context.getResources().getDisplayMetrics().density);
		}

		void select(int position) {
			for (int i = 0; i < getChildCount(); i++) {
				getChildAt(i).setSelected(i == position);
			}
			selected = position;
			invalidate();
		}

		@Override
		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);
			View tab = getChildAt(selected);
			// Nothing is drawn before the tabs exist, before a colorizer is set, or when the
			// selected index has no tab.
			if (tab == null || colorizer == null) {
				return;
			}
			paint.setColor(colorizer.getIndicatorColor(selected));
			// The bar spans the selected tab's width along the strip's bottom edge.
			canvas.drawRect(tab.getLeft(), getHeight() - indicatorHeight, tab.getRight(), getHeight(), paint);
		}
	}
}

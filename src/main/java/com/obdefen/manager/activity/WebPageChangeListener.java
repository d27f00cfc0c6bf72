/*
 * Keeps WebActivity in step with the bookmarks/history pager. Scroll-state changes update the
 * ready flag. Selecting a page switches currentTab and pagerAdapterRef to that page's adapter
 * after clearing the selection. It also highlights the matching icon and label.
 */
package com.obdefen.manager.activity;

import androidx.viewpager.widget.ViewPager;

import com.obdefen.manager.R;

public final class WebPageChangeListener implements ViewPager.OnPageChangeListener {
	public final WebActivity activity;

	public WebPageChangeListener(WebActivity webActivity) {
		this.activity = webActivity;
	}

	@Override
	public final void onPageScrolled(int i, float f, int i2) {
	}

	@Override
	public final void onPageScrollStateChanged(int i) {
		// ready is true only while the pager is idle (state 0).
		WebActivity.ready = i == 0;
	}

	@Override
	public final void onPageSelected(int i) {
		// If the page's fragment is not created yet, currentTab and pagerAdapterRef keep their old
		// values, but the icons still update.
		if (WebActivity.pageFragments[i] != null) {
			WebActivity.currentTab = i;
			WebActivity.clearSelection();
			WebActivity.pagerAdapterRef = WebActivity.pageFragments[WebActivity.currentTab].adapter;
		}
		// Page 0 shows bookmarks and page 1 shows history. The chosen page gets its big icon at
		// full opacity and the other drops to 0.4. Any other index changes nothing here.
		if (i != 0) {
			if (i != 1) return;
			activity.bookmarkIcon.setImageResource(R.drawable.menu_star);
			activity.historyIcon.setImageResource(R.drawable.menu_hist_big);
			activity.bookmarkDesc.setAlpha(0.4f);
			activity.historyDesc.setAlpha(1.0f);
			activity.bookmarkIcon.setAlpha(0.4f);
			activity.historyIcon.setAlpha(1.0f);
			return;
		}
		activity.bookmarkIcon.setImageResource(R.drawable.menu_star_big);
		activity.historyIcon.setImageResource(R.drawable.menu_hist);
		activity.bookmarkDesc.setAlpha(1.0f);
		activity.historyDesc.setAlpha(0.4f);
		activity.historyIcon.setAlpha(0.4f);
		activity.bookmarkIcon.setAlpha(1.0f);
	}
}

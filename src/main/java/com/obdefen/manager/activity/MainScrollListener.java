/*
 * Sets MainActivity.isReloading to true only while the list is idle (scroll state 0), and to false
 * while it is touch-scrolling or flinging.
 */
package com.obdefen.manager.activity;

import android.widget.AbsListView;

public final class MainScrollListener implements AbsListView.OnScrollListener {
	@Override
	public final void onScroll(AbsListView absListView, int i, int i2, int i3) {
	}

	@Override
	public final void onScrollStateChanged(AbsListView absListView, int i) {
		MainActivity.isReloading = i == 0;
	}
}

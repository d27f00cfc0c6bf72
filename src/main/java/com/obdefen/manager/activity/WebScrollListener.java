/*
 * Sets WebActivity.ready to true only when the list's scroll state is idle (0), which lets
 * WebUpdateTask reload the lists. Any other state clears it.
 */
package com.obdefen.manager.activity;

import android.widget.AbsListView;

public final class WebScrollListener implements AbsListView.OnScrollListener {
	@Override
	public final void onScroll(AbsListView absListView, int i, int i2, int i3) {
	}

	@Override
	public final void onScrollStateChanged(AbsListView absListView, int i) {
		WebActivity.ready = i == 0;
	}
}

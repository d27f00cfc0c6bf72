/*
 * Background ticker that publishes progress every 100 ms while WebActivity.foreground holds and
 * the task is not cancelled; an interruption ends it at once. On the UI thread, each tick either
 * reloads both page adapters or, if pagerAdapterRef is null, takes that reference from the current
 * tab's fragment.
 */
package com.obdefen.manager.activity;

import android.os.AsyncTask;

public final class WebUpdateTask extends AsyncTask {
	@Override
	public final Object doInBackground(Object[] objects) {
		Void[] voidArray = (Void[]) objects;
		while (WebActivity.foreground && !isCancelled()) {
			try {
				Thread.sleep(100L);
				publishProgress(new Void[0]);
			} catch (InterruptedException thread) {
				return null;
			}
		}
		return null;
	}

	@Override
	public final void onProgressUpdate(Object[] values) {
		super.onProgressUpdate((Void[]) values);
		if (WebActivity.pagerAdapterRef != null) {
			// Reload both lists once scrolling has stopped, or after about 40 ticks
			if (!WebActivity.ready
					&& WebActivity.pagerAdapterRef.scrollCounter <= 40) {
				WebActivity.pagerAdapterRef.scrollCounter++;
				return;
			}
			// ready is forced back to true and the counter reset, so the next scroll starts a
			// fresh count.
			WebActivity.ready = true;
			WebActivity.pagerAdapterRef.scrollCounter = 0;
			if (WebActivity.pageFragments[0] != null) {
				WebActivity.ListPageFragment listPageFragment
						= WebActivity.pageFragments[0];
				if (listPageFragment.adapter != null)
					listPageFragment.adapter.notifyDataSetChanged();
			}
			if (WebActivity.pageFragments[1] != null) {
				WebActivity.ListPageFragment listPageFragment
						= WebActivity.pageFragments[1];
				if (listPageFragment.adapter != null) {
					listPageFragment.adapter.notifyDataSetChanged();
					return;
				}
			}
		} else if (WebActivity.pageFragments[WebActivity.currentTab] != null
				&& WebActivity.pageFragments[WebActivity.currentTab].adapter != null) {
			// Once the reference is picked up, the reload happens on the following tick.
			WebActivity.clearSelection();
			WebActivity.pagerAdapterRef = WebActivity.pageFragments[WebActivity.currentTab].adapter;
		}
	}
}

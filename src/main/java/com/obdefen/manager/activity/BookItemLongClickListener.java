/*
 * Long-pressing a row adds its LineRecord to WebActivity.selectedItems or removes it, and shows a
 * "selected / total" title on the action mode held in bookmarkManager. The press is always
 * consumed by returning true, even when no adapter or record exists.
 */
package com.obdefen.manager.activity;

import android.app.Activity;
import android.view.View;
import android.widget.AdapterView;

import app.compat.ActionHandler;
import app.download2.LineRecord;

public final class BookItemLongClickListener implements AdapterView.OnItemLongClickListener {
	@Override
	public final boolean onItemLongClick(AdapterView parent, View view, int position, long id) {
		int selectedCount = 0;
		if (WebActivity.pagerAdapterRef != null) {
			LineRecord record
					= (LineRecord) (WebActivity.pagerAdapterRef.getItem(position));
			if (record != null) {
				if (!WebActivity.selectedItems.contains(record)) {
					// Only the first record added starts an action mode (ActionHandler code 7),
					// and only if the activity exists and is not finishing. Later long presses
					// reuse bookmarkManager.
					if (WebActivity.selectedItems.size() == 0) {
						Activity activity = WebActivity.instance;
						if (activity != null)
							if (!activity.isFinishing())
								WebActivity.bookmarkManager
										= WebActivity.instance
										.startSupportActionMode(new ActionHandler(7));
					}
					WebActivity.selectedItems.add(record);
				} else {
					WebActivity.selectedItems.remove(record);
					if (WebActivity.selectedItems.size() == 0)
						WebActivity.clearSelection();
				}
				// selectedCount stays 0 when there is no adapter or record. For example, 3
				// selected out of 12 items gives the title "3 / 12 ".
				selectedCount = WebActivity.selectedItems.size();
			}
		}
		if (WebActivity.bookmarkManager != null && WebActivity.pagerAdapterRef != null)
			WebActivity.bookmarkManager.setTitle
					(selectedCount + " / " + WebActivity.pagerAdapterRef.items.size() + " ");
		WebActivity.refreshList();
		return true;
	}
}

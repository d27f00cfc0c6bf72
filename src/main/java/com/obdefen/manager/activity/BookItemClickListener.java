/*
 * Handles taps on rows of the current web-page list. While any record is selected, a tap adds the
 * record to WebActivity.selectedItems or removes it from them. With nothing selected, the record's
 * text is passed to WebActivity.loadInput instead. In both cases the list is refreshed afterwards.
 */
package com.obdefen.manager.activity;

import android.view.View;
import android.widget.AdapterView;

import app.download2.LineRecord;

public final class BookItemClickListener implements AdapterView.OnItemClickListener {
	@Override
	public final void onItemClick(AdapterView parent, View v, int i, long id) {
		if (WebActivity.pagerAdapterRef != null) {
			LineRecord record = (LineRecord) WebActivity.pagerAdapterRef.getItem(i);
			if (record != null) {
				if (WebActivity.selectedItems.size() != 0) {
					if (!WebActivity.selectedItems.contains(record)) {
						WebActivity.selectedItems.add(record);
					} else {
						WebActivity.selectedItems.remove(record);
						if (WebActivity.selectedItems.size() == 0)
							WebActivity.clearSelection();
					}
				} else {
					WebActivity.loadInput(record.text);
				}
				WebActivity.refreshList();
			}
		}
	}
}

/*
 * Long-press handler for the main download list, with two modes. When hasPendingDownload is set
 * and fullFlag is 1, it may show a dialog for removing the pressed task from the favorite list
 * found for MainActivity.pendingUrl. Otherwise it adds the task to MainActivity.selectedItems or
 * removes it. It starts an action mode on the first selection and titles the mode with the
 * selected and total counts. Rows of view type 1 return false, so the list treats the press as
 * unhandled.
 */
package com.obdefen.manager.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import androidx.media3.ui.o_2;

import app.compat.ActionHandler;
import com.obdefen.manager.R;
import androidx.core.content.res.ResourcesCompat;
import app.download2.DownloadTask;
import app.favorites.FavoriteEntry;
import app.favorites.FavoriteListManager;

public final class QueueItemLongClickListener implements AdapterView.OnItemLongClickListener {
	@Override
	public final boolean onItemLongClick(AdapterView parent, View view, int position,
			long id) {
		if (MainActivity.listAdapter != null
				&& MainActivity.listAdapter
						.getItemViewType(position) == 1)
			return false;
		// In this mode the press is always consumed. No dialog appears when there is no task, no
		// live activity, no pendingUrl, or no list matching it.
		if (MainActivity.hasPendingDownload
				&& MainActivity.fullFlag == 1) {
			DownloadTask wrapper = ((DownloadTask) MainActivity.listAdapter
					.getItem(position));
			if (wrapper != null) {
				Activity activity = MainActivity.instance;
				if (activity != null && !activity.isFinishing()) {
					if (MainActivity.pendingUrl != null) {
						FavoriteListManager fm = FavoriteListManager
								.getInstance(MainActivity.instance);

						FavoriteEntry fi = fm
								.findList(MainActivity.pendingUrl);
						if (fi != null) {
							// The message shows the task's fileName, or "File" when that is null,
							// together with the favorite list's title.
							AlertDialog dialog = (new AlertDialog.Builder(MainActivity.instance))
									.setTitle(R.string.remove_from_favorites)
									.setMessage(
											MainActivity.instance.getString(R.string.remove_from_list_confirm,
													wrapper.fileName != null
															? (Object) wrapper.fileName
															: (Object) "File",
													fi.title))
									.setPositiveButton(R.string.remove,
											new o_2(2, fm, wrapper))
									.setNegativeButton(R.string.cancel, null)
									.create();

							// Dialog buttons are available only after show(), so the typeface is
							// applied afterwards. If the font fails to load, the default buttons
							// stay as they are.
							dialog.show();
							Typeface font = ResourcesCompat
									.getFont(MainActivity.instance,
											R.font.tajawal_regular);
							if (font != null) {
								TextView pos = (TextView) dialog
										.getButton(DialogInterface.BUTTON_POSITIVE);
								TextView neg = (TextView) dialog
										.getButton(DialogInterface.BUTTON_NEGATIVE);
								if (pos != null)
									pos.setTypeface(font);
								if (neg != null)
									neg.setTypeface(font);
							}
						}
					}
				}
			}
			return true;
		}
		// Selection mode; selectedCount is taken right after each add or remove and stays 0 when
		// no task is found.
		int selectedCount = 0;
		if (MainActivity.listAdapter != null) {
			DownloadTask wrapper = (DownloadTask) MainActivity.listAdapter
					.getItem(position);
			if (wrapper != null) {
				if (!MainActivity.selectedItems.contains(wrapper)) {
					// Only the first selection starts an action mode (ActionHandler code 6), and
					// only if the activity exists and is not finishing.
					if (MainActivity.selectedItems.isEmpty()) {
						Activity activity = MainActivity.instance;
						if (activity != null)
							if (!activity.isFinishing())
								MainActivity.actionMode = MainActivity.instance
										.startSupportActionMode(new ActionHandler(
												6));
					}
					MainActivity.selectedItems.add(wrapper);
					selectedCount = MainActivity.selectedItems.size();
				} else {
					MainActivity.selectedItems.remove(wrapper);
					if (MainActivity.selectedItems.isEmpty())
						MainActivity.clearSelection();
					selectedCount = MainActivity.selectedItems.size();
				}
			}
		}
		// For example, 2 selected out of 10 items gives the title "2 / 10 ".
		if (MainActivity.actionMode != null
				&& MainActivity.listAdapter != null) {
			String string = selectedCount + " / "
					+ MainActivity.listAdapter.items.size() + " ";
			MainActivity.actionMode.setTitle(string);
		}
		// Adapters are refreshed on every press that reaches selection mode, even when nothing
		// changed.
		MainActivity.refreshAdapters();
		return true;
	}
}

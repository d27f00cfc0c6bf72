/*
 * Handles taps on the bookmarks screen's buttons, with the behaviour chosen by the mode given at
 * construction. Mode 0 closes the activity. Any other mode asks for confirmation before clearing
 * everything, and the dialog's Yes button is handed to a DialogClickListener built with mode 2.
 */
package app.browser.ui;

import android.view.View;

import app.preference.DialogClickListener;

import com.obdefen.manager.R;
import com.obdefen.manager.browser.BookmarksActivity;

import androidx.appcompat.app.AlertDialog;

/** Click listener for the bookmarks screen's close and clear-all buttons */
public final class BookmarksClickListener implements View.OnClickListener {
    /**
     * Mode 0 finishes the activity; any other value shows the clear-all confirmation dialog.
     */
    public final int mode;
    public final BookmarksActivity activity;

    public BookmarksClickListener(BookmarksActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        int mode = this.mode;
        BookmarksActivity activity = this.activity;

        switch (mode) {
            case 0:
                activity.finish();
                return;
            default:

        // When there are no bookmarks no dialog appears, so the tap does nothing.
        if (!activity.bookmarks.isEmpty()) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity);
        dialogBuilder.setTitle(R.string.clear_all);
        dialogBuilder.setMessage(R.string.clear_bookmarks_confirm);
        dialogBuilder.setPositiveButton(R.string.yes, new DialogClickListener(activity, 2)).setNegativeButton(R.string.canc, null).show();
        }

        }

    }
}

package app.browser.ui;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

/**
 * Click listener for bookmark list items.
 *
 * ACTION_OPEN (0):  Tapping a bookmark row saves its URL as a result and finishes
 *                   BookmarksActivity, returning control to BrowserActivity.
 *
 * Any other action: Removes the bookmark from the bookmark store and refreshes
 *                   the list.
 */
public final class BookmarkItemClickListener implements View.OnClickListener {

    /**
     * Only 0 opens the bookmark; every other actionId, including unknown ones, deletes it.
     */
    private static final int ACTION_OPEN   = 0;

    public final BookmarkAdapter host;
    public final SiteEntry       item;
    public final int             actionId;

    public BookmarkItemClickListener(BookmarkAdapter host, SiteEntry item, int actionId) {
        this.host     = host;
        this.item     = item;
        this.actionId = actionId;
    }

    @Override
    public final void onClick(View v) {
        switch (actionId) {
            // Open: return the selected URL to BrowserActivity
            case ACTION_OPEN: {
                Intent resultData = new Intent();
                // The caller reads the URL back from the "result_url" extra, so both sides must
                // use that same key.
                resultData.putExtra("result_url", item.url);
                host.activity.setResult(Activity.RESULT_OK, resultData);
                host.activity.finish();
                break;
            }

            // Delete: remove from store and refresh the list
            default: {
                host.activity.bookmarkStore.removeBookmark(item.url);
                // The list is refreshed right after removal so the deleted row disappears at once.
                host.activity.refreshBookmarks();
                break;
            }
        }
    }
}

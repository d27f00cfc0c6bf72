/*
 * Forwards a tapped media item to the listener held by the view holder's owner, casting it to
 * FadeAnimator and calling handleItem. All action codes take the same path, and nothing happens
 * when that listener is null.
 */
package app.browser.ui;

import android.view.View;

import app.action.FadeAnimator;

/**
 * ItemClickListener
 * Passes the clicked media item to the owner's callback
 */
public final class ItemClickListener implements View.OnClickListener {

    public final int action;
    public final DownloadViewHolder owner;  // Reference to parent DownloadViewHolder
    public final DetectedMedia item;

    public ItemClickListener(DownloadViewHolder owner, DetectedMedia item, int action) {
        this.action = action;
        this.owner = owner;
        this.item = item;
    }

    /**
     * Handle click based on action type
     */
    @Override
    public final void onClick(View view) {
        FadeAnimator callback;
        switch (action) {
            case 0:
                // The listener is read at click time, not at construction, so a listener set or
                // cleared later is honored.
                callback = (FadeAnimator) owner.owner.listener;
                if (callback != null) {
                    callback.handleItem(item);
                }
                break;

            case 1:
                callback = (FadeAnimator) owner.owner.listener;
                if (callback != null) {
                    callback.handleItem(item);
                }
                break;

            default:
                callback = (FadeAnimator) owner.owner.listener;
                if (callback != null) {
                    callback.handleItem(item);
                }
                break;
        }
    }
}

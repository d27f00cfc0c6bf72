/*
 * Click handler for a suggestion row. Mode 0 reports the row's UrlTarget to the adapter's
 * LinkCallback as selected; any other mode reports it as removed. When the adapter has no
 * listener, nothing happens.
 */
package app.browser.ui;

import android.view.View;

public final class ItemClickListener2 implements View.OnClickListener {

    public final int mode;
    public final SuggestionViewHolder owner;
    public final UrlTarget item;

    public ItemClickListener2(SuggestionViewHolder owner, UrlTarget item, int mode) {
        this.mode = mode;
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onClick(View v) {
        switch (mode) {
            case 0: {
                // The listener is read at click time, not at construction, so a callback set after
                // the row was bound still applies.
                LinkCallback callback = (LinkCallback) owner.adapter.listener;
                if (callback != null) {
                    callback.onLinkSelected(this.item);
                }
                return;
            }
            default: {
                LinkCallback callback = (LinkCallback) owner.adapter.listener;
                if (callback != null) {
                    callback.onLinkRemoved(this.item);
                }
                return;
            }
        }
    }
}

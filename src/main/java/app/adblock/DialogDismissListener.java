/*
 * Dismiss listener that onJsAlert attaches; onDismiss only reads BrowserChromeClient.NONE and
 * changes no state.
 */
package app.adblock;

import android.content.DialogInterface;

public final class DialogDismissListener implements DialogInterface.OnDismissListener {
    @Override
    public final void onDismiss(DialogInterface d) {
        int none = BrowserChromeClient.NONE;
    }

}

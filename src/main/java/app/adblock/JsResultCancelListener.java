/*
 * Cancel-event listener for JsResult dialogs; kinds 0 to 4 and any other value all cancel the
 * result. BrowserChromeClient passes 0 for beforeunload, where cancelling keeps the page, 1 for
 * confirm(), which then returns false, and 2 for alert().
 */
package app.adblock;

import android.content.DialogInterface;
import android.webkit.JsResult;

public final class JsResultCancelListener implements DialogInterface.OnCancelListener {
    public final int kind;
    public final JsResult result;

    public JsResultCancelListener(JsResult r, int k) {
        kind = k;
        result = r;
    }

    @Override
    public final void onCancel(DialogInterface d) {
        switch (kind) {
            case 0: {
                result.cancel();
                break;
            }
            case 1: {
                result.cancel();
                break;
            }
            case 2: {
                result.cancel();
                break;
            }
            case 3: {
                result.cancel();
                break;
            }
            case 4: {
                result.cancel();
                break;
            }
            default: {
                result.cancel();
                break;
            }
        }
    }

}

/*
 * Button listener for JsResult dialogs whose kind picks the answer: 1, 3, 6 and 8 cancel, while 0,
 * 2, 4, 5, 7 and any value outside 0–8 confirm. BrowserChromeClient uses 0 and 1 for the
 * beforeunload buttons, 2 and 3 for confirm() so the page gets true or false, and 4 for the alert
 * OK.
 */
package app.adblock;

import android.content.DialogInterface;
import android.webkit.JsResult;

public final class JsResultClickListener implements DialogInterface.OnClickListener {
    public final int kind;
    public final JsResult result;

    public JsResultClickListener(JsResult r, int k) {
        kind = k;
        result = r;
    }

    @Override
    public final void onClick(DialogInterface d, int which) {
        switch (kind) {
            case 0: {
                result.confirm();
                break;
            }
            case 1: {
                result.cancel();
                break;
            }
            case 2: {
                result.confirm();
                break;
            }
            case 3: {
                result.cancel();
                break;
            }
            case 4: {
                result.confirm();
                break;
            }
            case 5: {
                result.confirm();
                break;
            }
            case 6: {
                result.cancel();
                break;
            }
            case 7: {
                result.confirm();
                break;
            }
            case 8: {
                result.cancel();
                break;
            }
            default: {
                result.confirm();
                break;
            }
        }
    }

}

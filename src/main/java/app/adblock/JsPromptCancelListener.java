/*
 * Handles a cancel event on the JavaScript prompt dialog by cancelling the JsPromptResult for
 * every kind, so prompt() returns null; onJsPrompt passes kind 0.
 */
package app.adblock;

import android.content.DialogInterface;
import android.webkit.JsPromptResult;

public final class JsPromptCancelListener implements DialogInterface.OnCancelListener {
    public final int kind;
    public final JsPromptResult result;

    public JsPromptCancelListener(JsPromptResult r, int k) {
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
            default: {
                result.cancel();
                break;
            }
        }
    }

}

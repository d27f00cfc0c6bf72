/*
 * Cancel-button listener for the JavaScript prompt dialog: every kind cancels the JsPromptResult,
 * so the page's prompt() gets null. onJsPrompt builds it with kind 0.
 */
package app.adblock;

import android.content.DialogInterface;
import android.webkit.JsPromptResult;

public final class JsPromptCancelClickListener implements DialogInterface.OnClickListener {
    public final int kind;
    public final JsPromptResult result;

    public JsPromptCancelClickListener(JsPromptResult r, int k) {
        kind = k;
        result = r;
    }

    @Override
    public final void onClick(DialogInterface d, int which) {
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

/*
 * OK-button listener for the JavaScript prompt dialog: on click it reads the EditText's current
 * text and confirms the JsPromptResult with it, so the page's prompt() returns what was typed,
 * including an empty string. The two constructors differ only in argument order and in the kind
 * they record, 0 or 1, and both kinds confirm the same way.
 */
package app.adblock;

import android.content.DialogInterface;
import android.webkit.JsPromptResult;
import android.widget.EditText;

public final class JsPromptConfirmListener implements DialogInterface.OnClickListener {
    public final int kind;
    public final JsPromptResult result;
    public final EditText input;

    public JsPromptConfirmListener(EditText edit, JsPromptResult result) {
        kind = 0;
        this.input = edit;
        this.result = result;
    }

    public JsPromptConfirmListener(JsPromptResult r, EditText edit) {
        kind = 1;
        result = r;
        input = edit;
    }

    @Override
    public final void onClick(DialogInterface d, int which) {
        switch (kind) {
            case 0: {
                String x = input.getText().toString();
                result.confirm(x);
                break;
            }
            default: {
                String x = input.getText().toString();
                result.confirm(x);
                break;
            }
        }
    }

}

/*
 * Text watcher that enables a dialog's positive button only while the watched field holds
 * non-whitespace text.
 */
package app.preference;

import android.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

public final class RequiredTextWatcher implements TextWatcher {

    public final AlertDialog dialog;
    public final EditText editText;

    public RequiredTextWatcher(AlertDialog dialog, EditText editText) {
        this.dialog = dialog;
        this.editText = editText;
    }

    @Override
    public final void afterTextChanged(Editable s) {
        // -1 is DialogInterface.BUTTON_POSITIVE.
        dialog.getButton(-1).setEnabled(editText.getText().toString().trim().length() != 0);
    }

    @Override
    public final void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public final void onTextChanged(CharSequence s, int start, int before, int count) {
    }
}

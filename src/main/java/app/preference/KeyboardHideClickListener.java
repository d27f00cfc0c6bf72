/*
 * Dialog button handler that hides the soft keyboard of the dialog's text field; both modes do the
 * same.
 */
package app.preference;

import android.content.DialogInterface;
import android.widget.EditText;

public final class KeyboardHideClickListener implements DialogInterface.OnClickListener {

    public final EditText editText;
    public final int mode;

    public KeyboardHideClickListener(EditText editText, int mode) {
        this.mode = mode;
        this.editText = editText;
    }

    /**
     * Used for the Cancel buttons of the hex colour dialogs, so the keyboard also closes on
     * cancel.
     */
    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        switch (mode) {
            case 0:
                ColorPreference.hideKeyboard(editText);
                break;

            default:
                ColorPreference.hideKeyboard(editText);
                break;
        }
    }
}

/*
 * Copies the user agent field's trimmed text into the static DialogFine.url after each edit;
 * FineClickListener later stores it as empty when it equals DialogFine.defaultUrl.
 */
package app.dialog;

import android.text.Editable;
import android.text.TextWatcher;

import com.obdefen.manager.dialog.DialogFine;

/** TextWatcher for the DialogFine user agent field. */
public final class UserAgentWatcher implements TextWatcher {

    @Override
    public final void beforeTextChanged(CharSequence s, int start, int count, int after) {}

    @Override
    public final void onTextChanged(CharSequence s, int start, int before, int count) {}

    @Override
    public final void afterTextChanged(Editable s) {
        DialogFine.url = s.toString().trim();
    }
}

package app.dialog;

import android.text.Editable;
import android.text.TextWatcher;

import com.obdefen.manager.dialog.DialogBook;

/** TextWatchers for the DialogBook fields: mode 0 edits the name, any other mode the link. */
public final class EditWatcher implements TextWatcher {

    public final DialogBook book;
    public final int mode;

    public EditWatcher(DialogBook book, int mode) {
        this.book = book;
        this.mode = mode;
    }

    @Override
    public final void beforeTextChanged(CharSequence s, int start, int count, int after) {}

    @Override
    public final void onTextChanged(CharSequence s, int start, int before, int count) {}

    @Override
    public final void afterTextChanged(Editable s) {
        switch (mode) {
            case 0:
                book.name = s.toString().trim();
                break;
            default:
                book.link = s.toString().trim();
                break;
        }
        // Confirm is allowed only while both the name and the link are filled in.
        book.confirmButton.setEnabled(book.name.length() != 0 && book.link.length() != 0);
    }
}

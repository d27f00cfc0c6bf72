/*
 * Handles the Enter key on a view in one of two modes fixed at construction. Mode 0 hides the soft
 * keyboard for that view's window, and any other mode loads the trimmed text of
 * WebActivity.searchEdit through WebActivity.loadUrl.
 */
package app.action2;

import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import app.util.AppUtils;

import com.obdefen.manager.activity.WebActivity;

public final class EnterKeyListener implements View.OnKeyListener {

    public final int mode;

    public EnterKeyListener(int i) {
        this.mode = i;
    }

    @Override
    public final boolean onKey(View view, int i, KeyEvent keyEvent) {
        switch (this.mode) {
            case 0:
                // Action 0 is KeyEvent.ACTION_DOWN and key code 66 is KEYCODE_ENTER, so key-up
                // events and other keys return false and pass through to other handlers.
                if (keyEvent.getAction() != 0 || i != 66) {
                    return false;
                }
                ((InputMethodManager) AppUtils.appContext.getSystemService("input_method")).hideSoftInputFromWindow(view.getWindowToken(), 0);
                return true;
            default:
                if (keyEvent.getAction() != 0 || i != 66) {
                    return false;
                }
                // Reads the static search field directly, so it must be set before Enter is
                // pressed in this mode.
                WebActivity.loadUrl(WebActivity.searchEdit.getText().toString().trim());
                return true;
        }
    }
}

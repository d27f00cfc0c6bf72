/*
 * On a finger-down event, takes focus away from the browser's URL field and hides the search
 * results and the keyboard. Both mode values run the same steps. The listener always returns
 * false, so the touch is never consumed and the touched view still handles it as usual.
 */
package app.browser.ui;

import android.view.MotionEvent;
import android.view.View;

import com.obdefen.manager.browser.BrowserActivity;

public final class BrowserTouchListener implements View.OnTouchListener {
    public final int mode;
    public final BrowserActivity activity;

    public BrowserTouchListener(BrowserActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final boolean onTouch(View view, MotionEvent motionEvent) {
        int mode = this.mode;
        BrowserActivity activity = this.activity;

        switch (mode) {
            case 0:
                BrowserActivity instance = BrowserActivity.instance;
                activity.getClass();
                // Action 0 is MotionEvent.ACTION_DOWN, so this runs once per gesture rather than
                // on every move or lift.
                if (motionEvent.getAction() == 0) {
                    View urlField = activity.urlEditText;
                    // The field may be null before the layout exists; focus is cleared only when
                    // the field actually holds it.
                    if (urlField != null && urlField.hasFocus()) {
                        activity.urlEditText.clearFocus();
                    }
                    activity.hideSearchResults();
                    activity.hideKeyboard();
                }
                return false;
            default:

        instance = BrowserActivity.instance;
        activity.getClass();
        if (motionEvent.getAction() == 0) {
        View urlField = activity.urlEditText;
        if (urlField != null && urlField.hasFocus()) {
        activity.urlEditText.clearFocus();

        }
         activity.hideSearchResults();
        activity.hideKeyboard();
        }

        }

        return false;
    }
}

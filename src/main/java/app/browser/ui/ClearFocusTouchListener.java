/*
 * On the touch-down that starts each gesture on the view it is attached to, takes focus from the
 * search field and from the activity's URL bar, hides the suggestions card and the search results,
 * and closes the keyboard. It always returns false, so the touch still reaches the view's normal
 * handling. Both mode branches run identical code, so the mode value never changes what happens.
 */
package app.browser.ui;

import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import androidx.cardview.widget.CardView;

import com.obdefen.manager.browser.BrowserActivity;

public final class ClearFocusTouchListener implements View.OnTouchListener {
    public final int mode;
    public final BrowserActivity activity;
    public final EditText searchField;
    public final CardView suggestions;

    /**
     * searchField is used without a null check and must be set; suggestions may be null.
     */
    public ClearFocusTouchListener(BrowserActivity activity, EditText searchField, CardView suggestions, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.searchField = searchField;
        this.suggestions = suggestions;
    }

    @Override
    public final boolean onTouch(View view, MotionEvent event) {
        switch (mode) {
            case 0: {
                final BrowserActivity activity = this.activity;
                final EditText searchField = this.searchField;
                final CardView suggestions = this.suggestions;
                final int action = event.getAction();

                // Only ACTION_DOWN acts; move and up events pass through untouched, so the
                // dismissal happens once per gesture.
                if (action == MotionEvent.ACTION_DOWN) {
                    if (searchField.hasFocus()) {
                        searchField.clearFocus();
                    }
                    // urlEditText may be null on the activity, hence the check before reading its
                    // focus.
                    if (activity.urlEditText != null && activity.urlEditText.hasFocus()) {
                        activity.urlEditText.clearFocus();
                    }
                    if (suggestions != null) {
                        suggestions.setVisibility(View.GONE);
                    }
                    activity.hideSearchResults();
                    activity.hideKeyboard();
                }
                // Returning false leaves the event unconsumed, so scrolling and clicks on the
                // touched view still work.
                return false;
            }
            // Same steps as case 0, so every mode value behaves the same.
            default: {
                final BrowserActivity activity = this.activity;
                final EditText searchField = this.searchField;
                final CardView suggestions = this.suggestions;
                final int action = event.getAction();

                if (action == MotionEvent.ACTION_DOWN) {
                    if (searchField.hasFocus()) {
                        searchField.clearFocus();
                    }
                    if (activity.urlEditText != null && activity.urlEditText.hasFocus()) {
                        activity.urlEditText.clearFocus();
                    }
                    if (suggestions != null) {
                        suggestions.setVisibility(View.GONE);
                    }
                    activity.hideSearchResults();
                    activity.hideKeyboard();
                }
                return false;
            }
        }
    }
}

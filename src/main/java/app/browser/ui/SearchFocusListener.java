/*
 * A focus listener for a search field: when focus is lost it hides the card, if there is one, and
 * closes the activity's keyboard, and gaining focus changes nothing.
 */
package app.browser.ui;

import android.view.View;

import androidx.cardview.widget.CardView;

import com.obdefen.manager.browser.BrowserActivity;

public final class SearchFocusListener implements View.OnFocusChangeListener {

    public final BrowserActivity activity;
    public final CardView card;

    public SearchFocusListener(BrowserActivity activity, CardView card) {
        this.activity = activity;
        this.card = card;
    }

    @Override
    public final void onFocusChange(View view, boolean hasFocus) {
        // Hide the suggestion card once the field loses focus
        if (!hasFocus) {
            if (card != null) {
                card.setVisibility(View.GONE);
            }
            // The keyboard is hidden even when the card is null.
            activity.hideKeyboard();
        }
    }
}

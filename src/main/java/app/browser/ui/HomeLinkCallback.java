package app.browser.ui;

import android.view.View;
import android.widget.EditText;

import androidx.cardview.widget.CardView;

import com.obdefen.manager.browser.BrowserActivity;

/**
 * Suggestion rows under the home page search field: selecting one puts its address into the
 * field, the other action opens it and closes the list.
 */
public final class HomeLinkCallback implements LinkCallback {

    public final BrowserActivity activity;
    public final EditText input;
    public final CardView card;

    public HomeLinkCallback(BrowserActivity activity, EditText input, CardView card) {
        this.activity = activity;
        this.input = input;
        this.card = card;
    }

    @Override
    public final void onLinkSelected(UrlTarget target) {
        input.setText(target.url);
        input.setSelection(target.url.length());
    }

    @Override
    public final void onLinkRemoved(UrlTarget target) {
        activity.navigateTo(target.url);
        input.setText("");
        if (card != null) {
            card.setVisibility(View.GONE);
        }
        activity.hideKeyboard();
    }
}

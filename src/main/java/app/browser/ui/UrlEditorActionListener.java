package app.browser.ui;

import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.obdefen.manager.browser.BrowserActivity;

/**
 * Listens for the editor action on the URL input and triggers navigation.
 * Also closes the keyboard and hides the URL editor card after navigation.
 */
public final class UrlEditorActionListener implements TextView.OnEditorActionListener {
    public final BrowserActivity activity;
    public final EditText urlInput;
    public final CardView container;

    public UrlEditorActionListener(BrowserActivity activity, EditText urlInput, CardView container) {
        this.activity = activity;
        this.urlInput = urlInput;
        this.container = container;
    }

    /**
     * Always returns true, so every editor action is consumed, including blank input.
     * Whitespace-only text is ignored and the editor stays open with its text.
     */
    @Override
    public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
        BrowserActivity act = activity;
        EditText input = urlInput;
        String text = input.getText().toString().trim();
        if (text.isEmpty()) {
            return true;
        }

        // Navigate to the entered URL
        act.navigateTo(text);

        // Clear input and close editor
        input.setText("");
        act.hideKeyboard();

        // The card may be absent; the input is still cleared and the keyboard still hidden.
        if (container != null) {
            container.setVisibility(View.GONE);
        }

        return true;
    }
}

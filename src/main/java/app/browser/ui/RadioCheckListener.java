/*
 * Click listener that checks the given radio button when its view is clicked; the clicked view
 * need not be the button itself.
 */
package app.browser.ui;

import android.view.View;
import android.widget.RadioButton;

import com.obdefen.manager.browser.BrowserActivity;

/**
 * RadioCheckListener
 * Checks its radio button when clicked
 */
public final class RadioCheckListener implements View.OnClickListener {

    /**
     * Every action code leads to the same setChecked(true) call.
     */
    public final int action;
    public final RadioButton button;

    public RadioCheckListener(RadioButton button, int action) {
        this.action = action;
        this.button = button;
    }

    /**
     * Handle radio button click based on action type
     */
    @Override
    public final void onClick(View view) {
        BrowserActivity activity = BrowserActivity.instance;
        switch (action) {
            case 0:
                if (button != null) {
                    // A null button makes the click do nothing; checking an already checked button
                    // changes nothing.
                    button.setChecked(true);
                }
                break;

            case 1:
                if (button != null) {
                    button.setChecked(true);
                }
                break;

            case 2:
                if (button != null) {
                    button.setChecked(true);
                }
                break;

            default:
                if (button != null) {
                    button.setChecked(true);
                }
        }
    }
}

/*
 * Switches the lazy-loading dialog between its time options and its count options when the radio
 * selection changes.
 */
package app.browser.ui;

import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;

import com.obdefen.manager.R;
import com.obdefen.manager.browser.BrowserActivity;

public final class LazyLoadRadioListener implements RadioGroup.OnCheckedChangeListener {
    public final View timeOptions;
    public final View countOptions;
    public final EditText timeInput;
    public final EditText countInput;

    public LazyLoadRadioListener(View view, View view2, EditText editText, EditText editText2) {
        this.timeOptions = view;
        this.countOptions = view2;
        this.timeInput = editText;
        this.countInput = editText2;
    }

    @Override // android.widget.RadioGroup.OnCheckedChangeListener
    public final void onCheckedChanged(RadioGroup radioGroup, int i) {
        BrowserActivity browserActivity = BrowserActivity.instance;
        // Any other id, including -1 when the group is cleared, selects count mode. Each switch
        // overwrites that input with its default, 30 or 3, and discards any typed text.
        if (i == R.id.radio_by_time) {
            // 0 is VISIBLE and 8 is GONE, so the hidden option block takes up no layout space.
            this.timeOptions.setVisibility(0);
            this.countOptions.setVisibility(8);
            this.timeInput.setText("30");
        } else {
            this.timeOptions.setVisibility(8);
            this.countOptions.setVisibility(0);
            this.countInput.setText("3");
        }
    }
}

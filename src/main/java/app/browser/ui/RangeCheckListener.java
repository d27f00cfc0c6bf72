/*
 * Reacts to a change of range unit. It runs the given action, then writes a default into the range
 * input: 30 when the by-days button is checked, 500 for any other button.
 */
package app.browser.ui;

import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.media3.exoplayer.source.l_2;

import com.obdefen.manager.R;
import com.obdefen.manager.browser.BrowserActivity;

public final class RangeCheckListener implements RadioGroup.OnCheckedChangeListener {

    public final l_2 action;
    public final EditText rangeInput;

    public RangeCheckListener(l_2 action, EditText rangeInput) {
        this.action = action;
        this.rangeInput = rangeInput;
    }

    @Override
    public final void onCheckedChanged(RadioGroup group, int checkedId) {
        BrowserActivity activity = BrowserActivity.instance;

        // Runs before the default is written, so anything it reads from the input is still the
        // previous value.
        action.run();

        TextView input = this.rangeInput;
        if (checkedId == R.id.radio_by_days) {
            input.setText("30");
        } else {
            input.setText("500");
        }
    }
}

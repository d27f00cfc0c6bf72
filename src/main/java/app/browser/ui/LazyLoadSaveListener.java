/*
 * Saves the lazy-loading dialog's choices to the browser's preferences when the dialog button is
 * clicked. It then asks the browser to refresh its status and, only when the feature is enabled,
 * to apply lazy loading.
 */
package app.browser.ui;

import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.widget.SwitchCompat;

import com.obdefen.manager.R;
import com.obdefen.manager.browser.BrowserActivity;

public final class LazyLoadSaveListener implements DialogInterface.OnClickListener {
    public final BrowserActivity browser;
    public final SwitchCompat enabledSwitch;
    public final RadioButton timeRadio;
    public final Spinner unitSpinner;
    public final EditText timeInput;
    public final EditText countInput;

    public LazyLoadSaveListener(BrowserActivity browserActivity, SwitchCompat switchCompat, RadioButton radioButton, Spinner spinner, EditText editText, EditText editText2) {
        this.browser = browserActivity;
        this.enabledSwitch = switchCompat;
        this.timeRadio = radioButton;
        this.unitSpinner = spinner;
        this.timeInput = editText;
        this.countInput = editText2;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int i) {
        EditText editText = this.timeInput;
        EditText editText2 = this.countInput;
        BrowserActivity browserActivity = BrowserActivity.instance;
        BrowserActivity browserActivity2 = this.browser;
        boolean zIsChecked = this.enabledSwitch.isChecked();
        // The mode is time when its radio is checked and count otherwise; spinner position 0 means
        // seconds and any other position means minutes.
        String str = this.timeRadio.isChecked() ? "time" : "count";
        String str2 = this.unitSpinner.getSelectedItemPosition() == 0 ? "seconds" : "minutes";
        int i2 = 30;
        int iMax;
        // Time values clamp to 5..999 and count values to 1..15, whatever the unit. For example,
        // time 2 becomes 5, time 1500 becomes 999 and count 20 becomes 15. Empty or unparsable
        // input falls back to 30 for time and 3 for count.
        if ("time".equals(str)) {
            try {
                iMax = Integer.parseInt(editText.getText().toString().trim());
                if (iMax < 5) iMax = 5;
                if (iMax > 999) {i2 = 999; iMax = i2;}
            } catch (NumberFormatException e) {
                iMax = 30;
            }
        } else {
            try {
                iMax = Integer.parseInt(editText2.getText().toString().trim());
                if (iMax < 1) iMax = 1;
                if (iMax > 15) {i2 = 15; iMax = i2;}
            } catch (NumberFormatException e) {
                i2 = 3;iMax = i2;
            }
        }
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so the calls below already see the new values.
        browserActivity2.prefs.edit().putBoolean("lazy_loading_enabled", zIsChecked).putString("lazy_loading_type", str).putInt("lazy_loading_value", iMax).putString("lazy_loading_time_unit", str2).apply();
        browserActivity2.updateLazyLoadingStatus();
        if (zIsChecked) browserActivity2.applyLazyLoading();
        Toast.makeText(browserActivity2, R.string.lazy_loading_saved, Toast.LENGTH_SHORT).show();
    }
}

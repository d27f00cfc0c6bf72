package app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;
import android.widget.CheckBox;

import com.obdefen.manager.activity.MainActivity;

/**
 * Buttons of the battery-optimization prompt (StartupTask). Mode 0 opens the app's settings page,
 * where battery use can be set to unrestricted; mode 1 is "later". Both close the dialog and keep
 * "don't show again" when it is ticked.
 */
public final class DialogButtonListener implements View.OnClickListener {
    public final CheckBox dontShowAgain;
    public final MainActivity activity;
    public final Dialog dialog;
    public final int mode;

    public DialogButtonListener(CheckBox dontShowAgain, MainActivity activity, Dialog dialog, int mode) {
        this.dontShowAgain = dontShowAgain;
        this.activity = activity;
        this.dialog = dialog;
        this.mode = mode;
    }

    @Override
    public final void onClick(View view) {
        if (dontShowAgain != null && dontShowAgain.isChecked()) {
            activity.getSharedPreferences("battery_optimization_pref", Context.MODE_PRIVATE).edit()
                    .putBoolean("dont_show_battery_dialog", true).apply();
        }
        try {
            dialog.dismiss();
        } catch (Exception ignored) {
        }
        if (mode != 0) {
            return;
        }
        try {
            activity.startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.fromParts("package", activity.getPackageName(), null)));
        } catch (Exception e) {
            try {
                activity.startActivity(new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS));
            } catch (Exception ignored) {
            }
        }
    }
}

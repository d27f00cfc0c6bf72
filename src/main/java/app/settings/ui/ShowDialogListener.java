package app.settings.ui;

import android.preference.Preference;
import android.view.View;
import android.widget.CompoundButton;

import com.obdefen.manager.R;
import com.obdefen.manager.setting.SettingsPref;

/**
 * Opens the check-box dialog of a settings row. The title resource picks the boxes: close, the
 * six top-window items; info_about_downloading, the same six items for the notification;
 * download_speed, current or average speed and byte or bit units. Each box carries the title as
 * its tag, and SettingsPref saves it when it changes.
 */
public final class ShowDialogListener implements Preference.OnPreferenceClickListener {
    public final SettingsPref settings;
    public final int titleRes;

    public ShowDialogListener(SettingsPref settings, int titleRes) {
        this.settings = settings;
        this.titleRes = titleRes;
    }

    @Override
    public final boolean onPreferenceClick(Preference preference) {
        View view;
        if (titleRes == R.string.close) {
            view = settings.getLayoutInflater().inflate(R.layout.pref_wino, null);
            bind(view, R.id.wino1, SettingsPref.topWindowOption1);
            bind(view, R.id.wino2, SettingsPref.topWindowOption2);
            bind(view, R.id.wino3, SettingsPref.topWindowOption3);
            bind(view, R.id.wino4, SettingsPref.topWindowOption4);
            bind(view, R.id.wino5, SettingsPref.topWindowOption5);
            bind(view, R.id.wino6, SettingsPref.topWindowOption6);
        } else if (titleRes == R.string.info_about_downloading) {
            view = settings.getLayoutInflater().inflate(R.layout.pref_wino, null);
            bind(view, R.id.wino1, SettingsPref.notifyWindow1);
            bind(view, R.id.wino2, SettingsPref.notifyWindow2);
            bind(view, R.id.wino3, SettingsPref.notifyWindow3);
            bind(view, R.id.wino4, SettingsPref.notifyWindow4);
            bind(view, R.id.wino5, SettingsPref.notifyWindow5);
            bind(view, R.id.wino6, SettingsPref.notifyWindow6);
        } else if (titleRes == R.string.download_speed) {
            view = settings.getLayoutInflater().inflate(R.layout.pref_speed, null);
            bind(view, R.id.speed_current, !SettingsPref.showAverageSpeed);
            bind(view, R.id.speed_average, SettingsPref.showAverageSpeed);
            bind(view, R.id.dimen_byte, SettingsPref.showByteUnits);
            bind(view, R.id.dimen_bit, !SettingsPref.showByteUnits);
        } else {
            return false;
        }
        app.download2.AppUtils.showViewDialog(titleRes, view);
        return true;
    }

    /**
     * The state is set before the listener, so loading it saves nothing.
     */
    private void bind(View view, int id, boolean checked) {
        CompoundButton box = view.findViewById(id);
        box.setChecked(checked);
        box.setTag(titleRes);
        box.setOnCheckedChangeListener(settings);
    }
}

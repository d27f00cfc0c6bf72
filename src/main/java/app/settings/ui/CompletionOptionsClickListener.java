/*
 * Opens a dialog with five check boxes for the after-completion options, each starting from its
 * matching static flag in SettingsPref.
 */
package app.settings.ui;

import android.preference.Preference;
import android.view.View;
import android.widget.CheckBox;

import app.download2.AppUtils;

import com.obdefen.manager.R;
import com.obdefen.manager.setting.SettingsPref;

public final class CompletionOptionsClickListener
implements Preference.OnPreferenceClickListener
{
    public final SettingsPref settings;

    public CompletionOptionsClickListener(SettingsPref settingsPref) {
        this.settings = settingsPref;
    }

    @Override
    public final boolean onPreferenceClick(Preference preference) {
        SettingsPref settingsPref = this.settings;
        View view = settingsPref.getLayoutInflater().inflate(R.layout.pref_wina, null);
        CheckBox checkBox = (CheckBox)view.findViewById(R.id.wina1);
        CheckBox checkBox2 = (CheckBox)view.findViewById(R.id.wina2);
        CheckBox checkBox3 = (CheckBox)view.findViewById(R.id.wina3);
        CheckBox checkBox4 = (CheckBox)view.findViewById(R.id.wina4);
        CheckBox checkBox5 = (CheckBox)view.findViewById(R.id.wina5);
        checkBox.setChecked(SettingsPref.nextAfterCompletion1);
        checkBox2.setChecked(SettingsPref.nextAfterCompletion2);
        checkBox3.setChecked(SettingsPref.nextAfterCompletion3);
        checkBox4.setChecked(SettingsPref.nextAfterCompletion4);
        checkBox5.setChecked(SettingsPref.nextAfterCompletion5);
        // All five boxes carry the same tag, so a handler that reads the tag sees only the group,
        // not which box changed.
        Integer n = R.string.after_completion;
        checkBox.setTag(n);
        checkBox2.setTag(n);
        checkBox3.setTag(n);
        checkBox4.setTag(n);
        checkBox5.setTag(n);
        // Listeners are attached only after setChecked, so loading the current values does not
        // fire change callbacks.
        checkBox.setOnCheckedChangeListener(settingsPref);
        checkBox2.setOnCheckedChangeListener(settingsPref);
        checkBox3.setOnCheckedChangeListener(settingsPref);
        checkBox4.setOnCheckedChangeListener(settingsPref);
        checkBox5.setOnCheckedChangeListener(settingsPref);
        AppUtils.showViewDialog(R.string.after_completion, view);
        // Returning true marks the preference click as handled.
        return true;
    }
}

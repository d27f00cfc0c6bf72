/*
 * Handles a tap in the theme dialog. The dialog always closes, and a row other than selectedIndex
 * becomes SettingsPref.theme, is saved as a string under COLR_THEM, is applied, and recreates
 * MainActivity so it redraws in the new theme.
 */
package app.action2;

import android.content.DialogInterface;

import com.obdefen.manager.activity.MainActivity;
import com.obdefen.manager.setting.SettingsPref;

public final class ThemeChoiceListener implements DialogInterface.OnClickListener {
    public final MainActivity activity;
    public final int selectedIndex;
    public ThemeChoiceListener(MainActivity activity, int selectedIndex) {
        this.activity = activity;
        this.selectedIndex = selectedIndex;
    }
    @Override public void onClick(DialogInterface d, int which) {
        MainActivity a = this.activity;
        int selectedIndex = this.selectedIndex;
        d.dismiss();
        if (which != selectedIndex) {
            SettingsPref.theme = which;
            android.preference.PreferenceManager.getDefaultSharedPreferences(a).edit().putString("COLR_THEM", String.valueOf(which)).apply();
            SettingsPref.applyTheme();
            a.recreate();
        }
    }
}

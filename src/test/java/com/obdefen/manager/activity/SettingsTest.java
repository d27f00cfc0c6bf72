/*
 * Robolectric tests drive the settings screen, both as the main screen's Settings button opens it
 * and on its own, and check that each change is saved and reaches the static fields other code
 * reads. The first test depends on the order of lifecycle steps: the main activity is paused and
 * stopped while settings is in front, then started and resumed again so the theme change can
 * recreate it. The shared helpers come from MainScreenTest, and the @After step resets what they
 * keep between tests.
 */
package com.obdefen.manager.activity;

import static com.obdefen.manager.activity.MainScreenTest.fresh;
import static com.obdefen.manager.activity.MainScreenTest.start;
import static com.obdefen.manager.activity.MainScreenTest.started;
import static com.obdefen.manager.activity.MainScreenTest.store;
import static com.obdefen.manager.activity.MainScreenTest.task;
import static com.obdefen.manager.activity.MainScreenTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.widget.CompoundButton;

import com.obdefen.manager.R;
import com.obdefen.manager.setting.SettingsPref;

import java.util.ArrayList;
import java.util.List;

import app.util.AppUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** J7 the settings screen that the main screen's Settings button opens. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @After
    public void forget() {
        // Runs after every test so activities one test started do not carry over into the next.
        MainScreenTest.forgetActivities();
    }

    @Test
    public void settingsListTheirSectionsAndChangesReachTheCodeThatReadsThem() {
        Application app = fresh();
        store(task("a.mp4", 0, 1));
        ActivityController<MainActivity> main = start();
        main.get().settingsButton.performClick();
        // Robolectric records a started activity instead of launching it, so the recorded intent
        // is used to build SettingsPref by hand.
        Intent intent = started(app, SettingsPref.class);
        ActivityController<SettingsPref> controller = Robolectric.buildActivity(SettingsPref.class, intent).setup();
        // Stops the main screen the way the platform would while settings covers it; it is resumed
        // later to see the theme take effect.
        main.pause().stop();
        SettingsPref settings = controller.get();

        PreferenceScreen root = settings.rootScreen;
        List<String> sections = new ArrayList<>();
        // Only top-level titles are gathered, and containsAll checks that the three sections exist
        // without fixing their order or ruling out others.
        for (int i = 0; i < root.getPreferenceCount(); i++) sections.add(String.valueOf(root.getPreference(i).getTitle()));
        assertTrue(sections.containsAll(List.of(app.getString(R.string.language), app.getString(R.string.download_settings_section),
                app.getString(R.string.s_interface))));

        // Search menu off: the main screen's menu drops it.
        ((CheckBoxPreference) settings.findPreference("MENU_SEARCH")).setChecked(false);
        // The static flag follows the checkbox at once, with no restart of any screen.
        assertFalse(SettingsPref.searchMenuEnabled);
        // The download engine: "smart" uses HTTP requests to size files.
        ((ListPreference) settings.findPreference("DOWN_ALGORITM_3GWF")).setValue("1");
        assertTrue(AppUtils.isHttpEngineEnabled());

        // A required field refuses blank text; new music extensions then sort files as music.
        settings.musicExtPref.showDialog(null);
        AlertDialog dialog = (AlertDialog) settings.musicExtPref.getDialog();
        settings.musicExtPref.getEditText().setText("  ");
        // Two spaces also leave OK disabled, so text that is only whitespace counts as blank, not
        // just empty text.
        assertFalse(dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        settings.musicExtPref.getEditText().setText("mp3,zzq");
        assertTrue(dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Lets work posted by the click run before the stored value is read.
        ShadowLooper.idleMainLooper();
        assertEquals("mp3,zzq", PreferenceManager.getDefaultSharedPreferences(app).getString("EXTS_MUSIC_7", null));
        // The zzq extension exists only in the new list, so index 5 is the music type that list
        // feeds.
        assertEquals(5, AppUtils.getFileTypeIndex("song.zzq"));

        // Popup messages off and Only Wi-Fi on, then the dark theme: saved, and the main screen comes back in it
        // with the drawer showing all three.
        ((CheckBoxPreference) settings.findPreference("NOTE_MESS")).setChecked(false);
        ((CheckBoxPreference) settings.findPreference("WIFI_FLAG")).setChecked(true);
        MainActivity before = main.get();
        ((ListPreference) settings.findPreference("COLR_THEM")).setValue("1");
        assertEquals(1, SettingsPref.theme);
        controller.pause().stop();
        main.start().resume();
        ShadowLooper.idleMainLooper();
        // A different instance shows that resuming after the theme change recreated the main
        // screen.
        assertNotSame(before, main.get());
        assertEquals(1, SettingsPref.resolveThemeMode(main.get()));
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        assertFalse(prefs.getBoolean("NOTE_MESS", true));
        assertTrue(prefs.getBoolean("WIFI_FLAG", false));
        assertEquals("1", prefs.getString("COLR_THEM", null));
        assertFalse(((CompoundButton) main.get().findViewById(R.id.switch_popup_messages)).isChecked());
        assertTrue(((CompoundButton) main.get().findViewById(R.id.switch_only_wifi)).isChecked());
        // The search menu item may be set later than the resume, so the test waits for it before
        // checking that it is hidden.
        waitFor(() -> MainActivity.searchItem != null);
        assertFalse(MainActivity.searchItem.isVisible());
    }

    @Test
    public void closeDialogBoxSavesTheTopWindowOption() {
        Application app = fresh();
        SettingsPref settings = Robolectric.buildActivity(SettingsPref.class, new Intent(app, SettingsPref.class)).setup().get();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // Calls the click listener directly instead of clicking the preference row.
        settings.closeWindowPref.getOnPreferenceClickListener().onPreferenceClick(settings.closeWindowPref);
        CompoundButton box = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.wino1);
        // Starts checked on a fresh app, as a missing key reads as true.
        assertTrue(box.isChecked());
        // One click writes the key at once, with no OK button; only TOPW_WINO1 changes and
        // NOTE_WINO_1 keeps its default.
        box.performClick();
        // The top-window key is written, the notification option is left alone, and a reload keeps it.
        assertFalse(prefs.getBoolean("TOPW_WINO1", true));
        assertTrue(prefs.getBoolean("NOTE_WINO_1", true));
        // Reloads the static fields from storage, so the false below comes from the saved value.
        SettingsPref.refreshAll();
        assertFalse(SettingsPref.topWindowOption1);
    }
}

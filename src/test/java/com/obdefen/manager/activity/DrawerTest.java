/*
 * Drives MainActivity's drawer under Robolectric in a single test and checks what each control
 * saves and shows. The helpers find a view of a given class inside a dialog, play a slider drag
 * through its change listener, and walk the download folder picker from the drawer row to a
 * returned tree URI. The test borrows fresh, start and latestAlert from MainScreenTest, so it
 * begins from the app's reset static state. Language and theme choices recreate the activity, so
 * after each one the test reads the current activity again from the controller.
 */
package com.obdefen.manager.activity;

import static com.obdefen.manager.activity.MainScreenTest.fresh;
import static com.obdefen.manager.activity.MainScreenTest.latestAlert;
import static com.obdefen.manager.activity.MainScreenTest.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.obdefen.manager.R;
import com.obdefen.manager.browser.BrowserActivity;
import com.obdefen.manager.setting.SettingsPref;

import java.util.List;

import app.dialog.SuggestionView;
import app.drawer.DrawerMenu;
import app.util.DownloadUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

/** J5 the drawer of MainActivity: language, theme, sliders, switches, download folder, shortcut. */
@RunWith(RobolectricTestRunner.class)
public class DrawerTest {

    /**
     * Runs after the test so that activities it recreated, and the static download queue, do not
     * reach the next test in this JVM.
     */
    @After
    public void forget() {
        MainScreenTest.forgetActivities();
    }

    /**
     * Collects every view of the given class in the tree and returns the one at the index. An
     * index past the number found throws IndexOutOfBoundsException.
     */
    static View find(View view, Class<?> type, int index) {
        java.util.ArrayList<View> found = new java.util.ArrayList<>();
        collect(view, type, found);
        return found.get(index);
    }

    /**
     * Walks the tree in pre-order: the view itself is checked before its children, so a matching
     * ViewGroup comes ahead of its matching descendants.
     */
    static void collect(View view, Class<?> type, List<View> found) {
        if (type.isInstance(view)) found.add(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), type, found);
        }
    }

    /**
     * Plays a full drag: start tracking, move, then stop. The drawer's values are checked as saved
     * on release, and setProgress alone would never run onStopTrackingTouch.
     */
    static void release(SeekBar bar, int progress) {
        SeekBar.OnSeekBarChangeListener listener = shadowOf(bar).getOnSeekBarChangeListener();
        listener.onStartTrackingTouch(bar);
        bar.setProgress(progress);
        listener.onStopTrackingTouch(bar);
    }

    /**
     * Opens the folder dialog from the drawer row, starts the tree picker from it, answers with
     * RESULT_OK and the given tree URI, then confirms with the positive button. The request must
     * be ACTION_OPEN_DOCUMENT_TREE with request code 1002, or the helper fails before any result
     * is sent.
     */
    static void pickFolder(MainActivity activity, String treeUri) {
        activity.findViewById(R.id.item_download_folder).performClick();
        latestAlert().findViewById(R.id.btn_saf_picker).performClick();
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, request.intent.getAction());
        assertEquals(1002, request.requestCode);
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse(treeUri)));
        latestAlert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the posted main-thread work so the save and the drawer label are updated before the
        // caller asserts.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void drawerSetsLanguageThemeLimitsSwitchesFolderAndShortcut() {
        // fresh marks the welcome and What's New prompts as seen, so no start-up dialog sits over
        // the drawer.
        Application app = fresh();
        ActivityController<MainActivity> controller = start();
        MainActivity first = controller.get();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

        // Language: the activity comes back in Arabic.
        first.findViewById(R.id.btn_language).performClick();
        // The second SuggestionView (index 1) in the language dialog is the one expected to select
        // Arabic.
        find(latestAlert().getWindow().getDecorView(), SuggestionView.class, 1).performClick();
        // Choosing a language recreates the activity. Idling lets that happen, so controller.get
        // returns the new instance.
        ShadowLooper.idleMainLooper();
        MainActivity arabic = controller.get();
        assertNotSame(first, arabic);
        assertEquals("ar", DownloadUtils.getSelectedLanguage(app));
        assertEquals("ar", arabic.getResources().getConfiguration().getLocales().get(0).getLanguage());

        // Theme: dark, then system, each saved and applied on a new activity.
        arabic.findViewById(R.id.btn_theme).performClick();
        // Item 1 stores "1" under COLR_THEM and resolves to theme mode 1 on the recreated
        // activity.
        shadowOf(latestAlert()).clickOnItem(1);
        ShadowLooper.idleMainLooper();
        MainActivity dark = controller.get();
        assertNotSame(arabic, dark);
        assertEquals("1", prefs.getString("COLR_THEM", null));
        assertEquals(1, SettingsPref.resolveThemeMode(dark));
        assertEquals(dark.getString(R.string.dark), ((TextView) dark.findViewById(R.id.tv_theme)).getText().toString());
        dark.findViewById(R.id.btn_theme).performClick();
        // Item 2 stores "2" and sets the static SettingsPref.theme to 2.
        shadowOf(latestAlert()).clickOnItem(2);
        ShadowLooper.idleMainLooper();
        MainActivity activity = controller.get();
        assertEquals("2", prefs.getString("COLR_THEM", null));
        assertEquals(2, SettingsPref.theme);
        // The drawer is taken from the last recreated activity, because each earlier instance
        // holds its own drawer.
        DrawerMenu drawer = activity.drawerMenu;

        // Sliders: saved on release, and read back as the limits the downloads use.
        release(drawer.seekLoads, 2);
        release(drawer.seekThreads, 15);
        release(drawer.seekSpeed, 913);
        // Stored values are not the raw progress: loads 2 is saved as 3, threads 15 as 16, and
        // speed 913 as 961, with the label reading MAX.
        assertEquals(3, prefs.getInt("DOWN_LOADS_3GWF", 0));
        assertEquals(16, prefs.getInt("DOWN_THREADS_3GWF", 0));
        assertEquals(961, prefs.getInt("_DOWN_SPEED_3GWF", 0));
        assertEquals("MAX", drawer.countSpeed.getText().toString());
        // Reloads SettingsPref's static fields from preferences, so currentLoads and
        // currentThreads reflect the saved sliders.
        SettingsPref.refreshAll();
        assertEquals(3, SettingsPref.currentLoads());
        assertEquals(16, SettingsPref.currentThreads());

        // Switch rows toggle their switch; the setting is saved and read back.
        boolean wifiOnly = SettingsPref.wifiOnly;
        activity.findViewById(R.id.item_only_wifi).performClick();
        activity.findViewById(R.id.item_auto_resume).performClick();
        // Read after its click and used as the expected reloaded value, since its starting state
        // is not fixed here.
        boolean autoResume = drawer.switchAutoResume.isChecked();
        SettingsPref.refreshAll();
        assertEquals(!wifiOnly, SettingsPref.wifiOnly);
        assertEquals(!wifiOnly, prefs.getBoolean("WIFI_FLAG", wifiOnly));
        assertEquals(autoResume, SettingsPref.autoResume);

        // Download folder from the folder picker: a primary-storage tree is kept as its path, another
        // volume as the tree itself, which lights the SD card icon.
        pickFolder(activity, "content://com.android.externalstorage.documents/tree/primary%3ADownload%2FMovies");
        // The tree id primary:Download/Movies, once URL-decoded, becomes a path under
        // /storage/emulated/0. That path is saved in DOWN_DIRS, in SettingsPref and in the drawer
        // label.
        assertEquals("/storage/emulated/0/Download/Movies", prefs.getString("DOWN_DIRS", null));
        assertEquals("/storage/emulated/0/Download/Movies", SettingsPref.downloadDirs);
        assertEquals("/storage/emulated/0/Download/Movies", drawer.tvDownloadFolder.getText().toString());
        String sd = "content://com.android.externalstorage.documents/tree/1A2B-3C4D%3AMovies";
        pickFolder(activity, sd);
        // A tree on volume 1A2B-3C4D gets no such path, so the whole tree URI is kept behind a
        // SAF: prefix.
        assertEquals("SAF:" + sd, SettingsPref.downloadDirs);
        ImageView sdIcon = activity.findViewById(R.id.icon_sd_card);
        // Choosing a non-primary volume tints the SD card icon green with SRC_ATOP.
        assertEquals(new PorterDuffColorFilter(activity.getColor(R.color.green), PorterDuff.Mode.SRC_ATOP), sdIcon.getColorFilter());

        // Browser shortcut pinned on the launcher.
        activity.findViewById(R.id.item_add_browser_shortcut).performClick();
        List<ShortcutInfo> pinned = app.getSystemService(ShortcutManager.class).getPinnedShortcuts();
        // Exactly one pinned shortcut is expected after a single tap on the row.
        assertEquals(1, pinned.size());
        assertEquals(BrowserActivity.class.getName(), pinned.get(0).getIntent().getComponent().getClassName());
        // The pinned shortcut opens BrowserActivity with from_browser_shortcut set to true.
        assertTrue(pinned.get(0).getIntent().getBooleanExtra("from_browser_shortcut", false));
    }
}

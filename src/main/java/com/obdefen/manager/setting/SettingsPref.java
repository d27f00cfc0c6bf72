/*
 * Serves as the settings screen and also as a process-wide cache of every setting, held in static
 * fields that other code reads directly. loadPreferences copies SharedPreferences into those
 * fields, and refreshAll adds derived colours, the schedule alarm and a reset of task flags on top
 * of it. onCreate loads the values, picks the theme, then builds the whole preference tree in code
 * before attaching dependencies. While the activity is resumed, onSharedPreferenceChanged reloads
 * everything on each edit and then updates only the summary or side effect tied to the changed
 * key. Download limits come in three key families (mobile, Wi-Fi and combined), and the current*
 * helpers choose among them at run time.
 */
package com.obdefen.manager.setting;

import app.action.LanguageEntry;
import app.download2.DownloadTask;
import app.download2.DownloadQuery;
import app.preference.ColorPreference;
import app.preference.IconCheckPreference;
import app.preference.IconEditPreference;
import app.preference.IconListPreference;
import app.preference.PathPreference;
import app.preference.RequiredEditTextPreference;
import app.preference.RingtonePref;
import app.preference.SeekBarPreference;
import app.preference.TimePreference;
import app.settings.ui.ArchiveUriClickListener;
import app.settings.ui.BackButtonClickListener;
import app.settings.ui.CompletionOptionsClickListener;
import app.settings.ui.FinishOnCancelListener;
import app.settings.ui.FolderPickerPrefListener;
import app.settings.ui.ResetOrFeedbackListener;
import app.settings.ui.ShowDialogListener;
import app.settings.ui.SoundPrefChangeListener;
import app.settings.ui.StartArchiveClickListener;
import app.util.AppUtils;
import app.util.DownloadUtils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.Toolbar;

import com.obdefen.manager.R;
import com.obdefen.manager.activity.MainActivity;
import com.obdefen.manager.service.DownloadService;
import com.obdefen.manager.widget.VdpWidget;
import com.vungle.ads.a_2;

import java.util.ArrayList;

/**
 * One activity instance shows the preference tree, while the static fields outlive it and are
 * shared by the whole process. Instance fields keep the preferences whose summaries
 * onSharedPreferenceChanged rewrites later, so each must be assigned in onCreate or
 * populateDownloadSettings before a change to its key arrives.
 */
public class SettingsPref extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener, CompoundButton.OnCheckedChangeListener {

    /**
     * The nine download-limit preferences (this one through customAgentPref) are recreated by
     * every populateDownloadSettings call. The profile cases in onSharedPreferenceChanged remove
     * the old instances through these references first, so the fields must always point at the
     * copies currently attached to downloadScreen.
     */
    public IconEditPreference minSizePref;
    public SeekBarPreference powerStopPref;
    /**
     * Mirrors of boolean keys, filled only by loadPreferences; writing them directly does not
     * persist anything.
     */
    public static boolean autoResume;
    public static int backColor;
    public static boolean autoOpenWebBrowser;
    /**
     * The active list colours. refreshAll sets them from the light or dark pair that matches the
     * resolved theme mode.
     */
    public static int mainListColor;
    public static int infoColor;
    public static int nameColor;
    public static int progressColor;
    public static boolean autoAddWithoutEditor;
    public static boolean autostartDownloadOnAdd;
    /**
     * Parent of the download section, kept so populateDownloadSettings can add to it and the
     * profile cases can remove from it.
     */
    public PreferenceScreen downloadScreen;
    /**
     * Editor created by the latest loadPreferences call. readIntPref writes its corrections
     * through this editor, so it is only usable after loadPreferences has run at least once.
     */
    public static SharedPreferences.Editor prefsEditor;
    /**
     * The SharedPreferences most recently passed to loadPreferences; readIntPref reads through it
     * and fails with a null dereference if loadPreferences has not run yet.
     */
    public static SharedPreferences prefs;
    /**
     * Parsed COLR_THEM value: 0 maps to the light night mode, 1 to the dark one, and any other
     * value (the default is 2) follows the system, as applyTheme and resolveThemeMode show.
     */
    public static int theme;
    public static boolean createEmptyFile;
    /**
     * Catalog subscreens, one per file kind. NAME_* changes retitle them, and onCreate makes each
     * depend on CATS_FLAG.
     */
    public PreferenceScreen archiveScreen;
    public PreferenceScreen androidScreen;
    public PreferenceScreen programScreen;
    public PreferenceScreen videoScreen;
    public PreferenceScreen musicScreen;
    public PreferenceScreen imageScreen;
    public PreferenceScreen textScreen;
    public PreferenceScreen otherScreen;
    /**
     * Index into the two add-position labels used for the DOWN_ADD summary, with 0 for the top of
     * the list and 1 for the end; it comes from the string value stored under DOWN_ADD.
     */
    public static int addLinksAction;
    public static boolean showAverageSpeed;
    public static boolean catalogingEnabled;

    public PreferenceScreen rootScreen;
    public RequiredEditTextPreference archiveExtPref;
    public RequiredEditTextPreference androidExtPref;
    public RequiredEditTextPreference musicExtPref;
    public RequiredEditTextPreference imageExtPref;
    public RequiredEditTextPreference videoExtPref;
    public RequiredEditTextPreference programExtPref;
    public RequiredEditTextPreference textExtPref;
    /**
     * Values captured in onCreate right after loading. The SERV_FLAG, COLR_THEM and WIFI_AUTO
     * cases compare against them so that they react only when the value differs from what the
     * activity started with, not on every write.
     */
    public boolean prevServiceIcon;
    public int prevTheme;
    public boolean prevWifiAuto;

    public static boolean searchMenuEnabled = false;
    /**
     * Light and dark variants of each list colour. Both sets are loaded, but the interface section
     * edits only the set that matches the theme mode resolved when the screen was built.
     */
    public static int darkMainColor = 0;
    public static int lightMainColor = 0;
    public static int darkNameColor = 0;
    public static int lightNameColor = 0;
    public static int darkInfoColor = 0;
    public static int lightInfoColor = 0;
    public static int darkProgressColor = 0;
    public static int lightProgressColor = 0;
    public static int darkBackColor = 0;
    public static int lightBackColor = 0;
    public static int darkCreatingColor = 0;
    public static int lightCreatingColor = 0;
    /**
     * Stored under DATA_IMP0 and shown by the import entry in the data section.
     */
    public static String importPath;
    public static boolean powerAutoStart = false;
    public static int powerStopLevel = 0;
    public static int vibrateIntercept = 0;
    public static String soundAddPath = null;
    public static String soundSuccessPath = null;
    public static String soundErrorPath = null;
    public static int vibrateErrors = 0;
    public static int serviceStopMinutes = 0;
    public static int vibrateSuccess = 0;
    public static String customUserAgent;
    /**
     * Download limits live in three key families: suffix 3G for mobile, Wf for Wi-Fi and 3GWf for
     * the single shared profile. useProfiles decides whether the first two or the third one apply,
     * and each family has loads, threads, speed, minimum size, errors, timeout, algorithm and
     * user-agent values.
     */
    public static int userAgent3G = 0;
    public static int algorithm3G = 0;
    public static int speed3G = 0;
    /**
     * Selects which family the editor shows while profiles are on: 0 shows the mobile (3G) keys,
     * and any other value shows the Wi-Fi keys.
     */
    public static int downloadProfile;
    public static boolean useProfiles;
    public static int errors3G = 0;
    public static int loads3G = 0;
    public static int minSize3G = 0;
    public static int threads3G = 0;
    public static int timeout3G = 0;
    public static int speedWf = 0;
    public static int algorithmWf = 0;
    public static int loadsWf = 0;
    public static int minSizeWf = 0;
    public static int algorithm3GWf = 0;
    public static int timeout3GWf = 0;
    public static int userAgent3GWf = 0;
    public static int errors3GWf = 0;
    public static int speed3GWf = 0;
    public static int userAgentWf = 0;
    public static int timeoutWf = 0;
    /**
     * Main download folder. loadPreferences never leaves it empty, because an empty stored value
     * is replaced with a default path and written back.
     */
    public static String downloadDirs;
    public static int threadsWf = 0;
    public static int loads3GWf = 0;
    public static int errorsWf = 0;
    public static int minSize3GWf = 0;
    public static int threads3GWf = 0;
    public static boolean interceptLinksEnabled = false;
    public static boolean notifyIconsEnabled = false;
    public static String archiveFolderName = null;
    public static String archiveExtensions = null;
    public static boolean scheduleEnabled = false;
    public static String scheduleStart = null;
    public static String programExtensions = null;
    public static String videoFolderName = null;
    public static String musicFolderName = null;
    public static String imageFolderName = null;
    public static String androidFolderName = null;
    public static String textFolderName = null;
    public static String programFolderName = null;
    public static String videoExtensions = null;
    public static String musicExtensions = null;
    public static String imageExtensions = null;
    public static String textExtensions = null;
    public static String otherPath = null;
    public static boolean notifyPopups = false;
    public static boolean requestInfoOnIntercept = false;
    public static boolean notifyNewFile = false;
    public static boolean serviceAutoStart = false;
    public static String otherFolderName = null;
    public static String androidExtensions = null;
    public static String androidPath = null;
    public static boolean wifiAutoStart = false;
    public static boolean wifiOnly = false;
    public static boolean serviceIconEnabled = false;
    public static boolean scheduleRepeat = false;
    public static boolean scheduleExitApp = false;
    public static boolean scheduleMobile = false;
    public static boolean notifyIcon = false;
    public static boolean notifyPlanning = false;
    public static boolean notifyWindow1 = false;
    public static boolean notifyWindow3 = false;


    public static boolean notifyWindow4 = false;
    public static boolean notifyWindow6 = false;
    public static String removePath = null;
    public static boolean removeFlag = false;
    public static boolean notifyWindow5 = false;

    public static String archivePath = null;
    public static String programPath = null;
    public static String musicPath = null;
    public static String imagePath = null;
    public static String textPath = null;

    public static String scheduleStop = null;
    public PathPreference downloadDirPref;
    public PathPreference archivePathPref;
    public PathPreference androidPathPref;
    public PathPreference programPathPref;
    public PathPreference videoPathPref;
    public PathPreference musicPathPref;
    public PathPreference imagePathPref;
    public PathPreference textPathPref;
    public PathPreference otherPathPref;
    public IconEditPreference autostopServicePref;
    public SeekBarPreference topWindowTextSizePref;
    public SeekBarPreference topWindowWidthPref;

    public SeekBarPreference topWindowHeightPref;
    public TimePreference scheduleStartPref;
    public TimePreference scheduleStopPref;
    public SeekBarPreference horizontalOffsetPref;
    public SeekBarPreference verticalOffsetPref;
    public SeekBarPreference topWindowAlphaPref;
    public SeekBarPreference loadsPref;
    public SeekBarPreference threadsPref;
    public SeekBarPreference speedPref;
    public IconEditPreference errorsPref;
    public IconEditPreference timeoutPref;
    public IconListPreference addLinksPref;
    public IconListPreference algorithmPref;
    public IconListPreference userAgentPref;
    public RequiredEditTextPreference customAgentPref;
    public IconListPreference profilePref;
    public IconListPreference horizontalAlignPref;
    public IconListPreference verticalAlignPref;

    public static String videoPath = null;

    public IconEditPreference vibrateSuccessPref;
    public IconEditPreference vibrateErrorsPref;
    public IconEditPreference vibrateInterceptPref;
    /**
     * Assigned in onCreate and never cleared in this class, so it refers to the latest created
     * settings activity even after that activity has finished.
     */
    @SuppressLint("StaticFieldLeak")
    public static SettingsPref instance;
    public static boolean showByteUnits;

    public static boolean notifyUrlBrowser = false;
    public static boolean notifyShowSummary;
    public static boolean recoverOnStart;
    /**
     * Initialised here and not read from preferences in this class.
     */
    public static boolean preferServerFileName = true;
    public static boolean notifySetBrowser = false;
    public static boolean notifyBadLink = false;
    public static int topWindowVertical = 0;
    public static boolean topWindowOption1 = false;
    public static int topWindowY = 0;
    public static boolean notifyBigSize = false;
    public static boolean notifyWindow2 = false;
    public static boolean scheduleWifi = false;
    public static int topWindowX = 0;
    public static boolean topWindowOption2 = false;
    public static boolean topWindowOption3 = false;
    public static boolean topWindowOption5 = false;
    public static boolean topWindowEnabled = false;

    public static int topWindowBackColor = 0;
    /**
     * Five after-completion flags, DOWN_NEXT1 to DOWN_NEXT5, changed in memory and on disk by
     * onCheckedChanged.
     */
    public static boolean nextAfterCompletion1;
    public static boolean nextAfterCompletion2;
    public static boolean nextAfterCompletion3;
    public static boolean nextAfterCompletion4;
    public static boolean nextAfterCompletion5;
    public static boolean topWindowOption4 = false;
    public static boolean topWindowOption6 = false;

    public static int topWindowTextSize = 0;

    public static int topWindowHorizontal = 0;
    public static int topWindowProgressColor = 0;

    public static int topWindowWidth = 0;
    public static boolean soundsEnabled = true;
    public static int topWindowAlpha = 0;
    public RequiredEditTextPreference archiveNameEdit;
    public RequiredEditTextPreference androidNameEdit;
    public RequiredEditTextPreference programNameEdit;
    public RequiredEditTextPreference videoNameEdit;
    public RequiredEditTextPreference imageNameEdit;

    public RequiredEditTextPreference otherNameEdit;
    public RequiredEditTextPreference textNameEdit;
    public RequiredEditTextPreference musicNameEdit;
    public PreferenceScreen closeWindowPref;
    public static int topWindowHeight = 0;
    public static int topWindowTextColor = 0;
    /**
     * Parsed extension lists in a fixed order: apps, archives, programs, video, music, images and
     * text. loadPreferences rebuilds it while holding the list's own monitor, so readers should
     * lock on the same object to avoid seeing a half-filled list.
     */
    public static final ArrayList<String[]> extensionLists = new ArrayList<>();

    @Override
    public final void onBackPressed() {
        // Calls finish explicitly after the default back handling, so pressing back closes this
        // activity rather than relying on the default behaviour alone.
        super.onBackPressed();
        finish();
    }

    @Override
    public final void onRestoreInstanceState(Bundle savedInstanceState) {
        // If the saved state cannot be restored, the activity closes instead of crashing; the
        // catch takes any Throwable, errors included.
        try {
            super.onRestoreInstanceState(savedInstanceState);
        } catch (Throwable e) {
            finish();
        }
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every result is first offered to PathPreference, which checks the request code itself.
        // Only request code 2001 is then handled here as a folder-tree pick; any other code
        // returns after that hand-off.
        super.onActivityResult(requestCode, resultCode, data);
        PathPreference.onPickerResult(requestCode, resultCode, data);
        if (requestCode != 2001) {
            return;
        }
        // A cancelled pick or a result with no intent falls through to the final "not granted"
        // log, and no toast is shown.
        if (resultCode == Activity.RESULT_OK && data != null) {
            Uri treeUri = data.getData();
            if (treeUri == null) {
                Log.e("LegacyFolderAccess", "No URI returned");
                return;
            }
            try {
                // Persisting read and write access lets the chosen tree stay usable after the app
                // restarts. If the system refuses, for example because the grant was not
                // persistable, the exception is logged and the method returns without the success
                // toast.
                getContentResolver().takePersistableUriPermission(treeUri,
                        Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                Log.d("LegacyFolderAccess", "Folder URI granted and persisted: " + treeUri);
                Log.d("LegacyFolderAccess", "Folder access granted: " + treeUri);
            } catch (Exception e) {
                Log.e("LegacyFolderAccess", "Failed to take permission: " + e.getMessage());
                return;
            }
            AppUtils.showToast(this, R.string.folder_access_granted);
            return;
        }
        Log.d("LegacyFolderAccess", "Folder access not granted");
    }

    /**
     * Adds the back-arrow app bar in two situations. With null it targets the activity's own list,
     * and onPostCreate makes that call. With a screen it targets the dialog of a nested
     * PreferenceScreen, and onPreferenceTreeClick makes that call once the dialog exists. The back
     * listener receives mode 0 or 1 to tell the two cases apart.
     */
    public final void addToolbar(PreferenceScreen screen) {
        ListView list;
        if (screen == null) {
            list = findViewById(android.R.id.list);
            LayoutInflater inflater = LayoutInflater.from(this);

            // Walks three parents up from the list to reach the outer vertical layout, then
            // inserts the bar at index 0 so it sits above everything. Any other view structure
            // throws ClassCastException here, which the try in onPostCreate absorbs.
            LinearLayout mainLayout = (LinearLayout) list.getParent().getParent().getParent();
            View toolbarContainer = inflater.inflate(R.layout.back_appbar, mainLayout, false);
            mainLayout.addView(toolbarContainer, 0);
            ((Toolbar) mainLayout.findViewById(R.id.pref_toolbar)).setTitle(screen != null ? screen.getTitle() : getString(R.string.settings));
            ((Toolbar) mainLayout.findViewById(R.id.pref_toolbar)).setNavigationOnClickListener(new BackButtonClickListener(this, screen, 0));

            // Clears the default separators between rows, because the custom row layouts draw
            // their own spacing.
            list.setDivider(null);
            list.setDividerHeight(0);
        } else {
            // The caller has already checked that getDialog() is non-null, so this lookup finds
            // the list inside the nested screen's dialog.
            list = (ListView) screen.getDialog().findViewById(android.R.id.list);
            ViewGroup root = (ViewGroup) list.getParent();

            list.setDivider(null);
            list.setDividerHeight(0);
            LayoutInflater inflater = LayoutInflater.from(this);

            LinearLayout toolbarContainer = (LinearLayout) inflater.inflate(R.layout.back_appbar, root, false);
            Toolbar toolbarw = toolbarContainer.findViewById(R.id.pref_toolbar);
            toolbarw.setTitle(screen.getTitle());
            ((Toolbar) toolbarContainer.findViewById(R.id.pref_toolbar)).setNavigationOnClickListener(new BackButtonClickListener(this, screen, 1));

            // Up to Android M the bar goes straight into the list's parent at position 0. On newer
            // releases the parent is emptied and rebuilt as a vertical layout holding the bar and
            // then the list.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
                root.addView(toolbarContainer, 0);
            } else {
                // removeAllViews must come before mainLayout.addView(list), because adding a view
                // that still has a parent throws IllegalStateException.
                root.removeAllViews();
                LinearLayout mainLayout = new LinearLayout(this);
                mainLayout.setOrientation(LinearLayout.VERTICAL);

                mainLayout.addView(toolbarContainer);
                mainLayout.addView(list);
                root.addView(mainLayout);
            }
        }
        list.setDividerHeight(0);
    }


    /**
     * Top-level entry with an icon layout. The title is resolved through AppUtils.getStringSafe
     * before being set, and the screen is attached to parent before it is returned.
     */
    public final PreferenceScreen createCategoryScreen(PreferenceScreen parent, int resId) {
        String title = AppUtils.getStringSafe(resId);
        PreferenceScreen screen = getPreferenceManager().createPreferenceScreen(this);
        screen.setLayoutResource(R.layout.pref_item_icon);
        screen.setTitle(title);
        parent.addPreference(screen);
        return screen;
    }

    /**
     * Built exactly like createCategoryScreen. It is used for the catalog subscreens, whose titles
     * the NAME_* cases in onSharedPreferenceChanged replace later with the user's folder names.
     */
    public final PreferenceScreen createSubScreen(PreferenceScreen parent, int resId) {
        String title = AppUtils.getStringSafe(resId);
        PreferenceScreen screen = getPreferenceManager().createPreferenceScreen(this);
        screen.setLayoutResource(R.layout.pref_item_icon);
        screen.setTitle(title);
        parent.addPreference(screen);
        return screen;
    }

    /**
     * Creates a plain row that opens a dialog through ShowDialogListener, keyed by the same title
     * resource. The titles close, info_about_downloading and download_speed passed here are among
     * the group tags that onCheckedChanged compares against.
     */
    public final PreferenceScreen createClickableScreen(PreferenceScreen parent, int titleRes) {
        PreferenceScreen screen = getPreferenceManager().createPreferenceScreen(this);
        screen.setLayoutResource(R.layout.pref_item);
        // Unlike the other two builders, the title is set from the resource id directly rather
        // than through AppUtils.getStringSafe.
        screen.setTitle(titleRes);
        screen.setOnPreferenceClickListener(new ShowDialogListener(this, titleRes));
        parent.addPreference(screen);
        return screen;
    }

    /**
     * Adds the nine download-limit preferences to downloadScreen for whichever key family is
     * active. downloadScreen and profilePref must already exist, since the combined branch writes
     * profilePref's summary. Calling it again without first removing the previous nine leaves
     * duplicates, so the profile cases in onSharedPreferenceChanged remove them beforehand.
     */
    public final void populateDownloadSettings() {
        // Stored values for the two-choice lists. The chosen index is saved as the string "0" or
        // "1", and loadPreferences reads it back with Integer.parseInt.
        final CharSequence[] trueFalse = {"0", "1"};
        // Seven stored values for the user-agent list. Value "6" is the one that enables the
        // custom agent field below.
        CharSequence[] userAgentValues = {"0", "1", "2", "3", "4", "5", "6"};
        CharSequence[] algorithmNames = {getString(R.string.classic), getString(R.string.smart)};
        // With profiles on, the editor shows the family named by downloadProfile, not the one for
        // the current network. At run time the current* helpers choose by AppUtils.isMobileNetwork
        // instead.
        if (useProfiles) {
            if (downloadProfile == 0) {
                loadsPref = new SeekBarPreference(this, 1, 16);
                loadsPref.configure(downloadScreen, R.string.number_of_downloads, loads3G + " " + getString(R.string.downloads), "DOWN_LOADS_3G", loads3G);
                threadsPref = new SeekBarPreference(this, 1, 16);
                threadsPref.configure(downloadScreen, R.string.number_of_parts, threads3G + " " + getString(R.string.parts), "DOWN_THREADS_3G", threads3G);
                // The speed slider runs from 48 to 961. The top value 961 is shown as "MAX", and
                // any lower level is turned into text by AppUtils.formatSpeedFromLevel.
                speedPref = new SeekBarPreference(this, 48, 961);
                speedPref.configure(downloadScreen, R.string.download_speed, speed3G != 961 ? AppUtils.formatSpeedFromLevel(speed3G) : "MAX", "_DOWN_SPEED_3G", speed3G);
                minSizePref = new IconEditPreference(this);
                // A stored 0 is shown as the "disabled" string; any other value is shown with a
                // kilobyte unit. The errors and timeout entries below follow the same
                // zero-means-disabled display rule.
                minSizePref.setupEditPref(downloadScreen, R.string.download_speed, minSize3G == 0 ? getString(R.string.disabled) : minSize3G + " " + getString(R.string.kbyte), "DOWN_MINSIZE_3G", minSize3G);
                errorsPref = new IconEditPreference(this);
                errorsPref.setupEditPref(downloadScreen, R.string.max_errors, errors3G == 0 ? getString(R.string.disabled) : errors3G + " " + getString(R.string.errors), "DOWN_ERRORS_3G", errors3G);
                timeoutPref = new IconEditPreference(this);
                timeoutPref.setupEditPref(downloadScreen, R.string.pause_after_error, timeout3G == 0 ? getString(R.string.disabled) : timeout3G + " " + getString(R.string.seconds), "DOWN_TIMEOUT_3G", timeout3G);
                algorithmPref = new IconListPreference(this);
                algorithmPref.setupListPref(downloadScreen, R.string.multi_threading, "DOWN_ALGORITM_3G", algorithm3G, algorithmNames, trueFalse);
                userAgentPref = new IconListPreference(this);
                userAgentPref.setupListPref(downloadScreen, R.string.user_agent, "DOWN_USERAGENT_3G", userAgent3G, AppUtils.getUserAgents(), userAgentValues);
                customAgentPref = new RequiredEditTextPreference(this);
                // DOWN_CUSTOM is a single key shared by every family. Only its enabled state
                // changes with the selected user-agent index.
                customAgentPref.configure(downloadScreen, getString(R.string.custom) + " " + getString(R.string.user_agent), "DOWN_CUSTOM", customUserAgent);
                customAgentPref.setEnabled(userAgent3G == 6);
            } else {
                loadsPref = new SeekBarPreference(this, 1, 16);
                loadsPref.configure(downloadScreen, R.string.number_of_downloads, loadsWf + " " + getString(R.string.downloads), "DOWN_LOADS_WF", loadsWf);
                threadsPref = new SeekBarPreference(this, 1, 16);
                threadsPref.configure(downloadScreen, R.string.number_of_parts, threadsWf + " " + getString(R.string.parts), "DOWN_THREADS_WF", threadsWf);
                speedPref = new SeekBarPreference(this, 48, 961);
                speedPref.configure(downloadScreen, R.string.download_speed, speedWf != 961 ? AppUtils.formatSpeedFromLevel(speedWf) : "MAX", "_DOWN_SPEED_WF", speedWf);
                minSizePref = new IconEditPreference(this);
                minSizePref.setupEditPref(downloadScreen, R.string.download_speed, minSizeWf == 0 ? getString(R.string.disabled) : minSizeWf + " " + getString(R.string.kbyte), "DOWN_MINSIZE_WF", minSizeWf);
                errorsPref = new IconEditPreference(this);
                errorsPref.setupEditPref(downloadScreen, R.string.max_errors, errorsWf == 0 ? getString(R.string.disabled) : errorsWf + " " + getString(R.string.errors), "DOWN_ERRORS_WF", errorsWf);
                timeoutPref = new IconEditPreference(this);
                timeoutPref.setupEditPref(downloadScreen, R.string.pause_after_error, timeoutWf == 0 ? getString(R.string.disabled) : timeoutWf + " " + getString(R.string.seconds), "DOWN_TIMEOUT_WF", timeoutWf);
                algorithmPref = new IconListPreference(this);
                algorithmPref.setupListPref(downloadScreen, R.string.multi_threading, "DOWN_ALGORITM_WF", algorithmWf, algorithmNames, trueFalse);
                userAgentPref = new IconListPreference(this);
                userAgentPref.setupListPref(downloadScreen, R.string.user_agent, "DOWN_USERAGENT_WF", userAgentWf, AppUtils.getUserAgents(), userAgentValues);
                customAgentPref = new RequiredEditTextPreference(this);
                customAgentPref.configure(downloadScreen, getString(R.string.custom) + " " + getString(R.string.user_agent), "DOWN_CUSTOM", customUserAgent);
                customAgentPref.setEnabled(userAgentWf == 6);
            }
        } else {
            // Without profiles only the combined 3GWf family is edited, so the profile row's
            // summary is replaced with the combined label. onCreate also makes that row depend on
            // DOWN_PROFLAG, which disables it here.
            profilePref.setSummary(R.string.mobile_wifi_internet);
            loadsPref = new SeekBarPreference(this, 1, 16);
            loadsPref.configure(downloadScreen, R.string.number_of_downloads, loads3GWf + " " + getString(R.string.downloads), "DOWN_LOADS_3GWF", loads3GWf);
            threadsPref = new SeekBarPreference(this, 1, 16);
            threadsPref.configure(downloadScreen, R.string.number_of_parts, threads3GWf + " " + getString(R.string.parts), "DOWN_THREADS_3GWF", threads3GWf);
            speedPref = new SeekBarPreference(this, 48, 961);
            speedPref.configure(downloadScreen, R.string.download_speed, speed3GWf != 961 ? AppUtils.formatSpeedFromLevel(speed3GWf) : "MAX", "_DOWN_SPEED_3GWF", speed3GWf);
            minSizePref = new IconEditPreference(this);
            minSizePref.setupEditPref(downloadScreen, R.string.download_speed, minSize3GWf == 0 ? getString(R.string.disabled) : minSize3GWf + " " + getString(R.string.kbyte), "DOWN_MINSIZE_3GWF", minSize3GWf);
            errorsPref = new IconEditPreference(this);
            errorsPref.setupEditPref(downloadScreen, R.string.max_errors, errors3GWf == 0 ? getString(R.string.disabled) : errors3GWf + " " + getString(R.string.errors), "DOWN_ERRORS_3GWF", errors3GWf);
            timeoutPref = new IconEditPreference(this);
            timeoutPref.setupEditPref(downloadScreen, R.string.pause_after_error, timeout3GWf == 0 ? getString(R.string.disabled) : timeout3GWf + " " + getString(R.string.seconds), "DOWN_TIMEOUT_3GWF", timeout3GWf);
            algorithmPref = new IconListPreference(this);
            algorithmPref.setupListPref(downloadScreen, R.string.multi_threading, "DOWN_ALGORITM_3GWF", algorithm3GWf, algorithmNames, trueFalse);
            userAgentPref = new IconListPreference(this);
            userAgentPref.setupListPref(downloadScreen, R.string.user_agent, "DOWN_USERAGENT_3GWF", userAgent3GWf, AppUtils.getUserAgents(), userAgentValues);
            customAgentPref = new RequiredEditTextPreference(this);
            customAgentPref.configure(downloadScreen, getString(R.string.custom) + " " + getString(R.string.user_agent), "DOWN_CUSTOM", customUserAgent);
            customAgentPref.setEnabled(userAgent3GWf == 6);
        }
    }


    /**
     * Reads COLR_THEM straight from the default preferences rather than through prefs, so it works
     * even before loadPreferences has run. It sets theme and the AppCompat night mode. If
     * AppUtils.appContext is null it returns without changing anything.
     */
    public static void applyTheme() {
        if (AppUtils.appContext == null) return;
        theme = Integer.parseInt(android.preference.PreferenceManager.getDefaultSharedPreferences(AppUtils.appContext).getString("COLR_THEM", "2"));
        if (theme == 0) {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        } else if (theme == 1) {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
        } else {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
        }
    }

    /** Returns 0 for the light theme and 1 for the dark one, following the system when set to auto. */
    public static int resolveThemeMode(Context context) {
        if (context == null) {
            context = AppUtils.appContext;
        }
        // With no context at all, the raw setting is returned, so the value can be 2 (follow
        // system) instead of 0 or 1.
        if (context == null) return theme;
        if (theme == 2) {
            // Masking uiMode keeps only the night bits, so a device reporting UI_MODE_NIGHT_YES
            // resolves to 1 (dark) and every other night state resolves to 0.
            int uiMode = context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
            return uiMode == Configuration.UI_MODE_NIGHT_YES ? 1 : 0;
        }
        return theme;
    }


    /**
     * Reads an integer stored as a string. defaultValue applies only when the key is missing. An
     * empty, non-numeric or negative stored value is rewritten to "0" through prefsEditor and
     * returned as 0. For example, "256" gives 256, while "" or "abc" give 0 and are overwritten.
     * Requires loadPreferences to have set prefs and prefsEditor.
     */
    public static int readIntPref(String key, String defaultValue) {
        String value = prefs.getString(key, defaultValue);
        int intValue;

        if (value.length() == 0) {
            intValue = -1;
        } else {
            try {
                intValue = Integer.parseInt(value);
            } catch (Throwable e) {
                intValue = -1;
            }
        }

        if (intValue < 0) {
            prefsEditor.putString(key, "0").apply();
            return 0;
        }

        return intValue;
    }

    /**
     * Chooses the run-time value: with profiles on, the mobile (3G) or Wi-Fi value depending on
     * AppUtils.isMobileNetwork; with profiles off, always the combined 3GWf value. For example,
     * useProfiles=true on mobile data returns speed3G. The five helpers below use the same rule
     * for their own fields.
     */
    public static int currentSpeed() {
        return useProfiles ? (AppUtils.isMobileNetwork() ? speed3G : speedWf) : speed3GWf;
    }

    public static int currentThreads() {
        return useProfiles ? (AppUtils.isMobileNetwork() ? threads3G : threadsWf) : threads3GWf;
    }

    public static int currentMinSize() {
        return useProfiles ? (AppUtils.isMobileNetwork() ? minSize3G : minSizeWf) : minSize3GWf;
    }

    public static int currentTimeout() {
        return useProfiles ? (AppUtils.isMobileNetwork() ? timeout3G : timeoutWf) : timeout3GWf;
    }

    public static int currentLoads() {
        return useProfiles ? (AppUtils.isMobileNetwork() ? loads3G : loadsWf) : loads3GWf;
    }

    public static int currentAlgorithm() {
        return useProfiles ? (AppUtils.isMobileNetwork() ? algorithm3G : algorithmWf) : algorithm3GWf;
    }

    /**
     * Reloads every setting, then derives state that depends on it. It needs AppUtils.appContext
     * to be non-null, because both the preference lookup and the alarm setup go through it.
     */
    public static void refreshAll() {
        loadPreferences(android.preference.PreferenceManager.getDefaultSharedPreferences(AppUtils.appContext));
        int mode = resolveThemeMode(AppUtils.appContext);
        // Resolved mode 0 copies the light colours and anything else copies the dark ones, so with
        // theme 2 on a device in night mode the dark set becomes active.
        mainListColor = mode == 0 ? lightMainColor : darkMainColor;
        nameColor = mode == 0 ? lightNameColor : darkNameColor;
        infoColor = mode == 0 ? lightInfoColor : darkInfoColor;
        progressColor = mode == 0 ? lightProgressColor : darkProgressColor;
        backColor = mode == 0 ? lightBackColor : darkBackColor;
        // The repeating alarm is created only when none exists, so repeated refreshes do not stack
        // alarms. It fires 100 ms after now and then every 1000 ms, broadcasting
        // ACTION_SERVICE_SCHD to VdpWidget. When scheduling is off, an existing alarm is cancelled
        // and both references are cleared, so a later enable builds a fresh one.
        if (scheduleEnabled) {
            if (AppUtils.alarmManager == null) {
                AppUtils.alarmManager = (AlarmManager) AppUtils.appContext.getSystemService(Context.ALARM_SERVICE);
                Intent intentAlarm = new Intent(AppUtils.appContext, VdpWidget.class);
                intentAlarm.setAction("com.obdefen.manager.ACTION_SERVICE_SCHD");

                AppUtils.alarmIntent = PendingIntent.getBroadcast(AppUtils.appContext, 0, intentAlarm, PendingIntent.FLAG_IMMUTABLE);
                AppUtils.alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + 100, 1000, AppUtils.alarmIntent);
            }
        } else if (AppUtils.alarmManager != null) {
            AppUtils.alarmManager.cancel(AppUtils.alarmIntent);
            AppUtils.alarmManager = null;
            AppUtils.alarmIntent = null;
        }
        // Works on a snapshot from DownloadQuery rather than the live queue, clears wasRestored on
        // every task in it and skips null entries.
        ArrayList tasks = DownloadQuery.snapshot();
        int size = tasks.size();
        for (int i = 0; i < size; i++) {
            DownloadTask task = (DownloadTask) tasks.get(i);
            if (task != null) {
                task.wasRestored = false;
            }
        }
    }

    @SuppressLint("NewApi")
    public static void loadPreferences(SharedPreferences preferences) {


        prefs = preferences;
        prefsEditor = prefs.edit();
        downloadDirs = prefs.getString("DOWN_DIRS", "");
        // A missing or empty folder setting becomes a folder under external storage, placed under
        // Download on API 28 and later, and it is written back so later reads and the folder
        // preference see the same path.
        if (downloadDirs == null || downloadDirs.length() == 0) {
            downloadDirs = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + (Build.VERSION.SDK_INT >= 28 ? "Download/TDM" : "TDM");
            prefsEditor.putString("DOWN_DIRS", downloadDirs).apply();
        }
        createEmptyFile = prefs.getBoolean("DOWN_FILENEW", true);
        autoResume = prefs.getBoolean("DOWN_RESTART", false);
        useProfiles = prefs.getBoolean("DOWN_PROFLAG", false);
        downloadProfile = Integer.parseInt(prefs.getString("DOWN_PROFILE", "1"));
        // The custom agent defaults to the system http.agent property, or to an empty string when
        // that property is absent.
        customUserAgent = prefs.getString("DOWN_CUSTOM", System.getProperty("http.agent", ""));


        // Slider values are stored as ints and read with getInt, while edit-field values are
        // stored as strings and go through readIntPref. Reading a key with the wrong getter throws
        // ClassCastException, so each key must keep the storage type its preference writes.
        loads3G = prefs.getInt("DOWN_LOADS_3G", 5);
        threads3G = prefs.getInt("DOWN_THREADS_3G", 8);
        minSize3G = readIntPref("DOWN_MINSIZE_3G", "256");
        errors3G = readIntPref("DOWN_ERRORS_3G", "8192");
        timeout3G = readIntPref("DOWN_TIMEOUT_3G", "16");
        loadsWf = prefs.getInt("DOWN_LOADS_WF", 5);
        threadsWf = prefs.getInt("DOWN_THREADS_WF", 8);
        minSizeWf = readIntPref("DOWN_MINSIZE_WF", "1024");

        errorsWf = readIntPref("DOWN_ERRORS_WF", "8192");
        timeoutWf = readIntPref("DOWN_TIMEOUT_WF", "16");
        loads3GWf = prefs.getInt("DOWN_LOADS_3GWF", 5);
        threads3GWf = prefs.getInt("DOWN_THREADS_3GWF", 8);
        minSize3GWf = readIntPref("DOWN_MINSIZE_3GWF", "512");
        errors3GWf = readIntPref("DOWN_ERRORS_3GWF", "8192");
        timeout3GWf = readIntPref("DOWN_TIMEOUT_3GWF", "16");
        speedWf = prefs.getInt("_DOWN_SPEED_WF", 961);

        speed3G = prefs.getInt("_DOWN_SPEED_3G", 961);
        speed3GWf = prefs.getInt("_DOWN_SPEED_3GWF", 961);

        userAgent3G = Integer.parseInt(prefs.getString("DOWN_USERAGENT_3G", "0"));
        algorithm3G = Integer.parseInt(prefs.getString("DOWN_ALGORITM_3G", "0"));
        userAgentWf = Integer.parseInt(prefs.getString("DOWN_USERAGENT_WF", "0"));
        algorithmWf = Integer.parseInt(prefs.getString("DOWN_ALGORITM_WF", "0"));
        userAgent3GWf = Integer.parseInt(prefs.getString("DOWN_USERAGENT_3GWF", "0"));
        algorithm3GWf = Integer.parseInt(prefs.getString("DOWN_ALGORITM_3GWF", "0"));

        addLinksAction = Integer.parseInt(prefs.getString("DOWN_ADD", "1"));
        nextAfterCompletion1 = prefs.getBoolean("DOWN_NEXT1", false);
        nextAfterCompletion2 = prefs.getBoolean("DOWN_NEXT2", false);
        nextAfterCompletion3 = prefs.getBoolean("DOWN_NEXT3", false);
        nextAfterCompletion4 = prefs.getBoolean("DOWN_NEXT4", false);
        nextAfterCompletion5 = prefs.getBoolean("DOWN_NEXT5", false);

        vibrateIntercept = readIntPref("VIBR_ADD", "50");
        vibrateSuccess = readIntPref("VIBR_FUL", "150");
        vibrateErrors = readIntPref("VIBR_ERR", "300");
        serviceStopMinutes = readIntPref("SERV_STOP", "0");

        // The default sounds are android.resource URIs into this package's own resources, built
        // from the runtime package name.
        soundAddPath = prefs.getString("SOND_ADD", "android.resource://" + AppUtils.appContext.getPackageName() + "/2131886087");
        soundSuccessPath = prefs.getString("SOND_FUL", "android.resource://" + AppUtils.appContext.getPackageName() + "/2131886088");
        soundErrorPath = prefs.getString("SOND_ERR", "android.resource://" + AppUtils.appContext.getPackageName() + "/2131886080");
        soundsEnabled = prefs.getBoolean("SOND_ENABLE", true);
        requestInfoOnIntercept = prefs.getBoolean("_INTR_SIZE", true);
        interceptLinksEnabled = prefs.getBoolean("_INTR_FLAG", true);
        wifiOnly = prefs.getBoolean("WIFI_FLAG", false);
        wifiAutoStart = prefs.getBoolean("WIFI_AUTO", false);
        autoOpenWebBrowser = prefs.getBoolean("BRWR_AUTO", true);
        autoAddWithoutEditor = prefs.getBoolean("EDIT_FLAG", false);
        autostartDownloadOnAdd = prefs.getBoolean("EDIT_AUTO", false);
        serviceAutoStart = prefs.getBoolean("SERV_AUTO", false);
        serviceIconEnabled = prefs.getBoolean("SERV_FLAG", true);
        powerAutoStart = prefs.getBoolean("POWR_AUTO", false);
        powerStopLevel = prefs.getInt("POWR_STOP", 0);

        notifyIconsEnabled = prefs.getBoolean("NOTE_FLAG", true);
        notifyPopups = prefs.getBoolean("NOTE_MESS", true);
        notifyWindow1 = prefs.getBoolean("NOTE_WINO_1", true);
        notifyWindow2 = prefs.getBoolean("NOTE_WINO_2", true);
        notifyWindow3 = prefs.getBoolean("NOTE_WINO_3", true);
        notifyWindow4 = prefs.getBoolean("NOTE_WINO_4", true);
        notifyWindow5 = prefs.getBoolean("NOTE_WINO_5", false);
        notifyWindow6 = prefs.getBoolean("NOTE_WINO_6", true);
        scheduleEnabled = prefs.getBoolean("SCHD_FLAG", false);
        scheduleStart = prefs.getString("SCHD_START", "00:01");
        scheduleStop = prefs.getString("SCHD_STOP", "07:59");

        scheduleMobile = prefs.getBoolean("SCHD_MOBI", false);
        scheduleWifi = prefs.getBoolean("SCHD_WIFI", false);
        scheduleRepeat = prefs.getBoolean("SCHD_REPE", true);
        scheduleExitApp = prefs.getBoolean("SCHD_EXIT", false);
        catalogingEnabled = prefs.getBoolean("CATS_FLAG", false);


        // Folder-name defaults come from localized string resources, so a fresh install names
        // catalog folders in the current language.
        archiveFolderName = prefs.getString("NAME_ARCHIVE", AppUtils.getStringSafe(R.string.archives));

        androidFolderName = prefs.getString("NAME_ANDROID", AppUtils.getStringSafe(R.string.apps));
        programFolderName = prefs.getString("NAME_PROGRAM", AppUtils.getStringSafe(R.string.programs));
        videoFolderName = prefs.getString("NAME_VIDEO", AppUtils.getStringSafe(R.string.video));
        musicFolderName = prefs.getString("NAME_MUSIC", AppUtils.getStringSafe(R.string.music));
        imageFolderName = prefs.getString("NAME_IMAGE", AppUtils.getStringSafe(R.string.images));

        textFolderName = prefs.getString("NAME_TEXT", AppUtils.getStringSafe(R.string.documents));
        otherFolderName = prefs.getString("NAME_OTH", AppUtils.getStringSafe(R.string.others));

        androidExtensions = prefs.getString("EXTS_ANDROID", "apk,apks,xapk");
        androidPath = prefs.getString("PATH_ANDROID", "");
        // Each extension list is a single comma-separated string. The default is used only until
        // the user edits the matching EXTS_* key.
        archiveExtensions = prefs.getString("EXTS_ARCHIVE_7",
                "zip,rar,cab,tar,7z,gz,xz,zz,bz,b1,db,mdf,iso,nrg,ccd,gcd,dmg,img,mds,mdx,wim,win,bwi,bin,bkp,bpp,pbp,gho,uzip,shar,nm3,nm7,map,ozf2,cgmap,dgdat,mdb,vdb,pdb,sql,abs,dat,duc,pak,cav,sav,sqlite,aar,alz,ipk,pit,kgb,gpg,cbr,cbz,fwz,zim,arc,arj,bz2,taz,tgz,txz,tbz,tlz,lzh,lzo,tbz2,lzma,zipx,raes,file,part,jigdo,torrent,tor,md5,001,002,003,004,005,z01,z02,z03,r01,r02,r03,dd,dz,cdb,dbs,adf,bak,bup,dta,flp,hpk,jdb,kdb,lha,obf,pbf,rem,sit,sna,vhd,wna,xva,xsql,zpak,ask,dbc,dsn,esp,gpc,isz,mbd,msa,ov2,rte");
        programExtensions = prefs.getString("EXTS_PROGRAM_7",
                "exe,sis,ipa,xap,jar,sisx,jd,cs,ko,so,sh,py,adb,bat,lnk,pif,inf,reg,deb,run,box,cap,dlc,dpk,mq5,war,jad,jnlp,dll,msi,msu,msp,air,pbi,rpm,dev,pkg,hta,asi,pyc,lua,pwn,cls,ops,dcp,ova,obb,odex,mcusw,ioioapp,ips,fir,elf,bar,w3g,w3x,cso,swc,chd,rom,mpk,nds,nes,gba,gbc,gci,a26,z64,z8,z80,pup,gme,dsv,aos,cbs,osz,pck,ps2,cdp,mbn,omod,p3t,ftf,hwt,nth,utz,lwt,tsk,wgz,kdz,smt,wmz,xpi,crx,oex,ipsw,upkg,theme,rmskin,gadget,themepack,safariextz,vbox-extpack,sbin,diff,gambas,myapp,unity3d,ws,awk,azl,bas,bif,bio,bs7,bsi,cod,csh,ctf,cvd,dsk,efi,ex4,gem,hex,hqx,inc,lsp,mlc,nbm,paf,pet,qmg,scr,sfs,sim,vdf,vlt,vpx,ymp,zxp,fpsx,fzip,gb,st,gct,gsv,ird,nfi,pk3,ppf,prx,ptf,sgf,smc,szb,wad,wbfs,cmd,cpp,fla,gcs,isu,mpq,nb0,nbh,npk,ocx,pde,pdl,qcn,rdp,smd,suo,tap,vmi,phar");
        videoExtensions = prefs.getString("EXTS_VIDEO_7",
                "avi,mp4,mkv,3gp,wmv,flv,swf,dv,ts,rv,qt,3g2,3gp2,3gpx,3gpp,3gpp2,3p2,a2e,amc,are,asf,asx,axv,f4v,fid,flc,fli,gvp,iva,m15,m2t,m2ts,m4u,m4v,mod,mov,mp2,mpe,mpg,mpl,mts,nsv,ogm,ogv,qtl,rms,rvx,sdp,smi,viv,vob,wmx,wvp,vivo,qtrv,webm,rmvb,divx,mpeg,vdat,moov,mp4v,mpls,bdmv,anim,movie,fmpeg,mpeg4,otrkey,gvi,ifo,kmv,qtz,tvs,wtv,arf,fbz,r3d,vep");

        musicExtensions = prefs.getString("EXTS_MUSIC_7",
                "mp3,aac,ac3,wma,ogg,flac,au,it,ra,rm,sw,wv,xi,xm,3ga,669,aif,aifc,aiff,alp,amr,amz,ape,awb,axa,caf,cda,cue,dts,f4a,f4b,gp2,gp3,gp4,gp5,gpk,gsm,gtp,kar,m3u,m4a,m4b,m4r,med,mid,mka,mmf,mo3,mpc,mtm,nwc,oga,pls,ram,rax,rbs,s3m,sf2,sid,snd,sns,spx,stm,syx,tta,ult,uni,vdj,vlc,voc,wav,wave,wax,wvc,wvx,xmf,mpga,m3u8,midi,xspf,psflib,minipsf,kfn,ksf,mus,ptb,rfl,sib,vpl,opus,mpcpl,sb,aax,adg,df2,dss,sap,sdx,svx");
        imageExtensions = prefs.getString("EXTS_IMAGE_7",
                "jpg,gif,png,jpeg,ai,mp,pd,ps,3dm,3ds,abr,bmp,cdr,cfm,cmp,dcr,dzp,emf,eps,ico,irs,kom,mng,mtx,mtz,ncd,nef,odg,pbw,psd,psf,raw,rd5,skp,svf,svg,szn,tga,thm,tif,wdp,wmf,wrl,xcf,webp,svgz,sh3d,jpgh,ma,ani,apm,ase,c4d,cdg,cr2,ddd,dgn,dwf,dxf,fig,fpx,i3d,ica,jps,m3d,max,pat,pcs,pgm,ras,rle,rpf,sai,vsd,xsf,jpgx,hip,pxs,rw2,sto,sva,tiff");
        textExtensions = prefs.getString("EXTS_TEXT_7",
                "doc,xls,pdf,txt,djvu,md,rb,vs,zw,acb,akn,anb,atc,axd,azw,bgl,bpm,ccf,cer,crt,clf,clu,cpi,csa,der,dic,dpt,dsc,dtd,dvi,dwg,enw,exp,f4m,fbl,fln,hmt,hsc,hwp,ics,inb,inp,ivs,jam,key,lit,lrc,lst,mcc,mdl,mft,mol,mrc,ns2,nzb,p12,p7b,p7m,p7s,pbk,pbz,pez,pgn,plf,prc,rbz,rdf,ris,rsa,sdt,sig,sks,spc,sps,spr,srf,ssu,tnf,wct,wif,wps,xdf,acsm,anki,binx,prop,ovpn,sign,sha1,sha256,md5sum,crypt5,checksum,btsearch,changelog,kmz,gpx,cup,kml,mps,ssf,avs,asc,apt,chr,ttf,phf,woff,rsdf,urls,json,tex,log,vcf,srt,ass,sub,nfo,csv,rss,css,xul,xml,ini,cfg,sdc,odm,odp,ods,odt,otf,ots,ott,sds,rtf,fb2,chm,xps,oxps,mobi,epub,plist,bibtex,docbook,contents,shs,wks,wdb,adp,asd,mat,mpp,pub,wcm,trx,wri,wiz,pps,ppt,dot,pot,xla,xlc,xld,xll,xlm,xlt,xlw,docm,dotm,docx,dotx,ppam,potm,pptm,pptx,ppsm,ppsx,xltm,xlsb,xlam,xlsx,xlsm,xltx,sldm,mw,nb,afs,aia,asl,atn,ava,biz,cal,cat,cdf,cfc,clt,crl,ddg,diz,dnl,dof,dvs,dwt,ef2,eot,etd,ett,ewb,ext,fdf,fed,flo,gdg,gsb,gtx,icf,ide,ixl,lay,lng,lok,mar,mbp,mcr,mdd,mdt,mfw,mpx,mrp,mso,nas,oms,opd,oxt,pac,pcf,pdc,pes,pka,pnd,prd,ptp,puz,qsc,rcf,rfa,sfv,smx,spk,stb,stk,stl,sty,svl,top,tpf,tpl,trc,tsv,ttp,upd,vce,vcs,vpp,vtt,wld,wmc,wsc,wzs,xab,xbk,xsd,xsn,xwp,xyz,azw3,potx,spl7,accdb,pkpass,awp,ens,fth,ftl,ggb,gmk,gpp,grx,gxs,itz,lay,mwf,nti,opf,pdo,pfx,pkt,prt,rrf,sch,sef,sfp,skc,slf,sss,sxc,tac,trk,vbk,vxp,wba,wbk,wpt,wss,xcm,xwp,zlp,dwfx,indd,wlmp");
        // Rebuilt in the same order as the field comment on extensionLists. split(",") does no
        // trimming, so "mp3, aac" yields " aac" with a leading space, and an empty string yields a
        // single empty entry.
        ArrayList<String[]> arrayList = extensionLists;
        synchronized (arrayList) {
            arrayList.clear();
            arrayList.add(androidExtensions.split(","));
            arrayList.add(archiveExtensions.split(","));
            arrayList.add(programExtensions.split(","));
            arrayList.add(videoExtensions.split(","));
            arrayList.add(musicExtensions.split(","));
            arrayList.add(imageExtensions.split(","));
            arrayList.add(textExtensions.split(","));
        }
        archivePath = prefs.getString("PATH_ARCHIVE", "");
        programPath = prefs.getString("PATH_PROGRAM", "");
        videoPath = prefs.getString("PATH_VIDEO", "");
        musicPath = prefs.getString("PATH_MUSIC", "");
        imagePath = prefs.getString("PATH_IMAGE", "");
        textPath = prefs.getString("PATH_TEXT", "");
        otherPath = prefs.getString("PATH_OTH", "");

        searchMenuEnabled = prefs.getBoolean("MENU_SEARCH", true);
        // Parsed again here so that a reload also refreshes theme, the same way applyTheme does.
        theme = Integer.parseInt(prefs.getString("COLR_THEM", "2"));
        lightMainColor = prefs.getInt("_COLR_MAIN_LIGHT", 0);
        lightNameColor = prefs.getInt("COLR_NAME_LIGHT", -16777216);
        lightInfoColor = prefs.getInt("COLR_INFO_LIGHT", -16777216);
        lightProgressColor = prefs.getInt("COLR_PROG_LIGHT", -10049007);
        lightBackColor = prefs.getInt("COLR_BACK_LIGHT", -855310);
        lightCreatingColor = prefs.getInt("COLR_CRET_LIGHT", -13395474);

        darkMainColor = prefs.getInt("_COLR_MAIN_BLACK", 0);
        darkNameColor = prefs.getInt("COLR_NAME_BLACK", -789517);
        darkInfoColor = prefs.getInt("COLR_INFO_BLACK", -4144960);
        darkProgressColor = prefs.getInt("COLR_PROG_BLACK", -10049007);
        darkBackColor = prefs.getInt("COLR_BACK_BLACK", -3355444);
        darkCreatingColor = prefs.getInt("COLR_CRET_BLACK", -13395474);

        prefs.getBoolean("COLR_WINI1", true);
        showAverageSpeed = prefs.getBoolean("COLR_WINI2", false);
        showByteUnits = prefs.getBoolean("COLR_WINI3", true);
        prefs.getBoolean("COLR_WINI4", false);
        topWindowEnabled = prefs.getBoolean("TOPW_FLAG", false);
        // Overlay geometry in pixels. Defaults are a text size of 9, a height of 33 and a width of
        // 280, placed at offset 0,0 with alpha 70.
        topWindowTextSize = prefs.getInt("_TOPW_SIZE", 9);
        topWindowHeight = prefs.getInt("_TOPW_HEIGHT", 33);
        topWindowWidth = prefs.getInt("_TOPW_WIDTH", 280);
        topWindowX = prefs.getInt("_TOPW_XCOORD", 0);
        topWindowY = prefs.getInt("_TOPW_YCOORD", 0);
        topWindowAlpha = prefs.getInt("_TOPW_ALPHA", 70);
        // Alignment indexes: 0 is left or top and 1 is right or bottom, matching the label arrays
        // used for their summaries.
        topWindowHorizontal = Integer.parseInt(prefs.getString("TOPW_HORI", "0"));
        topWindowVertical = Integer.parseInt(prefs.getString("TOPW_VERT", "0"));
        topWindowTextColor = prefs.getInt("TOPW_TCOLR", -16777216);
        topWindowBackColor = prefs.getInt("TOPW_BCOLR", -1179648);
        topWindowProgressColor = prefs.getInt("TOPW_PCOLR", -8925184);
        topWindowOption1 = prefs.getBoolean("TOPW_WINO1", true);
        topWindowOption2 = prefs.getBoolean("TOPW_WINO2", false);
        topWindowOption3 = prefs.getBoolean("TOPW_WINO3", false);
        topWindowOption4 = prefs.getBoolean("TOPW_WINO4", false);
        topWindowOption5 = prefs.getBoolean("TOPW_WINO5", false);
        topWindowOption6 = prefs.getBoolean("TOPW_WINO6", false);
        importPath = prefs.getString("DATA_IMP0", "");
        prefs.getString("DATA_IMP1", "");
        prefs.getString("DATA_IMP2", "");
        notifyBigSize = prefs.getBoolean("NOTE_BIGSIZE", true);
        notifyBadLink = prefs.getBoolean("NOTE_BADLINK", true);

        notifySetBrowser = prefs.getBoolean("NOTE_SETBROW", true);
        notifyUrlBrowser = prefs.getBoolean("NOTE_URLBROW", true);
        notifyIcon = prefs.getBoolean("NOTE_NOTICON", true);
        notifyPlanning = prefs.getBoolean("NOTE_PLANING", true);
        notifyNewFile = prefs.getBoolean("NOTE_NEWFILE", true);
        // Stored under REME_FLAG and REME_PATH and not edited anywhere on this screen.
        removeFlag = prefs.getBoolean("REME_FLAG", false);
        removePath = prefs.getString("REME_PATH", "");
    }

    /**
     * Writes the seven NOTE_ flags back from their static fields to the default preferences, the
     * reverse of the matching reads in loadPreferences. Callers must set the fields first. The
     * apply also reaches onSharedPreferenceChanged while the settings activity is resumed.
     */
    public static void saveNotificationSettings() {
        SharedPreferences.Editor editor = android.preference.PreferenceManager.getDefaultSharedPreferences(AppUtils.appContext).edit();
        editor.putBoolean("NOTE_BIGSIZE", notifyBigSize);
        editor.putBoolean("NOTE_BADLINK", notifyBadLink);
        editor.putBoolean("NOTE_SETBROW", notifySetBrowser);
        editor.putBoolean("NOTE_URLBROW", notifyUrlBrowser);
        editor.putBoolean("NOTE_NOTICON", notifyIcon);
        editor.putBoolean("NOTE_PLANING", notifyPlanning);
        editor.putBoolean("NOTE_NEWFILE", notifyNewFile);
        editor.apply();
    }

    /**
     * Restarts the given activity with its own launch intent, suppressing the transition animation
     * on both the finish and the start so the swap looks seamless. finish comes before
     * startActivity, so the new instance goes through onCreate again and takes a fresh theme
     * snapshot.
     */
    public static void restartActivity(Activity activity) {
        Intent intent = activity.getIntent();
        activity.overridePendingTransition(0, 0);
        intent.addFlags(65536);
        activity.finish();
        activity.overridePendingTransition(0, 0);
        activity.startActivity(intent);
    }

    @Override
    public final void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
        int viewId = compoundButton.getId();
        // The tag holds the title resource of the dialog the check box belongs to.
        int groupIndex = (Integer) compoundButton.getTag();
        // These starting keys matter. The wino6 branches never assign a key, so a wino6 box writes
        // TOPW_WINO6 or NOTE_WINO_6 through these initial values. In the download-speed group,
        // dimen_bit is never assigned either, so it writes the initial COLR_WINI4.
        String topWindowKey = "TOPW_WINO6";
        String notifyKey = "NOTE_WINO_6";
        String preferenceKey = "COLR_WINI4";
        String completionKey = "";

        // After-completion group. Trace for wina3: completionKey becomes DOWN_NEXT3, and since the
        // box is not a wino box, topWindowKey, notifyKey and preferenceKey take that value down
        // the chain. The closing wina branch then sets preferenceKey to DOWN_NEXT3 anyway, so that
        // key is written.
        if (groupIndex == R.string.after_completion) {

            if (viewId == R.id.wina1) {
                nextAfterCompletion1 = checked;
                completionKey = "DOWN_NEXT1";
            } else if (viewId == R.id.wina2) {
                nextAfterCompletion2 = checked;
                completionKey = "DOWN_NEXT2";
            } else if (viewId == R.id.wina4) {
                nextAfterCompletion4 = checked;
                completionKey = "DOWN_NEXT4";
            } else if (viewId == R.id.wina5) {
                nextAfterCompletion5 = checked;
                completionKey = "DOWN_NEXT5";
            } else if (viewId == R.id.wina3) {
                nextAfterCompletion3 = checked;
                completionKey = "DOWN_NEXT3";
            }

            if (viewId == R.id.wino1) {
                topWindowOption1 = checked;
                topWindowKey = "TOPW_WINO1";
            } else if (viewId == R.id.wino3) {
                topWindowOption3 = checked;
                topWindowKey = "TOPW_WINO3";
            } else if (viewId == R.id.wino4) {
                topWindowOption4 = checked;
                topWindowKey = "TOPW_WINO4";
            } else if (viewId == R.id.wino2) {
                topWindowOption2 = checked;
                topWindowKey = "TOPW_WINO2";
            } else if (viewId == R.id.wino5) {
                topWindowOption5 = checked;
                topWindowKey = "TOPW_WINO5";
            } else if (viewId == R.id.wino6) {
                topWindowOption6 = checked;
            } else {
                topWindowKey = completionKey;
            }

            if (viewId == R.id.wino1) {
                notifyWindow1 = checked;
                notifyKey = "NOTE_WINO_1";
            } else if (viewId == R.id.wino3) {
                notifyWindow3 = checked;
                notifyKey = "NOTE_WINO_3";
            } else if (viewId == R.id.wino4) {
                notifyWindow4 = checked;
                notifyKey = "NOTE_WINO_4";
            } else if (viewId == R.id.wino2) {
                notifyWindow2 = checked;
                notifyKey = "NOTE_WINO_2";
            } else if (viewId == R.id.wino5) {
                notifyWindow5 = checked;
                notifyKey = "NOTE_WINO_5";
            } else if (viewId == R.id.wino6) {
                notifyWindow6 = checked;
            } else {
                notifyKey = topWindowKey;
            }

            if (viewId == R.id.speed_current) {
                preferenceKey = "COLR_WINI1";
            } else if (viewId == R.id.speed_average) {
                showAverageSpeed = checked;
                preferenceKey = "COLR_WINI2";
            } else if (viewId == R.id.dimen_byte) {
                showByteUnits = checked;
                preferenceKey = "COLR_WINI3";
            } else if (viewId != R.id.dimen_bit) {
                preferenceKey = notifyKey;
            }

            // The unit boxes also refresh the speed summary right away, reading speed3GWf, or with
            // profiles on the family selected by downloadProfile (0 gives speed3G, otherwise
            // speedWf). A value of 961 still shows "MAX".
            if (viewId == R.id.dimen_byte || viewId == R.id.dimen_bit) {
                int selectedSpeed = speed3GWf;

                if (useProfiles) {
                    selectedSpeed = downloadProfile == 0 ? speed3G : speedWf;
                }
                speedPref.setSummary(selectedSpeed != 961 ? AppUtils.formatSpeedFromLevel(selectedSpeed) : "MAX");
                ArrayList activities = MainActivity.instances;
            }

            if (viewId == R.id.wina1) {
                nextAfterCompletion1 = checked;
                preferenceKey = "DOWN_NEXT1";
            } else if (viewId == R.id.wina2) {
                nextAfterCompletion2 = checked;
                preferenceKey = "DOWN_NEXT2";
            } else if (viewId == R.id.wina4) {
                nextAfterCompletion4 = checked;
                preferenceKey = "DOWN_NEXT4";
            } else if (viewId == R.id.wina5) {
                nextAfterCompletion5 = checked;
                preferenceKey = "DOWN_NEXT5";
            } else if (viewId == R.id.wina3) {
                nextAfterCompletion3 = checked;
                preferenceKey = "DOWN_NEXT3";
            }
        } else if (groupIndex == R.string.close) {

            if (viewId == R.id.wino1) {
                topWindowOption1 = checked;
                topWindowKey = "TOPW_WINO1";
            } else if (viewId == R.id.wino3) {
                topWindowOption3 = checked;
                topWindowKey = "TOPW_WINO3";
            } else if (viewId == R.id.wino4) {
                topWindowOption4 = checked;
                topWindowKey = "TOPW_WINO4";
            } else if (viewId == R.id.wino2) {
                topWindowOption2 = checked;
                topWindowKey = "TOPW_WINO2";
            } else if (viewId == R.id.wino5) {
                topWindowOption5 = checked;
                topWindowKey = "TOPW_WINO5";
            } else if (viewId == R.id.wino6) {
                topWindowOption6 = checked;
            } else {
                topWindowKey = "";
            }

            if (viewId == R.id.wino1) {
                notifyWindow1 = checked;
                notifyKey = "NOTE_WINO_1";
            } else if (viewId == R.id.wino3) {
                notifyWindow3 = checked;
                notifyKey = "NOTE_WINO_3";
            } else if (viewId == R.id.wino4) {
                notifyWindow4 = checked;
                notifyKey = "NOTE_WINO_4";
            } else if (viewId == R.id.wino2) {
                notifyWindow2 = checked;
                notifyKey = "NOTE_WINO_2";
            } else if (viewId == R.id.wino5) {
                notifyWindow5 = checked;
                notifyKey = "NOTE_WINO_5";
            } else if (viewId == R.id.wino6) {
                notifyWindow6 = checked;
            } else {
                notifyKey = topWindowKey;
            }
            // The close dialog only holds top-window boxes, so the top-window key is the one written.
            notifyKey = topWindowKey;

            if (viewId == R.id.speed_current) {
                preferenceKey = "COLR_WINI1";
            } else if (viewId == R.id.speed_average) {
                showAverageSpeed = checked;
                preferenceKey = "COLR_WINI2";
            } else if (viewId == R.id.dimen_byte) {
                showByteUnits = checked;
                preferenceKey = "COLR_WINI3";
            } else if (viewId != R.id.dimen_bit) {
                preferenceKey = notifyKey;
            }

            if (viewId == R.id.dimen_byte || viewId == R.id.dimen_bit) {
                int selectedSpeed = speed3GWf;

                if (useProfiles) {
                    selectedSpeed = downloadProfile == 0 ? speed3G : speedWf;
                }
                speedPref.setSummary(selectedSpeed != 961 ? AppUtils.formatSpeedFromLevel(selectedSpeed) : "MAX");
                ArrayList activities = MainActivity.instances;
            }

            if (viewId == R.id.wina1) {
                nextAfterCompletion1 = checked;
                preferenceKey = "DOWN_NEXT1";
            } else if (viewId == R.id.wina2) {
                nextAfterCompletion2 = checked;
                preferenceKey = "DOWN_NEXT2";
            } else if (viewId == R.id.wina4) {
                nextAfterCompletion4 = checked;
                preferenceKey = "DOWN_NEXT4";
            } else if (viewId == R.id.wina5) {
                nextAfterCompletion5 = checked;
                preferenceKey = "DOWN_NEXT5";
            } else if (viewId == R.id.wina3) {
                nextAfterCompletion3 = checked;
                preferenceKey = "DOWN_NEXT3";
            }
        } else if (groupIndex == R.string.info_about_downloading) {

            if (viewId == R.id.wino1) {
                notifyWindow1 = checked;
                notifyKey = "NOTE_WINO_1";
            } else if (viewId == R.id.wino3) {
                notifyWindow3 = checked;
                notifyKey = "NOTE_WINO_3";
            } else if (viewId == R.id.wino4) {
                notifyWindow4 = checked;
                notifyKey = "NOTE_WINO_4";
            } else if (viewId == R.id.wino2) {
                notifyWindow2 = checked;
                notifyKey = "NOTE_WINO_2";
            } else if (viewId == R.id.wino5) {
                notifyWindow5 = checked;
                notifyKey = "NOTE_WINO_5";
            } else if (viewId == R.id.wino6) {
                notifyWindow6 = checked;
            } else {
                notifyKey = "";
            }

            if (viewId == R.id.speed_current) {
                preferenceKey = "COLR_WINI1";
            } else if (viewId == R.id.speed_average) {
                showAverageSpeed = checked;
                preferenceKey = "COLR_WINI2";
            } else if (viewId == R.id.dimen_byte) {
                showByteUnits = checked;
                preferenceKey = "COLR_WINI3";
            } else if (viewId != R.id.dimen_bit) {
                preferenceKey = notifyKey;
            }

            if (viewId == R.id.dimen_byte || viewId == R.id.dimen_bit) {
                int selectedSpeed = speed3GWf;

                if (useProfiles) {
                    selectedSpeed = downloadProfile == 0 ? speed3G : speedWf;
                }
                speedPref.setSummary(selectedSpeed != 961 ? AppUtils.formatSpeedFromLevel(selectedSpeed) : "MAX");
                ArrayList activities = MainActivity.instances;
            }

            if (viewId == R.id.wina1) {
                nextAfterCompletion1 = checked;
                preferenceKey = "DOWN_NEXT1";
            } else if (viewId == R.id.wina2) {
                nextAfterCompletion2 = checked;
                preferenceKey = "DOWN_NEXT2";
            } else if (viewId == R.id.wina4) {
                nextAfterCompletion4 = checked;
                preferenceKey = "DOWN_NEXT4";
            } else if (viewId == R.id.wina5) {
                nextAfterCompletion5 = checked;
                preferenceKey = "DOWN_NEXT5";
            } else if (viewId == R.id.wina3) {
                nextAfterCompletion3 = checked;
                preferenceKey = "DOWN_NEXT3";
            }
        } else if (groupIndex == R.string.download_speed) {

            if (viewId == R.id.speed_current) {
                preferenceKey = "COLR_WINI1";
            } else if (viewId == R.id.speed_average) {
                showAverageSpeed = checked;
                preferenceKey = "COLR_WINI2";
            } else if (viewId == R.id.dimen_byte) {
                showByteUnits = checked;
                preferenceKey = "COLR_WINI3";
            } else if (viewId != R.id.dimen_bit) {
                preferenceKey = "";
            }

            if (viewId == R.id.dimen_byte || viewId == R.id.dimen_bit) {
                int selectedSpeed = speed3GWf;

                if (useProfiles) {
                    selectedSpeed = downloadProfile == 0 ? speed3G : speedWf;
                }
                speedPref.setSummary(selectedSpeed != 961 ? AppUtils.formatSpeedFromLevel(selectedSpeed) : "MAX");
                ArrayList activities = MainActivity.instances;
            }

            if (viewId == R.id.wina1) {
                nextAfterCompletion1 = checked;
                preferenceKey = "DOWN_NEXT1";
            } else if (viewId == R.id.wina2) {
                nextAfterCompletion2 = checked;
                preferenceKey = "DOWN_NEXT2";
            } else if (viewId == R.id.wina4) {
                nextAfterCompletion4 = checked;
                preferenceKey = "DOWN_NEXT4";
            } else if (viewId == R.id.wina5) {
                nextAfterCompletion5 = checked;
                preferenceKey = "DOWN_NEXT5";
            } else if (viewId == R.id.wina3) {
                nextAfterCompletion3 = checked;
                preferenceKey = "DOWN_NEXT3";
            }
        } else {
            preferenceKey = "";
        }

        // The tag must be a non-null Integer, or the unboxing earlier throws before this write is
        // reached.
        android.preference.PreferenceManager.getDefaultSharedPreferences(AppUtils.appContext).edit().putBoolean(preferenceKey, checked).apply();
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {

        // The locale is applied before anything else so that the strings resolved during tree
        // construction come out in the selected language.
        DownloadUtils.applyLocale(this, DownloadUtils.getSelectedLanguage(this));

        DownloadService.startAttempts = 0;
        // AppUtils.appContext must be set before loadPreferences, which needs it for the default
        // sound URIs.
        if (AppUtils.appContext == null) AppUtils.appContext = getApplicationContext();
        loadPreferences(android.preference.PreferenceManager.getDefaultSharedPreferences(AppUtils.appContext));
        // The snapshots are taken right after loading, so they reflect the values the screen
        // opened with.
        prevTheme = theme;
        prevServiceIcon = serviceIconEnabled;
        prevWifiAuto = wifiAutoStart;
        // The theme must be chosen before super.onCreate, because setTheme has no effect on views
        // that have already been created.
        applyTheme();
        setTheme(resolveThemeMode(this) == 0 ? R.style.ThemeLightPref : R.style.ThemeBlackPref);
        super.onCreate(savedInstanceState);
        getWindow().setStatusBarColor(getResources().getColor(android.R.color.transparent));
        instance = this;
        CharSequence[] trueFalse = {"0", "1"};
        CharSequence[] connectionTypes = {getString(R.string.mobile_internet), getString(R.string.wifi_internet)};
        CharSequence[] themeNames = {getString(R.string.light), getString(R.string.dark), getString(R.string.auto)};
        CharSequence[] themeValues = {"0", "1", "2"};
        CharSequence[] speedPosition = {getString(R.string.left), getString(R.string.right)};
        CharSequence[] verticalAlign = {getString(R.string.top), getString(R.string.bottom)};
        CharSequence[] addNames = {getString(R.string.to_top_of_list), getString(R.string.to_end_of_list)};
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        // The larger screen side bounds the width slider and both offset sliders. For example, a
        // 1080x2400 display gives a width range of 1 to 2400 and offsets of 0 to 2399.
        int screenSize = Math.max(size.x, size.y);
        rootScreen = getPreferenceManager().createPreferenceScreen(this);
        PreferenceScreen languageScreen = createCategoryScreen(rootScreen, R.string.language);
        languageScreen.setIcon(R.drawable.ic_pref_lang);
        String currentLang = DownloadUtils.getSelectedLanguage(this);
        LanguageEntry[] info = DownloadUtils.getLanguageOptions();
        String summary = "";
        // Only the first three language options are compared against the selected code. If none
        // matches, the summary stays empty, and fewer than three options throws
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < 3; ++i) {
            if (((String) info[i].code).equals(currentLang)) {
                summary = (String) info[i].label;
                break;
            }
        }
        languageScreen.setSummary(summary);
        languageScreen.setOnPreferenceClickListener(new FolderPickerPrefListener(this, 0));
        downloadScreen = createCategoryScreen(rootScreen, R.string.download_settings_section);
        downloadScreen.setIcon(R.drawable.ic_pref_down);
        downloadScreen.setSummary(R.string.pref_sem_down);
        downloadDirPref = new PathPreference(this);
        downloadDirPref.setupPreference(downloadScreen, R.string.folder_for_files, "DOWN_DIRS", downloadDirs, 0, "");
        // On API 30 and later an extra row is added under the download folder, wired to the same
        // listener class as the language row but with mode 1.
        if (Build.VERSION.SDK_INT >= 30) {
            Preference folderAccessPref = new Preference(this);
            folderAccessPref.setTitle(R.string.grant_folder_access);
            folderAccessPref.setSummary(R.string.grant_folder_access_desc);
            folderAccessPref.setOnPreferenceClickListener(new FolderPickerPrefListener(this, 1));
            downloadScreen.addPreference(folderAccessPref);
        }

        IconCheckPreference iconCheckPreference = new IconCheckPreference(this);
        iconCheckPreference.setupCheckPref(downloadScreen, R.string.create_empty_file, R.string.accelerate_download, "DOWN_FILENEW", createEmptyFile);
        iconCheckPreference = new IconCheckPreference(this);
        iconCheckPreference.setupCheckPref(downloadScreen, R.string.auto_resume, R.string.after_errors_and_break_connection, "DOWN_RESTART", autoResume);
        iconCheckPreference = new IconCheckPreference(this);
        iconCheckPreference.setupCheckPref(downloadScreen, R.string.use_profiles, R.string.for_each_connection_type, "DOWN_PROFLAG", useProfiles);
        profilePref = new IconListPreference(this);
        // profilePref must exist before populateDownloadSettings, which writes its summary in the
        // combined branch.
        profilePref.setupListPref(downloadScreen, R.string.profile_settings, "DOWN_PROFILE", downloadProfile, connectionTypes, trueFalse);
        populateDownloadSettings();
        PreferenceScreen notifyCategory = createCategoryScreen(rootScreen, R.string.notifications);
        notifyCategory.setIcon(R.drawable.ic_pref_notifi);
        notifyCategory.setSummary(R.string.pref_sem_notif);
        iconCheckPreference = new IconCheckPreference(this);
        iconCheckPreference.setupCheckPref(notifyCategory, R.string.service_icon, R.string.service_icon_warning, "SERV_FLAG", serviceIconEnabled);
        // From Android O on, the service-icon box is shown but disabled. The SERV_FLAG case in
        // onSharedPreferenceChanged likewise acts only below O.
        if (Build.VERSION.SDK_INT >= 26) {
            iconCheckPreference.setEnabled(false);
        }
        iconCheckPreference = new IconCheckPreference(this);
        iconCheckPreference.setupCheckPref(notifyCategory, R.string.icons_downloads, R.string.panel_notification, "NOTE_FLAG", notifyIconsEnabled);
        createClickableScreen(notifyCategory, R.string.info_about_downloading);
        iconCheckPreference = new IconCheckPreference(this);
        iconCheckPreference.setupCheckPref(notifyCategory, R.string.pop_up_messages, R.string.pop_up_messages_desc, "NOTE_MESS", notifyPopups);
        iconCheckPreference = new IconCheckPreference(this);
        iconCheckPreference.setupCheckPref(notifyCategory, R.string.enable_notification_sounds, R.string.enable_notification_sounds_desc, "SOND_ENABLE", soundsEnabled);
        // The chained assignment keeps each vibration preference in a field, so the VIBR_* cases
        // can rewrite its summary. 0 is shown as disabled, and any other value is shown in
        // milliseconds.
        IconEditPreference iconEditPreference = vibrateInterceptPref = new IconEditPreference(this);
        iconEditPreference.setupEditPref(notifyCategory, R.string.vibration_intercept, vibrateIntercept == 0 ? getString(R.string.disabled) : vibrateIntercept + " " + getString(R.string.milliseconds), "VIBR_ADD", vibrateIntercept);
        iconEditPreference = vibrateSuccessPref = new IconEditPreference(this);
        iconEditPreference.setupEditPref(notifyCategory, R.string.vibration_success, vibrateSuccess == 0 ? getString(R.string.disabled) : vibrateSuccess + " " + getString(R.string.milliseconds), "VIBR_FUL", vibrateSuccess);
        iconEditPreference = vibrateErrorsPref = new IconEditPreference(this);
        iconEditPreference.setupEditPref(notifyCategory, R.string.vibration_errors, vibrateErrors == 0 ? getString(R.string.disabled) : vibrateErrors + " " + getString(R.string.milliseconds), "VIBR_ERR", vibrateErrors);
        // Handler.post queues the task on the main looper, so it runs after onCreate has returned
        // rather than during tree construction.
        new Handler(Looper.getMainLooper()).post(new a_2(4));
        // Any failure while building the three sound pickers is swallowed. The screen then opens
        // without the remaining pickers, and the scheduler section is still built.
        try {
            RingtonePref ringtonePref = new RingtonePref(this);
            ringtonePref.setOnPreferenceChangeListener(new SoundPrefChangeListener(this));
            ringtonePref.setupRingtone(notifyCategory, R.string.sound_intercept, "SOND_ADD", soundAddPath);
            ringtonePref = new RingtonePref(this);
            ringtonePref.setOnPreferenceChangeListener(new SoundPrefChangeListener(this));
            ringtonePref.setupRingtone(notifyCategory, R.string.sound_success, "SOND_FUL", soundSuccessPath);
            ringtonePref = new RingtonePref(this);
            ringtonePref.setOnPreferenceChangeListener(new SoundPrefChangeListener(this));
            ringtonePref.setupRingtone(notifyCategory, R.string.sound_errors, "SOND_ERR", soundErrorPath);
        } catch (Throwable e) {
        }

        PreferenceScreen scheduleCategory = createCategoryScreen(rootScreen, R.string.scheduler);
        scheduleCategory.setIcon(R.drawable.ic_pref_plan);
        scheduleCategory.setSummary(R.string.pref_sem_sch);

        IconCheckPreference schedulerCheckPreference = new IconCheckPreference(this);
        schedulerCheckPreference.setupCheckPref(scheduleCategory, R.string.download_files, R.string.schedule_download, "SCHD_FLAG", scheduleEnabled);
        // The time rows are built inline: key, title and summary are set by hand, and defaultTime
        // receives the current value so the dialog opens at the stored time, 00:01 and 07:59 by
        // default.
        TimePreference schedulerStartPref = new TimePreference(this);
        String defaultTime = scheduleStart;

        schedulerStartPref.setTitle(R.string.start_time);
        schedulerStartPref.setDialogTitle(R.string.start_time);
        schedulerStartPref.setSummary(defaultTime);
        schedulerStartPref.setKey("SCHD_START");
        schedulerStartPref.defaultTime = defaultTime;

        scheduleCategory.addPreference(schedulerStartPref);
        scheduleStartPref = schedulerStartPref;

        TimePreference schedulerStopPref = new TimePreference(this);
        String defaultStopTime = scheduleStop;

        schedulerStopPref.setTitle(R.string.stop_time);
        schedulerStopPref.setDialogTitle(R.string.stop_time);
        schedulerStopPref.setSummary(defaultStopTime);
        schedulerStopPref.setKey("SCHD_STOP");
        schedulerStopPref.defaultTime = defaultStopTime;

        scheduleCategory.addPreference(schedulerStopPref);
        scheduleStopPref = schedulerStopPref;

        schedulerCheckPreference = new IconCheckPreference(this);
        schedulerCheckPreference.setupCheckPref(scheduleCategory, R.string.toggle_mobile_internet, 0, "SCHD_MOBI", scheduleMobile);
        schedulerCheckPreference = new IconCheckPreference(this);
        schedulerCheckPreference.setupCheckPref(scheduleCategory, R.string.toggle_wifi_module, 0, "SCHD_WIFI", scheduleWifi);
        schedulerCheckPreference = new IconCheckPreference(this);
        schedulerCheckPreference.setupCheckPref(scheduleCategory, R.string.turn_off_scheduler, R.string.after_stopp, "SCHD_REPE", scheduleRepeat);
        schedulerCheckPreference = new IconCheckPreference(this);
        schedulerCheckPreference.setupCheckPref(scheduleCategory, R.string.close_program, R.string.after_stopp, "SCHD_EXIT", scheduleExitApp);

        PreferenceScreen automationCategory = createCategoryScreen(rootScreen, R.string.automation);
        automationCategory.setIcon(R.drawable.ic_pref_auto);
        automationCategory.setSummary(R.string.pref_sem_auto);

        IconCheckPreference automationCheckPref;
        automationCheckPref = new IconCheckPreference(this);
        automationCheckPref.setupCheckPref(automationCategory, R.string.autostart_service, R.string.after_turning_on_phone, "SERV_AUTO", serviceAutoStart);
        autostopServicePref = new IconEditPreference(this);
        // An autostop of 0 shows the "if program inactive" text; any other value shows the number
        // of minutes of inactivity.
        autostopServicePref.setupEditPref(automationCategory, R.string.autostop_service, serviceStopMinutes == 0 ? getString(R.string.if_program_inactive) : getString(R.string.after_s) + " " + serviceStopMinutes + " " + getString(R.string.after_minute_inactivity), "SERV_STOP", serviceStopMinutes);

        Preference afterCompletionPref = getPreferenceManager().createPreferenceScreen(this);
        afterCompletionPref.setLayoutResource(R.layout.pref_item);
        afterCompletionPref.setTitle(R.string.after_completion);
        // The after-completion row opens its options through CompletionOptionsClickListener
        // instead of ShowDialogListener.
        afterCompletionPref.setOnPreferenceClickListener(new CompletionOptionsClickListener(this));
        automationCategory.addPreference(afterCompletionPref);
        addLinksPref = new IconListPreference(this);
        addLinksPref.setupListPref(automationCategory, R.string.add_links, "DOWN_ADD", addLinksAction, addNames, trueFalse);
        automationCheckPref = new IconCheckPreference(this);
        automationCheckPref.setupCheckPref(automationCategory, R.string.autointerception_links, R.string.from_clipboard, "_INTR_FLAG", interceptLinksEnabled);
        automationCheckPref = new IconCheckPreference(this);
        automationCheckPref.setupCheckPref(automationCategory, R.string.autorequest_for_info, R.string.after_opening_editor, "_INTR_SIZE", requestInfoOnIntercept);
        automationCheckPref = new IconCheckPreference(this);
        automationCheckPref.setupCheckPref(automationCategory, R.string.autoopen_web_activity, R.string.through_built_in_browser, "BRWR_AUTO", autoOpenWebBrowser);
        automationCheckPref = new IconCheckPreference(this);
        automationCheckPref.setupCheckPref(automationCategory, R.string.autoadd_download, R.string.without_editor, "EDIT_FLAG", autoAddWithoutEditor);
        automationCheckPref = new IconCheckPreference(this);
        automationCheckPref.setupCheckPref(automationCategory, R.string.autostart_download, R.string.after_adding, "EDIT_AUTO", autostartDownloadOnAdd);
        automationCheckPref = new IconCheckPreference(this);
        automationCheckPref.setupCheckPref(automationCategory, R.string.only_via_wifi, 0, "WIFI_FLAG", wifiOnly);
        automationCheckPref = new IconCheckPreference(this);
        automationCheckPref.setupCheckPref(automationCategory, R.string.start_stop_downloads, R.string.after_on_off_wifi, "WIFI_AUTO", wifiAutoStart);

        // The battery slider runs from 0 to 90. 0 shows the low-battery wording, and any other
        // value shows a percentage threshold.
        powerStopPref = new SeekBarPreference(this, 0, 90);
        powerStopPref.configure(automationCategory, R.string.autostop_downloads, powerStopLevel == 0 ? getString(R.string.if_battery_low) : getString(R.string.if_battery_less_than) + " " + powerStopLevel + "%", "POWR_STOP", powerStopLevel);


        automationCheckPref = new IconCheckPreference(this);
        automationCheckPref.setupCheckPref(automationCategory, R.string.start_stop_downloads, R.string.after_start_stop_charging, "POWR_AUTO", powerAutoStart);
        PreferenceScreen catalogCategory = createCategoryScreen(rootScreen, R.string.cataloging);
        catalogCategory.setIcon(R.drawable.ic_pref_folder);
        catalogCategory.setSummary(R.string.pref_sem_cats);
        IconCheckPreference CharSequences = new IconCheckPreference(this);
        CharSequences.setupCheckPref(catalogCategory, R.string.enable_cataloging, R.string.enable_cataloging_desc, "CATS_FLAG", catalogingEnabled);
        archiveScreen = createSubScreen(catalogCategory, R.string.archives);
        androidScreen = createSubScreen(catalogCategory, R.string.apps);
        programScreen = createSubScreen(catalogCategory, R.string.programs);
        videoScreen = createSubScreen(catalogCategory, R.string.video);
        musicScreen = createSubScreen(catalogCategory, R.string.music);
        imageScreen = createSubScreen(catalogCategory, R.string.images);
        textScreen = createSubScreen(catalogCategory, R.string.documents);
        otherScreen = createSubScreen(catalogCategory, R.string.others);

        // Each catalog subscreen holds a folder-name field, an extension field and a path field.
        // The "others" subscreen gets no extension field, matching the seven lists in
        // extensionLists.
        archiveNameEdit = new RequiredEditTextPreference(this);
        archiveNameEdit.configureFromResource(archiveScreen, R.string.folder_name, "NAME_ARCHIVE", archiveFolderName);

        archiveExtPref = new RequiredEditTextPreference(this);
        archiveExtPref.configureFromResource(archiveScreen, R.string.extensions, "EXTS_ARCHIVE_7", archiveExtensions);


        androidNameEdit = new RequiredEditTextPreference(this);
        androidNameEdit.configureFromResource(androidScreen, R.string.folder_name, "NAME_ANDROID", androidFolderName);

        androidExtPref = new RequiredEditTextPreference(this);
        androidExtPref.configureFromResource(androidScreen, R.string.extensions, "EXTS_ANDROID", androidExtensions);

        programNameEdit = new RequiredEditTextPreference(this);
        programNameEdit.configureFromResource(programScreen, R.string.folder_name, "NAME_PROGRAM", programFolderName);

        programExtPref = new RequiredEditTextPreference(this);
        programExtPref.configureFromResource(programScreen, R.string.extensions, "EXTS_PROGRAM_7", programExtensions);

        videoNameEdit = new RequiredEditTextPreference(this);
        videoNameEdit.configureFromResource(videoScreen, R.string.folder_name, "NAME_VIDEO", videoFolderName);

        videoExtPref = new RequiredEditTextPreference(this);
        videoExtPref.configureFromResource(videoScreen, R.string.extensions, "EXTS_VIDEO_7", videoExtensions);

        musicNameEdit = new RequiredEditTextPreference(this);
        musicNameEdit.configureFromResource(musicScreen, R.string.folder_name, "NAME_MUSIC", musicFolderName);
        musicExtPref = new RequiredEditTextPreference(this);
        musicExtPref.configureFromResource(musicScreen, R.string.extensions, "EXTS_MUSIC_7", musicExtensions);

        imageNameEdit = new RequiredEditTextPreference(this);
        imageNameEdit.configureFromResource(imageScreen, R.string.folder_name, "NAME_IMAGE", imageFolderName);

        imageExtPref = new RequiredEditTextPreference(this);
        imageExtPref.configureFromResource(imageScreen, R.string.extensions, "EXTS_IMAGE_7", imageExtensions);

        textNameEdit = new RequiredEditTextPreference(this);
        textNameEdit.configureFromResource(textScreen, R.string.folder_name, "NAME_TEXT", textFolderName);

        textExtPref = new RequiredEditTextPreference(this);
        textExtPref.configureFromResource(textScreen, R.string.extensions, "EXTS_TEXT_7", textExtensions);

        otherNameEdit = new RequiredEditTextPreference(this);
        otherNameEdit.configureFromResource(otherScreen, R.string.folder_name, "NAME_OTH", otherFolderName);
        archivePathPref = new PathPreference(this);
        // Path rows in mode 1 receive the folder name. The PATH_* and NAME_* cases later rebuild
        // their summaries with buildSummary using the current name.
        archivePathPref.setupPreference(archiveScreen, R.string.folder_for_files, "PATH_ARCHIVE", archivePath, 1, archiveFolderName);

        androidPathPref = new PathPreference(this);
        androidPathPref.setupPreference(androidScreen, R.string.folder_for_files, "PATH_ANDROID", androidPath, 1, androidFolderName);


        programPathPref = new PathPreference(this);
        programPathPref.setupPreference(programScreen, R.string.folder_for_files, "PATH_PROGRAM", programPath, 1, programFolderName);
        videoPathPref = new PathPreference(this);
        videoPathPref.setupPreference(videoScreen, R.string.folder_for_files, "PATH_VIDEO", videoPath, 1, videoFolderName);
        musicPathPref = new PathPreference(this);
        musicPathPref.setupPreference(musicScreen, R.string.folder_for_files, "PATH_MUSIC", musicPath, 1, musicFolderName);

        imagePathPref = new PathPreference(this);
        imagePathPref.setupPreference(imageScreen, R.string.folder_for_files, "PATH_IMAGE", imagePath, 1, imageFolderName);
        textPathPref = new PathPreference(this);
        textPathPref.setupPreference(textScreen, R.string.folder_for_files, "PATH_TEXT", textPath, 1, textFolderName);
        otherPathPref = new PathPreference(this);
        otherPathPref.setupPreference(otherScreen, R.string.folder_for_files, "PATH_OTH", otherPath, 1, otherFolderName);
        PreferenceScreen topWindowCategory = createCategoryScreen(rootScreen, R.string.top_window);
        topWindowCategory.setIcon(R.drawable.ic_pref_layers);
        topWindowCategory.setSummary(R.string.pref_sem_top);
        IconCheckPreference topWindowCheckPref = new IconCheckPreference(this);
        topWindowCheckPref.setupCheckPref(topWindowCategory, R.string.show_window_over_windows, 0, "TOPW_FLAG", topWindowEnabled);
        closeWindowPref = createClickableScreen(topWindowCategory, R.string.close);
        // Width and offsets use the measured screen size, while line height is capped at 128 and
        // text size at 32.
        topWindowWidthPref = new SeekBarPreference(this, 1, screenSize);
        topWindowWidthPref.configure(topWindowCategory, R.string.window_width, topWindowWidth + " " + getString(R.string.pixels), "_TOPW_WIDTH", topWindowWidth);
        topWindowHeightPref = new SeekBarPreference(this, 1, 128);
        topWindowHeightPref.configure(topWindowCategory, R.string.line_height, topWindowHeight + " " + getString(R.string.pixels), "_TOPW_HEIGHT", topWindowHeight);
        topWindowTextSizePref = new SeekBarPreference(this, 1, 32);
        topWindowTextSizePref.configure(topWindowCategory, R.string.text_size, topWindowTextSize + " " + getString(R.string.pixels), "_TOPW_SIZE", topWindowTextSize);
        new ColorPreference(this).setupColorPref(topWindowCategory, R.string.text_color, "TOPW_TCOLR", topWindowTextColor);
        new ColorPreference(this).setupColorPref(topWindowCategory, R.string.background_color, "TOPW_BCOLR", topWindowBackColor);
        new ColorPreference(this).setupColorPref(topWindowCategory, R.string.progress_bar_color, "TOPW_PCOLR", topWindowProgressColor);

        // Transparency runs from 10 to 100 and is shown as a percentage.
        topWindowAlphaPref = new SeekBarPreference(this, 10, 100);
        topWindowAlphaPref.configure(topWindowCategory, R.string.window_transparency, topWindowAlpha + "%", "_TOPW_ALPHA", topWindowAlpha);
        horizontalAlignPref = new IconListPreference(this);
        horizontalAlignPref.setupListPref(topWindowCategory, R.string.horizontal_alignment, "TOPW_HORI", topWindowHorizontal, speedPosition, trueFalse);

        verticalAlignPref = new IconListPreference(this);
        verticalAlignPref.setupListPref(topWindowCategory, R.string.vertical_alignment, "TOPW_VERT", topWindowVertical, verticalAlign, trueFalse);


        horizontalOffsetPref = new SeekBarPreference(this, 0, screenSize - 1);
        horizontalOffsetPref.configure(topWindowCategory, R.string.horizontal_offset, topWindowX + " " + getString(R.string.pixels), "_TOPW_XCOORD", topWindowX);

        verticalOffsetPref = new SeekBarPreference(this, 0, screenSize - 1);
        verticalOffsetPref.configure(topWindowCategory, R.string.vertical_offset, topWindowY + " " + getString(R.string.pixels), "_TOPW_YCOORD", topWindowY);

        PreferenceScreen interfaceScreen = createCategoryScreen(rootScreen, R.string.s_interface);
        interfaceScreen.setIcon(R.drawable.ic_pref_colors);
        interfaceScreen.setSummary(R.string.pref_sem_color);
        new IconListPreference(this).setupListPref(interfaceScreen, R.string.theme, "COLR_THEM", theme, themeNames, themeValues);
        // Only the colour set for the mode resolved now is editable. A COLR_THEM change restarts
        // the activity, which rebuilds this section with the other set.
        int themeMode = resolveThemeMode(this);
        if (themeMode == 0) {
            new ColorPreference(this).setupColorPref(interfaceScreen, R.string.background_color_list, "_COLR_MAIN_LIGHT", lightMainColor);
            new ColorPreference(this).setupColorPref(interfaceScreen, R.string.filename_color, "COLR_NAME_LIGHT", lightNameColor);
            new ColorPreference(this).setupColorPref(interfaceScreen, R.string.information_color, "COLR_INFO_LIGHT", lightInfoColor);
            new ColorPreference(this).setupColorPref(interfaceScreen, R.string.background_color_progress_bar, "COLR_BACK_LIGHT", lightBackColor);
            new ColorPreference(this).setupColorPref(interfaceScreen, R.string.progress_bar_color, "COLR_PROG_LIGHT", lightProgressColor);
            new ColorPreference(this).setupColorPref(interfaceScreen, R.string.creating_file_color, "COLR_CRET_LIGHT", lightCreatingColor);
        } else {
            new ColorPreference(this).setupColorPref(interfaceScreen, R.string.background_color_list, "_COLR_MAIN_BLACK", darkMainColor);
            new ColorPreference(this).setupColorPref(interfaceScreen, R.string.filename_color, "COLR_NAME_BLACK", darkNameColor);
            new ColorPreference(this).setupColorPref(interfaceScreen, R.string.information_color, "COLR_INFO_BLACK", darkInfoColor);
            new ColorPreference(this).setupColorPref(interfaceScreen, R.string.background_color_progress_bar, "COLR_BACK_BLACK", darkBackColor);
            new ColorPreference(this).setupColorPref(interfaceScreen, R.string.progress_bar_color, "COLR_PROG_BLACK", darkProgressColor);
            new ColorPreference(this).setupColorPref(interfaceScreen, R.string.creating_file_color, "COLR_CRET_BLACK", darkCreatingColor);
        }
        createClickableScreen(interfaceScreen, R.string.download_speed);
        IconCheckPreference uiCheckPref = new IconCheckPreference(this);
        uiCheckPref.setupCheckPref(interfaceScreen, R.string.button_search, 0, "MENU_SEARCH", searchMenuEnabled);
        PreferenceScreen dataCategory = createCategoryScreen(rootScreen, R.string.data);
        dataCategory.setIcon(R.drawable.ic_pref_archive);
        dataCategory.setSummary(R.string.pref_sem_data);
        PathPreference dataPref = new PathPreference(this);
        // Data rows use mode 2 with a file name made of the app name plus an extension. Only the
        // import row has a key; the save and load rows pass a null key, so they store nothing and
        // just show downloadDirs.
        dataPref.setupPreference(dataCategory, R.string.import_downloads, "DATA_IMP0", importPath, 2, AppUtils.getStringSafe(R.string.app_main) + ".txt");
        dataPref.safClickListener = new StartArchiveClickListener(this, 0);
        dataPref = new PathPreference(this);
        dataPref.setupPreference(dataCategory, R.string.save_downloads_list, null, downloadDirs, 2, AppUtils.getStringSafe(R.string.app_main) + ".db");
        dataPref.safClickListener = new StartArchiveClickListener(this, 1);
        dataPref = new PathPreference(this);
        dataPref.setupPreference(dataCategory, R.string.load_downloads_list, null, downloadDirs, 2, AppUtils.getStringSafe(R.string.app_main) + ".db");
        dataPref.safClickListener = new ArchiveUriClickListener(this, dataPref, 0);
        dataPref = new PathPreference(this);
        dataPref.setupPreference(dataCategory, R.string.save_settings, null, downloadDirs, 2, AppUtils.getStringSafe(R.string.app_main) + ".xml");
        dataPref.safClickListener = new StartArchiveClickListener(this, 2);
        dataPref = new PathPreference(this);
        dataPref.setupPreference(dataCategory, R.string.load_settings, null, downloadDirs, 2, AppUtils.getStringSafe(R.string.app_main) + ".xml");
        dataPref.safClickListener = new ArchiveUriClickListener(this, dataPref, 1);
        // ResetOrFeedbackListener takes 0 for the reset row here, and 1 and 2 for the feedback and
        // rating rows below.
        createClickableScreen(dataCategory, R.string.reset_settings).setOnPreferenceClickListener(new ResetOrFeedbackListener(0));
        PreferenceScreen aboutCategory = createCategoryScreen(rootScreen, R.string.about);
        aboutCategory.setIcon(R.drawable.ic_pref_note);
        aboutCategory.setSummary(R.string.pref_sem_about);
        Preference aboutPref = getPreferenceManager().createPreferenceScreen(this);
        aboutPref.setLayoutResource(R.layout.pref_item);
        aboutPref.setTitle(R.string.version);
        aboutCategory.addPreference(aboutPref);
        aboutPref.setSummary(AppUtils.getAppVersion());
        aboutPref.setEnabled(false);
        aboutPref = getPreferenceManager().createPreferenceScreen(this);
        aboutPref.setLayoutResource(R.layout.pref_item);
        aboutPref.setTitle(R.string.author);
        aboutCategory.addPreference(aboutPref);
        aboutPref.setSummary(R.string.author_s);
        aboutPref.setEnabled(false);
        createClickableScreen(aboutCategory, R.string.send_feedback).setOnPreferenceClickListener(new ResetOrFeedbackListener(1));
        createClickableScreen(aboutCategory, R.string.rate_this_app).setOnPreferenceClickListener(new ResetOrFeedbackListener(2));
        // The tree is attached before any dependency is set, because setDependency looks the key
        // up through the preference manager, which can only find preferences once the screen is
        // attached. An unknown key throws.
        setPreferenceScreen(rootScreen);
        profilePref.setDependency("DOWN_PROFLAG");
        scheduleStartPref.setDependency("SCHD_FLAG");
        scheduleStopPref.setDependency("SCHD_FLAG");
        // findPreference returns null for a key that is not in the tree, so renaming one of these
        // keys in the builders above causes a NullPointerException here.
        rootScreen.findPreference("SCHD_MOBI").setDependency("SCHD_FLAG");
        rootScreen.findPreference("WIFI_AUTO").setDependency("WIFI_FLAG");
        rootScreen.findPreference("EDIT_AUTO").setDependency("EDIT_FLAG");
        rootScreen.findPreference("SCHD_WIFI").setDependency("SCHD_FLAG");
        rootScreen.findPreference("SCHD_REPE").setDependency("SCHD_FLAG");
        rootScreen.findPreference("SCHD_EXIT").setDependency("SCHD_FLAG");
        closeWindowPref.setDependency("TOPW_FLAG");
        topWindowTextSizePref.setDependency("TOPW_FLAG");
        topWindowWidthPref.setDependency("TOPW_FLAG");
        topWindowHeightPref.setDependency("TOPW_FLAG");
        horizontalAlignPref.setDependency("TOPW_FLAG");
        verticalAlignPref.setDependency("TOPW_FLAG");
        horizontalOffsetPref.setDependency("TOPW_FLAG");
        verticalOffsetPref.setDependency("TOPW_FLAG");
        topWindowAlphaPref.setDependency("TOPW_FLAG");
        rootScreen.findPreference("TOPW_TCOLR").setDependency("TOPW_FLAG");
        rootScreen.findPreference("TOPW_BCOLR").setDependency("TOPW_FLAG");
        rootScreen.findPreference("TOPW_PCOLR").setDependency("TOPW_FLAG");
        // The catalog subscreens are greyed out while cataloging is off, and the enable box itself
        // stays usable.
        archiveScreen.setDependency("CATS_FLAG");
        androidScreen.setDependency("CATS_FLAG");
        programScreen.setDependency("CATS_FLAG");
        videoScreen.setDependency("CATS_FLAG");
        musicScreen.setDependency("CATS_FLAG");
        imageScreen.setDependency("CATS_FLAG");
        textScreen.setDependency("CATS_FLAG");
        otherScreen.setDependency("CATS_FLAG");
    }

    @Override
    public final void onPause() {
        // Unregistering mirrors onResume, so edits made while paused, for example from other
        // screens, do not reach this activity's handler.
        rootScreen.getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        app.download2.AppUtils.dismissDialog();
        super.onPause();
    }

    @Override
    public final void onPostCreate(Bundle savedInstanceState) {
        // The app bar is added only after the content views exist. Any failure is swallowed,
        // leaving the root list without a bar.
        super.onPostCreate(savedInstanceState);
        try {
            addToolbar(null);
        } catch (Throwable e) {
        }
    }

    @Override
    public final boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
        // super opens the nested screen's dialog, which is why getDialog() is checked only after
        // this call. Returning false leaves the default handling in charge.
        super.onPreferenceTreeClick(preferenceScreen, preference);

        if (preference instanceof PreferenceScreen) {
            PreferenceScreen screen = (PreferenceScreen) preference;
            if (screen.getDialog() != null) {
                addToolbar(screen);
                // Cancelling a nested screen's dialog goes to FinishOnCancelListener.
                screen.getDialog().setOnCancelListener(new FinishOnCancelListener(this));
            }
        }
        return false;
    }

    @Override
    public final void onResume() {
        // Registered only while resumed, the counterpart of onPause.
        super.onResume();
        rootScreen.getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public final void onSharedPreferenceChanged(SharedPreferences preferences, String updatedKey) {

        if (updatedKey == null) {
            return;
        }

        if ("LANGUAGE".equals(updatedKey)) {
            DownloadUtils.setAppLanguage(this, preferences.getString(updatedKey, "en"));
            recreate();
            return;
        }
        loadPreferences(preferences);
        prefsEditor = preferences.edit();
        CharSequence[] algorithmNames = {getString(R.string.classic), getString(R.string.smart)};
        CharSequence[] connectionTypes = {getString(R.string.mobile_internet), getString(R.string.wifi_internet)};
        CharSequence[] speedPosition = {getString(R.string.left), getString(R.string.right)};
        CharSequence[] verticalAlign = {getString(R.string.top), getString(R.string.bottom)};
        CharSequence[] addNames = {getString(R.string.to_top_of_list), getString(R.string.to_end_of_list)};

        switch (updatedKey) {
            case "DOWN_ALGORITM_3G": {
                // The stored algorithm value is used directly as an index. Values other than 0 and
                // 1 throw ArrayIndexOutOfBoundsException.
                algorithmPref.setSummary(algorithmNames[algorithm3G]);
                ArrayList activities = MainActivity.instances;
                break;
            }
            case "DOWN_ALGORITM_WF": {
                algorithmPref.setSummary(algorithmNames[algorithmWf]);
                ArrayList activities = MainActivity.instances;
                break;
            }
            case "DOWN_ALGORITM_3GWF": {
                algorithmPref.setSummary(algorithmNames[algorithm3GWf]);
                ArrayList activities = MainActivity.instances;
                break;
            }
            // Switching profile mode changes which key family is live. DownloadQuery is told, and the
            // download section is rebuilt for the new family.
            case "DOWN_PROFLAG": {
                DownloadQuery.onSettingChanged();
                ArrayList activities = MainActivity.instances;
                profilePref.setSummary(connectionTypes[downloadProfile]);
                downloadScreen.removePreference(this.loadsPref);
                downloadScreen.removePreference(this.threadsPref);
                downloadScreen.removePreference(this.speedPref);
                downloadScreen.removePreference(this.minSizePref);
                downloadScreen.removePreference(this.errorsPref);
                downloadScreen.removePreference(this.timeoutPref);
                downloadScreen.removePreference(this.userAgentPref);
                downloadScreen.removePreference(this.algorithmPref);
                downloadScreen.removePreference(this.customAgentPref);
                populateDownloadSettings();
                break;
            }
            // A profile switch rebuilds the nine download preferences exactly as DOWN_PROFLAG
            // does, only without notifying DownloadQuery.
            case "DOWN_PROFILE":
                profilePref.setSummary(connectionTypes[downloadProfile]);
                downloadScreen.removePreference(this.loadsPref);
                downloadScreen.removePreference(this.threadsPref);
                downloadScreen.removePreference(this.speedPref);
                downloadScreen.removePreference(this.minSizePref);
                downloadScreen.removePreference(this.errorsPref);
                downloadScreen.removePreference(this.timeoutPref);
                downloadScreen.removePreference(this.userAgentPref);
                downloadScreen.removePreference(this.algorithmPref);
                downloadScreen.removePreference(this.customAgentPref);
                populateDownloadSettings();
                break;
            case "DOWN_USERAGENT_3G":
                // The user-agent index selects the summary from AppUtils.getUserAgents(), and
                // index 6 enables the custom agent field, the same rule populateDownloadSettings
                // applies.
                this.userAgentPref.setSummary(AppUtils.getUserAgents()[userAgent3G]);
                customAgentPref.setEnabled(userAgent3G == 6);
                break;
            case "DOWN_USERAGENT_WF":
                this.userAgentPref.setSummary(AppUtils.getUserAgents()[userAgentWf]);
                customAgentPref.setEnabled(userAgentWf == 6);
                break;
            case "DOWN_USERAGENT_3GWF":
                this.userAgentPref.setSummary(AppUtils.getUserAgents()[userAgent3GWf]);
                customAgentPref.setEnabled(userAgent3GWf == 6);
                break;
            case "DOWN_CUSTOM":
                customAgentPref.setSummary(customUserAgent);
                break;
            case "DOWN_THREADS_3G": {
                threadsPref.setSummary(threads3G + " " + getString(R.string.parts));
                ArrayList activities = MainActivity.instances;
                break;
            }
            case "DOWN_THREADS_3GWF": {
                threadsPref.setSummary(threads3GWf + " " + getString(R.string.parts));
                ArrayList activities = MainActivity.instances;
                break;
            }
            case "DOWN_THREADS_WF": {
                threadsPref.setSummary(threadsWf + " " + getString(R.string.parts));
                ArrayList activities = MainActivity.instances;
                break;
            }
            case "_DOWN_SPEED_3G": {
                speedPref.setSummary(speed3G != 961 ? AppUtils.formatSpeedFromLevel(speed3G) : "MAX");
                ArrayList activities = MainActivity.instances;
                break;
            }
            case "_DOWN_SPEED_3GWF": {
                speedPref.setSummary(speed3GWf != 961 ? AppUtils.formatSpeedFromLevel(speed3GWf) : "MAX");
                ArrayList activities = MainActivity.instances;
                break;
            }
            case "_DOWN_SPEED_WF": {
                speedPref.setSummary(speedWf != 961 ? AppUtils.formatSpeedFromLevel(speedWf) : "MAX");
                ArrayList activities = MainActivity.instances;
                break;
            }
            case "DOWN_MINSIZE_3G":
                minSizePref.setSummary(minSize3G == 0 ? getString(R.string.disabled) : minSize3G + " " + getString(R.string.kbyte));
                break;
            case "DOWN_MINSIZE_3GWF":
                minSizePref.setSummary(minSize3GWf == 0 ? getString(R.string.disabled) : minSize3GWf + " " + getString(R.string.kbyte));
                break;
            case "DOWN_MINSIZE_WF":
                minSizePref.setSummary(minSizeWf == 0 ? getString(R.string.disabled) : minSizeWf + " " + getString(R.string.kbyte));
                break;
            case "DOWN_ERRORS_3G":
                errorsPref.setSummary(errors3G == 0 ? getString(R.string.disabled) : errors3G + " " + getString(R.string.errors));
                break;
            case "DOWN_ERRORS_3GWF":
                errorsPref.setSummary(errors3GWf == 0 ? getString(R.string.disabled) : errors3GWf + " " + getString(R.string.errors));
                break;
            case "DOWN_ERRORS_WF":
                errorsPref.setSummary(errorsWf == 0 ? getString(R.string.disabled) : errorsWf + " " + getString(R.string.errors));
                break;
            case "DOWN_TIMEOUT_3G":
                timeoutPref.setSummary(timeout3G == 0 ? getString(R.string.disabled) : timeout3G + " " + getString(R.string.seconds));
                break;
            case "DOWN_TIMEOUT_3GWF":
                timeoutPref.setSummary(timeout3GWf == 0 ? getString(R.string.disabled) : timeout3GWf + " " + getString(R.string.seconds));
                break;
            case "DOWN_TIMEOUT_WF":
                timeoutPref.setSummary(timeoutWf == 0 ? getString(R.string.disabled) : timeoutWf + " " + getString(R.string.seconds));
                break;
            // Changing the number of parallel downloads also notifies DownloadQuery, for whichever
            // family was edited.
            case "DOWN_LOADS_3G": {
                loadsPref.setSummary(loads3G + " " + getString(R.string.downloads));
                DownloadQuery.onSettingChanged();
                ArrayList activities = MainActivity.instances;
                break;
            }
            case "DOWN_LOADS_3GWF": {
                loadsPref.setSummary(loads3GWf + " " + getString(R.string.downloads));
                DownloadQuery.onSettingChanged();
                ArrayList activities = MainActivity.instances;
                break;
            }
            case "DOWN_LOADS_WF": {
                loadsPref.setSummary(loadsWf + " " + getString(R.string.downloads));
                DownloadQuery.onSettingChanged();
                ArrayList activities = MainActivity.instances;
                break;
            }
            // Below Android O, turning the service icon off while the autostop is 0 forces a
            // 5-minute autostop. It is stored as a string to match readIntPref, and the write
            // re-enters this handler under SERV_STOP. The summary and default of the autostop row
            // are updated here as well.
            case "SERV_FLAG":
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                    if (prevServiceIcon != serviceIconEnabled) {
                        AppUtils.showStatusRes(R.string.restart_program);
                    }
                    if (!serviceIconEnabled && notifyIcon) {
                        app.download2.AppUtils.showWarning(2);
                    }
                    if (!serviceIconEnabled && serviceStopMinutes == 0) {
                        serviceStopMinutes = 5;
                        android.preference.PreferenceManager.getDefaultSharedPreferences(AppUtils.appContext).edit().putString("SERV_STOP", String.valueOf(serviceStopMinutes)).apply();
                        autostopServicePref.setSummary(getString(R.string.after_s) + " " + serviceStopMinutes + " " + getString(R.string.after_minute_inactivity));
                        autostopServicePref.setDefaultValue(String.valueOf(serviceStopMinutes));
                    }
                }
                break;
            case "SERV_STOP":
                autostopServicePref.setSummary(serviceStopMinutes == 0 ? getString(R.string.if_program_inactive) : getString(R.string.after_s) + " " + serviceStopMinutes + " " + getString(R.string.after_minute_inactivity));
                break;
            case "SCHD_FLAG": {
                // Enabling the scheduler shows a warning only when notifyPlanning is on.
                if (scheduleEnabled && notifyPlanning) {
                    app.download2.AppUtils.showWarning(3);
                }
                ArrayList activities = MainActivity.instances;
                break;
            }
            case "SCHD_START":
                scheduleStartPref.setSummary(scheduleStart);
                break;
            case "SCHD_STOP":
                scheduleStopPref.setSummary(scheduleStop);
                break;
            case "POWR_STOP":
                powerStopPref.setSummary(powerStopLevel == 0 ? getString(R.string.if_battery_low) : getString(R.string.if_battery_less_than) + " " + powerStopLevel + "%");
                break;
            case "VIBR_ADD":
                vibrateInterceptPref.setSummary(vibrateIntercept == 0 ? getString(R.string.disabled) : vibrateIntercept + " " + getString(R.string.milliseconds));
                break;
            case "VIBR_ERR":
                vibrateErrorsPref.setSummary(vibrateErrors == 0 ? getString(R.string.disabled) : vibrateErrors + " " + getString(R.string.milliseconds));
                break;
            case "VIBR_FUL":
                vibrateSuccessPref.setSummary(vibrateSuccess == 0 ? getString(R.string.disabled) : vibrateSuccess + " " + getString(R.string.milliseconds));
                break;
            case "WIFI_AUTO":
                if (prevWifiAuto != wifiAutoStart) {
                    AppUtils.showStatusRes(R.string.restart_program);
                }
                break;
            case "NOTE_FLAG": {
                // Turning the notification icons off calls DownloadQuery.refreshAll; turning them
                // on does not.
                if (notifyIconsEnabled == false) {
                    DownloadQuery.refreshAll();
                }
                ArrayList activities = MainActivity.instances;
                break;
            }
            case "NOTE_MESS": {
                ArrayList activities = MainActivity.instances;
                break;
            }
            case "WIFI_FLAG": {
                ArrayList activities = MainActivity.instances;
                break;
            }
            case "COLR_THEM":
                // The activity restarts only when the theme differs from the snapshot taken in
                // onCreate, so writing the same value again does nothing.
                if (prevTheme != theme) {
                    restartActivity(this);
                }
                break;
            case "EXTS_ARCHIVE_7":
                archiveExtPref.setSummary(archiveExtensions);
                break;
            case "EXTS_ANDROID":
                androidExtPref.setSummary(androidExtensions);
                break;
            case "EXTS_PROGRAM_7":
                programExtPref.setSummary(programExtensions);
                break;
            case "EXTS_VIDEO_7":
                videoExtPref.setSummary(videoExtensions);
                break;
            case "EXTS_MUSIC_7":
                musicExtPref.setSummary(musicExtensions);
                break;
            case "EXTS_IMAGE_7":
                imageExtPref.setSummary(imageExtensions);
                break;
            case "EXTS_TEXT_7":
                textExtPref.setSummary(textExtensions);
                break;
            // PATH_* changes rebuild only the path summary. NAME_* changes also update the name
            // field and retitle the subscreen, because the path summary is built from the folder
            // name.
            case "PATH_VIDEO": {
                videoPathPref.setSummary(videoPathPref.buildSummary(videoFolderName));
            }
            break;
            case "NAME_VIDEO": {
                videoPathPref.setSummary(videoPathPref.buildSummary(videoFolderName));
                videoNameEdit.setSummary(videoFolderName);
                videoScreen.setTitle(videoFolderName);
            }
            break;


            case "PATH_MUSIC": {
                musicPathPref.setSummary(musicPathPref.buildSummary(musicFolderName));
            }
            break;
            case "NAME_MUSIC": {

                musicPathPref.setSummary(musicPathPref.buildSummary(musicFolderName));
                musicNameEdit.setSummary(musicFolderName);
                musicScreen.setTitle(musicFolderName);
            }
            break;


            case "PATH_IMAGE": {
                imagePathPref.setSummary(imagePathPref.buildSummary(imageFolderName));
            }
            break;
            case "NAME_IMAGE": {
                imagePathPref.setSummary(imagePathPref.buildSummary(imageFolderName));
                imageNameEdit.setSummary(imageFolderName);
                imageScreen.setTitle(imageFolderName);
            }
            break;


            case "PATH_TEXT": {
                textPathPref.setSummary(textPathPref.buildSummary(textFolderName));
            }
            break;
            case "NAME_TEXT": {
                textPathPref.setSummary(textPathPref.buildSummary(textFolderName));
                textNameEdit.setSummary(textFolderName);
                textScreen.setTitle(textFolderName);
            }
            break;


            case "PATH_PROGRAM": {

                programPathPref.setSummary(programPathPref.buildSummary(programFolderName));
            }
            break;
            case "NAME_PROGRAM": {
                programPathPref.setSummary(programPathPref.buildSummary(programFolderName));
                programNameEdit.setSummary(programFolderName);
                programScreen.setTitle(programFolderName);
            }
            break;
            case "NAME_ANDROID": {
                androidPathPref.setSummary(androidPathPref.buildSummary(androidFolderName));
                androidNameEdit.setSummary(androidFolderName);
                androidScreen.setTitle(androidFolderName);
            }
            break;
            case "PATH_ANDROID": {
                androidPathPref.setSummary(androidPathPref.buildSummary(androidFolderName));
            }
            break;
            case "PATH_ARCHIVE": {

                archivePathPref.setSummary(archivePathPref.buildSummary(archiveFolderName));
            }
            break;
            case "NAME_ARCHIVE": {

                archivePathPref.setSummary(archivePathPref.buildSummary(archiveFolderName));
                archiveNameEdit.setSummary(archiveFolderName);
                archiveScreen.setTitle(archiveFolderName);


            }
            break;
            case "PATH_OTH": {
                otherPathPref.setSummary(otherPathPref.buildSummary(otherFolderName));
            }
            break;

            case "NAME_OTH": {
                otherPathPref.setSummary(otherPathPref.buildSummary(otherFolderName));
                otherNameEdit.setSummary(otherFolderName);
                otherScreen.setTitle(otherFolderName);
            }
            break;

            // Every overlay setting resets DownloadService.overlayAdded to false after updating
            // its own summary. The colour and option keys have no summary on this screen and only
            // reset the flag.
            case "_TOPW_SIZE":
                topWindowTextSizePref.setSummary(topWindowTextSize + " " + getString(R.string.pixels));
                DownloadService.overlayAdded = false;
                break;
            case "_TOPW_WIDTH":
                topWindowWidthPref.setSummary(topWindowWidth + " " + getString(R.string.pixels));
                DownloadService.overlayAdded = false;
                break;
            case "_TOPW_HEIGHT":
                topWindowHeightPref.setSummary(topWindowHeight + " " + getString(R.string.pixels));
                DownloadService.overlayAdded = false;
                break;
            case "TOPW_HORI":
                horizontalAlignPref.setSummary(speedPosition[topWindowHorizontal]);
                DownloadService.overlayAdded = false;
                break;
            case "TOPW_VERT":
                verticalAlignPref.setSummary(verticalAlign[topWindowVertical]);
                DownloadService.overlayAdded = false;
                break;
            case "_TOPW_XCOORD":
                horizontalOffsetPref.setSummary(topWindowX + " " + getString(R.string.pixels));
                DownloadService.overlayAdded = false;
                break;
            case "_TOPW_YCOORD":
                verticalOffsetPref.setSummary(topWindowY + " " + getString(R.string.pixels));
                DownloadService.overlayAdded = false;
                break;
            case "_TOPW_ALPHA":
                topWindowAlphaPref.setSummary(topWindowAlpha + "%");
                DownloadService.overlayAdded = false;
                break;
            case "TOPW_BCOLR":
            case "TOPW_TCOLR":
            case "TOPW_PCOLR":
                DownloadService.overlayAdded = false;
                break;
            case "TOPW_WINO1":
            case "TOPW_WINO2":
            case "TOPW_WINO3":
            case "TOPW_WINO4":
            case "TOPW_WINO5":
            case "TOPW_WINO6":
                DownloadService.overlayAdded = false;
                break;

            case "DOWN_ADD":
                // The stored add position indexes the two labels, so values other than 0 and 1
                // throw ArrayIndexOutOfBoundsException.
                addLinksPref.setSummary(addNames[addLinksAction]);
                break;
            case "DOWN_DIRS":
                downloadDirPref.setSummary(downloadDirs);
                break;
            case "TOPW_FLAG": {
                ArrayList activities = MainActivity.instances;
                break;
            }
            case "CATS_FLAG": {
                ArrayList activities = MainActivity.instances;
                break;
            }
            case "DOWN_RESTART": {
                ArrayList activities = MainActivity.instances;
                break;
            }
            case "SOND_ENABLE":
                // Toggling sounds calls DownloadService.createNotificationChannels with this
                // activity as context.
                DownloadService.createNotificationChannels(this);
                break;
            case "DOWN_FILENEW":
                // Turning off empty-file creation shows a warning, but only while notifyNewFile is
                // on.
                if (!createEmptyFile && notifyNewFile) {
                    app.download2.AppUtils.showWarning(1);
                }
                break;
        }
    }

}

/*
 * Connects the navigation drawer's settings panel to SettingsPref. The constructor looks up the
 * header, seek bar, switch and folder views inside root, sets the seek ranges, attaches handlers,
 * and then calls bindSettings to load the stored values into those views. A lookup may return
 * null, and the code checks each view before using it, so a layout without a given widget simply
 * skips it. Seek positions are offsets from the stored values, and updateSeekLabel turns a
 * position back into the text shown beside its bar. setDrawerOpen and updateDownloadFolder can be
 * called again later to lock the drawer or to refresh the folder row.
 */
package app.drawer;

import android.content.Context;
import android.net.Uri;
import android.view.View;
import android.view.ViewParent;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.obdefen.manager.R;
import com.obdefen.manager.activity.MainActivity;
import com.obdefen.manager.setting.SettingsPref;

import app.action.ActionClickListener;
import app.action.LanguageEntry;
import app.action.SeekTouchListener;
import app.action2.LocaleChangeCallback;
import app.preference.PathPreference;
import app.util.AppUtils;
import app.util.DownloadUtils;

/**
 * Keeps direct references to the drawer's views, all found once in the constructor and never
 * looked up again.
 */
public final class DrawerMenu {

    public final MainActivity activity;
    public final View root;
    public View btnLanguage, btnTheme;
    /**
     * These header views stay null when root has no drawer_header container.
     */
    public TextView tvLanguage, tvTheme, tvVersion;
    public final SeekBar seekLoads, seekThreads, seekSpeed;
    public final TextView countLoads, countThreads, countSpeed;
    public final SwitchCompat switchSmartDownload, switchAutoResume, switchPopupMessages, switchIconsDownloads, switchTopWindow,
            switchOnlyWifi, switchScheduler, switchCataloging;
    public final View itemDownloadFolder;
    public final TextView tvDownloadFolder;
    public final ImageView iconSdCard;
    public final View itemAddBrowserShortcut;

    public LocaleChangeCallback languageCallbacks;
    public LocaleChangeCallback themeCallbacks;
    public LocaleChangeCallback speedCallbacks;
    public LocaleChangeCallback downloadCallbacks;

    public DrawerMenu(MainActivity activity, View root) {
        this.activity = activity;
        this.root = root;
        // Header widgets are searched only inside drawer_header. Without that container, all five
        // header fields stay null and the language and theme buttons get no listeners.
        View header = root.findViewById(R.id.drawer_header);
        if (header != null) {
            btnLanguage = header.findViewById(R.id.btn_language);
            btnTheme = header.findViewById(R.id.btn_theme);
            tvLanguage = header.findViewById(R.id.tv_language);
            tvTheme = header.findViewById(R.id.tv_theme);
            tvVersion = header.findViewById(R.id.drawer_header_version);
        }
        seekLoads = root.findViewById(R.id.seekbar_loads);
        seekThreads = root.findViewById(R.id.seekbar_threads);
        seekSpeed = root.findViewById(R.id.seekbar_speed);
        countLoads = root.findViewById(R.id.count_loads);
        countThreads = root.findViewById(R.id.count_threads);
        countSpeed = root.findViewById(R.id.count_speed);
        switchSmartDownload = root.findViewById(R.id.switch_smart_download);
        switchAutoResume = root.findViewById(R.id.switch_auto_resume);
        switchPopupMessages = root.findViewById(R.id.switch_popup_messages);
        switchIconsDownloads = root.findViewById(R.id.switch_icons_downloads);
        switchTopWindow = root.findViewById(R.id.switch_top_window);
        switchOnlyWifi = root.findViewById(R.id.switch_only_wifi);
        switchScheduler = root.findViewById(R.id.switch_scheduler);
        switchCataloging = root.findViewById(R.id.switch_cataloging);
        // The maxima pair with the offsets in bindSettings and updateSeekLabel. Loads progress
        // 0..31 shows 1..32, threads progress 0..15 shows 1..16, and speed progress 0..913 maps to
        // level 48..961, where 961 is shown as MAX.
        if (seekLoads != null) seekLoads.setMax(31);
        if (seekThreads != null) seekThreads.setMax(15);
        if (seekSpeed != null) seekSpeed.setMax(913);
        itemDownloadFolder = root.findViewById(R.id.item_download_folder);
        tvDownloadFolder = root.findViewById(R.id.tv_download_folder);
        iconSdCard = root.findViewById(R.id.icon_sd_card);
        itemAddBrowserShortcut = root.findViewById(R.id.item_add_browser_shortcut);
        // Mode 0 gives the light background here, and any other mode gives the black one. This
        // matches the light or dark label chosen for tvTheme in bindSettings.
        root.setBackgroundResource(SettingsPref.resolveThemeMode(activity) == 0
                ? R.color.light_drawer_background
                : R.color.black_drawer_background);
        // When AppUtils.isTelevision is true, the header buttons and the two plain rows share one
        // ScaleFocusListener. The rows are also made focusable and clickable so that focus
        // navigation can stop on them.
        boolean tv = AppUtils.isTelevision(activity);
        if (tv) {
            View.OnFocusChangeListener scaleFocus = new ScaleFocusListener(0);
            if (btnLanguage != null) btnLanguage.setOnFocusChangeListener(scaleFocus);
            if (btnTheme != null) btnTheme.setOnFocusChangeListener(scaleFocus);
            if (itemDownloadFolder != null) {
                itemDownloadFolder.setFocusable(true);
                itemDownloadFolder.setClickable(true);
                itemDownloadFolder.setOnFocusChangeListener(scaleFocus);
            }
            if (itemAddBrowserShortcut != null) {
                itemAddBrowserShortcut.setFocusable(true);
                itemAddBrowserShortcut.setClickable(true);
                itemAddBrowserShortcut.setOnFocusChangeListener(scaleFocus);
            }
        }
        // One ClickHandler class serves four views, and its index tells them apart: 0 language, 1
        // theme, 2 download folder, 3 browser shortcut.
        if (btnLanguage != null) btnLanguage.setOnClickListener(new ClickHandler(this, 0));
        if (btnTheme != null) btnTheme.setOnClickListener(new ClickHandler(this, 1));
        // A single listener instance serves all three bars. updateSeekLabel tells them apart by
        // view id.
        SeekBar.OnSeekBarChangeListener seekListener = new SeekBarHandler(this, 0);
        android.view.View.OnTouchListener seekTouchListener = new SeekTouchListener(this, 2);
        if (seekLoads != null) {
            seekLoads.setOnSeekBarChangeListener(seekListener);
            seekLoads.setOnTouchListener(seekTouchListener);
        }
        if (seekThreads != null) {
            seekThreads.setOnSeekBarChangeListener(seekListener);
            seekThreads.setOnTouchListener(seekTouchListener);
        }
        if (seekSpeed != null) {
            seekSpeed.setOnSeekBarChangeListener(seekListener);
            seekSpeed.setOnTouchListener(seekTouchListener);
        }
        // A single CheckedChangeHandler instance is registered on all eight switches.
        CompoundButton.OnCheckedChangeListener switchListener = new CheckedChangeHandler(this, 0);
        if (switchSmartDownload != null) switchSmartDownload.setOnCheckedChangeListener(switchListener);
        if (switchAutoResume != null) switchAutoResume.setOnCheckedChangeListener(switchListener);
        if (switchPopupMessages != null) switchPopupMessages.setOnCheckedChangeListener(switchListener);
        if (switchIconsDownloads != null) switchIconsDownloads.setOnCheckedChangeListener(switchListener);
        if (switchTopWindow != null) switchTopWindow.setOnCheckedChangeListener(switchListener);
        if (switchOnlyWifi != null) switchOnlyWifi.setOnCheckedChangeListener(switchListener);
        if (switchScheduler != null) switchScheduler.setOnCheckedChangeListener(switchListener);
        if (switchCataloging != null) switchCataloging.setOnCheckedChangeListener(switchListener);
        // Each row's click listener is built around that row's own switch. A row or switch missing
        // from the layout is skipped by bindSwitchRow.
        bindSwitchRow(R.id.item_smart_download, switchSmartDownload);
        bindSwitchRow(R.id.item_auto_resume, switchAutoResume);
        bindSwitchRow(R.id.item_popup_messages, switchPopupMessages);
        bindSwitchRow(R.id.item_icons_downloads, switchIconsDownloads);
        bindSwitchRow(R.id.item_top_window, switchTopWindow);
        bindSwitchRow(R.id.item_only_wifi, switchOnlyWifi);
        bindSwitchRow(R.id.item_scheduler, switchScheduler);
        bindSwitchRow(R.id.item_cataloging, switchCataloging);
        if (itemDownloadFolder != null) itemDownloadFolder.setOnClickListener(new ClickHandler(this, 2));
        if (itemAddBrowserShortcut != null) itemAddBrowserShortcut.setOnClickListener(new ClickHandler(this, 3));
        // bindSettings runs after every listener is attached. Its setProgress and setChecked calls
        // are therefore also delivered to those listeners whenever a value actually changes.
        bindSettings();
    }

    /**
     * Copies stored settings into the views. It can be called again to re-sync them, because every
     * view is null-checked first.
     */
    public final void bindSettings() {
        Context context = activity;
        if (seekLoads != null) {
            int loads = SettingsPref.currentLoads();
            // Progress is the stored value minus one. For example, 4 loads gives progress 3, and
            // the label shows "4".
            seekLoads.setProgress(loads - 1);
            updateSeekLabel(seekLoads, loads - 1);
        }
        if (seekThreads != null) {
            int threads = SettingsPref.currentThreads();
            seekThreads.setProgress(threads - 1);
            updateSeekLabel(seekThreads, threads - 1);
        }
        if (seekSpeed != null) {
            int speed = SettingsPref.currentSpeed();
            // Speed uses an offset of 48. A stored 100 gives progress 52, and updateSeekLabel adds
            // 48 back to reach 100.
            seekSpeed.setProgress(speed - 48);
            updateSeekLabel(seekSpeed, speed - 48);
        }
        // The switch is on only for algorithm 0; any other algorithm value leaves it off.
        if (switchSmartDownload != null) switchSmartDownload.setChecked(SettingsPref.currentAlgorithm() == 0);
        if (switchAutoResume != null) switchAutoResume.setChecked(SettingsPref.autoResume);
        if (switchPopupMessages != null) switchPopupMessages.setChecked(SettingsPref.notifyPopups);
        if (switchIconsDownloads != null) switchIconsDownloads.setChecked(SettingsPref.notifyIconsEnabled);
        if (switchTopWindow != null) switchTopWindow.setChecked(SettingsPref.topWindowEnabled);
        if (switchOnlyWifi != null) switchOnlyWifi.setChecked(SettingsPref.wifiOnly);
        if (switchScheduler != null) switchScheduler.setChecked(SettingsPref.scheduleEnabled);
        if (switchCataloging != null) switchCataloging.setChecked(SettingsPref.catalogingEnabled);
        if (tvVersion != null) {
            tvVersion.setText(context.getString(R.string.version) + " " + AppUtils.getAppVersion());
        }
        if (tvTheme != null) {
            int themeMode = SettingsPref.resolveThemeMode(context);
            int themeRes = (themeMode == 0)
                    ? R.string.light : R.string.dark;
            tvTheme.setText(themeRes);
        }
        if (tvLanguage != null) {
            String currentLang = DownloadUtils.getSelectedLanguage(context);
            LanguageEntry[] languages = DownloadUtils.getLanguageOptions();
            // The label stays "English" when no scanned entry's code equals the selected language.
            String selectedLabel = "English";
            // Only the first three language entries are looked at
            for (int i = 0; i < 3; i++) {
                LanguageEntry language = languages[i];
                // The stored code is the receiver of equals, so a null currentLang matches nothing
                // and keeps the fallback label.
                if (((String) language.code).equals(currentLang)) {
                    selectedLabel = (String) language.label;
                    break;
                }
            }
            tvLanguage.setText(selectedLabel);
        }
        updateDownloadFolder();
    }

    public final void setDrawerOpen(boolean open) {
        // Walks up the ancestors and acts only on the nearest DrawerLayout. If there is no such
        // ancestor, the call does nothing.
        for (ViewParent parent = root.getParent(); parent != null; parent = parent.getParent()) {
            if (parent instanceof DrawerLayout) {
                DrawerLayout drawerLayout = (DrawerLayout) parent;
                // Lock mode 2 keeps the drawer locked open, 0 unlocks it
                if (open) {
                    // root is passed as the drawer view, so only this drawer's lock mode changes.
                    drawerLayout.setDrawerLockMode(2, root);
                } else {
                    drawerLayout.setDrawerLockMode(0, root);
                }
                return;
            }
        }
    }

    /**
     * Sets a click listener on the row with rowId and passes it the given switch. Nothing happens
     * if either the row or the switch is missing.
     */
    public final void bindSwitchRow(int rowId, SwitchCompat switchView) {
        View row = root.findViewById(rowId);
        if (row != null && switchView != null) {
            row.setOnClickListener(new ActionClickListener(switchView, 8));
        }
    }

    /**
     * Shows the configured download folder and tints the SD-card icon green or gray, depending on
     * which storage volume the folder lives on.
     */
    public final void updateDownloadFolder() {
        if (tvDownloadFolder != null) {
            String path = SettingsPref.downloadDirs;
            // A null or empty downloadDirs setting falls back to the fixed path below, for display
            // and for the volume check.
            if (path == null || path.isEmpty()) {
                path = "/storage/emulated/0/Download/TDM";
            }
            String displayPath = PathPreference.resolveDisplayPath(path);
            // If resolveDisplayPath gives null or empty, the raw path is shown instead.
            if (displayPath == null || displayPath.isEmpty()) {
                displayPath = path;
            }
            boolean isSdCard = false;
            // Only SAF tree paths can count as SD card. A tree URI containing the primary volume
            // id, encoded as "primary%3A" or plain as "primary:", is internal storage. Any other
            // volume id sets isSdCard. Plain file paths, including the default one, always stay
            // false.
            if (PathPreference.isSafPath(path)) {
                Uri treeUri = PathPreference.parseSafUri(path);
                if (treeUri != null) {
                    String uri = treeUri.toString();
                    if (uri != null && !uri.contains("primary%3A") && !uri.contains("primary:")) {
                        isSdCard = true;
                    }
                }
            }
            tvDownloadFolder.setText(displayPath);
            if (iconSdCard != null) {
                if (isSdCard) {
                    iconSdCard.setColorFilter(activity.getResources().getColor(R.color.green));
                } else {
                    // Opaque mid-gray marks a location that is not on the SD card.
                    iconSdCard.setColorFilter(0xFF888888);
                }
            }
        }
    }

    /**
     * value is the bar's progress, not the stored setting, and each branch adds back the offset
     * used in bindSettings. Threads progress 7 shows "8". Speed progress 913 gives 961 and shows
     * "MAX", while progress 52 gives level 100, which goes to formatSpeedFromLevel. An unknown id
     * or a missing label changes nothing.
     */
    public final void updateSeekLabel(SeekBar seek, int value) {
        int id = seek.getId();
        if (id == R.id.seekbar_loads && countLoads != null) {
            countLoads.setText(String.valueOf(value + 1));
        } else if (id == R.id.seekbar_threads && countThreads != null) {
            countThreads.setText(String.valueOf(value + 1));
        } else if (id == R.id.seekbar_speed && countSpeed != null) {
            int speedLimit = value + 48;
            String speedValue = speedLimit == 961 ? "MAX" : AppUtils.formatSpeedFromLevel(speedLimit);
            countSpeed.setText(speedValue);
        }
    }
}

/*
 * Edits the per-host download rule for the download named in DownloadEditor.currentName and
 * DownloadEditor.currentUrl. onCreate looks up a SiteRule by the URL's host. It then seeds static
 * working values (user agent, folder, load, thread and speed limits) from that rule or from
 * SettingsPref, plus saved* copies to compare against, and onResume writes them into the widgets.
 * The host icon then creates, updates or removes the rule, depending on currentHost and dirty, and
 * may point DownloadEditor.currentFolder at the file's new location. State is held in static
 * fields, so it persists across instances until onCreate reseeds it.
 */
package com.obdefen.manager.dialog;

import app.action.ActionClickListener;
import app.analytics.AnalyticsLogger;
import app.dialog.DialogSiteSeekListener;
import app.dialog.DialogSiteTextWatcher;
import app.download.SaveStateThread;
import app.download2.DatabaseWriteThread;
import app.download2.SiteRule;
import app.download2.SiteRules;
import app.action2.EnterKeyListener;
import app.util.AppUtils;
import app.util.BackgroundTask;
import app.util.DownloadUtils;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebSettings;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.obdefen.manager.R;
import com.obdefen.manager.setting.SettingsPref;

import java.util.ArrayList;

public class DialogSite extends Activity implements View.OnClickListener {
    /**
     * True only while an existing rule has unsaved edits. It is set by markChanged and cleared by
     * onCreate and after every add, save or remove.
     */
    public static boolean dirty;
    public static EditText hostNameEdit;
    public static EditText userAgentEdit;
    public static String fileName;
    public static String sourceUrl;
    public static SiteRule currentHost;
    public static String hostName;
    public static String currentUserAgent;
    public static String defaultSavePath;
    /**
     * Values as loaded for the current rule. onResume compares the working values against them to
     * decide whether markChanged is needed.
     */
    public static int savedSpeedLimit;
    public static int savedLoadLimit;
    public static int savedThreadCount;
    /**
     * Working values edited in the dialog and copied into the rule on add or save.
     */
    public static String userAgent;
    public static int speedLimit;
    public static int loadLimit;
    public static int threadCount;
    public static String savePath = "";
    public static String pathBackup;
    public static DialogSite instance;
    public EditText pathEdit;
    public SeekBar loadSeekBar;
    public SeekBar threadSeekBar;
    public SeekBar speedSeekBar;
    public TextView loadText;
    public TextView threadText;
    public TextView speedText;
    public ImageView addButtonIcon;

    /**
     * Does nothing for a host with no rule yet, so a rule that is not yet saved is never marked
     * dirty. The icon switches to stat_create only on the first change; the next click then takes
     * the save branch.
     */
    public final void markChanged() {
        if (currentHost != null && !dirty) {
            dirty = true;
            addButtonIcon.setImageResource(R.drawable.stat_create);
        }
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.site_host_list) {
            AnalyticsLogger.showListDialog(1);
        } else if (view.getId() == R.id.site_host_add) {
            // An empty host name makes the icon click do nothing.
            if (hostName.length() != 0) {
                boolean save = false;
                boolean rename = false;
                // Tells the branches below to retarget the download's folder; it needs both a file
                // name and a URL.
                if (fileName.length() != 0 && sourceUrl.length() != 0) {
                    rename = true;
                }
                // No rule for this host yet: build one from the working values, register it, and
                // write it out as a one-element list on a separate thread.
                if (currentHost == null) {
                    currentHost = new SiteRule();
                    currentHost.hostPattern = hostName;
                    currentHost.savePath = savePath;
                    currentHost.source = userAgent;
                    currentHost.maxLoads = loadLimit;
                    currentHost.chunkCount = threadCount;
                    // threadCount goes into chunkCount and loadLimit into maxLoads. onCreate reads
                    // them back the same way, so both places must change together.
                    currentHost.speedLimit = speedLimit;
                    AppUtils.showStatus(AppUtils.getStringSafe(R.string.added) + " " + currentHost.hostPattern);
                    SiteRules.addRule(currentHost);
                    SiteRule rule = currentHost;
                    ArrayList<SiteRule> list = new ArrayList<>();
                    list.add(rule);
                    new DatabaseWriteThread(list, 2).start();
                    dirty = false;
                    addButtonIcon.setImageResource(R.drawable.stat_remove);
                    // The folder is retargeted only if the URL's host now resolves to this rule.
                    // For example, savePath /sdcard/Video with file a.mp4 gives
                    // /sdcard/Video/a.mp4, while a path starting with "SAF:" gives an empty
                    // folder.
                    if (rename && currentHost == SiteRules.findByHost(AppUtils.extractHost(sourceUrl))) {
                        // Storage Access Framework folders have no plain file path
                        if (savePath == null || !savePath.startsWith("SAF:")) {
                            DownloadEditor.currentFolder = savePath + "/" + fileName;
                            return;
                        } else {
                            DownloadEditor.currentFolder = "";
                            return;
                        }
                    }
                    return;
                }
                // Existing rule with edits: the host match is tested before hostPattern is
                // overwritten, and then the working values are copied in.
                if (dirty) {
                    if (rename && currentHost == SiteRules.findByHost(AppUtils.extractHost(sourceUrl))) {
                        if (savePath == null || !savePath.startsWith("SAF:")) {
                            DownloadEditor.currentFolder = savePath + "/" + fileName;
                        } else {
                            DownloadEditor.currentFolder = "";
                        }
                    }
                    currentHost.hostPattern = hostName;
                    currentHost.savePath = savePath;
                    currentHost.source = userAgent;
                    currentHost.maxLoads = loadLimit;
                    currentHost.chunkCount = threadCount;
                    currentHost.speedLimit = speedLimit;
                    dirty = false;
                    addButtonIcon.setImageResource(R.drawable.stat_remove);
                    AppUtils.showStatus(AppUtils.getStringSafe(R.string.saved) + " " + currentHost.hostPattern);
                    return;
                }
                // Existing rule without edits means remove. The host match is tested while the
                // rule is still in SiteRules.rules.
                if (rename && currentHost == SiteRules.findByHost(AppUtils.extractHost(sourceUrl))) {
                    save = true;
                }
                AppUtils.showStatus(AppUtils.getStringSafe(R.string.removed) + " " + currentHost.hostPattern);
                SiteRule rule = currentHost;
                ArrayList<SiteRule> list = SiteRules.rules;
                synchronized (list) {
                    list.remove(rule);
                }
                new BackgroundTask(currentHost, 2).start();
                currentHost = null;
                dirty = false;
                // Back to the add icon, so the next click creates a rule again.
                addButtonIcon.setImageResource(R.drawable.menu_add);
                // The file's folder falls back to the app-wide choice. That is
                // SettingsPref.removePath when removeFlag is set; otherwise it is a path built by
                // resolveSiteName from downloadDirs, the file's type index and catalogingEnabled.
                // A "SAF:" path again yields an empty folder.
                if (save) {
                    if (SettingsPref.removeFlag) {
                        if (SettingsPref.removePath == null || !SettingsPref.removePath.startsWith("SAF:")) {
                            DownloadEditor.currentFolder = SettingsPref.removePath + "/" + fileName;
                        } else {
                            DownloadEditor.currentFolder = "";
                        }
                        return;
                    } else if (SettingsPref.downloadDirs == null || !SettingsPref.downloadDirs.startsWith("SAF:")) {
                        DownloadEditor.currentFolder = AppUtils.resolveSiteName(AppUtils.getFileTypeIndex(fileName), SettingsPref.downloadDirs, "/", SettingsPref.catalogingEnabled) + "/" + fileName;
                    } else {
                        DownloadEditor.currentFolder = "";
                    }
                    // Reached only on the downloadDirs path; the removePath branch returns first
                    // and leaves currentReferer unchanged.
                    DownloadEditor.currentReferer = SettingsPref.catalogingEnabled ? "true" : "false";
                }
            }
        } else if (view.getId() == R.id.site_user_list) {
            AnalyticsLogger.showListDialog(2);
        } else if (view.getId() == R.id.site_path_list) {
            DialogPath.useDefaultDir = false;
            DialogPath.currentPath = "";
            Intent intent = new Intent(AppUtils.appContext, DialogPath.class);
            AppUtils.startIntentThread(intent);
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        // Locale and theme are applied before super.onCreate so the activity's resources and views
        // pick them up.
        DownloadUtils.applyLocale(this, DownloadUtils.getSelectedLanguage(this));
        AppUtils.init(getApplicationContext());
        setTheme(AppUtils.getDialogTheme());
        super.onCreate(savedInstanceState);
        // requestWindowFeature must come before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Any failure while setting up closes the dialog rather than leaving it half-filled.
        try {
            setContentView(R.layout.activity_site);
            // Without a pending download name and URL there is nothing to edit.
            if (DownloadEditor.currentName == null || DownloadEditor.currentUrl == null) {
                finish();
                return;
            }
            instance = this;
            // The WebView default user agent is read once and cached. If that call fails, the
            // first entry of AppUtils.getUserAgents is used.
            if (AppUtils.cachedUserAgent == null) {
                try {
                    AppUtils.cachedUserAgent = WebSettings.getDefaultUserAgent(getApplicationContext());
                } catch (Throwable e) {
                    AppUtils.cachedUserAgent = AppUtils.getUserAgents()[0];
                }
            }
            ((TextView) findViewById(R.id.site_user_name)).setText(AppUtils.getStringSafe(R.string.user_agent));
            ((TextView) findViewById(R.id.site_path_name)).setText(AppUtils.getStringSafe(R.string.folder_for_files));
            userAgentEdit = findViewById(R.id.site_user_edit);
            pathEdit = findViewById(R.id.site_path_edit);
            loadSeekBar = findViewById(R.id.site_load_seek);
            threadSeekBar = findViewById(R.id.site_thrd_seek);
            speedSeekBar = findViewById(R.id.site_sped_seek);
            loadText = findViewById(R.id.site_load_text);
            threadText = findViewById(R.id.site_thrd_text);
            speedText = findViewById(R.id.site_sped_text);
            hostNameEdit = findViewById(R.id.site_host_name);
            hostNameEdit.setOnKeyListener(new EnterKeyListener(0));
            userAgentEdit.setOnKeyListener(new EnterKeyListener(0));
            pathEdit.setOnKeyListener(new EnterKeyListener(0));
            // These ranges match the offsets in onResume: loads and threads map progress 0–15 to
            // 1–16, and speed maps 0–913 to 48–961.
            loadSeekBar.setMax(15);
            threadSeekBar.setMax(15);
            speedSeekBar.setMax(913);
            Button closeButton = findViewById(R.id.site_canc);
            closeButton.setOnClickListener(new ActionClickListener(this, 13));
            addButtonIcon = findViewById(R.id.site_host_add);
            addButtonIcon.setOnClickListener(this);
            findViewById(R.id.site_path_list).setOnClickListener(this);
            findViewById(R.id.site_user_list).setOnClickListener(this);
            findViewById(R.id.site_host_list).setOnClickListener(this);
            try {
                fileName = DownloadEditor.currentName;
                sourceUrl = DownloadEditor.currentUrl;
                hostName = AppUtils.extractHost(sourceUrl);
                hostNameEdit.setText(hostName);
                currentHost = SiteRules.findByHost(hostName);
                if (currentHost == null) {
                    addButtonIcon.setImageResource(R.drawable.menu_add);
                    // No rule: defaults come from the global settings and the current user agent.
                    currentUserAgent = AppUtils.getUserAgent();
                    defaultSavePath = SettingsPref.downloadDirs;
                    savedLoadLimit = SettingsPref.currentLoads();
                    savedThreadCount = SettingsPref.currentThreads();
                    savedSpeedLimit = SettingsPref.currentSpeed();
                } else {
                    // A rule found under a different pattern shows its own pattern in the edit
                    // box. The comparison ignores case.
                    if (currentHost.hostPattern.compareToIgnoreCase(hostName) != 0) {
                        hostNameEdit.setText(currentHost.hostPattern);
                    }
                    addButtonIcon.setImageResource(R.drawable.stat_remove);
                    currentUserAgent = currentHost.source;
                    defaultSavePath = currentHost.savePath;
                    savedLoadLimit = currentHost.maxLoads;
                    savedThreadCount = currentHost.chunkCount;
                    savedSpeedLimit = currentHost.speedLimit;
                    // A stored speed of 0 falls back to the global speed setting.
                    if (savedSpeedLimit == 0) {
                        savedSpeedLimit = SettingsPref.currentSpeed();
                    }
                }
                // Working values start equal to the saved ones, so nothing is dirty until a change
                // is made.
                userAgent = currentUserAgent;
                savePath = defaultSavePath;
                loadLimit = savedLoadLimit;
                threadCount = savedThreadCount;
                speedLimit = savedSpeedLimit;
                dirty = false;
                // Listeners are attached last so the setText calls above do not reach them.
                hostNameEdit.addTextChangedListener(new DialogSiteTextWatcher(this, 0));
                userAgentEdit.addTextChangedListener(new DialogSiteTextWatcher(this, 1));
                pathEdit.addTextChangedListener(new DialogSiteTextWatcher(this, 2));
                loadSeekBar.setOnSeekBarChangeListener(new DialogSiteSeekListener(this, 0));
                threadSeekBar.setOnSeekBarChangeListener(new DialogSiteSeekListener(this, 1));
                speedSeekBar.setOnSeekBarChangeListener(new DialogSiteSeekListener(this, 2));
            } catch (Throwable e) {
                finish();
            }
        } catch (Throwable e) {
            finish();
        }
    }

    @Override
    public final void onDestroy() {
        new SaveStateThread(7).start();
        // Only the current instance clears the static views, so an older instance destroyed late
        // cannot null a newer one's fields.
        if (instance == this) {
            instance = null;
            hostNameEdit = null;
            userAgentEdit = null;
        }
        super.onDestroy();
    }

    @Override
    public final void onPause() {
        // An open list dialog is dismissed and dropped. Errors from dismiss are ignored so pausing
        // always completes.
        Dialog dialog = AnalyticsLogger.listDialog;
        if (dialog != null) {
            try {
                dialog.dismiss();
            } catch (Throwable e) {
            }
            AnalyticsLogger.listDialog = null;
        }
        super.onPause();
    }

    @Override
    public final void onResume() {
        super.onResume();
        pathBackup = savePath;
        pathEdit.setText(savePath);
        userAgentEdit.setText(userAgent);
        // Progress is the value minus the range offset; for example, loadLimit 4 sets progress 3.
        loadSeekBar.setProgress(loadLimit - 1);
        // At progress 0 the bar may not have moved, so no change callback arrives. The label and
        // the change check are done here instead; for example, loadLimit 1 gives progress 0 and
        // the label " 1".
        if (loadSeekBar.getProgress() == 0) {
            loadText.setText(" " + loadLimit);
            if (loadLimit != savedLoadLimit) {
                markChanged();
            }
            savedLoadLimit = loadLimit;
        }
        threadSeekBar.setProgress(threadCount - 1);
        if (threadSeekBar.getProgress() == 0) {
            threadText.setText(" " + threadCount);
            if (threadCount != savedThreadCount) {
                markChanged();
            }
            savedThreadCount = threadCount;
        }
        // The speed offset is 48, so speedLimit 48 gives progress 0.
        speedSeekBar.setProgress(speedLimit - 48);
        if (speedSeekBar.getProgress() == 0) {
            // 961 is the top of the speed range and means no limit
            speedText.setText(" " + (speedLimit == 961 ? "MAX" : AppUtils.formatSpeedFromLevel(speedLimit)));
            if (speedLimit != savedSpeedLimit) {
                markChanged();
            }
            savedSpeedLimit = speedLimit;
        }
    }
}

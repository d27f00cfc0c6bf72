/*
 * Dialog-style Activity that takes a download link from an intent, or from the user, and either
 * adds it to the shared download list or edits an entry already there. onCreate reads the intent's
 * action, extras and data URI into static draft fields and checks the chosen name against the list
 * and the target folder. It then hands the link to a BackgroundTask and closes, inflates the
 * editor layout, or closes. Clicks come back through onClick and listener objects; startDownload
 * copies the static draft and option fields into the edited DownloadTask and renames or moves its
 * file, or builds, queues, persists and optionally starts a new task. The draft values, options
 * and view references are static fields shared with other classes, so values from one launch stay
 * visible until overwritten. activeInstance is set only between onResume and onPause, so updateUi
 * and resolveLink post work to the UI thread only while the dialog is in front.
 */
package com.obdefen.manager.dialog;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebSettings;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.emoji2.text.p_2;
import app.log.AppLog;

import app.action2.EnterKeyListener;
import app.action2.FocusChangeListener;
import app.analytics.AnalyticsLogger;
import app.dialog.DownloadEditorClickListener;
import app.dialog.DownloadEditorTextWatcher;
import app.dialog.FileMoveTask;
import app.dialog.FileRenameTask;
import app.dialog.IndexedFlag;
import app.download.SaveStateThread;
import app.download2.DatabaseWriteThread;
import app.download2.DownloadTask;
import app.download2.DownloadQuery;
import app.download2.SegmentDownloader;
import app.download2.SiteRules;
import app.drawer.ScaleFocusListener;
import app.favorites.FavoriteListManager;
import app.installer.SqlUtil;
import app.util.AppUtils;
import app.util.BackgroundTask;
import app.util.DownloadUtils;
import app.util.SoundErrorListener;
import app.util.SoundPreparedListener;

import com.obdefen.manager.R;
import com.obdefen.manager.activity.MainActivity;
import com.obdefen.manager.browser.BrowserActivity;
import com.obdefen.manager.service.DownloadService;
import com.obdefen.manager.setting.SettingsPref;

import java.io.File;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Download addition dialog.
 * <p/>
 * Includes URL resolution and filename deduplication.
 */
@SuppressLint("StaticFieldLeak")
public class DownloadEditor extends Activity implements View.OnClickListener, View.OnLongClickListener {
    public static final IndexedFlag defaultCallback = new IndexedFlag(5);
    /**
     * Passed to DialogNote.tryShowNote in onCreate when a new link carries a non-empty "BackUP"
     * extra.
     */
    public static final IndexedFlag noteDialogHandler = new IndexedFlag(6);

    /**
     * True from onResume until onPause, the same span in which activeInstance is non-null.
     */
    public static boolean isResumed = false;

    public static Button loadButton;           // "Load" button
    public static Button cancelButton;         // "Cancel" button
    public static Button addButton;            // "Add" button
    public static AutoCompleteTextView nameField;  // File name
    public static EditText addressField;           // URL input
    /**
     * Task the editor works on: the list entry loaded in onCreate when editing, or the task that
     * startDownload reuses or creates for a new link; onCreate sets it to null for new links.
     */
    public static DownloadTask currentItem;
    /**
     * Only cleared in this class: onCreate nulls it, and cancelActiveItem resets its status before
     * dropping it.
     */
    public static DownloadTask activeItem;
    /**
     * Draft URL and name shared by every step; onClick reloads both from the text fields before
     * handling a click, and startDownload refuses to act while either is null or empty.
     */
    public static String currentUrl;
    public static String currentName;
    /**
     * Optional alternative name from the "com.android.extra.altfilename" extra, offered as the
     * first suggestion in the name field's dropdown.
     */
    public static String altFileName;
    /**
     * List entry whose title equals currentName when a new link arrives; startDownload reuses it
     * instead of creating a task, unless ensureUniqueName or the auto-add path renamed the draft
     * and cleared it.
     */
    public static DownloadTask existingItem;
    public static TextView sizeText;           // Displays file size
    public static LinearLayout resumeLayout;   // Resume support indicator container
    public static ImageView resumeIcon;        // Resume icon
    public static TextView resumeText;         // Resume status text
    public static LinearLayout loadRepeatLayout;  // Options when file exists in list
    public static LinearLayout fileRepeatLayout;  // Options when file exists on disk
    /**
     * Where a new link's file would be saved, computed in onCreate with SiteRules.resolveSavePath;
     * the file_rename_old click builds its new path from this file's folder, and the field is set
     * only when the intent supplied a URL.
     */
    public static File existingFile;
    public static ImageButton siteButton;      // Site settings button
    public static ImageButton linkListButton;  // Link list button
    public static ImageButton nameListButton;  // Name list button
    public static ProgressBar progressBar;     // Loading spinner

    /**
     * Stays true until DialogNote.tryShowNote returns false; being static, the note is then not
     * offered again while the class stays loaded.
     */
    public static boolean noteShown = true;
    public static String urlHint;
    /**
     * Set on each onCreate and, unlike activeInstance, not cleared when the dialog pauses.
     */
    public static DownloadEditor createdInstance;
    /**
     * Option values that startDownload copies into DownloadTask fields for both edited and new
     * tasks: currentReferer into cookie, currentUserAgent into userAgent, currentSource into
     * maxSlots, currentMode into threadCount and currentQuality into flags.
     */
    public static String currentUserAgent = "";
    public static int currentQuality = 0;
    /**
     * Copied into a new task's size; an edited task keeps its own size.
     */
    public static long expectedSize = 0;
    /**
     * Becomes a new task's filePath; when editing, it is the fallback target path if originalPath
     * has no slash past its first character.
     */
    public static String currentFolder = "";
    public static String currentReferer = "";
    public static int currentSource = 0;
    public static int currentMode = 0;
    public static boolean pendingFlag = false;
    /**
     * For new tasks only, startDownload stores connectionCount in sourceType, refererMode in
     * errorCode, backupUrl in sourceUrl and cookies in referer.
     */
    public static int connectionCount = 0;
    /**
     * Read from the "Referer" extra; without it, 1 when backupUrl has at least 7 characters, else
     * 0.
     */
    public static int refererMode = 0;
    public static String backupUrl = "";
    /**
     * From the "Cookies" extra and never left null; startDownload writes it into a reused task's
     * referer only when it is non-empty and differs.
     */
    public static String cookies = "";
    public static boolean isHls = false;  // Track if downloading HLS stream
    public static String hlsReferer = "";  // HLS referer
    public static String hlsCookies = "";  // HLS cookies
    public static long hlsDuration = 0;  // HLS stream duration
    /**
     * Null while paused, which turns the UI posts of updateUi and resolveLink into no-ops.
     */
    public static DownloadEditor activeInstance = null;// Current active instance
    public static ImageButton webViewButton = null;
    // Links found in the clipboard
    public static final ArrayList clipboardLinks = new ArrayList<String>();
    /**
     * Read from the "ModeE" extra or, after recreation, from the saved state under the same key; 2
     * forces the editor layout and rules out the direct auto-add path.
     */
    public int editMode = 0;
    /**
     * Position of the edited item in the list, or -1 for a new link.
     */
    public int listPosition;
    /**
     * When true, onCreate inflates the editor; it starts as the inverse of autoAddWithoutEditor
     * and is set true for list edits, absent URLs, list name clashes with auto-add off and
     * non-empty files already on disk.
     */
    public boolean skipDialog;
    /**
     * Computed by startDownload while editing and compared case-insensitively with originalPath
     * and originalFileName to choose between starting, renaming or moving.
     */
    public String targetPath;
    public String targetFileName;
    /**
     * Captured from the list entry in onCreate before any edit, so startDownload can tell whether
     * the name or folder changed.
     */
    public String originalPath;
    public String originalFileName;
    /**
     * From the "FROM_PLUS_BUTTON" extra; copied into a new task's pendingStart.
     */
    public boolean fromPlusButton = false;

    /**
     * Updates the Add/Load button states based on URL and filename validity.
     */
    public final void updateButtonStates() {
        // Check if both URL and filename are filled
        String url = getAddressText();
        // Both values are trimmed, and the address also goes through AppUtils.extractUrl, so
        // whitespace-only input counts as empty.
        String name = getNameText();
        boolean buttonsEnabled = url.length() != 0 && name.length() != 0;

        if (addButton != null) {
            addButton.setEnabled(buttonsEnabled);
        }

        // This check can only switch Load off, for a new link whose name has a nameLength of zero;
        // in every other case Load keeps its state.
        if (listPosition == -1 && AppUtils.nameLength(getNameText()) == 0) {
            if (loadButton != null) loadButton.setEnabled(false);
        }
    }

    /**
     * Starts or updates the download task based on current add mode.
     * 
     * @param shouldStart Whether to start the download immediately
     * @return true if successful, false otherwise
     */
    public final boolean startDownload(boolean shouldStart) {
        // Validate URL and name fields are not empty
        if (currentUrl == null ||
                currentName == null ||
                currentUrl.length() == 0 ||
                currentName.length() == 0) {
            // Failing validation returns before any task is touched.
            return false;
        }

        // A list position means an edit: the loaded task is updated in place and no new task is
        // created.
        if (listPosition != -1) {
            // Without a loaded task there is nothing to update, so the edit reports failure.
            if (currentItem == null) {
                return false;
            }

            // Update existing task with new parameters
            currentItem.setUrlAndName(currentUrl, currentName);

            // Options are overwritten from the static fields whether or not they changed.
            currentItem.cookie = currentReferer;
            currentItem.userAgent = currentUserAgent;
            currentItem.maxSlots = currentSource;
            currentItem.threadCount = currentMode;
            currentItem.flags = currentQuality;

            // Handle file rename if filepath exists
            if (currentItem.filePath.length() != 0) {
                // Only tasks with a stored filePath can need a rename; the folder comes from
                // originalPath and currentName replaces the last segment.
                targetFileName = currentName;

                // Extract path and filename
                int idx = originalPath.lastIndexOf("/");
                // Worked example: originalPath "/sd/dl/a.mp4" and currentName "b.mp4" give
                // targetPath "/sd/dl/b.mp4"; a path with no slash, or only a leading one, falls
                // back to currentFolder.
                if (idx > 0) {
                    targetPath = originalPath.substring(0, idx) + "/" + currentName;
                } else {
                    targetPath = currentFolder;
                }

                // Both comparisons ignore case, so a change of letter case alone counts as no
                // change; the task is then started only if asked and its status is not 2,
                // otherwise control falls through to the final return true.
                if (targetFileName.compareToIgnoreCase(originalFileName) == 0 &&
                        targetPath.compareToIgnoreCase(originalPath) == 0) {
                    if (shouldStart && currentItem.status != 2) {
                        currentItem.tryStartDownload();
                        return true;
                    }
                } else {
                    // Name or folder changed, so the file work has to happen before any start.
                    DownloadTask targetItem = currentItem;
                    int lastSlash1 = originalPath.lastIndexOf("/");
                    int lastSlash2 = targetPath.lastIndexOf("/");

                    // Folders can only be split off when both paths have a slash past index 0;
                    // otherwise no file task is made and the task is only started if requested.
                    if (lastSlash1 > 0 && lastSlash2 > 0) {
                        String sourceDir = originalPath.substring(0, lastSlash1);
                        String targetDir = targetPath.substring(0, lastSlash2);
                        // move is true only when the folders differ ignoring case; "/sd/dl/a.mp4"
                        // to "/sd/dl/b.mp4" keeps the folder and gives false.
                        boolean move = !targetDir.equalsIgnoreCase(sourceDir);

                        // startDownload returns at once and does not call tryStartDownload here;
                        // shouldStart is handed to the FileMoveTask instead.
                        new FileMoveTask(DownloadEditor.this, move, targetDir, targetItem, shouldStart).start();
                        return true;
                    } else {
                        if (shouldStart && currentItem.status != 2) {
                            currentItem.tryStartDownload();
                            return true;
                        }
                    }
                }
            } else {
                // No stored filePath, so nothing on disk needs renaming.
                if (shouldStart && currentItem.status != 2) {
                    currentItem.tryStartDownload();
                    return true;
                }
            }
        } else {
            // New link. existingItem survives only when the name matched a list entry and was not
            // made unique, so the link is applied to that entry.
            if (existingItem != null) {
                // Reuse the existing item from the list
                currentItem = existingItem;

                // Entries with a stage other than -1 or a status of 1 or 3 are left alone; the
                // user sees the forbidden message and the method still returns true.
                if (currentItem.stage != -1 || currentItem.status == 1 || currentItem.status == 3) {
                    AppUtils.showStatusRes(R.string.forbidden);
                    return true;
                }

                // The entry takes the new URL and name; apart from referer and status, its options
                // are not overwritten in this branch.
                currentItem.setUrlAndName(currentUrl, currentName);

                // If referer changed, update with new value
                if (cookies.length() != 0 &&
                        cookies.hashCode() != currentItem.referer.hashCode()) {
                    // Only a non-empty cookies value whose hashCode differs from the stored
                    // referer replaces it.
                    currentItem.referer = cookies;
                }

                // Status 4 is turned back to 0 whether or not the task is started below.
                if (currentItem.status == 4) {
                    currentItem.status = 0;
                }

                // Unlike the edit branch, this falls through to the final return true whether or
                // not a start happened.
                if (shouldStart && currentItem.status != 2) {
                    currentItem.tryStartDownload();
                }
            } else {
                String urlCopy = currentUrl;
                String fileNameCopy = currentName;
                // Every field is set explicitly so a new task starts from a known state; stage -1
                // is the value that the reuse branch and the rename and remove handlers require
                // before they act on a task.
                DownloadTask item = new DownloadTask(0);
                item.filePath = "";
                item.remark = "";
                item.status = 0;
                item.category = 0;
                item.resumeOffset = -1;
                item.downloaded = 0;
                item.size = 0;
                item.elapsed = 0;
                item.lastTime = 0;
                item.lastBytes = 0;
                item.bytesBase = 0;
                item.retryCount = 0;
                item.priority = 0;
                item.errorCode = 0;
                item.sourceUrl = "";
                item.sourceType = 0;
                item.referer = "";
                item.ready = false;
                item.paused = false;
                item.canResume = false;
                item.wasDownloading = false;
                item.createdAt = 0;
                item.stage = -1;
                item.cookie = "";
                item.userAgent = "";
                item.maxSlots = 0;
                item.threadCount = 0;
                item.flags = 0;
                item.tempName = "";
                item.resolvedUrl = "";
                item.spareInt = 0;
                item.spareInt2 = 0;
                item.spareLong = 0;
                item.pendingStart = false;
                item.fileSize = 0;
                item.taskHandle = null;
                item.error = null;
                item.spareInt3 = 0;
                item.spareFlag = false;
                item.spareInt4 = 0;
                item.fallbackUrl = "";
                item.coverUrl = "";
                item.subtitleUrl = "";
                item.wasDownloading = false;
                item.isHls = false;
                item.apiUrl = "";
                item.apiData = "";
                item.totalSize = 0;
                item.progressPercent = 0;
                item.downloadedBytes = 0;
                item.retryAttempt = 0;
                item.autoResume = false;
                item.notifyEnabled = true;
                item.observer = null;
                item.segmentManager = null;
                DownloadService.pendingCount = 0;
                // Pre-increment gives a fresh id: with idCounter at 41 the task gets 42 and the
                // counter stays at 42.
                item.taskId = ++AppUtils.idCounter;
                // priority is the list size before insertion, e.g. 5 when five tasks are queued,
                // replacing the 0 set above.
                item.priority = DownloadQuery.count();
                item.setUrlAndName(urlCopy, fileNameCopy);
                item.segmentManager = new app.download2.SegmentManager(item);

                ArrayList queue = DownloadQuery.items;
                // Insertion is synchronized on the shared list, the same lock onCreate takes to
                // read an entry by position.
                synchronized (queue) {
                    // addLinksAction 0 puts the new task at the head of the list; any other value
                    // appends it.
                    if (SettingsPref.addLinksAction == 0) {
                        queue.add(0, item);
                    } else {
                        queue.add(item);
                    }
                }

                // Each put has its own catch so one rejected key does not drop the others, and the
                // outer catch keeps an analytics failure from stopping the add.
                try {
                    JSONObject event = new JSONObject();
                    try { event.put("note", item.taskId); } catch (JSONException ignored) {}
                    try { event.put("is_hls", item.isHls); } catch (JSONException ignored) {}
                    if (item.url != null) {
                        try { event.put("file_url", item.url); } catch (JSONException ignored) {}
                    }
                    if (item.fileName != null) {
                        try { event.put("file_name", item.fileName); } catch (JSONException ignored) {}
                    }
                    // extractHost may return null; the domain key is then left out.
                    String domain = AppUtils.extractHost(item.url);
                    if (domain != null) {
                        try { event.put("domain", domain); } catch (JSONException ignored) {}
                    }
                    try { event.put("expected_size", item.size); } catch (JSONException ignored) {}
                    AnalyticsLogger.logEvent("link_added", event);
                } catch (Throwable e) {
                    // Ignore analytics failures
                }

                // Set as current item for new addition
                currentItem = item;

                // Add cookie/referer to the new item
                currentItem.cookie = currentReferer;
                currentItem.userAgent = currentUserAgent;
                currentItem.filePath = currentFolder;
                currentItem.maxSlots = currentSource;
                currentItem.threadCount = currentMode;
                currentItem.flags = currentQuality;
                currentItem.size = expectedSize;
                currentItem.sourceType = connectionCount;
                currentItem.errorCode = refererMode;
                currentItem.sourceUrl = backupUrl;
                currentItem.referer = cookies;
                currentItem.pendingStart = fromPlusButton;

                // Set HLS fields from the intent
                currentItem.isHls = isHls;
                currentItem.apiUrl = hlsReferer;  // Store HLS referer in apiUrl
                currentItem.apiData = hlsCookies;  // Store HLS cookies in apiData
                currentItem.totalSize = hlsDuration;  // Store HLS duration as totalSize
                Log.d("DownloadEditor", "Setting HLS on new Link: isHls=" + isHls + ", referer=" + hlsReferer + ", duration=" + hlsDuration);

                ArrayList singleList = new ArrayList();
                singleList.add(item);
                // Writes only the new task, on its own thread, once every field above is set.
                new DatabaseWriteThread(singleList, 3).start();

                // Start immediately if requested
                if (shouldStart) {
                    Log.d("DownloadEditor", "Calling handleStartDownload for new download");
                    currentItem.tryStartDownload();
                }

                ArrayList tabs = MainActivity.sectionTitles;
            }
        }

        // Reached by every path that did not return early, including an unchanged edit with no
        // start request.
        return true;
    }

    /**
     * Gives a new link a timestamped name when its name is taken, either by a list entry with the
     * same title or by a non-empty file at the resolved save path; an existing zero-length file
     * does not count. It changes only currentName and existingItem, not the name field, and does
     * nothing for edits or an empty draft.
     */
    public static void ensureUniqueName(DownloadEditor instance) {
        // Apply only for new links
        if (instance.listPosition != -1 || currentName == null || currentName.length() == 0 || currentUrl == null || currentUrl.length() == 0) {
            return;
        }

        // Create temp task to get save path
        DownloadTask tempItem = new DownloadTask();
        // A throwaway task carries the URL and name so SiteRules.resolveSavePath can choose the
        // folder as it would for the real task.
        tempItem.setUrlAndName(currentUrl, currentName);
        String savePath = SiteRules.resolveSavePath(tempItem);

        // Check if item exists in current list
        String checkName = currentName;
        DownloadTask existing = DownloadQuery.findByTitle(checkName);
        // Check if file exists on storage
        File target = new File(savePath + "/" + currentName);
        // Detect conflict
        boolean exists = (existing != null) || (target.isFile() && target.length() > 0);
        // if conflict occurred then append datetime of current time
        if (exists) {
            // The timestamp goes before the last dot: "clip.mp4" becomes "clip" + stamp + ".mp4";
            // a name with no dot, or whose only dot is its first character like ".cfg", gets the
            // stamp at the end.
            int dotIndex = currentName.lastIndexOf(".");
            if (dotIndex > 0) {
                currentName = currentName.substring(0, dotIndex) +
                        AppUtils.fileTimeFormat.format(new Date()) +
                        currentName.substring(dotIndex);
            } else {
                currentName += AppUtils.fileTimeFormat.format(new Date());
            }
            // Clearing existingItem makes startDownload create a new task rather than reuse the
            // matching entry.
            existingItem = null;
        }
    }

    /**
     * Posts p_2(16) to the UI thread only while an instance is resumed; when paused the call does
     * nothing.
     */
    public static void updateUi() {
        if (activeInstance != null) {
            activeInstance.runOnUiThread(new p_2(16));
        }
    }

    /**
     * Puts the task's status back to 0, calls resetPaused on its segment manager if it has one,
     * and drops the reference, so a second call does nothing.
     */
    public static void cancelActiveItem() {
        if (activeItem != null) {
            activeItem.status = 0;
            if (activeItem.segmentManager != null) {
                activeItem.segmentManager.resetPaused();
            }
            activeItem = null;
        }
    }

    /**
     * Returns an empty string before the layout is inflated, as on the direct auto-add path;
     * otherwise the trimmed text passed through AppUtils.extractUrl.
     */
    public static String getAddressText() {
        if (addressField == null) {
            return "";
        }
        return AppUtils.extractUrl(addressField.getText().toString().trim());
    }

    /**
     * Trimmed only; unlike the intent handling in onCreate, no sanitizeFileName is applied.
     */
    public static String getNameText() {
        if (nameField == null) {
            return "";
        }
        return nameField.getText().toString().trim();
    }

    /**
     * Null or empty input is returned unchanged without a lookup.
     */
    public static String resolveLink(String inputUrl) {
        if (inputUrl == null || inputUrl.isEmpty()) {
            return inputUrl;
        }

        // Kept so the original link can be returned when resolution yields null or throws.
        String urlCopy = inputUrl;
        try {
            // First resolve the download link
            String resolved = DownloadUtils.resolveRedirectLink2(urlCopy);

            // Check if already resolved
            boolean alreadyResolved = resolved != null &&
                    resolved.equals(inputUrl) &&
                    DownloadUtils.isDownloadHost(inputUrl);

            // When the resolver returns the input unchanged for a download host, p_2(15) is posted
            // through runOnUiThread, which works from any thread; the post is skipped if no
            // instance is resumed.
            if (alreadyResolved && activeInstance != null) {
                activeInstance.runOnUiThread(new p_2(15));
            }

            if (resolved != null) {
                return resolved;
            }
        } catch (Exception e) {
            // Errors are logged and swallowed, so the caller gets the original URL back.
            AppLog.logError(e, new StringBuilder("Error resolving link: "), "DownloadEditor");
        }

        return urlCopy;
    }

    public static void setNameText(String fileName) {
        // Any failure, including a null nameField before the layout exists, is swallowed;
        // dismissDropDown closes a suggestion list the new text may open, and the cursor moves to
        // the end.
        try {
            nameField.setText(fileName);
            nameField.dismissDropDown();
            nameField.setSelection(nameField.length());
        } catch (Throwable e) {
            // Ignore if setting text fails
        }
    }

    /**
     * Hides a layout by setting visibility to GONE and adjusting address field.
     */
    public static void hideLayout(LinearLayout layout) {
        // Expects the layout to be inflated, since addressField is used without a null check; the
        // address field is limited to 3 lines each time a panel is hidden.
        layout.setVisibility(View.GONE);
        addressField.setMaxLines(3);
    }

    /**
     * Handles button clicks for all UI interactions.
     */
    @Override
    public void onClick(View view) {
        // The draft is refreshed from both fields first, so every branch below works with what the
        // user typed rather than the intent's values.
        currentUrl = getAddressText();
        currentName = getNameText();
        int id = view.getId();

        // Site settings and per-download tuning open as separate activities through
        // AppUtils.startIntentThread, and the editor stays open.
        if (id == R.id.edit_site) {
            // Open site settings dialog
            Intent intent = new Intent(AppUtils.appContext, DialogSite.class);
            AppUtils.startIntentThread(intent);
        } else if (id == R.id.edit_fine) {
            // Per-download tuning (the layout sets this click on the button)
            AppUtils.startIntentThread(new Intent(AppUtils.appContext, DialogFine.class));
        } else if (id == R.id.edit_webv) {
            // The browser gets the task's sourceUrl when it has at least 7 characters, otherwise
            // the draft URL, plus ModeE 2; the editor then finishes.
            Intent intent = new Intent(AppUtils.appContext, BrowserActivity.class);
            String targetUrl = (currentItem != null && currentItem.sourceUrl.length() >= 7) ?
                    currentItem.sourceUrl : currentUrl;
            intent.putExtra(Intent.EXTRA_TEXT, targetUrl)
                  .putExtra("ModeE", 2);
            AppUtils.startIntentThread(intent);
            finish();
        } else if (id == R.id.list_link) {
            // Mode 1 goes with the link list button and mode 2 with the name list button.
            SqlUtil.setListMode(1);
        } else if (id == R.id.list_name) {
            SqlUtil.setListMode(2);
        } else if (id == R.id.load_rename_new || id == R.id.file_rename_new) {
            // Generate new unique filename with date appended
            String name = currentName;
            // Same timestamp rule as ensureUniqueName, so "a.mp4" becomes "a" + stamp + ".mp4";
            // the new name goes into the field and both clash panels are hidden, whichever was
            // visible.
            int dotIndex = name.lastIndexOf(".");
            if (dotIndex > 0) {
                name = name.substring(0, dotIndex) +
                        AppUtils.fileTimeFormat.format(new Date()) +
                        name.substring(dotIndex);
            } else {
                name += AppUtils.fileTimeFormat.format(new Date());
            }
            setNameText(name);
            hideLayout(loadRepeatLayout);
            hideLayout(fileRepeatLayout);
        } else if (id == R.id.load_rename_old) {
            // Rename existing download
            if (existingItem != null &&
                    existingItem.status != 1 &&
                    existingItem.status != 3 &&
                    existingItem.stage == -1) {

                // Allowed only with the same checks as the reuse branch of startDownload; the
                // panel closes, then the old list entry, not the new link, takes the stamped name.
                hideLayout(loadRepeatLayout);

                // Generate new filename
                String name = currentName;
                int dotIndex = name.lastIndexOf(".");
                if (dotIndex > 0) {
                    name = name.substring(0, dotIndex) +
                            AppUtils.fileTimeFormat.format(new Date()) +
                            name.substring(dotIndex);
                } else {
                    name += AppUtils.fileTimeFormat.format(new Date());
                }

                // The old name and path are read before setUrlAndName replaces the name;
                // SegmentDownloader receives both together with the new name.
                DownloadTask item = existingItem;
                String originalName = item.fileName;
                String originalPath = item.filePath;

                // Update existing item with new name
                item.setUrlAndName(item.url, name);

                new SegmentDownloader(item, originalPath, originalName, name).start();
            } else {
                // Entries that are active or staged are refused with the forbidden message.
                AppUtils.showStatusRes(R.string.forbidden);
            }
        } else if (id == R.id.load_remove_old) {
            // Remove old item and add new one
            if (existingItem != null &&
                    existingItem.status != 1 &&
                    existingItem.status != 3 &&
                    existingItem.stage == -1) {

                // Both buttons stay disabled while the old entry is handed to
                // DownloadQuery.startWorker. The follow-up step runs 500 ms later on the UI thread
                // through the name field.
                if (addButton != null) {
                    addButton.setEnabled(false);
                }
                if (loadButton != null) {
                    loadButton.setEnabled(false);
                }

                hideLayout(loadRepeatLayout);

                // The old entry goes to DownloadQuery.startWorker in a one-item list with false as
                // the second argument.
                ArrayList itemsToStop = new ArrayList();
                itemsToStop.add(existingItem);
                DownloadQuery.startWorker(itemsToStop, false);

                // Add new download after delay
                nameField.postDelayed(new p_2(this), 500L);
            } else {
                AppUtils.showStatusRes(R.string.forbidden);
            }
        } else if (id == R.id.file_rename_old) {
            // Generate new unique filename with date appended
            String name = currentName;
            int dotIndex = name.lastIndexOf(".");
            if (dotIndex > 0) {
                name = name.substring(0, dotIndex) +
                        AppUtils.fileTimeFormat.format(new Date()) +
                        name.substring(dotIndex);
            } else {
                name += AppUtils.fileTimeFormat.format(new Date());
            }
            // Precondition: existingFile was set in onCreate. The new path keeps that file's
            // folder and swaps in the stamped name built from currentName, so "/sd/dl/a.mp4" leads
            // to "/sd/dl/a" + stamp + ".mp4".
            String oldFilePath = existingFile.getAbsolutePath();
            String filePath = oldFilePath.substring(0, oldFilePath.lastIndexOf("/")) + "/" + name;

            // Start file rename task
            new FileRenameTask(filePath, 0).start();
        } else if (id == R.id.file_remove_old) {
            // Hands the work to SaveStateThread with code 4; no panel is hidden here.
            new SaveStateThread(4).start();
        }
    }

    /**
     * Creates the dialog and initializes all UI components.
     */
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        // Initialize app context
        AppUtils.init(this.getApplicationContext());

        // Hide window title bar
        this.requestWindowFeature(1);

        // Set dialog theme
        this.setTheme(AppUtils.getDialogTheme());

        // Call parent onCreate
        super.onCreate(savedInstanceState);

        // Set transparent window background
        getWindow().getDecorView().setBackgroundResource(android.R.color.transparent);

        // Store reference to this activity
        createdInstance = this;

        // Set default user agent if not already set
        if (AppUtils.cachedUserAgent == null) {
            // The system default user agent is read once per process and cached; if the call
            // throws, the first entry of AppUtils.getUserAgents is used.
            try {
                AppUtils.cachedUserAgent = WebSettings.getDefaultUserAgent(this.getApplicationContext());
            } catch (Throwable ignored) {
                AppUtils.cachedUserAgent = AppUtils.getUserAgents()[0];
            }
        }

        // Get intent from calling activity
        Intent intent = this.getIntent();
        // Without an intent there is nothing to add or edit.
        if (intent == null) {
            this.finish();
            return;
        }

        // Handle special actions (start all, stop all)
        String action = intent.getAction();
        // Action intents are matched exactly and close the activity before any layout or draft
        // setup: ACTION_START_ALL starts SaveStateThread with code 5, and ACTION_STOP_ALL only
        // clears MainActivity.isSelectionActive.
        if (action != null) {
            // Start all downloads
            if (action.compareTo("com.obdefen.manager.ACTION_START_ALL") == 0) {
                new SaveStateThread(5).start();
                this.finish();
                return;
            }
            // Stop all downloads
            if (action.compareTo("com.obdefen.manager.ACTION_STOP_ALL") == 0) {
                MainActivity.isSelectionActive = false;
                this.finish();
                return;
            }
        }

        // Reset state for new download
        listPosition = -1;  // Not editing from list
        // Draft values from the previous launch are cleared, since the fields are static.
        currentUrl = null; // url
        currentName = null; // file name
        existingItem = null;
        activeItem = null;
        skipDialog = !SettingsPref.autoAddWithoutEditor;  // Show dialog if auto-add disabled

        // Get position from intent if editing existing item
        try {
            // -1 when the extra is absent; any other value is checked against the list size below.
            listPosition = intent.getIntExtra("pos", -1);
            fromPlusButton = intent.getBooleanExtra("FROM_PLUS_BUTTON", false);
        } catch (Throwable ignored) {
            // Ignore if getting intent extras fails
        }

        // Get add mode from saved state or intent
        if (savedInstanceState != null) {
            // After recreation the saved mode wins over the intent, so a rotation keeps mode 2.
            editMode = savedInstanceState.getInt("ModeE");
        } else {
            editMode = 0;
            try {
                editMode = intent.getIntExtra("ModeE", 0);
            } catch (Throwable ignored) {
                // Ignore if getting edit mode fails
            }
        }

        // Handle editing existing item from list
        if (listPosition != -1 && listPosition < DownloadQuery.count()) {
            // Positions at or beyond the list size fall back to new-link mode.
            try {
                skipDialog = true;

                // Get item at given position
                ArrayList items = DownloadQuery.items;
                DownloadTask item;
                // The entry is read under the list's lock, as startDownload does when inserting.
                synchronized (items) {
                    item = (DownloadTask) items.get(listPosition);
                }

                // The draft and every option static are loaded from the entry, so the dialog shows
                // its current values and startDownload can write them back.
                currentItem = item;
                currentReferer = item.cookie;
                currentUserAgent = item.userAgent;
                currentFolder = item.filePath;
                currentSource = item.maxSlots;
                currentMode = item.threadCount;
                currentQuality = item.flags;
                originalFileName = item.fileName;  // Store for rename detection
                originalPath = item.filePath;
                currentUrl = item.url;
                currentName = item.fileName;

            } catch (Throwable ignore) {
                // Any failure while loading turns the launch into a new-link launch.
                listPosition = -1;
            }
        } else {
            listPosition = -1;
        }

        // Get additional parameters if not editing from list
        if (listPosition == -1) {
            // Extract cookies from intent, fallback to empty string
            try {
                // Each extra is read in its own try block and a null result becomes an empty
                // string, so later length checks never see null.
                cookies = intent.getStringExtra("Cookies");
            } catch (Throwable ignore) {
                cookies = "";
            }
            if (cookies == null) {
                cookies = "";
            }

            // Backup URL
            try {
                backupUrl = intent.getStringExtra("BackUP");
            } catch (Throwable ignore) {
                backupUrl = "";
            }
            if (backupUrl == null) {
                backupUrl = "";
            } else if (backupUrl.length() != 0) {
                if (noteShown) {
                    noteShown = DialogNote.tryShowNote(noteDialogHandler);
                }
            }

            // Referer mode
            try {
                refererMode = intent.getIntExtra("Referer", (backupUrl.length() >= 7) ? 1 : 0);
            } catch (Throwable ignore) {
                refererMode = (backupUrl.length() >= 7) ? 1 : 0;
            }

            // Extract URL from different intent sources
            try {
                // EXTRA_TEXT takes priority; the data URI is consulted only when it is absent.
                currentUrl = intent.getStringExtra(Intent.EXTRA_TEXT);
            } catch (Throwable ignore) {
                // Ignore if getting text extra fails
            }

            if (currentUrl == null) {
                try {
                    Uri data = intent.getData();
                    if (data != null) {
                        currentUrl = data.getQueryParameter("url");
                        if (currentUrl != null) {
                            try {
                                currentUrl = URLDecoder.decode(currentUrl, "UTF-8");
                            } catch (Exception ignore) {
                                // Ignore decode errors
                            }
                        } else {
                            currentUrl = data.toString();
                        }

                        // The name comes from the "app_name" parameter or else the last path
                        // segment, "get" in the example above; it stays null when the path is
                        // empty.
                        currentName = data.getQueryParameter("app_name");
                        if (currentName == null) {
                            String segment = data.getLastPathSegment();
                            if (segment != null && segment.length() > 0) {
                                currentName = segment;
                            }
                        }
                    }
                } catch (Throwable ignored) {
                    // Ignore if URI parsing fails
                }
            }

            // Extract filenames from intent extras
            try {
                // The filename extra only fills in a name the data URI did not supply.
                if (currentName == null) {
                    currentName = intent.getStringExtra("com.android.extra.filename");
                }
                altFileName = intent.getStringExtra("com.android.extra.altfilename");
            } catch (Throwable ignore) {
                // Ignore if filename extras not found
            }

            // Extract HLS parameters from intent extras
            try {
                // Absent HLS string extras become empty strings; if reading throws, all four HLS
                // values fall back to their defaults.
                isHls = intent.getBooleanExtra("com.android.extra.is_hls", false);
                hlsReferer = intent.getStringExtra("com.android.extra.hls_referer");
                hlsCookies = intent.getStringExtra("com.android.extra.hls_cookies");
                hlsDuration = intent.getLongExtra("com.android.extra.hls_duration", 0);

                // Set defaults for null values
                if (hlsReferer == null) hlsReferer = "";
                if (hlsCookies == null) hlsCookies = "";

                Log.d("DownloadEditor", "HLS params from intent: isHls=" + isHls + ", referer=" + hlsReferer + ", duration=" + hlsDuration);
            } catch (Throwable ignore) {
                isHls = false;
                hlsReferer = "";
                hlsCookies = "";
                hlsDuration = 0;
                Log.e("DownloadEditor", "Error getting HLS params", ignore);
            }

            // Validate URL
            if (currentUrl == null) {
                // Let user enter URL manually
                skipDialog = true;
                // No link at all: the editor opens empty so the user can type one.
                currentName = currentUrl = "";
            } else {
                // Trim and clean the URL
                currentUrl = AppUtils.extractUrl(currentUrl.trim());

                // Process filename
                if (currentName == null) {
                    // With no supplied name, one is derived from the URL; a supplied name is
                    // trimmed and sanitized.
                    currentName = AppUtils.extractFileName(currentUrl);
                } else {
                    currentName = AppUtils.sanitizeFileName(currentName.trim());
                }

                // Check if file already exists in list
                existingItem = DownloadQuery.findByTitle(currentName);
                // Title clash with the list: under auto-add the name gets the timestamp and the
                // entry is forgotten, so a new task is created; otherwise the editor opens and
                // startDownload will reuse the entry unless the name is changed.
                if (existingItem != null) {
                    if (SettingsPref.autoAddWithoutEditor) {
                        // Append date to make filename unique
                        int dotIndex = currentName.lastIndexOf(".");
                        if (dotIndex > 0) {
                            currentName = currentName.substring(0, dotIndex) +
                                    AppUtils.fileTimeFormat.format(new Date()) +
                                    currentName.substring(dotIndex);
                        } else {
                            currentName += AppUtils.fileTimeFormat.format(new Date());
                        }
                        existingItem = null;
                    } else {
                        skipDialog = true;
                    }
                }

                // Check if file exists on disk
                DownloadTask tempItem = new DownloadTask();
                // The save folder is resolved with the same throwaway task as in ensureUniqueName;
                // existingFile is stored even when no such file exists.
                tempItem.setUrlAndName(currentUrl, currentName);
                String savePath = SiteRules.resolveSavePath(tempItem);
                File file = new File(new File(savePath), currentName);
                existingFile = file;
                // Only a non-empty regular file forces the editor; an empty or absent file does
                // not.
                if (file.isFile() && file.length() > 0) {
                    skipDialog = true;
                }

                // Apply vibration setting
                AppUtils.vibrate(SettingsPref.vibrateIntercept);

                // Optional sound on interception: one MediaPlayer per sound path is cached in
                // AppUtils.cache and reused across launches.
                if (SettingsPref.soundsEnabled) {
                    String soundName = SettingsPref.soundAddPath;
                    HashMap players = AppUtils.cache;
                    if (SettingsPref.soundsEnabled) {
                        // Validazione base
                        if (soundName.length() == 0) {
                            Log.d("Utils.Sound", "Sound name is empty, skipping playback");
                        } else {
                            try {
                                // Se esiste già un player associato a questo suono, resettarlo
                                MediaPlayer oldPlayer = (MediaPlayer) players.get(soundName);
                                // A reused player is stopped and reset first, because MediaPlayer
                                // accepts setDataSource only in its idle state.
                                if (oldPlayer != null) {
                                    try {
                                        if (oldPlayer.isPlaying()) {
                                            oldPlayer.stop();
                                        }
                                        oldPlayer.reset();
                                    } catch (Throwable t) {
                                        Log.e("Utils.Sound", "Error resetting MediaPlayer: " + t.getMessage());
                                    }
                                }

                                // Crea o riusa MediaPlayer
                                MediaPlayer player = oldPlayer;
                                if (player == null) {
                                    player = new MediaPlayer();
                                    players.put(soundName, player);
                                }

                                // Imposta gli AudioAttributes per le notifiche
                                AudioAttributes attrs = new AudioAttributes.Builder()
                                        .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                                        .build();
                                // Notification usage with sonification content marks this as a
                                // short alert sound for the system's audio routing.
                                player.setAudioAttributes(attrs);

                                // Imposta la sorgente
                                player.setDataSource(AppUtils.appContext, Uri.parse(soundName));

                                // Listener per prepare asincrono ed errori
                                player.setOnPreparedListener(new SoundPreparedListener());
                                player.setOnErrorListener(new SoundErrorListener());

                                // Preparation is asynchronous; what happens after it, or on error,
                                // is left to the two listeners.
                                player.prepareAsync();
                            } catch (Throwable e) {
                                Log.e("Utils.Sound", "Exception in Sound method: " + e.getMessage());
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }

            // Reset editor state
            currentItem = null;
            // Options do not carry over from an earlier edit: the referer and the folder, slot,
            // mode and quality values are reset for every new link.
            currentReferer = "";

            // Extract user agent from intent if available
            try {
                // An absent or empty "UserAgent" extra leaves currentUserAgent empty.
                currentUserAgent = intent.getStringExtra("UserAgent");
                if (currentUserAgent == null || currentUserAgent.isEmpty()) {
                    currentUserAgent = "";
                }
            } catch (Throwable ignore) {
                currentUserAgent = "";
            }

            currentFolder = "";
            currentSource = 0;
            currentMode = 0;
            currentQuality = 0;
        }

        // Add directly without the dialog when auto-add is enabled
        if (!skipDialog && listPosition == -1 && currentUrl.length() != 0 &&
                SettingsPref.autoAddWithoutEditor && editMode != 2) {

            // Start a new thread to handle adding the download
            BackgroundTask addTask = new BackgroundTask(this, 1);
            // Reached only for a new link with a URL, auto-add on, no forced dialog and a mode
            // other than 2; BackgroundTask receives this activity and code 1, and the activity
            // finishes at once without inflating the layout.
            addTask.start();
            this.finish();
            return;
        }

        // Show the dialog, or close when it is not needed
        if (skipDialog || editMode == 2) {
            // Setup the download/edit dialog UI
            try {
                // Apply language settings
                String languageIndex = DownloadUtils.getSelectedLanguage(this);
                // The locale is applied before setContentView so the inflated views use the chosen
                // language.
                DownloadUtils.applyLocale(this, languageIndex);

                this.setContentView(R.layout.activity_editor);

                // Set window size
                try {
                    Window window = this.getWindow();
                    if (window != null) {
                        DisplayMetrics metrics = this.getResources().getDisplayMetrics();
                        float density = metrics.density;
                        int screenWidth = metrics.widthPixels;

                        // Define target widths in dp
                        // Portrait: 360dp
                        // Landscape: 520dp
                        int targetWidthDp = 360;
                        if (this.getResources().getConfiguration().orientation == 2) { // 2 = ORIENTATION_LANDSCAPE
                            targetWidthDp = 520;
                        }

                        // Width is the smaller of the target and the screen width minus 32 dp, but
                        // at least 1 px: at density 2 a 720 px portrait screen gives min(720, 656)
                        // = 656 px, and a 1600 px landscape screen gives min(1040, 1536) = 1040
                        // px.
                        int targetWidth = (int) (targetWidthDp * density);
                        int maxWidth = screenWidth - (int) (32 * density);

                        window.setLayout(
                            Math.min(targetWidth, Math.max(maxWidth, 1)),
                            android.view.ViewGroup.LayoutParams.WRAP_CONTENT
                        );
                    }
                } catch (Exception ignored) {
                    // Ignore if setting layout fails
                }

                // Initialize UI components
                nameField = (AutoCompleteTextView) findViewById(R.id.edit_name);
                // View references go into static fields so static helpers such as getAddressText
                // and setNameText can reach them.
                addressField = (EditText) findViewById(R.id.edit_addr);
                sizeText = (TextView) findViewById(R.id.edit_size);
                resumeLayout = (LinearLayout) findViewById(R.id.resume_info);
                resumeIcon = (ImageView) findViewById(R.id.resume_icon);
                resumeText = (TextView) findViewById(R.id.resume_text);

                // Both text fields share the same EnterKeyListener code, 0.
                nameField.setOnKeyListener(new EnterKeyListener(0));
                addressField.setOnKeyListener(new EnterKeyListener(0));

                // Buttons
                loadButton = (Button) findViewById(R.id.edit_load);
                addButton = (Button) findViewById(R.id.edit_adds);
                cancelButton = (Button) findViewById(R.id.edit_canc);

                // Setup initial button states
                addButton.setEnabled(true);
                // Load starts enabled only when editing a list entry. For new links, the
                // information request's answer (p_2) enables it; updateButtonStates never does.
                loadButton.setEnabled(listPosition != -1);

                // Set button text
                addButton.setText(R.string.edtadds);
                cancelButton.setText(R.string.canc);
                addButton.setOnClickListener(new DownloadEditorClickListener(this, 0));
                cancelButton.setOnClickListener(new DownloadEditorClickListener(this, 1));
                // Add, Cancel and Load are handled by DownloadEditorClickListener with codes 0, 1
                // and 2; the image buttons and clash panel buttons below use this activity's
                // onClick.
                loadButton.setOnClickListener(new DownloadEditorClickListener(this, 2));

                // Setup focus listeners for large screens
                if (AppUtils.isTelevision(this)) {
                    // On a television one ScaleFocusListener instance is shared by the three
                    // buttons.
                    ScaleFocusListener mFocusListener = new ScaleFocusListener(5);
                    if (loadButton != null) {
                        loadButton.setOnFocusChangeListener(mFocusListener);
                    }
                    if (addButton != null) {
                        addButton.setOnFocusChangeListener(mFocusListener);
                    }
                    if (cancelButton != null) {
                        cancelButton.setOnFocusChangeListener(mFocusListener);
                    }
                }

                // Buttons
                webViewButton = (ImageButton) findViewById(R.id.edit_webv);
                siteButton = (ImageButton) findViewById(R.id.edit_site);
                progressBar = (ProgressBar) findViewById(R.id.edit_prog);
                linkListButton = (ImageButton) findViewById(R.id.list_link);
                nameListButton = (ImageButton) findViewById(R.id.list_name);

                // edit_webv takes both a click, opening the browser, and a long click, which
                // copies sourceUrl.
                webViewButton.setOnLongClickListener(this);
                webViewButton.setOnClickListener(this);
                linkListButton.setOnClickListener(this);
                nameListButton.setOnClickListener(this);
                siteButton.setOnClickListener(this);

                loadRepeatLayout = (LinearLayout) findViewById(R.id.load_repeat);
                fileRepeatLayout = (LinearLayout) findViewById(R.id.file_repeat);
                findViewById(R.id.load_rename_new).setOnClickListener(this);
                findViewById(R.id.load_rename_old).setOnClickListener(this);
                findViewById(R.id.load_remove_old).setOnClickListener(this);
                findViewById(R.id.file_rename_new).setOnClickListener(this);
                findViewById(R.id.file_rename_old).setOnClickListener(this);
                findViewById(R.id.file_remove_old).setOnClickListener(this);

                // Reset clipboard links
                clipboardLinks.clear();
                if (clipboardLinks.size() > 0) {
                    linkListButton.setVisibility(View.VISIBLE);
                }

                // Track address and name changes
                addressField.addTextChangedListener(new DownloadEditorTextWatcher(this, 0));
                // Registered before the initial setText calls below, so the watchers also react to
                // the starting URL and name.
                nameField.addTextChangedListener(new DownloadEditorTextWatcher(this, 1));

                // Suggestions list the alternative name first, when present, then every title
                // already in the download list.
                ArrayList titles = new ArrayList();
                if (altFileName != null && !altFileName.isEmpty()) {
                    titles.add(altFileName);
                }
                String[] existingTitles = DownloadQuery.getTitles();
                for (String title : existingTitles) {
                    titles.add(title);
                }
                nameField.setAdapter(new ArrayAdapter(this, R.layout.item_drop, titles));

                nameField.setOnFocusChangeListener(new FocusChangeListener(1));

                // Set initial values
                String url = currentUrl;
                // extractUrl is applied to the draft again, and the cursor goes to the end of the
                // address.
                try {
                    addressField.setText(AppUtils.extractUrl(url));
                    addressField.setSelection(addressField.length());  // Move cursor to end
                } catch (Throwable ignored) {
                    // Ignore if setting text fails
                }
                setNameText(currentName);
            } catch (Throwable e) {
                // Something went wrong, close dialog
                this.finish();
            }
        } else {
            // Reached only when auto-add is on, no dialog is forced and editMode is not 2 but the
            // URL came out empty, so the activity just closes.
            this.finish();
        }
    }

    /**
     * Consumes every long click; only edit_webv acts, copying the task's sourceUrl through
     * AppUtils.copyText when it has at least 7 characters.
     */
    @Override
    public final boolean onLongClick(View view) {
        int id = view.getId();
        if (id == R.id.edit_webv) {
            if (currentItem != null && currentItem.sourceUrl.length() >= 7) {
                AppUtils.copyText(currentItem.sourceUrl, true);
            }

        }
        return true;
    }

    /**
     * Called when the activity is being paused.
     * Hides the keyboard and cleans up resources.
     */
    @Override
    public final void onPause() {
        // Hide keyboard if showing
        try {
            // The keyboard is hidden through nameField's window token, so this only acts once the
            // layout has been inflated.
            if (nameField != null && AppUtils.appContext != null) {
                InputMethodManager imm = (InputMethodManager) AppUtils.appContext.getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.hideSoftInputFromWindow(nameField.getWindowToken(), 0);
                }
            }
        } catch (Throwable ignored) {
            // Ignore if hiding keyboard fails
        }
        // Cleanup: dismiss open dialog
        if (SqlUtil.currentDialog != null) {
            // A dialog still held by SqlUtil is dismissed and the reference cleared, so it does
            // not outlive the paused editor.
            try {
                SqlUtil.currentDialog.dismiss();
            } catch (Throwable ignored) {
                // Ignore if dismissing dialog fails
            }
        }
        SqlUtil.currentDialog = null;
        // Clearing activeInstance stops updateUi and resolveLink from posting to this paused
        // activity.
        activeInstance = null;
        isResumed = false;
        super.onPause();
    }

    /**
     * Called when the activity is being resumed.
     */
    @Override
    public final void onResume() {
        super.onResume();
        // Publishing the instance after super.onResume lets the static helpers post to it again.
        activeInstance = this;
        isResumed = true;
    }

    /**
     * Called to save state before activity is stopped.
     * Saves the current add mode.
     */
    @Override
    public final void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved under "ModeE", the same key onCreate reads from savedInstanceState.
        outState.putInt("ModeE", this.editMode);
    }

    @Override
    public final void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // Check clipboard for links when window gains focus
        if (hasFocus) {
            // Android 10 and later return clipboard data only to the app with input focus, so the
            // scan runs when focus is gained.
            try {
                ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                if (clipboard != null && clipboard.hasPrimaryClip()) {
                    ClipData clip = clipboard.getPrimaryClip();

                    if (clip != null && clip.getItemCount() > 0) {
                        ArrayList foundLinks = new ArrayList();
                        // At most the first 3 clip items are scanned, and texts shorter than 7
                        // characters are skipped.
                        int maxItems = Math.min(clip.getItemCount(), 3); // Check maximum first 3 items

                        for (int i = 0; i < maxItems; i++) {
                            CharSequence text = clip.getItemAt(i).getText();
                            if (text != null && text.length() >= 7) {
                                String clipText = text.toString().trim();
                                clipText = AppUtils.extractUrl(clipText);

                                // Only text that AppUtils.isUrl accepts after extractUrl is kept,
                                // without duplicates, so the same link copied twice in one clip is
                                // listed once.
                                if (AppUtils.isUrl(clipText) && !foundLinks.contains(clipText)) {
                                    foundLinks.add(clipText);
                                }
                            }
                        }

                        // Update clipboard links list
                        clipboardLinks.clear();
                        // The shared list is replaced, not merged, on each focus gain; a clip with
                        // no items leaves it unchanged.
                        clipboardLinks.addAll(foundLinks);

                        if (!foundLinks.isEmpty()) {
                            String firstLink = (String) foundLinks.get(0);
                        }
                        // Show/hide link list button based on clipboard content
                        if (linkListButton != null) {
                            // The link list button is shown only while at least one link was
                            // found.
                            linkListButton.setVisibility(foundLinks.isEmpty() ? View.GONE : View.VISIBLE);
                        }
                    }
                }
            } catch (Exception ignored) {
                // Ignore if clipboard processing fails
            }
        }
    }
}

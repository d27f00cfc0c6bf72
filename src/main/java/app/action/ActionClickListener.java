/*
 * Handles clicks for many views through one listener, choosing the behaviour by the integer
 * actionId fixed at construction and casting the stored target to match. Two branches open the
 * system document picker for a result. Each first turns a stored filesystem or SAF path into an
 * externalstorage document URI for the picker's start location, falling back to
 * primary:Download/TDM. Other listed ids dismiss a dialog, toggle a switch, show a menu, load the
 * next history page, run a task, clear a note setting or close a site dialog. The catch-all
 * launches an app by package name and then dismisses the installer dialog on every path.
 */
package app.action;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.DocumentsContract;
import android.view.View;

import androidx.appcompat.widget.SwitchCompat;

import com.obdefen.manager.R;
import com.obdefen.manager.browser.HistoryActivity;
import com.obdefen.manager.dialog.DialogNote;
import com.obdefen.manager.dialog.DialogSite;
import com.obdefen.manager.setting.SettingsPref;

import java.io.File;
import java.net.URLDecoder;

import app.action2.MainInitTask;
import app.ads2.DiscoveryRunnable;
import app.browser.ui.LoadMoreHolder;
import app.dialog.IndexedFlag;
import app.installer.InstallerHelper;
import app.preference.PathPreference;
import app.util.AppUtils;

/**
 * Shared click handler. actionId picks the action, and target must be the type that action casts
 * it to. Ids 3 to 13 are listed; any other id treats target as a package name to launch.
 */
public final class ActionClickListener implements View.OnClickListener {
    public final int actionId;
    public final Object target;

    /**
     * Argument order is target first, then the action id; a target whose type does not match what
     * the id's branch casts to throws ClassCastException on click.
     */
    public ActionClickListener(Object obj, int i) {
        this.actionId = i;
        this.target = obj;
    }

    @Override
    public final void onClick(View view) {
        int id = this.actionId;
        Object berhenti = this.target;
        switch (id) {
            // Ids 0 to 2, 6 and 7 were the text-field end icons, the date picker and Play's update
            // install of the libraries merged into this class; no app code uses them, so they are
            // left out.
            case 3:
                // The preference is recorded as the static active instance before the Activity
                // check, so it is replaced even when no picker ends up starting.
                PathPreference pathPreference = (PathPreference) berhenti;
                PathPreference.activeInstance = pathPreference;
                Context context = pathPreference.getContext();
                if (context instanceof Activity) {
                    Activity activity = (Activity) context;
                    Intent intent = null;
                    // The two pickers use different request codes: 1001 for a single document,
                    // 1002 for a folder tree.
                    int i = 1002;
                    if (pathPreference.pickerMode == 2) {
                        i = 1001;
                        intent = new Intent("android.intent.action.OPEN_DOCUMENT");
                        intent.addCategory("android.intent.category.OPENABLE");
                        String fileExtension = pathPreference.getFileExtension();
                        if (fileExtension.equals(".db")) {
                            intent.setType("*/*");
                            intent.putExtra("android.intent.extra.MIME_TYPES", new String[]{"application/x-sqlite3", "application/vnd.sqlite3", "application/octet-stream"});
                        } else if (fileExtension.equals(".xml")) {
                            intent.setType("*/*");
                            intent.putExtra("android.intent.extra.MIME_TYPES", new String[]{"text/xml", "application/xml"});
                        } else if (fileExtension.equals(".txt")) {
                            intent.setType("text/plain");
                        } else {
                            intent.setType("*/*");
                        }
                    } else {
                        intent = new Intent("android.intent.action.OPEN_DOCUMENT_TREE");
                        // Flags 1, 2 and 64 are FLAG_GRANT_READ_URI_PERMISSION,
                        // FLAG_GRANT_WRITE_URI_PERMISSION and
                        // FLAG_GRANT_PERSISTABLE_URI_PERMISSION, requesting read, write and
                        // persistable access to the chosen tree.
                        intent.addFlags(1);
                        intent.addFlags(2);
                        intent.addFlags(64);
                    }
                    // EXTRA_INITIAL_URI exists only from API 26, so older systems open the picker
                    // at its own default location.
                    if (Build.VERSION.SDK_INT >= 26) {
                        Uri uri = null;
                        try {
                            // For a stored SAF URI the document id is taken after /document/ when
                            // present, else after /tree/, then URL-decoded; e.g.
                            // .../tree/primary%3AMusic gives primary:Music.
                            if (PathPreference.isSafPath(pathPreference.currentPath)) {
                                Uri uri2 = PathPreference.parseSafUri(pathPreference.currentPath);
                                if (uri2 != null) {
                                    String uri3 = uri2.toString();
                                    if (uri3.contains("/tree/")) {
                                        uri = DocumentsContract.buildDocumentUri("com.android.externalstorage.documents", uri3.contains("/document/") ? URLDecoder.decode(uri3.substring(uri3.indexOf("/document/") + 10), "UTF-8") : URLDecoder.decode(uri3.substring(uri3.indexOf("/tree/") + 6), "UTF-8"));
                                    }
                                }
                                // A SAF URI without /tree/, or one that fails to parse, leaves uri
                                // null here, so the picker starts in the default folder.
                                if (uri == null) {
                                    uri = DocumentsContract.buildDocumentUri("com.android.externalstorage.documents", "primary:Download/TDM");
                                }
                            } else {
                                String str = pathPreference.currentPath;
                                if (str != null && !str.isEmpty()) {
                                    String str2 = pathPreference.currentPath;
                                    // In file mode a path to an existing file is replaced by its
                                    // parent, so the picker opens in the folder that holds it.
                                    if (pathPreference.pickerMode == 2) {
                                        File file = new File(str2);
                                        if (file.isFile() && file.getParent() != null) {
                                            str2 = file.getParent();
                                        }
                                    }
                                    // The offsets 20 and 8 are the lengths of the two prefixes, so
                                    // /storage/emulated/0/Music becomes primary:Music; paths on
                                    // any other volume fall back to the default folder.
                                    if (str2.startsWith("/storage/emulated/0/")) {
                                        str2 = "primary:" + str2.substring(20);
                                    } else if (str2.startsWith("/sdcard/")) {
                                        str2 = "primary:" + str2.substring(8);
                                    } else {
                                        str2 = "primary:Download/TDM";
                                    }
                                    uri = DocumentsContract.buildDocumentUri("com.android.externalstorage.documents", str2);
                                }
                                if (uri == null) {
                                    uri = DocumentsContract.buildDocumentUri("com.android.externalstorage.documents", "primary:Download/TDM");
                                }
                            }
                        } catch (Exception unused) {
                            // Decoding or URI-building errors are swallowed; the picker still
                            // opens, keeping a URI built before the failure or else using the
                            // default folder.
                            if (uri == null) {
                                uri = DocumentsContract.buildDocumentUri("com.android.externalstorage.documents", "primary:Download/TDM");
                            }
                        }
                        if (uri != null) {
                            intent.putExtra("android.provider.extra.INITIAL_URI", uri);
                        }
                    }
                    // In this branch a missing picker app or any other start failure is ignored
                    // without telling the user.
                    try {
                        activity.startActivityForResult(intent, i);
                        return;
                    } catch (Exception unused2) {
                        return;
                    }
                } else {
                    return;
                }
            // Folder picker started from an Activity target; the start path is the preference's
            // pending path, or the configured download directory when that is null or empty.
            case 4:
                Activity activity2 = (Activity) berhenti;
                // A finishing Activity cannot start the picker, so the click does nothing.
                if (!activity2.isFinishing()) {
                    Intent intent2 = new Intent("android.intent.action.OPEN_DOCUMENT_TREE");
                    intent2.addFlags(1);
                    intent2.addFlags(2);
                    intent2.addFlags(64);
                    if (Build.VERSION.SDK_INT >= 26) {
                        Uri uri4 = null;
                        try {
                            String str3 = PathPreference.pendingPath;
                            if (str3 == null || str3.isEmpty()) {
                                str3 = SettingsPref.downloadDirs;
                            }
                            if (PathPreference.isSafPath(str3)) {
                                Uri uri5 = PathPreference.parseSafUri(str3);
                                if (uri5 != null) {
                                    String uri6 = uri5.toString();
                                    // Unlike case 3, a SAF URI without /tree/ clears the path
                                    // here, and the null path then leads to the default folder
                                    // below.
                                    if (uri6.contains("/tree/")) {
                                        if (uri6.contains("/document/")) {
                                            str3 = URLDecoder.decode(uri6.substring(uri6.indexOf("/document/") + 10), "UTF-8");
                                        } else {
                                            str3 = URLDecoder.decode(uri6.substring(uri6.indexOf("/tree/") + 6), "UTF-8");
                                        }
                                    } else {
                                        str3 = null;
                                    }
                                } else {
                                    str3 = null;
                                }
                                if (str3 != null) {
                                    uri4 = DocumentsContract.buildDocumentUri("com.android.externalstorage.documents", str3);
                                }
                                if (uri4 == null) {
                                    uri4 = DocumentsContract.buildDocumentUri("com.android.externalstorage.documents", "primary:Download/TDM");
                                }
                            } else if (str3 == null || str3.isEmpty()) {
                                uri4 = DocumentsContract.buildDocumentUri("com.android.externalstorage.documents", "primary:Download/TDM");
                            } else {
                                if (str3.startsWith("/storage/emulated/0/")) {
                                    str3 = "primary:" + str3.substring(20);
                                } else if (str3.startsWith("/sdcard/")) {
                                    str3 = "primary:" + str3.substring(8);
                                } else {
                                    str3 = "primary:Download/TDM";
                                }
                                uri4 = DocumentsContract.buildDocumentUri("com.android.externalstorage.documents", str3);
                            }
                        } catch (Exception unused3) {
                            if (uri4 == null) {
                                uri4 = DocumentsContract.buildDocumentUri("com.android.externalstorage.documents", "primary:Download/TDM");
                            }
                        }
                        if (uri4 != null) {
                            intent2.putExtra("android.provider.extra.INITIAL_URI", uri4);
                        }
                    }
                    try {
                        activity2.startActivityForResult(intent2, 1002);
                        return;
                    } catch (Exception unused4) {
                        // Unlike case 3, a failed start is reported to the user through a status
                        // message.
                        AppUtils.showStatusRes(R.string.could_not_create_file);
                        return;
                    }
                } else {
                    return;
                }
            case 5:
                ((androidx.mediarouter.app.MediaRouteChooserDialog) berhenti).dismiss();
                return;
            case 8:
                ((SwitchCompat) berhenti).toggle();
                return;
            case 9:
                ((MainInitTask) berhenti).activity.showMenu(view);
                return;
            case 10:
                HistoryActivity historyActivity = ((LoadMoreHolder) berhenti).adapter.activity;
                historyActivity.loadNextPage();
                return;
            case 11:
                ((DiscoveryRunnable) berhenti).run();
                return;
            case 12:
                DialogNote android2 = (DialogNote) berhenti;
                IndexedFlag flag = DialogNote.currentNote;
                // The clicked view's tag must be an IndexedFlag. Its index picks the setting to
                // clear: 1 big size, 4 bad link, 5 set browser, 6 URL browser.
                int index = ((IndexedFlag) view.getTag()).index;
                // Turn off the note shown for this tag type
                if (index != 1) {
                    if (index != 4) {
                        if (index != 5) {
                            if (index == 6) {
                                SettingsPref.notifyUrlBrowser = false;
                            }
                        } else {
                            SettingsPref.notifySetBrowser = false;
                        }
                    } else {
                        SettingsPref.notifyBadLink = false;
                    }
                } else {
                    SettingsPref.notifyBigSize = false;
                }
                // Settings are saved and the dialog closed for every index, including ones that
                // clear no flag.
                SettingsPref.saveNotificationSettings();
                android2.finish();
                return;
            case 13:
                DialogSite android3 = (DialogSite) berhenti;
                String str4 = DialogSite.savePath;
                android3.finish();
                return;
            default:
                try {
                    // Catch-all id: the target must be a package name String.
                    Context context2 = InstallerHelper.appContext;
                    // With no app context, or when the package has no launch intent, nothing
                    // starts, but the finally block still runs.
                    if (context2 != null) {
                        Intent v = context2.getPackageManager().getLaunchIntentForPackage((String) berhenti);
                        if (v != null) {
                            // 268435456 is FLAG_ACTIVITY_NEW_TASK, needed when starting an
                            // activity from a non-Activity context.
                            v.addFlags(268435456);
                            InstallerHelper.appContext.startActivity(v);
                            return;
                        }
                        return;
                    }
                    return;
                } catch (Exception unused5) {
                } finally {
                    // Runs on every exit from this branch, including the early returns and
                    // swallowed exceptions.
                    InstallerHelper.dismissDialog();
                }
        }
    }
}

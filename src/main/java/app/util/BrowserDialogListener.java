/*
 * Handles a dialog button press in one of two modes, fixed by the constructor used. Mode 0 carries
 * a storage path and opens the Storage Access Framework folder picker, starting it at that folder
 * where the platform allows. The result comes back to the activity with request code 2001, and a
 * failed launch cancels DownloadUtils.pendingCallback. Mode 1 carries a TabInfo for a site tile in
 * the browser. There, which 0 opens an edit dialog, which 1 changes the tile's order in the pinned
 * list, and which 2 asks whether to hide or blacklist the site.
 */
package app.util;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.DocumentsContract;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.obdefen.manager.R;
import com.obdefen.manager.browser.BrowserActivity;

import app.browser.ui.BlacklistClickListener;
import app.browser.ui.DialogButtonListener;
import app.browser.ui.HistoryManager;
import app.browser.ui.TabInfo;

import androidx.appcompat.app.AlertDialog;

import java.net.URLDecoder;
import java.util.List;

public final class BrowserDialogListener implements android.content.DialogInterface.OnClickListener {
    public final Activity activity;
    /**
     * In mode 0 this picks the internal-storage branch (true) or the SD-card branch (false). In
     * mode 1 it picks between setting the site's parentTabId to -1 (true) and moving it past the
     * highest order (false).
     */
    public final boolean internalStorage;
    /**
     * Holds a String path in mode 0 and a TabInfo in mode 1. onClick casts it to match the mode,
     * so the pairing set by each constructor must hold.
     */
    public final Object payload;
    public final int mode;

    /**
     * Builds the mode-1 listener. The flag passed as isDarkMode is stored in internalStorage, and
     * onClick uses it only to choose how the pinned site's parentTabId changes.
     */
    public BrowserDialogListener(final BrowserActivity browserActivity, final TabInfo tabInfo,
            boolean isDarkMode) {
        this.mode = 1;
        this.activity = browserActivity;
        this.payload = tabInfo;
        this.internalStorage = isDarkMode;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        int mode = this.mode;
        boolean loadPage = this.internalStorage;
        Object obj = this.payload;
        Activity act = this.activity;
        switch (mode) {
            case 0:
                // The two branches build the same ACTION_OPEN_DOCUMENT_TREE intent with read,
                // write and persistable grants. They differ only in their log messages and in one
                // extra log of the built initial URI.
                String safPath = (String) obj;
                if (loadPage) {
                    Log.d("LegacyFolderAccess", "requestSafFolderAccessForInternalStorage: safPath = " + safPath);
                    Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    intent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);

                    // EXTRA_INITIAL_URI is honoured from API 26, so on older versions the picker
                    // opens at its own default location.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        Uri initialUri = DownloadUtils.getSafTreeUri(safPath);
                        if (initialUri != null) {
                            try {
                                String uriPath = initialUri.toString();
                                try {
                                    // Percent-escapes are decoded so that the document id after
                                    // "/tree/" is read in plain form. If decoding fails, the
                                    // encoded string is kept and parsing goes on.
                                    uriPath = URLDecoder.decode(uriPath, "UTF-8");
                                } catch (Exception e) {
                                }

                                Log.d("LegacyFolderAccess", "requestSafFolderAccessForInternalStorage: treeUri = " + uriPath);

                                String treePrefix = "/tree/";
                                int treeIndex = uriPath.indexOf(treePrefix);

                                if (treeIndex >= 0) {
                                    // 6 is the length of "/tree/", so the id is everything after
                                    // it. For example, ".../tree/primary:Download" gives
                                    // "primary:Download". A URI without "/tree/" adds no extra and
                                    // the picker starts at its default.
                                    String documentId = uriPath.substring(treeIndex + 6);
                                    Log.d("LegacyFolderAccess", "requestSafFolderAccessForInternalStorage: documentId = " + documentId);

                                    // The id is rebuilt as a document URI under the external
                                    // storage provider's authority, which is what
                                    // EXTRA_INITIAL_URI expects.
                                    Uri treeUri = DocumentsContract.buildDocumentUri(
                                            "com.android.externalstorage.documents",
                                            documentId);

                                    intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, treeUri);
                                }
                            } catch (Exception e) {
                                app.log.AppLog.logError(e,
                                        new StringBuilder("Failed to set initial URI: "), "LegacyFolderAccess");
                            }
                        }
                    }

                    try {
                        // Request code 2001 is how the activity's onActivityResult recognises the
                        // chosen tree.
                        act.startActivityForResult(intent, 2001);
                    } catch (Exception e) {
                        app.log.AppLog.logError(e,
                                new StringBuilder("Failed to launch folder picker: "), "LegacyFolderAccess");
                        // If the picker cannot start, any waiting DownloadUtils.pendingCallback is
                        // told the request was cancelled and is then cleared, so it is not called
                        // a second time later.
                        if (DownloadUtils.pendingCallback != null) {
                            DownloadUtils.pendingCallback.onCancelled();
                            DownloadUtils.pendingCallback = null;
                        }
                    }
                } else {
                    // Same flow as the internal-storage branch, with the SD-card log prefix and an
                    // extra log of the initial URI it builds.
                    Log.d("LegacyFolderAccess", "requestSdCardFolderAccess: safPath = " + safPath);
                    Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    intent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        Uri initialUri = DownloadUtils.getSafTreeUri(safPath);
                        if (initialUri != null) {
                            try {
                                String uriPath = initialUri.toString();
                                try {
                                    uriPath = URLDecoder.decode(uriPath, "UTF-8");
                                } catch (Exception e) {
                                }

                                Log.d("LegacyFolderAccess", "requestSdCardFolderAccess: treeUri = " + uriPath);

                                String treePrefix = "/tree/";
                                int treeIndex = uriPath.indexOf(treePrefix);

                                if (treeIndex >= 0) {
                                    String documentId = uriPath.substring(treeIndex + 6);
                                    Log.d("LegacyFolderAccess", "requestSdCardFolderAccess: documentId = " + documentId);

                                    Uri treeUri = DocumentsContract.buildDocumentUri(
                                            "com.android.externalstorage.documents",
                                            documentId
                                    );
                                    Log.d("LegacyFolderAccess", "requestSdCardFolderAccess: initialUri = " + treeUri);
                                    intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, treeUri);
                                }
                            } catch (Exception e) {
                                app.log.AppLog.logError(e,
                                        new StringBuilder("Failed to set initial URI: "), "LegacyFolderAccess");
                            }
                        }
                    }

                    try {
                        act.startActivityForResult(intent, 2001);
                    } catch (Exception e) {
                        app.log.AppLog.logError(e,
                                new StringBuilder("Failed to launch folder picker: "), "LegacyFolderAccess");
                        if (DownloadUtils.pendingCallback != null) {
                            DownloadUtils.pendingCallback.onCancelled();
                            DownloadUtils.pendingCallback = null;
                        }
                    }
                }
                return;
            default:
                // Mode 1 treats which as an index into a three-item list for a site tile. Values
                // other than 0, 1 and 2 do nothing.
                BrowserActivity browserActivity = (BrowserActivity) act;
                TabInfo tabInfo = (TabInfo) obj;
                BrowserActivity savedInstance = BrowserActivity.instance;
                int lightStyle = R.style.DialogLight;
                if (which != 0) {
                    if (which != 1) {
                        if (which == 2) {
                            int resId = lightStyle;
                            // The dialog style follows the browser theme: DialogBlack when dark,
                            // DialogLight otherwise.
                            if (browserActivity.isDarkTheme()) {
                                resId = R.style.DialogBlack;
                            }
                            AlertDialog.Builder alertbox = new AlertDialog.Builder(browserActivity, resId);
                            alertbox.setTitle(R.string.browser_remove_site_title);
                            alertbox.setMessage(R.string.browser_remove_site_message);
                            // Both buttons pass the same tab to BlacklistClickListener, with mode
                            // 0 for hiding it this time and mode 1 for never showing it again.
                            alertbox.setNegativeButton(R.string.browser_hide_this_time,
                                    new BlacklistClickListener(browserActivity, tabInfo, 0))
                                    .setPositiveButton(R.string.browser_never_show_again,
                                    new BlacklistClickListener(browserActivity, tabInfo, 1)).show();
                        }
                    } else {
                        // Sites are matched by exact url, and only the first match is changed and
                        // saved. A url missing from the list changes nothing and saves nothing.
                        if (internalStorage) {
                            HistoryManager pinnedSites = browserActivity.bookmarkStore;
                            String url = tabInfo.url;
                            List<TabInfo> pinnedSiteList = pinnedSites.pinnedSites;
                            int size = pinnedSiteList.size();
                            for (int index = 0; index < size; index++) {
                                TabInfo site = pinnedSiteList.get(index);
                                if (site.url.equals(url)) {
                                    site.parentTabId = -1;
                                    pinnedSites.persistPinnedSites();
                                    break;
                                }
                            }
                        } else {
                            HistoryManager pinnedSites = browserActivity.bookmarkStore;
                            String url = tabInfo.url;
                            List<TabInfo> pinnedSiteList = pinnedSites.pinnedSites;
                            int siteCount = pinnedSiteList.size();
                            for (int index = 0; index < siteCount; index++) {
                                TabInfo site = pinnedSiteList.get(index);
                                if (site.url.equals(url)) {
                                    // The new order is one past the largest parentTabId in the
                                    // list, including the site's own. With orders -1, 0 and 3 the
                                    // site gets 4; with every order at -1 it gets 0.
                                    int siteCount2 = pinnedSiteList.size();
                                    int maxOrder = -1;
                                    for (int i = 0; i < siteCount2; i++)
                                        if (pinnedSiteList.get(i).parentTabId > maxOrder)
                                            maxOrder = pinnedSiteList.get(i).parentTabId;
                                    site.parentTabId = maxOrder + 1;
                                    pinnedSites.persistPinnedSites();
                                    break;
                                }
                            }
                        }
                        // Both branches clear the cached tabs and redraw the most-visited view, so
                        // the changed order appears even when no site matched.
                        browserActivity.clearCachedTabs();
                        browserActivity.renderMostVisited(true);
                    }
                } else {
                    int resId = lightStyle;
                    if (browserActivity.isDarkTheme()) {
                        resId = R.style.DialogBlack;
                    }
                    // The edit dialog stacks two single-line fields, name above url, separated by
                    // a 20-pixel spacer and prefilled from the tab.
                    LinearLayout layout = new LinearLayout(browserActivity);
                    layout.setOrientation(1);
                    layout.setPadding(50, 20, 50, 20);
                    EditText nameField = new EditText(browserActivity);
                    nameField.setHint(R.string.browser_site_name);
                    nameField.setText(tabInfo.title);
                    nameField.setInputType(1);
                    nameField.setMaxLines(1);
                    layout.addView(nameField);
                    View separator = new View(browserActivity);
                    separator.setLayoutParams(new ViewGroup.LayoutParams(-1, 20));
                    layout.addView(separator);
                    EditText urlField = new EditText(browserActivity);
                    urlField.setHint(R.string.browser_site_url);
                    urlField.setText(tabInfo.url);
                    urlField.setInputType(17);
                    urlField.setMaxLines(1);
                    layout.addView(urlField);
                    AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(browserActivity, resId);
                    dialogBuilder.setTitle(R.string.browser_edit_site_title);
                    // Cancel only dismisses. OK hands both fields and the tab to
                    // DialogButtonListener.
                    dialogBuilder.setView(layout)
                            .setNegativeButton(android.R.string.cancel, null)
                            .setPositiveButton(android.R.string.ok,
                                    new DialogButtonListener(browserActivity, nameField, urlField, tabInfo)).show();
                }
                return;
        }
    }

    /**
     * Builds the mode-0 listener, which opens the folder picker for safPath. The flag chooses the
     * internal-storage or SD-card logging branch.
     */
    public BrowserDialogListener(boolean internalStorage, Activity activity, String safPath) {
        this.mode = 0;
        this.internalStorage = internalStorage;
        this.activity = activity;
        this.payload = safPath;
    }
}

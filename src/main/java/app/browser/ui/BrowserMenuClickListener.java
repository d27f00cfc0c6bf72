/*
 * Routes each toolbar, menu and drawer click in the browser screen to one behaviour, chosen by the
 * fixed action id given at construction. Every branch reads or changes state held on the
 * BrowserActivity: the URL field, the drawer, the Tab held in tabManager.c, and the setting flags
 * that are saved through saveSettings. Some branches build further listeners, such as a popup
 * menu, the site and popup-mode dialogs, the find bar buttons and a script callback, and hand them
 * the same activity. WebView work runs on the Tab's webView only after checking that the Tab and
 * its webView are non-null.
 */
package app.browser.ui;

import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebBackForwardList;
import android.webkit.WebSettings;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import app.action2.MultiDialogClickListener;
import com.obdefen.manager.R;
import com.obdefen.manager.browser.BookmarksActivity;
import com.obdefen.manager.browser.BrowserActivity;

/**
 * Click listener for the toolbar, menu and drawer buttons in BrowserActivity.
 * The action id selects what a click does.
 */
public final class BrowserMenuClickListener implements View.OnClickListener {

    /**
     * Ids 0 to 28 each select one case in onClick. Any other id falls to the default case, which
     * reads the page aloud.
     */
    private static final int ACTION_DISMISS_KEYBOARD = 0;
    private static final int ACTION_COPY_URL = 1;
    private static final int ACTION_ADD_SITE = 2;
    private static final int ACTION_TABS_MENU = 3;
    private static final int ACTION_CLOSE_DRAWER = 4;
    private static final int ACTION_CLOSE_BROWSER = 5;
    private static final int ACTION_BACK = 6;
    private static final int ACTION_BLANK_TAB = 7;
    private static final int ACTION_FORWARD = 8;
    private static final int ACTION_NEW_TAB = 9;
    private static final int ACTION_CANCEL_EDIT = 10;
    private static final int ACTION_LOAD_PENDING = 11;
    private static final int ACTION_HISTORY_BACK = 12;
    private static final int ACTION_CANCEL_URL = 13;
    private static final int ACTION_TOGGLE_DRAWER = 14;
    private static final int ACTION_OPEN_BLANK_TAB = 15;
    private static final int ACTION_GO_OR_RELOAD = 16;
    private static final int ACTION_DOWNLOAD_SCAN = 17;
    private static final int ACTION_MENU_TOGGLES = 18;
    private static final int ACTION_OVERLAY_SCAN = 19;
    private static final int ACTION_BACK_UPDATE = 20;
    private static final int ACTION_POPUP_MODE = 21;
    private static final int ACTION_DESKTOP_MODE = 22;
    private static final int ACTION_JAVASCRIPT = 23;
    private static final int ACTION_DOWNLOAD_SCANNER = 24;
    private static final int ACTION_BOOKMARKS = 25;
    private static final int ACTION_SHARE = 26;
    private static final int ACTION_FIND_IN_PAGE = 27;
    private static final int ACTION_READER_MODE = 28;

    /**
     * The listener keeps no mutable state of its own, so each button gets its own instance and all
     * effects land on this activity.
     */
    public final BrowserActivity activity;
    public final int             actionId;

    public BrowserMenuClickListener(BrowserActivity activity, int actionId) {
        this.activity = activity;
        this.actionId = actionId;
    }

    @Override
    public final void onClick(View v) {
        // Each case ends in break, so one click runs exactly one behaviour.
        switch (actionId) {

            // Dismiss keyboard
            case ACTION_DISMISS_KEYBOARD: {
                // Acts only while the URL field has focus; otherwise the click does nothing.
                if (activity.urlEditText != null && activity.urlEditText.hasFocus()) {
                    activity.urlEditText.clearFocus();
                    activity.hideKeyboard();
                }
                break;
            }

            // Copy current URL to clipboard
            case ACTION_COPY_URL: {
                // The text is trimmed first, so a field holding only spaces copies nothing and
                // shows no toast.
                String u = activity.urlEditText.getText().toString().trim();
                if (!u.isEmpty()) {
                    android.content.ClipboardManager cb =
                        (android.content.ClipboardManager)
                        activity.getSystemService(android.content.Context.CLIPBOARD_SERVICE);
                    cb.setPrimaryClip(android.content.ClipData.newPlainText("URL", u));
                    Toast.makeText(activity, R.string.browser_url_copied,
                                   Toast.LENGTH_SHORT).show();
                }
                break;
            }

            // Add a new bookmark site manually
            case ACTION_ADD_SITE: {
                // Counts pinned entries whose isIncognito flag is set. With 8 or more the long
                // toast is shown and no dialog opens, so a 7th entry still gets the dialog but a
                // 9th never does.
                int incogCount = 0;
                java.util.ArrayList<TabInfo> items = activity.bookmarkStore.pinnedSites;
                int n = items.size();
                int j = 0;
                while (j < n) {
                    if (((TabInfo) items.get(j)).isIncognito) incogCount++;
                    j++;
                }
                if (incogCount >= 8) {
                    Toast.makeText(activity, R.string.browser_max_sites_reached,
                                   Toast.LENGTH_LONG).show();
                    break;
                }
                // The dialog theme follows isDarkTheme so the form matches the browser's colours.
                int theme = activity.isDarkTheme()
                        ? R.style.DialogBlack : R.style.DialogLight;
                LinearLayout layout = new LinearLayout(activity);
                layout.setOrientation(LinearLayout.VERTICAL);
                // Both inputs sit in one vertical layout with a 20-pixel spacer view between them.
                // The URL input uses the URI text variation.
                layout.setPadding(50, 20, 50, 20);
                EditText nameInput = new EditText(activity);
                nameInput.setHint(R.string.browser_site_name);
                nameInput.setInputType(android.text.InputType.TYPE_CLASS_TEXT);
                nameInput.setMaxLines(1);
                layout.addView(nameInput);
                View spacer = new View(activity);
                spacer.setLayoutParams(new ViewGroup.LayoutParams(-1, 20));
                layout.addView(spacer);
                EditText urlInput = new EditText(activity);
                urlInput.setHint(R.string.browser_site_url);
                urlInput.setInputType(android.text.InputType.TYPE_CLASS_TEXT
                        | android.text.InputType.TYPE_TEXT_VARIATION_URI);
                urlInput.setMaxLines(1);
                layout.addView(urlInput);
                // Cancel has no listener and just closes the dialog. OK hands both inputs to
                // MultiDialogClickListener with id 3, which reads them after the dialog closes.
                androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(activity, theme);
                builder.setTitle(R.string.browser_add_site_title);
                builder.setView(layout)
                       .setNegativeButton(android.R.string.cancel, null)
                       .setPositiveButton(android.R.string.ok,
                               new MultiDialogClickListener(activity,
                                       nameInput, urlInput, 3))
                       .show();
                break;
            }

            // Show the tabs popup menu anchored to the clicked view
            case ACTION_TABS_MENU: {
                // The popup is anchored to the clicked view v, so it opens next to the tabs button
                // that was pressed.
                android.widget.PopupMenu popupMenu = new android.widget.PopupMenu(activity, v);
                popupMenu.inflate(R.menu.browser_tabs_menu);
                popupMenu.setOnMenuItemClickListener(new TabsMenuClickListener(activity));
                popupMenu.show();
                break;
            }

            // Close the drawer menu
            case ACTION_CLOSE_DRAWER: {
                activity.drawerLayout.closeDrawers();
                break;
            }

            // Close the browser app
            case ACTION_CLOSE_BROWSER: {
                // The drawer is closed before either path, so it never stays open behind the exit
                // dialog.
                activity.drawerLayout.closeDrawers();
                if (activity.allTabsBlank()) {
                    // All tabs blank — close immediately, no dialog
                    activity.exitBrowser();
                } else {
                    activity.showCloseBrowserDialog();
                }
                break;
            }

            // Navigate back to previous page
            case ACTION_BACK: {
                // While the URL is being edited, back clears the error view and falls back to the
                // home page when the webView has no back history. Outside editing, the click does
                // nothing without history.
                if (activity.editingUrl) {
                    activity.hideErrorView();
                    Tab at = (Tab) activity.tabManager.c;
                    if (at != null && at.webView != null && at.webView.canGoBack()) {
                        at.webView.goBack();
                    } else {
                        activity.showHomePage();
                    }
                    // The navigation buttons are refreshed after either branch, so their enabled
                    // state tracks the new history position.
                    activity.updateNavigationButtons();
                } else {
                    Tab at = (Tab) activity.tabManager.c;
                    if (at != null && at.webView != null && at.webView.canGoBack()) {
                        at.webView.goBack();
                        activity.updateNavigationButtons();
                    }
                }
                break;
            }

            // Blank the current tab and show the quick links homepage
            case ACTION_BLANK_TAB: {
                activity.drawerLayout.closeDrawers();
                Tab ct11 = (Tab) activity.tabManager.c;
                if (ct11 != null && ct11.webView != null) {
                    // Loading about:blank before resetting title and favicon leaves the tab
                    // holding no page behind the home page.
                    ct11.webView.loadUrl("about:blank");
                }
                // Reset tab state
                if (ct11 != null) {
                    ct11.title      = "";
                    ct11.favicon    = null;
                }
                activity.showHomePage();
                break;
            }

            // Navigate forward to next page
            case ACTION_FORWARD: {
                Tab at = (Tab) activity.tabManager.c;
                if (at != null && at.webView != null && at.webView.canGoForward()) {
                    at.webView.goForward();
                    activity.updateNavigationButtons();
                }
                break;
            }

            // Open a new blank tab and show the quick-links home page
            case ACTION_NEW_TAB: {
                // The Tab returned for about:blank is used only when non-null. currentUrl2 is
                // cleared before its tabId is passed to tabManager.o, and then the home page is
                // shown.
                Tab newTab = activity.tabManager.a("about:blank", false);
                if (newTab != null) {
                    activity.drawerLayout.closeDrawers();
                    activity.currentUrl2 = "";
                    activity.tabManager.o(newTab.tabId);
                    activity.showHomePage();
                }
                break;
            }

            // Dismiss the URL keyboard without navigating
            case ACTION_CANCEL_EDIT: {
                // Unlike action 13, this leaves any error view and the current page as they are
                // and only drops focus, results and keyboard.
                activity.urlEditText.clearFocus();
                activity.hideSearchResults();
                activity.hideKeyboard();
                break;
            }

            // Load the pending URL in the current tab
            case ACTION_LOAD_PENDING: {
                activity.urlEditText.clearFocus();
                activity.hideSearchResults();
                String pu = activity.pendingUrl;
                // A null or empty pendingUrl stops here, after focus and search results have
                // already been cleared.
                if (pu == null || pu.isEmpty()) break;
                Tab app = (Tab) activity.tabManager.c;
                if (app != null && app.webView != null) {
                    // screenshotTaken is set on the Tab before loadUrl, the same order used in the
                    // history-back case.
                    app.screenshotTaken = true;
                    app.webView.loadUrl(pu);
                }
                break;
            }

            // Go back in web history to the previous real URL
            case ACTION_HISTORY_BACK: {
                activity.urlEditText.clearFocus();
                activity.hideSearchResults();
                Tab bwvTab = (Tab) activity.tabManager.c;
                // With no usable webView there is no history to walk, so the home page is shown
                // directly.
                if (bwvTab == null || bwvTab.webView == null) {
                    activity.hideErrorView();
                    activity.showHomePage();
                    break;
                }
                WebBackForwardList bwvHist = bwvTab.webView.copyBackForwardList();
                int bwvIdx = bwvHist.getCurrentIndex();
                // Find previous non-junk URL (not about:blank, not data:, not current)
                int bwvTarget = -1;
                // Walks backwards from the entry before the current one and skips null,
                // about:blank and data: URLs. Example: entries [A, about:blank, data:x, current]
                // with current index 3 skip indices 2 and 1 and pick 0, so goBackOrForward gets 0
                // - 3 = -3.
                for (int bwvI = bwvIdx - 1; bwvI >= 0; bwvI--) {
                    String bwvItem = bwvHist.getItemAtIndex(bwvI).getUrl();
                    if (bwvItem == null || bwvItem.equals("about:blank")
                            || bwvItem.startsWith("data:")) continue;
                    bwvTarget = bwvI;
                    break;
                }
                // A target of -1 means every earlier entry was skipped, or the current entry was
                // already index 0.
                if (bwvTarget >= 0) {
                    bwvTab.screenshotTaken = true;
                    bwvTab.webView.goBackOrForward(bwvTarget - bwvIdx);
                } else {
                    // No non-junk history — fall back to the home page
                    activity.hideErrorView();
                    activity.showHomePage();
                }
                break;
            }

            // ✕ Cancel URL — stop editing and show the home page
            case ACTION_CANCEL_URL: {
                // Clears focus, search results and any error view together, so the home page is
                // shown with no leftover overlay.
                activity.urlEditText.clearFocus();
                activity.hideSearchResults();
                activity.hideErrorView();
                activity.showHomePage();
                break;
            }

            // Open or close the navigation drawer
            case ACTION_TOGGLE_DRAWER: {
                // Checks only the START-side drawer. When it is open, closeDrawers closes every
                // open drawer.
                boolean dropen = activity.drawerLayout.isDrawerOpen(GravityCompat.START);
                if (dropen) {
                    activity.drawerLayout.closeDrawers();
                } else {
                    activity.drawerLayout.openDrawer(GravityCompat.START);
                }
                break;
            }

            // Open a new blank tab without closing the drawer
            case ACTION_OPEN_BLANK_TAB: {
                // Same steps as action 9, except the drawer is left as it is.
                Tab dupTab = activity.tabManager.a("about:blank", false);
                if (dupTab != null) {
                    activity.currentUrl2 = "";
                    activity.tabManager.o(dupTab.tabId);
                    activity.showHomePage();
                }
                break;
            }

            // Go to the typed URL, or stop / reload the current page
            case ACTION_GO_OR_RELOAD: {
                // The typed text is navigated to only when animationsEnabled is true, the field
                // has focus and the trimmed text is non-empty. Otherwise the click falls through
                // to stop or reload.
                if (activity.animationsEnabled && activity.urlEditText.hasFocus()
                        && !activity.urlEditText.getText().toString().trim().isEmpty()) {
                    activity.navigateTo(activity.urlEditText.getText().toString().trim());
                    activity.hideKeyboard();
                    activity.urlEditText.clearFocus();
                    break;
                }
                Tab ref = (Tab) activity.tabManager.c;
                if (ref != null && ref.webView != null) {
                    // While hasPendingOpen is set the button stops loading; otherwise the page is
                    // reloaded through the activity's reloadWebView.
                    if (activity.hasPendingOpen) {
                        ref.webView.stopLoading();
                    } else {
                        activity.reloadWebView(ref.webView);
                    }
                }
                break;
            }

            // Start a download scan if the scanner is enabled
            case ACTION_DOWNLOAD_SCAN: {
                // When the scanner is off, a short toast is shown and no scan starts.
                if (!activity.downloadScannerEnabled) {
                    Toast.makeText(activity,
                        R.string.download_scanner_disabled,
                        Toast.LENGTH_SHORT).show();
                } else {
                    activity.startDownloadScan();
                }
                break;
            }

            case ACTION_MENU_TOGGLES: {
                // Toggles row
                activity.updateMenuToggles();
                break;
            }

            // Hides the overlay first, then, unlike action 17, starts the scan without checking
            // downloadScannerEnabled.
            case ACTION_OVERLAY_SCAN: {
                // Download Scanner row
                activity.hideOverlay();
                activity.startDownloadScan();
                break;
            }

            // Same as action 6, but updateNavButtons is also called after updateNavigationButtons
            // on each path that moves.
            case ACTION_BACK_UPDATE: {
                if (activity.editingUrl) {
                    activity.hideErrorView();
                    Tab at = (Tab) activity.tabManager.c;
                    if (at != null && at.webView != null && at.webView.canGoBack()) {
                        at.webView.goBack();
                    } else {
                        activity.showHomePage();
                    }
                    activity.updateNavigationButtons();
                    activity.updateNavButtons();
                } else {
                    Tab at = (Tab) activity.tabManager.c;
                    if (at != null && at.webView != null && at.webView.canGoBack()) {
                        at.webView.goBack();
                        activity.updateNavigationButtons();
                        activity.updateNavButtons();
                    }
                }
                break;
            }

            case ACTION_POPUP_MODE: {
                // Open Popup Blocker mode selector dialog
                try {
                    // Inflate choice view for this dialog
                    View dialogView = activity.getLayoutInflater()
                            .inflate(R.layout.dialog_popup_mode_selector, null);
                    // Any failure during inflation or wiring is caught below and only logged, so a
                    // bad layout never crashes the click.
                    if (dialogView == null) break;

                    RadioButton rbSmart    = (RadioButton) dialogView.findViewById(
                            R.id.rb_mode_smart);
                    RadioButton rbStrict   = (RadioButton) dialogView.findViewById(
                            R.id.rb_mode_strict);
                    RadioButton rbBlockJs  = (RadioButton) dialogView.findViewById(
                            R.id.rb_mode_block_js);
                    RadioButton rbBlockAll = (RadioButton) dialogView.findViewById(
                            R.id.rb_mode_block_all);

                    // Pre-select current mode
                    PopupBlocker pb = activity.adController;
                    // Falls back to mode 2 when there is no adController. Modes 1, 3 and 4 check
                    // smart, block-JS and block-all; any other value, including 2, checks strict.
                    // Example: handlingMode 4 checks rbBlockAll.
                    int mode = pb != null ? pb.handlingMode : 2;
                    if (mode == 1) {
                        if (rbSmart != null) rbSmart.setChecked(true);
                    } else if (mode == 3) {
                        if (rbBlockJs != null) rbBlockJs.setChecked(true);
                    } else if (mode == 4) {
                        if (rbBlockAll != null) rbBlockAll.setChecked(true);
                    } else {
                        if (rbStrict != null) rbStrict.setChecked(true);
                    }

                    // Build AlertDialog
                    androidx.appcompat.app.AlertDialog.Builder db = new androidx.appcompat.app.AlertDialog.Builder(activity,
                            activity.isDarkTheme() ? R.style.DialogBlack : R.style.DialogLight);
                    db.setView(dialogView);
                    // The dialog is created but not shown yet, so it can be passed to the OK
                    // listener before dialog.show runs.
                    androidx.appcompat.app.AlertDialog dialog = db.create();

                    // Wire row taps to radio selection
                    View rowSmart   = dialogView.findViewById(R.id.mode_smart_row);
                    View rowStrict  = dialogView.findViewById(R.id.mode_strict_row);
                    View rowBlockJs = dialogView.findViewById(R.id.mode_block_js_row);
                    View rowBlockAll = dialogView.findViewById(R.id.mode_block_all_row);
                    // Click listeners
                    if (rowSmart != null)
                        rowSmart.setOnClickListener(
                                new RadioCheckListener(rbSmart, 0));
                    // Each row and radio button is null-checked, so a layout without one of them
                    // still opens the dialog. Rows pass their own ids 0 to 3, which are not the
                    // mode numbers 1 to 4 read above.
                    if (rowStrict != null)
                        rowStrict.setOnClickListener(
                                new RadioCheckListener(rbStrict, 1));
                    if (rowBlockJs != null)
                        rowBlockJs.setOnClickListener(
                                new RadioCheckListener(rbBlockJs, 2));
                    if (rowBlockAll != null)
                        rowBlockAll.setOnClickListener(
                                new RadioCheckListener(rbBlockAll, 3));

                    // OK button → read selection and persist
                    View btnOk = dialogView.findViewById(R.id.btn_popup_mode_ok);
                    // The OK listener gets three of the four radio buttons plus the dialog itself.
                    if (btnOk != null)
                        btnOk.setOnClickListener(
                                new PopupDialogClickListener(activity, rbSmart, rbBlockJs, rbBlockAll, dialog));

                    // Dialog shown
                    dialog.show();
                } catch (Exception ex) {
                    // The exception is logged under the BrowserActivity tag and nothing is shown
                    // to the user.
                    Log.e("BrowserActivity", "Error showing popup mode selector", ex);
                }
                break;
            }

            case ACTION_DESKTOP_MODE: {
                // Desktop mode toggle
                activity.desktopMode = !activity.desktopMode;
                // The flipped flag is saved before any tab is touched, so it is kept even when no
                // webView exists.
                activity.saveSettings();
                // Apply to current WebView
                Tab dt = (Tab) activity.tabManager.c;
                if (dt != null && dt.webView != null) {
                    WebSettings ws = dt.webView.getSettings();
                    // Desktop mode sets a fixed desktop user agent and turns on wide viewport and
                    // overview mode on the current tab's settings only.
                    if (activity.desktopMode) {
                        ws.setUserAgentString(
                            "Mozilla/5.0 (Windows NT 10.0; Win64; x64) "
                            + "AppleWebKit/537.36 (KHTML, like Gecko) Chrome/131.0.0.0 Safari/537.36");
                        ws.setUseWideViewPort(true);
                        ws.setLoadWithOverviewMode(true);
                    } else {
                        // Restore the default mobile UA without the WebView markers
                        try {
                            // Passing null makes WebSettings return to its default user agent,
                            // which is read back and edited. Example: a default string containing
                            // "(Linux; Android; wv) ... Version/4.0 Chrome" becomes "(Linux;
                            // Android) ... Chrome".
                            ws.setUserAgentString(null); // resets to the default
                            String hostUA = ws.getUserAgentString();
                            if (hostUA != null) {
                                hostUA = hostUA.replace("Version/4.0 ", "");
                                hostUA = hostUA.replace("; wv)", ")");
                            }
                            // If the edit throws, the catch below sets the plain default agent
                            // again.
                            ws.setUserAgentString(hostUA);
                        } catch (Exception ex) {
                            ws.setUserAgentString(null);
                        }
                    }
                    // The reload lets the page be requested again with the new user agent. The
                    // toast appears only when a webView was present.
                    dt.webView.reload();
                    Toast.makeText(activity,
                        activity.desktopMode ? "Desktop mode enabled" : "Mobile mode enabled",
                        Toast.LENGTH_SHORT).show();
                }
                // The switch is synced even when no tab exists, so it always shows the flipped
                // flag.
                if (activity.desktopModeSwitch != null)
                    activity.desktopModeSwitch.setChecked(activity.desktopMode);
                break;
            }

            case ACTION_JAVASCRIPT: {
                // JavaScript toggle
                activity.javascriptEnabled = !activity.javascriptEnabled;
                // The new value goes to the switch and is saved before it is applied to the
                // WebViews.
                boolean jsOn = activity.javascriptEnabled;
                if (activity.javaScriptSwitch != null)
                    activity.javaScriptSwitch.setChecked(jsOn);
                activity.saveSettings();
                java.util.ArrayList<Tab> tabs = activity.tabManager.i();
                int ts = tabs.size();
                int ti = 0;
                // Applies the setting to the webView of each Tab in the list from tabManager.i(),
                // skipping Tabs whose webView is null.
                while (ti < ts) {
                    Tab t = tabs.get(ti);
                    if (t.webView != null)
                        t.webView.getSettings().setJavaScriptEnabled(jsOn);
                    ti++;
                }
                Toast.makeText(activity,
                    jsOn ? "JavaScript enabled" : "JavaScript disabled",
                    Toast.LENGTH_SHORT).show();
                // Reload the current tab so the new setting takes effect
                Tab jsCurrent = (Tab) activity.tabManager.c;
                // Only the Tab in tabManager.c is reloaded; other Tabs pick up the setting on
                // their next load.
                if (jsCurrent != null && jsCurrent.webView != null)
                    jsCurrent.webView.reload();
                break;
            }

            case ACTION_DOWNLOAD_SCANNER: {
                // Download Scanner toggle
                activity.downloadScannerEnabled = !activity.downloadScannerEnabled;
                boolean dsOn = activity.downloadScannerEnabled;
                if (activity.downloadScannerSwitch != null)
                    activity.downloadScannerSwitch.setChecked(dsOn);
                // Saved right after the flag and switch change, before the view and badge updates.
                activity.saveSettings();
                // Dim the view when Download Scanner is OFF — still visible but faded
                if (activity.adContainer != null) {
                    // When the scanner is off, adContainer stays visible but is drawn at 0.4
                    // alpha; turning it on restores full opacity.
                    activity.adContainer.setAlpha(dsOn ? 1.0f : 0.4f);
                }
                Toast.makeText(activity,
                    dsOn ? "Download Scanner enabled" : "Download Scanner disabled",
                    Toast.LENGTH_SHORT).show();
                // Turning on calls refreshThumbnails; turning off sets the badge count to 0.
                if (dsOn) {
                    activity.refreshThumbnails();
                } else {
                    activity.updateBadge(0);
                }
                break;
            }

            case ACTION_BOOKMARKS: {
                // Close the drawer and open the bookmarks screen
                if (activity.drawerLayout != null && activity.bannerContainer != null) {
                    activity.drawerLayout.closeDrawer(activity.bannerContainer);
                }
                // The activity is started for a result under request code 1002, so the chosen
                // bookmark comes back through the browser's result handling rather than this
                // listener.
                activity.startActivityForResult(new Intent(activity, BookmarksActivity.class), 1002);
                break;
            }

            case ACTION_SHARE: {
                // Share the current page's URL and title
                activity.drawerLayout.closeDrawer(activity.bannerContainer);
                // With no Tab in tabManager.c the drawer still closes but no chooser appears. The
                // URL goes in EXTRA_TEXT and the title in EXTRA_SUBJECT.
                Tab st = (Tab) activity.tabManager.c;
                if (st != null) {
                    Intent share = new Intent(Intent.ACTION_SEND);
                    share.setType("text/plain");
                    share.putExtra(Intent.EXTRA_TEXT, st.url);
                    share.putExtra(Intent.EXTRA_SUBJECT, st.title);
                    activity.startActivity(Intent.createChooser(share,
                            activity.getString(R.string.browser_menu_share)));
                }
                break;
            }

            case ACTION_FIND_IN_PAGE: {
                // Show the find-in-page bar, wiring it up on first use
                activity.drawerLayout.closeDrawer(activity.bannerContainer);
                // The find bar views and listeners are looked up and attached only while findBar
                // is null, so later clicks reuse them and never add a second text watcher.
                if (activity.findBar == null) {
                    activity.findBar = (LinearLayout) activity.findViewById(R.id.find_in_page_bar);
                    activity.findInput = (EditText) activity.findViewById(R.id.et_find_query);
                    activity.emptyText = (TextView) activity.findViewById(R.id.tv_find_count);
                    // Codes 27, 28 and 29 go to BrowserMenuListener, not this class. Its
                    // numbering is separate from the ids here.
                    activity.findViewById(R.id.btn_find_prev)
                            .setOnClickListener(new BrowserMenuListener(activity, 28));
                    activity.findViewById(R.id.btn_find_next)
                            .setOnClickListener(new BrowserMenuListener(activity, 27));
                    activity.findViewById(R.id.btn_find_close)
                            .setOnClickListener(new BrowserMenuListener(activity, 29));
                    activity.findInput.addTextChangedListener(new SearchTextWatcher(activity, 1));
                    activity.findInput.setOnEditorActionListener(
                            new EditorActionListener(activity, 0));
                }
                // Shows the bar and focuses its input on every click, whether or not it was just
                // built.
                activity.findBar.setVisibility(View.VISIBLE);
                activity.findInput.requestFocus();
                InputMethodManager imm = (InputMethodManager)
                        activity.getSystemService(android.content.Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    // The keyboard is requested explicitly because a requestFocus call alone may
                    // not bring it up.
                    imm.showSoftInput(activity.findInput, InputMethodManager.SHOW_IMPLICIT);
                }
                // Each opening resets the match index and count to 0 and shows "0/0", so earlier
                // search results never carry over.
                activity.findActiveIndex = 0;
                activity.findMatchCount = 0;
                activity.emptyText.setText("0/0");
                break;
            }

            case ACTION_READER_MODE: {
                // Reader mode toggle
                activity.readerModeEnabled = !activity.readerModeEnabled;
                // The new value is shown on the switch at once, even if the page check below turns
                // it back off.
                boolean rmOn = activity.readerModeEnabled;
                if (activity.readerModeSwitch != null)
                    activity.readerModeSwitch.setChecked(rmOn);
                Tab rt = (Tab) activity.tabManager.c;
                // Reader mode applies only to a Tab with a webView and a URL that is non-empty and
                // not about:blank.
                if (rt != null && rt.webView != null && rt.url != null && !rt.url.isEmpty()
                        && !rt.url.equals("about:blank")) {
                    if (activity.readerModeEnabled) {
                        // The script takes the first of article, role=main, .content, #content or
                        // body, takes the first h1 text or else the document title, and replaces
                        // the body with a single centred column of that title and content.
                        rt.webView.evaluateJavascript("javascript:(function() { var article = document.querySelector('article') || document.querySelector('[role=\"main\"]') || document.querySelector('.content') || document.querySelector('#content') || document.body; var title = document.querySelector('h1') ? document.querySelector('h1').innerText : document.title; var content = article.innerHTML; document.body.innerHTML = '<div style=\"max-width:800px;margin:0 auto;padding:20px;font-family:Georgia,serif;font-size:18px;line-height:1.6;background:#fafafa;color:#333;\">' + '<h1 style=\"font-size:28px;margin-bottom:20px;\">' + title + '</h1>' + '<div>' + content + '</div></div>'; document.body.style.margin = '0'; document.body.style.padding = '0'; })()",
                                null);
                        Toast.makeText(activity, R.string.reader_mode_enabled, Toast.LENGTH_SHORT).show();
                    } else {
                        // Turning off reloads the page, because the script replaced the original
                        // body and reloading is what brings it back.
                        rt.webView.reload();
                        Toast.makeText(activity, R.string.reader_mode_disabled, Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(activity, R.string.reader_mode_not_available, Toast.LENGTH_SHORT).show();
                    // On an unsupported page the flag and switch are forced back to false, so the
                    // saved setting is never on for it.
                    activity.readerModeEnabled = false;
                    if (activity.readerModeSwitch != null)
                        activity.readerModeSwitch.setChecked(false);
                }
                // Saved on every path, including the forced-off case.
                activity.saveSettings();
                break;
            }

            default: {
                // Read the current page aloud
                activity.drawerLayout.closeDrawer(activity.bannerContainer);
                // When activity.isBusy is false, the not-available toast is shown and nothing is
                // read.
                if (!activity.isBusy) {
                    Toast.makeText(activity, R.string.tts_not_available, Toast.LENGTH_SHORT).show();
                    break;
                }
                Tab t = (Tab) activity.tabManager.c;
                // Blank, about:blank and webView-less Tabs show the no-content toast instead of
                // running the script.
                if (t == null || t.webView == null || t.url == null || t.url.isEmpty() || t.url.equals("about:blank")) {
                    Toast.makeText(activity, R.string.tts_no_content, Toast.LENGTH_SHORT).show();
                    break;
                }
                // Gather all visible block-level text into a JSON array
                String js = "(function() {"
                    + "  function isVisible(el) {"
                    + "    if (!el) return false;"
                    + "    var style = window.getComputedStyle(el);"
                    + "    if (style.display === 'none' || style.visibility === 'hidden' || style.opacity === '0') return false;"
                    + "    var rect = el.getBoundingClientRect();"
                    + "    return rect.width > 0 && rect.height > 0;"
                    + "  }"
                    + "  var container = document.querySelector('article') || document.querySelector('main') ||"
                    + "                   document.querySelector('[role=\"main\"]') || document.querySelector('.content') || document.body;"
                    + "  var elements = container.querySelectorAll('p, h1, h2, h3, h4, h5, h6, li, blockquote, figcaption, td, th');"
                    + "  var seenTexts = new Set();"
                    + "  var texts = [];"
                    + "  var ttsIdx = 0;"
                    + "  elements.forEach(function(el) {"
                    + "    if (!isVisible(el)) return;"
                    + "    if (el.querySelector('p, h1, h2, h3, h4, h5, h6, li, blockquote')) return;"
                    + "    var txt = (el.innerText || el.textContent || '').trim().replace(/\\s+/g, ' ');"
                    + "    if (txt.length > 2 && !seenTexts.has(txt)) {"
                    + "      seenTexts.add(txt);"
                    + "      el.setAttribute('data-tts-idx', ttsIdx);"
                    + "      texts.push(txt);"
                    + "      ttsIdx++;"
                    + "    }"
                    + "  });"
                    + "  return JSON.stringify(texts);"
                    + "})()";
                // The script collects visible leaf blocks only: an element holding a nested block
                // is skipped. Texts of 2 characters or fewer and repeats are also skipped, and
                // each kept element gets a data-tts-idx equal to its position in the returned JSON
                // array. Example: for <li><p>Hello world</p></li> only the p is kept, at index 0.
                // The result goes to ScriptResultCallback along with the Tab and id 0.
                t.webView.evaluateJavascript(js, new ScriptResultCallback(activity, t, 0));
                break;
            }
        }
    }
}

package com.obdefen.manager.browser;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SwitchCompat;
import androidx.cardview.widget.CardView;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import com.obdefen.manager.R;
import com.obdefen.manager.setting.SettingsPref;

import app.adblock.AdBlocker;
import base.BaseActivity;
import app.browser.MultiTypeHolder;
import dialog.BottomSheetDialogBase;
import drawer.ActionClickListener;
import enums.EnumOrdinals;
import app.action2.TaskRunnable;
import app.util.DownloadUtils;
import app.browser.ui.BrowserUiTask;
import webui.DialogUrlClickListener;
import app.browser.ui.DownloadInfo;
import app.browser.ui.FindResultListener;
import webui.PageController;
import app.browser.ui.PopupBlocker;
import app.browser.ui.PopupDialogClickListener;
import app.browser.ui.ResultListAdapter;
import app.browser.ui.Tab;
import app.browser.ui.VideoUrlValidator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

public class BrowserActivity extends BaseActivity {

    // ═══════════════════════════════════════════════════════════
    // VIEW COMPONENTS
    // ═══════════════════════════════════════════════════════════
    public FrameLayout bannerContainer;
    public SwitchCompat adBlockerSwitch;
    public SwitchCompat popupBlockerSwitch;
    public SwitchCompat desktopModeSwitch;
    public TextView statusText;
    public SwitchCompat javaScriptSwitch;
    public TextView badgeText;
    public View customView;
    public SwitchCompat downloadScannerSwitch;
    public ProgressBar progressBar;
    public WebChromeClient.CustomViewCallback customViewCallback;
    public SwitchCompat animatedImagesSwitch;
    /**
     * System UI flags saved on entering fullscreen and restored by exitFullscreen.
     */
    public int systemUiVisibility;
    public SwitchCompat fullscreenSwitch;
    public CardView bannerCard;
    public SwitchCompat darkModeSwitch;
    public SwitchCompat dataSaverSwitch;
    public ResultListAdapter historyAdapter;
    public TextView historyRetentionText;
    public TextView lazyLoadingText;
    public androidx.work.r_2 tabManager;
    public DrawerLayout drawerLayout;
    public SwipeRefreshLayout swipeRefresh;
    public FrameLayout contentFrame;
    public View homeView;
    public View errorView;
    public FrameLayout webContainer;
    public EditText urlEditText;
    public PopupBlocker adController;
    public PageController pageController;
    public TextView pageTitleText;
    public LinearLayout findBar;
    public RecyclerView resultsList;
    public TextView emptyText;

    // ═══════════════════════════════════════════════════════════
    // STATE
    // ═══════════════════════════════════════════════════════════
    public boolean desktopMode = false;
    public boolean javascriptEnabled = true;
    public boolean interceptDownloads = true;
    public boolean animatedImagesEnabled = true;
    public boolean allowNotifications = true;
    public boolean darkModeEnabled = false;
    public int findMatchCount = 0;
    public int findActiveIndex = 0;

    /**
     * Bound to the looper of the thread that constructs the activity.
     */
    public final Handler mainHandler = new Handler();
    public final AtomicBoolean activityFlag = new AtomicBoolean(false);

    public final HashMap tabExtras = new HashMap<>();

    // ═══════════════════════════════════════════════════════════
    // THREAD SAFETY
    // ═══════════════════════════════════════════════════════════
    public final Object lock2 = new Object();

    // ═══════════════════════════════════════════════════════════
    // URL STATE
    // ═══════════════════════════════════════════════════════════
    public boolean animationsEnabled = true;
    public boolean editingUrl = false;
    public String pendingUrl = null;
    public boolean hasPendingOpen = false;
    /**
     * Last URL seen for the active tab. A different URL resets the detected entry lists.
     */
    public String currentUrl2 = "";
    public String backupUrl = "";

    // TV remote support
    public boolean isTvDevice = false;

    public volatile boolean freezeEnabled = false;

    // ═══════════════════════════════════════════════════════════
    // HISTORY STORE
    // ═══════════════════════════════════════════════════════════
    public volatile List history = new ArrayList<>();
    /**
     * Synchronized wrappers lock single calls only. Iterating them still needs a synchronized
     * block on the list.
     */
    public final List loadedEntries = Collections.synchronizedList(new ArrayList<>());
    public final Set blockedUrls = Collections.synchronizedSet(new HashSet<>());
    public volatile boolean entriesDirty = false;
    public final ArrayList activeLoadList = new ArrayList<>();

    @Override
    public final void attachBaseContext(android.content.Context base) {
        // The chosen locale is also made the JVM default, so it affects default-locale string and
        // number formatting process-wide, not only resources.
        String lang = DownloadUtils.getSelectedLanguage(base);
        java.util.Locale locale = new java.util.Locale(lang);
        java.util.Locale.setDefault(locale);

        android.content.res.Configuration config =
            new android.content.res.Configuration(base.getResources().getConfiguration());

        int buildRes = android.os.Build.VERSION.SDK_INT;
        config.setLocale(locale);

        // From API 24 a new configured context replaces base. Older versions mutate the existing
        // Resources in place. Either way this must happen before super.attachBaseContext so the
        // activity resolves strings in the chosen language.
        if (buildRes >= 24) {
            base = base.createConfigurationContext(config);
        } else {
            base.getResources().updateConfiguration(config,
                base.getResources().getDisplayMetrics());
        }

        super.attachBaseContext(base);
    }

    // ═══════════════════════════════════════════════════════════
    // POPUP URL HANDLER
    // ═══════════════════════════════════════════════════════════

    /**
     * Handle a popup/redirect URL based on the current popup policy, showing
     * a dialog to the user if the policy asks for one.
     *
     * @param tabId     the current tab's ID
     * @param targetUrl the URL the popup/redirect wants to navigate to
     * @return true if the URL was handled, opened or a dialog was shown; false if blocked
     */
    public final boolean handlePopupUrl(String tabId, String targetUrl, boolean hasGesture, boolean isMainFrame) {
        // While freezeEnabled is set, every popup is refused before external-app handling or any
        // policy check runs.
        try {
            if (freezeEnabled) return false;
        } catch (Exception e) {
        }
        // Check if URL should be handled by external apps (Google Play, apk links, etc.)
        if (handleExternalUrl(targetUrl)) return true;

        PopupBlocker popBlocker = adController;
        boolean blockerOn = popBlocker != null && popBlocker.enabled;

        // Without a gesture, store links and non-web schemes are blocked silently
        if (blockerOn && !hasGesture && targetUrl != null) {
            String urlLower = targetUrl.toLowerCase();
            if (urlLower.startsWith("intent://") ||
                    urlLower.startsWith("market://") ||
                    urlLower.startsWith("play.google.com") ||
                    urlLower.contains("://play.google.com") ||
                    urlLower.contains("/store/apps/") ||
                    !urlLower.startsWith("http://") &&
                    !urlLower.startsWith("https://") &&
                    !urlLower.startsWith("javascript:") &&
                    !urlLower.startsWith("about:")) {
                return false;
            }
        }

        // With no blocker, or a blocker that is switched off, every URL opens in a new tab, with
        // or without a gesture.
        if (!blockerOn) {
            // Popup blocker disabled — always allow
            openUrlInTab(targetUrl, tabId, false);
            return true;
        }
        Tab tab = tabManager.j(tabId);
        // tab may be null, so the source URL falls back to "" and is never null.
        String sourceUrl = tab != null ? tab.url : "";

        // 1 = allow, 2 = block, 3 = ask the user
        PopupBlocker controller = adController;
        int decision;
        // Each check sets decision and breaks out, so order decides the result. The blocklist is
        // tested before the allowlist, so a domain in both sets is blocked. Both lists are tested
        // before the same-site rule and the policy.
        decide:
        {
            if (!controller.enabled) {
                decision = 1;
                break decide;
            }
            if (targetUrl == null || targetUrl.isEmpty()) {
                decision = 2;
                break decide;
            }
            String sourceDomain = PopupBlocker.extractDomain(sourceUrl);
            String targetDomain = PopupBlocker.extractDomain(targetUrl);
            Set blockedDomains = controller.blockedDomains;
            String blockedKey;
            if (blockedDomains != null && !blockedDomains.isEmpty()
                    && (blockedKey = PopupBlocker.extractDomain(targetDomain)) != null && !blockedKey.isEmpty()
                    && controller.blockedDomains.contains(blockedKey)) {
                decision = 2;
                break decide;
            }
            Set allowedDomains = controller.allowedDomains;
            String allowedKey;
            if (allowedDomains != null && !allowedDomains.isEmpty()
                    && (allowedKey = PopupBlocker.extractDomain(targetDomain)) != null && !allowedKey.isEmpty()
                    && controller.allowedDomains.contains(allowedKey)) {
                decision = 1;
                break decide;
            }
            if (sourceDomain != null && targetDomain != null && !sourceDomain.isEmpty() && !targetDomain.isEmpty()) {
                if (sourceDomain.equals(targetDomain)) {
                    decision = 1;
                    break decide;
                }
                // Compare the first labels of both domains
                String sourceLabel;
                if (sourceDomain.isEmpty()) {
                    sourceLabel = "";
                } else {
                    int dot = sourceDomain.indexOf('.');
                    // The first label is the text before the first dot, e.g. "news.example.com"
                    // gives "news". Because dot must be above 0, a domain with no dot or a leading
                    // dot keeps the whole string.
                    sourceLabel = dot > 0 ? sourceDomain.substring(0, dot) : sourceDomain;
                }
                String targetLabel = "";
                if (!targetDomain.isEmpty()) {
                    int dot = targetDomain.indexOf('.');
                    targetLabel = dot > 0 ? targetDomain.substring(0, dot) : targetDomain;
                }
                // && binds tighter than ||, so equal first labels always allow. Containment allows
                // only when the shorter label has at least 4 characters: "video" vs "videocdn"
                // (min 5) is allowed, "ab" vs "abc" (min 2) falls through to the policy.
                if (sourceLabel.equals(targetLabel)
                        || (sourceLabel.contains(targetLabel) || targetLabel.contains(sourceLabel))
                        && Math.min(sourceLabel.length(), targetLabel.length()) >= 4) {
                    decision = 1;
                    break decide;
                }
            }
            // Policy 1 allows main-frame popups and asks for the rest. Policy 2 always asks.
            // Policy 3 blocks non-main-frame popups and asks for main-frame ones. Policy 4 always
            // blocks. Any other value asks.
            int policy = controller.policy;
            decision = 3;
            if (policy == 1) {
                if (isMainFrame) decision = 1;
            } else if (policy != 2 && (policy != 3 ? policy == 4 : !isMainFrame)) {
                decision = 2;
            }
        }

        // Action 0 opens the URL in a new tab and 1 shows the blocked toast, both returning at
        // once. 2 shows the dialog. Any other value returns false with nothing shown.
        int action = EnumOrdinals.ordinal(decision);
        if (action == 0) {
            openUrlInTab(targetUrl, tabId, false);
            return true;
        }
        if (action == 1) {
            Toast.makeText(this, R.string.popup_blocked_toast, Toast.LENGTH_SHORT).show();
            return false;
        }
        if (action == 2) {
            // Show bottom sheet popup dialog; theme mode 2 follows the system, 1 is dark
            int themeMode = SettingsPref.themeMode;
            int effectiveMode;
            if (themeMode == 2) {
                int nightMode = getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
                effectiveMode = nightMode == Configuration.UI_MODE_NIGHT_YES ? 1 : 0;
            } else {
                effectiveMode = themeMode;
            }
            int dialogTheme = effectiveMode == 1 ? R.style.BottomSheetDialogThemeDark : R.style.BottomSheetDialogThemeLight;
            final BottomSheetDialogBase dialog = new BottomSheetDialogBase(this, dialogTheme);
            final View dialogView = getLayoutInflater().inflate(R.layout.dialog_popup_warning, null);
            dialog.setContentView(dialogView);

            // Set popup type label
            TextView tvPopupType = (TextView) dialogView.findViewById(R.id.tv_popup_type);
            if (tvPopupType != null) {
                tvPopupType.setText(isMainFrame ? R.string.popup_type_link : R.string.popup_type_js);
            }

            // Set source domain
            TextView tvSourceDomain = (TextView) dialogView.findViewById(R.id.tv_source_domain);
            tvSourceDomain.setText(PopupBlocker.extractDomain(sourceUrl));

            TextView tvTargetUrl = (TextView) dialogView.findViewById(R.id.tv_target_url);
            tvTargetUrl.setText(targetUrl);

            final CheckBox cbOpenBackground = (CheckBox) dialogView.findViewById(R.id.cb_open_background);

            // The two PopupDialogClickListener calls differ only in argument order (URL and
            // checkbox swapped), which picks a different constructor. Keep each order as written.
            dialogView.findViewById(R.id.btn_always_allow).setOnClickListener(new PopupDialogClickListener(
                this, dialog, targetUrl, cbOpenBackground, tabId));

            dialogView.findViewById(R.id.btn_allow).setOnClickListener(new PopupDialogClickListener(
                this, dialog, cbOpenBackground, targetUrl, tabId));

            dialogView.findViewById(R.id.btn_block).setOnClickListener(new ActionClickListener(
                3, this, dialog));

            dialogView.findViewById(R.id.btn_never).setOnClickListener(new DialogUrlClickListener(
                this, dialog, targetUrl, 1));

            dialog.show();
            // Returns true while the dialog is still open, so the popup counts as handled before
            // the user picks a button.
            return true;
        }
        return false;
    }

    // ═══════════════════════════════════════════════════════════
    // FULLSCREEN
    // ═══════════════════════════════════════════════════════════

    public final void exitFullscreen() {
        if (customView == null) return;
        // Undoes fullscreen in order: window flags, custom view, toolbar, content view, saved
        // system UI flags and orientation lock. WebView is told the view is hidden only after it
        // has left the decor view.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        ((FrameLayout) getWindow().getDecorView()).removeView(customView);
        View root = findViewById(R.id.toolbar);
        if (root != null) root.setVisibility(View.VISIBLE);

        // Only one of the swipe container or the home view is restored, chosen by
        // animationsEnabled.
        if (swipeRefresh != null && !animationsEnabled) {
            swipeRefresh.setVisibility(View.VISIBLE);
        }
        if (homeView != null && animationsEnabled) {
            homeView.setVisibility(View.VISIBLE);
        }
        getWindow().getDecorView().setSystemUiVisibility(systemUiVisibility);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        if (customViewCallback != null) {
            customViewCallback.onCustomViewHidden();
        }
        // Clearing both fields last makes a second call return early at the null check.
        customView = null;
        customViewCallback = null;
    }

    public final void onPageUrlChanged(String tabId, String url) {
        if (editingUrl) hideErrorView();
        Tab entry = tabManager.j(tabId);
        if (entry == null) return;
        entry.url = url;
        Tab active = (Tab) tabManager.c;
        if (active == null || !active.tabId.equals(tabId)) return;

        // Only a real change of the active tab's URL resets the detected entries. javascript: and
        // about: URLs keep them, so in-page script navigation does not wipe the list.
        if (!url.equals(currentUrl2) && !url.startsWith("javascript:") && !url.startsWith("about:")) {
            // activeLoadList is a plain ArrayList guarded by its own monitor, matching the lock
            // taken in queueEntryLoad.
            synchronized (activeLoadList) {
                activeLoadList.clear();
            }
            history.clear();
            loadedEntries.clear();
            blockedUrls.clear();
            entriesDirty = false;
            updateBadge(0);
        }
        currentUrl2 = url;
        // The URL bar is left alone while it has focus so typing is not overwritten. A tab with a
        // title keeps showing the title.
        if (urlEditText != null && !urlEditText.hasFocus()) {
            // Keep showing the title if the tab has one
            if (entry.title == null || entry.title.isEmpty()) {
                setUrlText(url);
            }
        }
        hasPendingOpen = true;
        updateReloadIcon();
        updateNavigationButtons();
    }

    // ═══════════════════════════════════════════════════════════
    // KEY DISPATCH
    // ═══════════════════════════════════════════════════════════

    @Override
    public final boolean dispatchKeyEvent(android.view.KeyEvent event) {
        if (!isTvDevice) return super.dispatchKeyEvent(event);

        // Only key-down events are handled here. Key-up events always take the default path.
        if (event.getAction() != android.view.KeyEvent.ACTION_DOWN) {
            return super.dispatchKeyEvent(event);
        }

        try {
            int keyCode = event.getKeyCode();

            // Back is consumed by the innermost open layer only, in this order: fullscreen video,
            // drawer, focused URL bar, find bar, then the activity. Other keys fall through to the
            // default dispatch while a layer is open.
            if (this.customView != null) {
                if (keyCode == android.view.KeyEvent.KEYCODE_BACK) {
                    exitFullscreen();
                    return true;
                }
                return super.dispatchKeyEvent(event);
            }

            boolean drawerOpen;
            // Any failure while probing the drawers counts as closed, so the key goes on to the
            // later checks.
            try {
                DrawerLayout drawer = drawerLayout;
                if (drawer == null) {
                    drawerOpen = false;
                } else {
                    View startDrawer = drawer.d(GravityCompat.START);
                    if (startDrawer != null && DrawerLayout.l(startDrawer)) {
                        drawerOpen = true;
                    } else {
                        View endDrawer = drawerLayout.d(GravityCompat.END);
                        drawerOpen = endDrawer != null && DrawerLayout.l(endDrawer);
                    }
                }
            } catch (Exception e) {
                drawerOpen = false;
            }
            if (drawerOpen) {
                if (keyCode != android.view.KeyEvent.KEYCODE_BACK) {
                    return super.dispatchKeyEvent(event);
                }
                drawerLayout.c(false);
                return true;
            }

            if (urlEditText != null && urlEditText.hasFocus()) {
                if (keyCode == android.view.KeyEvent.KEYCODE_BACK) {
                    urlEditText.clearFocus();
                    hideKeyboard();
                    cancelPendingLoads();
                    return true;
                }
                return super.dispatchKeyEvent(event);
            }

            if (findBar != null && findBar.getVisibility() == View.VISIBLE) {
                if (keyCode == android.view.KeyEvent.KEYCODE_BACK) {
                    closeFindBar();
                    return true;
                }
                return super.dispatchKeyEvent(event);
            }

            if (keyCode == android.view.KeyEvent.KEYCODE_BACK) {
                onBackPressed();
                return true;
            }

            if (keyCode == android.view.KeyEvent.KEYCODE_MENU) {
                updateMenuToggles();
                return true;
            }

            return super.dispatchKeyEvent(event);
        } catch (Exception e) {
            androidx.media3.extractor.text.webvtt.a_2.q(e, new StringBuilder("Error handling TV remote key: "), "BrowserActivity");
            return super.dispatchKeyEvent(event);
        }
    }

    // ═══════════════════════════════════════════════════════════
    // TAB UI — apply tab state
    // ═══════════════════════════════════════════════════════════

    public final void applyTabState(Tab tab) {
        if (urlEditText != null && urlEditText.hasFocus()) {
            urlEditText.clearFocus();
            hideKeyboard();
        }
        // A tab flagged as loading shows the error view built from its progress and pendingTitle
        // instead of its page. An empty pendingTitle leaves the URL bar text unchanged.
        if (tab != null && tab.loading) {
            editingUrl = true;
            pendingUrl = tab.pendingTitle;
            if (swipeRefresh != null) swipeRefresh.setVisibility(View.GONE);
            homeView.setVisibility(View.GONE);
            errorView.setVisibility(View.VISIBLE);
            showError(tab.progress, tab.pendingTitle);
            if (tab.pendingTitle != null && !tab.pendingTitle.isEmpty()) {
                setUrlText(tab.pendingTitle);
                currentUrl2 = tab.pendingTitle;
            }
        } else {
            if (editingUrl) {
                editingUrl = false;
                pendingUrl = null;
                errorView.setVisibility(View.GONE);
            }
            if (tab != null) {
                showTab(tab);
                if (tab.title != null && !tab.title.isEmpty()) {
                    // The title goes straight into the bar, while currentUrl2 still tracks the
                    // URL, so onPageUrlChanged keeps comparing URLs.
                    urlEditText.setText(tab.title);
                } else {
                    setUrlText(tab.url != null ? tab.url : "");
                }
                currentUrl2 = tab.url != null ? tab.url : "";
            }
        }
        updateTabUi();
        updateNavigationButtons();
        // Dark mode is re-applied 100 ms later on the main looper rather than inline.
        if (darkModeEnabled && tab != null && tab.webView != null) {
            new Handler(Looper.getMainLooper()).postDelayed(new BrowserUiTask(this, 8), 100L);
        }
        updateBadge(0);
        refreshThumbnails();
    }

    // ═══════════════════════════════════════════════════════════
    // ENTRY QUEUE
    // ═══════════════════════════════════════════════════════════

    public final void queueEntryLoad(DownloadInfo entry) {
        if (!interceptDownloads) return;
        // Entries whose URL is already in activeLoadList are dropped. Each listed entry must have
        // a non-null url.
        synchronized (activeLoadList) {
            for (Object item : activeLoadList) {
                if (((DownloadInfo) item).url.equals(entry.url)) return;
            }
        }
        // Validation runs on a new thread per entry, off the UI thread.
        new Thread(new VideoUrlValidator(this, entry, 1)).start();
    }

    // ═══════════════════════════════════════════════════════════
    // MENU TOGGLE UI
    // ═══════════════════════════════════════════════════════════

    public final void updateMenuToggles() {
        if (adBlockerSwitch != null) {
            adBlockerSwitch.setChecked(AdBlocker.isBlockingEnabled(this));
        }
        // Ad blocker this site toggle
        try {
            View adBlockSiteRow = findViewById(R.id.menu_ad_blocker_site);
            if (adBlockSiteRow != null) {
                // The per-site row is shown only while blocking is enabled. Its failures are
                // logged so the rest of the menu still updates.
                boolean visible = AdBlocker.isBlockingEnabled(this);
                adBlockSiteRow.setVisibility(visible ? View.VISIBLE : View.GONE);
                if (visible) {
                    updateAdBlockToggle(
                        (TextView) findViewById(R.id.tv_ad_blocker_site_label),
                        (CheckBox) findViewById(R.id.cb_ad_blocker_site));
                }
            }
        } catch (Exception e) {
            Log.e("BrowserActivity", "Error updating ad blocker site UI", e);
        }
        if (popupBlockerSwitch != null) {
            // adController is dereferenced without a null check here, so it must be set before the
            // menu is shown.
            popupBlockerSwitch.setChecked(adController.enabled);
        }
        if (desktopModeSwitch != null) {
            desktopModeSwitch.setChecked(desktopMode);
        }
        if (javaScriptSwitch != null) {
            javaScriptSwitch.setChecked(javascriptEnabled);
        }
        if (downloadScannerSwitch != null) {
            downloadScannerSwitch.setChecked(interceptDownloads);
        }
        if (animatedImagesSwitch != null) animatedImagesSwitch.setChecked(animatedImagesEnabled);
        updateNavButtons();

        // Update bookmark icon
        ImageView btnBookmark = (ImageView) findViewById(R.id.btn_menu_bookmark);
        if (btnBookmark != null) {
            Tab activeBookmark = (Tab) tabManager.c;
            // An empty URL or about:blank always shows the empty bookmark icon without a lookup.
            if (activeBookmark != null && activeBookmark.url != null
                    && !activeBookmark.url.isEmpty()
                    && !activeBookmark.url.equals("about:blank")) {
                MultiTypeHolder bdb = new MultiTypeHolder(this);
                if (bdb.hasBookmark(activeBookmark.url)) {
                    btnBookmark.setImageResource(R.drawable.ic_bookmark_filled);
                } else {
                    btnBookmark.setImageResource(R.drawable.ic_bookmark_border);
                }
            } else {
                btnBookmark.setImageResource(R.drawable.ic_bookmark_border);
            }
        }

        drawerLayout.p(bannerContainer);
    }

    // ═══════════════════════════════════════════════════════════
    // URL LOADING
    // ═══════════════════════════════════════════════════════════

    public final void loadUrlWithAgent(String url, String userAgent) {
        androidx.work.r_2 manager = tabManager;
        Tab activeTab = (Tab) manager.c;
        if (activeTab != null && activeTab.webView != null) {
            // The agent is set before loadUrl so this request uses it. It stays on that WebView
            // for later loads. A null or empty agent keeps the current one.
            if (userAgent != null && !userAgent.isEmpty()) {
                activeTab.webView.getSettings().setUserAgentString(userAgent);
            }
            if (animationsEnabled) showWebContent();
            activeTab.webView.loadUrl(url);
            setUrlText(url);
        } else {
            if (!manager.d()) tabManager.g();
            Tab newTab = tabManager.a(url, false);
            if (newTab != null) {
                if (animationsEnabled) showWebContent();
                updateTabUi();
                setUrlText(url);
                if (userAgent != null && !userAgent.isEmpty()) {
                    WebView newWebView = newTab.webView;
                    if (newWebView != null) {
                        newWebView.getSettings().setUserAgentString(userAgent);
                    }
                }
            }
        }
    }

    public final void openUrlInTab(String url, String sourceTabId, boolean background) {
        if (url == null || url.isEmpty()) return;
        Tab newTab = tabManager.a(url, false);
        if (newTab != null) {
            // The opener's tab id is kept on the new tab in its pendingUrl field.
            newTab.pendingUrl = sourceTabId;
            // Both paths are posted to contentFrame, so the tab switch runs after this call
            // returns on the UI thread.
            if (background) {
                contentFrame.post(new androidx.emoji2.text.m_2(this, newTab, url, 18));
            } else {
                contentFrame.post(new TaskRunnable(1, this, newTab));
            }
        }
    }

    // ═══════════════════════════════════════════════════════════
    // DARK MODE
    // ═══════════════════════════════════════════════════════════

    public final void applyDarkMode() {
        Tab activeTab = (Tab) tabManager.c;
        if (activeTab == null || activeTab.webView == null) return;
        if (darkModeEnabled) {
            // The script checks the style id first, so repeated calls add only one style element.
            // Media is inverted a second time so it shows its own colors inside the inverted page.
            String css = "(function() {" +
                "  if (document.getElementById('tdm-dark-mode')) return;" +
                "  var style = document.createElement('style');" +
                "  style.id = 'tdm-dark-mode';" +
                "  style.textContent = '" +
                "    html { filter: invert(1) hue-rotate(180deg) !important; }" +
                "    img, video, picture, svg, canvas, iframe { filter: invert(1) hue-rotate(180deg) !important; }" +
                "    [style*=\"background-image\"] { filter: invert(1) hue-rotate(180deg) !important; }" +
                "  ';" +
                "  document.head.appendChild(style);" +
                "})();";
            activeTab.webView.evaluateJavascript(css, null);
        } else {
            String removeCss = "(function() {" +
                "  var style = document.getElementById('tdm-dark-mode');" +
                "  if (style) style.remove();" +
                "})();";
            activeTab.webView.evaluateJavascript(removeCss, null);
        }
    }

    // ═══════════════════════════════════════════════════════════
    // FIND IN PAGE
    // ═══════════════════════════════════════════════════════════

    public final void findInPage(String query) {
        Tab activeTab = (Tab) tabManager.c;
        if (activeTab == null || activeTab.webView == null) return;
        // An empty query clears highlights and resets the counter to "0/0". The query must not be
        // null.
        if (query.isEmpty()) {
            activeTab.webView.clearMatches();
            emptyText.setText("0/0");
            findActiveIndex = 0;
            findMatchCount = 0;
            return;
        }
        // Results arrive asynchronously through the listener, which is set again on each search.
        activeTab.webView.setFindListener(new FindResultListener(this));
        activeTab.webView.findAllAsync(query);
    }

}

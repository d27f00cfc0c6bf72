package com.obdefen.manager.browser;
import android.app.UiModeManager;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.cardview.widget.CardView;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import com.obdefen.manager.setting.SettingsPref;

import app.core.Holder;

import app.data.StoryStore;

import app.util.ClipboardUtils;
import app.util.DownloadUtils;

import app.base.BaseActivity;

import app.drawer.ActionClickListener;

import app.adblock.AdBlocker;
import java.util.ArrayList;
import java.util.WeakHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import app.action2.TaskRunnable;

import app.action.ParcelCreator;

import app.insets.InsetsListenerCompat;
import app.insets.InsetsRequestCompat;
import app.insets.ViewCompatRegistry;

import app.ads.BrowserNativeAdManager;
import app.browser.ui.AdBlockerMenuClickListener;
import app.browser.ui.AdBlockerSiteClickListener;
import app.browser.ui.BrowserAdCallback;
import app.browser.ui.BrowserCallbacks;
import app.browser.ui.BrowserMenuClickListener;
import app.browser.ui.BrowserMenuClickListener2;
import app.browser.ui.BrowserTask;
import app.browser.ui.BrowserTouchListener;
import app.browser.ui.EditorActionListener;
import app.browser.ui.FeatureTutorial;
import app.browser.ui.FfmpegLogCallback;
import app.browser.ui.HistoryManager;
import app.browser.ui.HomeSearchActionListener;
import app.browser.ui.HomeTouchListener;
import app.browser.ui.MenuOptionClickListener;
import app.browser.ui.PopupBlocker;
import app.browser.ui.ResultListAdapter;
import app.browser.ui.SearchFocusListener;
import app.browser.ui.SearchTextWatcher;
import app.browser.ui.TabListAdapter;
import app.browser.ui.TtsInitListener;
import app.browser.ui.UrlSuggestWatcher;

import app.callbacks.SimpleCallback;

import app.extractor.ExtractorScript;
import app.extractor.RemoteExtractor;

import app.favorites.FavoriteListManager;

import app.log.LogUtils;

public class BrowserActivity extends BaseActivity {
    /**
     * Holds the most recently set up activity. It is assigned as the first step of setupActivity,
     * before any view exists, so readers must not assume the views are ready.
     */
    public static BrowserActivity instance;
    /**
     * Shared by every instance. It is fetched only when still null, so later activities reuse the
     * first CookieManager obtained.
     */
    public static CookieManager cookieManager;
    public ImageView btnAddTab;
    public FrameLayout menuDrawer;
    public SwitchCompat adBlockerSwitch;
    public SwitchCompat allowPopupsSwitch;
    public View ttsPlayer;
    public SwitchCompat desktopModeSwitch;
    public TextView tvReadTitle;
    public SwitchCompat javaScriptSwitch;
    public TextView textReadCurrent;
    public SwitchCompat downloadScannerSwitch;
    public ProgressBar ttsProgress;
    public SwitchCompat fullscreenSupportSwitch;
    public ImageView btnTtsPlayPause;
    public SwitchCompat loadImagesSwitch;
    public TextView btnTtsSpeed;
    public SwitchCompat allowIframesSwitch;
    public CardView cardSuggestions;
    public SwitchCompat animatedImagesSwitch;
    public RecyclerView rvSuggestions;
    public SwitchCompat videoAutoplaySwitch;
    public ResultListAdapter suggestionAdapter;
    public TextView historyRetentionText;
    public TextView tvLazyLoadingStatus;
    public TextView tvZoomValue;
    public androidx.work.r_2 tabManager;
    public TabListAdapter tabAdapter;
    public HistoryManager historyManager;
    public StoryStore storyManager;
    public SharedPreferences prefs;
    public DrawerLayout drawerLayout;
    public SwipeRefreshLayout refreshLayout;
    public FrameLayout webViewContainer;
    public View pageHome;
    public View pageError;
    public FrameLayout containerBrowser;
    public ImageView ivTabIcon;
    public TextView textViewTabCount;
    public ImageView btnNewTab;
    public EditText etUrlBar;
    public PopupBlocker popupBlockerManager;
    public ImageView btnRefresh;
    public FeatureTutorial featureTutorial;
    public ImageView btnCopyUrl;
    public FrameLayout btnDownloadScanner;
    public TextView tvDownloadBadge;
    public SwitchCompat readerModeSwitch;
    public ImageView ivDeepScanBadge;
    public SwitchCompat darkModeSwitch;
    public ImageView btnMenu;
    public ProgressBar pbLoading;
    public RecyclerView recyclerViewTabs;
    public TextView tvDrawerCount;
    public ImageView btnMenuTabs;
    public ImageView btnCloseDrawer;
    public ImageView btnPowerOff;
    public ImageView btnBack;
    public TextToSpeech textToSpeech;
    public ImageView btnHome;
    public ImageView btnForward;
    /**
     * These initial values match the defaults passed to getBoolean and getInt in setupActivity, so
     * a missing preference and a fresh field agree.
     */
    public boolean desktopModeEnabled = false;
    public boolean javascriptEnabled = true;
    public boolean downloadScannerEnabled = true;
    public boolean fullscreenSupportEnabled = true;
    public boolean loadImagesEnabled = true;
    public boolean allowIframesEnabled = true;
    public boolean animatedImagesEnabled = true;
    public boolean videoAutoplayEnabled = false;
    public boolean readerModeEnabled = false;
    public boolean darkModeWebsitesEnabled = false;
    public int textSizePercent = 100;
    public final AtomicBoolean isAdBlockEvalInProgress = new AtomicBoolean(false);
    public final Object lock = new Object();
    public boolean isFirstLaunch = true;
    public String pendingUrl = null;
    public boolean isPageLoading = false;
    public boolean isTvMode = false;
    /**
     * Volatile because it can be read off the main thread. The delayed tutorial is only scheduled
     * while it is false.
     */
    public volatile boolean isShuttingDown = false;

    /**
     * Runs the whole activity setup in a fixed order: settings and locale, then the theme, then
     * super.onCreate and layout inflation, then view lookup and wiring, and finally tab restore
     * and the incoming intent. Moving the theme or locale steps after setContentView would leave
     * the inflated views with the wrong style or language.
     */
    public final void setupActivity(Bundle bundle) {
        instance = this;
        if (cookieManager == null) {
            cookieManager = CookieManager.getInstance();
        }
        // Settings and the stored language are applied before the theme is chosen and the layout
        // is inflated, so inflated text and themeMode reflect them.
        ClipboardUtils.set(getApplicationContext());
        SettingsPref.load();
        DownloadUtils.applyLocale(this, DownloadUtils.getLanguage(this));
        int themeMode = SettingsPref.themeMode;
        // Mode 2 follows the system night mode
        if (themeMode == 2) {
            if ((getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES) {
                // After this step themeMode is 0 for light. Any other value, including unknown
                // ones, selects the black theme.
                themeMode = 1;
            } else {
                themeMode = 0;
            }
        }
        // setTheme must come before super.onCreate and setContentView; otherwise the theme's
        // attributes would not reach the inflated views.
        setTheme(themeMode == 0 ? com.obdefen.manager.R.style.ThemeLightWeb : com.obdefen.manager.R.style.ThemeBlackWeb);
        super.onCreate(bundle);
        setContentView(com.obdefen.manager.R.layout.activity_browser);
        View decorView = getWindow().getDecorView();
        if (decorView != null) {
            // Only the exact language code "ar" switches to right-to-left. Every other language,
            // including other right-to-left ones, is laid out left-to-right.
            decorView.setLayoutDirection("ar".equals(DownloadUtils.getLanguage(this))
                    ? View.LAYOUT_DIRECTION_RTL
                    : View.LAYOUT_DIRECTION_LTR);
        }
        if (getSupportActionBar() != null) {
            getSupportActionBar().g();
        }
        // The tab manager starts with an empty list and a back-reference to this activity. It is
        // driven only at the end of setup, once every view field below has been assigned.
        androidx.work.r_2 manager = new androidx.work.r_2(0);
        manager.b = new ArrayList<>();
        manager.a = false;
        tabManager = manager;
        manager.d = this;
        historyManager = new HistoryManager(this);
        StoryStore store = new StoryStore();
        getApplicationContext();
        // Both site lists are created empty before load(), so load() fills fresh lists rather than
        // appending to old ones.
        store.prefs = getSharedPreferences("suggested_sites_prefs", MODE_PRIVATE);
        new ArrayList<>();
        store.primarySites = new ArrayList<>();
        store.secondarySites = new ArrayList<>();
        store.load();
        storyManager = store;
        popupBlockerManager = new PopupBlocker(this);

        // Remote extractor scripts
        RemoteExtractor extractor = RemoteExtractor.getInstance(this);
        FfmpegLogCallback extractorCallback = new FfmpegLogCallback();
        // A missing "last_check" reads as 0. The first run is therefore always outside the reuse
        // window and goes on to fetch, unless a fetch is already running.
        long lastCheck = extractor.prefs.getLong("last_check", 0L);
        long currentTimeMillis = System.currentTimeMillis();
        Holder config = extractor.config;
        boolean scriptsLoaded = false;
        // The scripts count as loaded only when a config exists and every entry has non-empty
        // source. The scan stops at the first empty one, logs its name and marks the whole set
        // unloaded.
        if (config != null) {
            scriptsLoaded = true;
            ArrayList scripts = (ArrayList) config.items;
            int size = scripts.size();
            int index = 0;
            while (index < size) {
                ExtractorScript script = (ExtractorScript) scripts.get(index);
                index++;
                String source = script.script;
                if (source == null || source.isEmpty()) {
                    LogUtils.appendAndLog(new StringBuilder("areScriptsLoaded: missing script for "), script.name,
                            "RemoteExtractor");
                    scriptsLoaded = false;
                    break;
                }
            }
        }
        // Scripts checked within the last five minutes are reused as they are
        if (currentTimeMillis - lastCheck <= 300000L && extractor.config != null && scriptsLoaded) {
            FfmpegLogCallback.onScriptsReady(true);
        } else if (extractor.isFetching) {
            FfmpegLogCallback.onScriptsReady(extractor.config != null);
        } else {
            // The flag is set before the task is handed to the executor. A second setup that runs
            // before the task starts then takes the branch above instead of queuing another fetch.
            extractor.isFetching = true;
            extractor.executor.execute(new TaskRunnable(14, extractor, extractorCallback));
        }

        // prefs is assigned inside this expression. Later reads, such as the dark-mode flag
        // further down, depend on this line running first.
        desktopModeEnabled = (prefs = getSharedPreferences("browser_settings", MODE_PRIVATE)).getBoolean("desktop_mode", false);
        javascriptEnabled = prefs.getBoolean("javascript_enabled", true);
        downloadScannerEnabled = prefs.getBoolean("download_scanner_enabled", true);
        fullscreenSupportEnabled = prefs.getBoolean("fullscreen_support_enabled", true);
        loadImagesEnabled = prefs.getBoolean("load_images_enabled", true);
        allowIframesEnabled = prefs.getBoolean("allow_iframes_enabled", true);
        animatedImagesEnabled = prefs.getBoolean("animated_images_enabled", true);
        videoAutoplayEnabled = prefs.getBoolean("video_autoplay_enabled", false);
        // 100 means text at its normal size. The value must be loaded before updateTextSizeLabel
        // runs further down.
        textSizePercent = prefs.getInt("text_size_percent", 100);

        boolean tvDevice;
        // Any failure while querying the UI mode is logged and treated as a non-TV device, so
        // setup continues.
        try {
            UiModeManager uiModeManager = (UiModeManager) getSystemService(UI_MODE_SERVICE);
            if (uiModeManager != null && uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION) {
                tvDevice = true;
            } else {
                tvDevice = false;
            }
        } catch (Exception e) {
            androidx.media3.extractor.text.webvtt.a_2.q(e, new StringBuilder("Error detecting TV device: "),
                    "BrowserActivity");
            tvDevice = false;
        }
        isTvMode = tvDevice;

        drawerLayout = (DrawerLayout) findViewById(com.obdefen.manager.R.id.drawer_layout);
        refreshLayout = (SwipeRefreshLayout) findViewById(com.obdefen.manager.R.id.swipe_refresh);
        webViewContainer = (FrameLayout) findViewById(com.obdefen.manager.R.id.webview_container);
        pageHome = findViewById(com.obdefen.manager.R.id.home_page);
        View errorPage = findViewById(com.obdefen.manager.R.id.error_page);
        pageError = errorPage;
        // The page and its scroll and content containers share one listener instance, so a tap
        // anywhere on the error page acts the same. The three buttons each get their own action.
        // Every child view is optional.
        if (errorPage != null) {
            BrowserMenuClickListener errorClickListener = new BrowserMenuClickListener(this, 10);
            errorPage.setOnClickListener(errorClickListener);
            View errorScrollView = pageError.findViewById(com.obdefen.manager.R.id.error_scroll_view);
            if (errorScrollView != null) {
                errorScrollView.setOnClickListener(errorClickListener);
            }
            View errorContent = pageError.findViewById(com.obdefen.manager.R.id.error_content_layout);
            if (errorContent != null) {
                errorContent.setOnClickListener(errorClickListener);
            }
            View btnErrorRetry = pageError.findViewById(com.obdefen.manager.R.id.btn_error_retry);
            if (btnErrorRetry != null) {
                btnErrorRetry.setOnClickListener(new BrowserMenuClickListener(this, 11));
            }
            View btnErrorBack = pageError.findViewById(com.obdefen.manager.R.id.btn_error_back);
            if (btnErrorBack != null) {
                btnErrorBack.setOnClickListener(new BrowserMenuClickListener(this, 12));
            }
            View btnErrorHome = pageError.findViewById(com.obdefen.manager.R.id.btn_error_home);
            if (btnErrorHome != null) {
                btnErrorHome.setOnClickListener(new BrowserMenuClickListener(this, 13));
            }
        }

        // Drawers start below the status bar
        int identifier = getResources().getIdentifier("status_bar_height", "dimen", "android");
        int statusBarHeight;
        if (identifier > 0) {
            statusBarHeight = getResources().getDimensionPixelSize(identifier);
        } else {
            statusBarHeight = 0;
        }
        View navigationDrawer = findViewById(com.obdefen.manager.R.id.navigation_drawer);
        if (navigationDrawer != null) {
            // The drawer's parent must supply MarginLayoutParams; any other params type throws
            // ClassCastException here.
            ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) navigationDrawer.getLayoutParams();
            layoutParams.topMargin = statusBarHeight;
            navigationDrawer.setLayoutParams(layoutParams);
        }
        FrameLayout menuDrawerLayout = (FrameLayout) findViewById(com.obdefen.manager.R.id.menu_drawer);
        menuDrawer = menuDrawerLayout;
        if (menuDrawerLayout != null) {
            ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) menuDrawerLayout.getLayoutParams();
            layoutParams.topMargin = statusBarHeight;
            menuDrawer.setLayoutParams(layoutParams);
        }
        View mainContent = findViewById(com.obdefen.manager.R.id.main_content);
        if (mainContent != null) {
            androidx.media3.extractor.ts.a_2 insetsListener = new androidx.media3.extractor.ts.a_2(29);
            WeakHashMap viewMap = ViewCompatRegistry.viewMap;
            // The listener is installed first and insets are requested right after, so it runs
            // with the current insets instead of waiting for the next dispatch.
            InsetsListenerCompat.setOnApplyWindowInsetsListener(mainContent, insetsListener);
            InsetsRequestCompat.requestApplyInsets(mainContent);
            mainContent.setOnTouchListener(new BrowserTouchListener(this, 0));
        }
        SwipeRefreshLayout swipeRefresh = refreshLayout;
        if (swipeRefresh != null) {
            // The scroll-up callback decides whether the child can still scroll up.
            // Pull-to-refresh starts only when it reports that the child cannot.
            swipeRefresh.setOnRefreshListener(new BrowserCallbacks(this));
            refreshLayout.setOnChildScrollUpCallback(new BrowserCallbacks(this));
        }
        // Unlike most views here, webViewContainer, the toolbar buttons, the URL bar, the tab list
        // and the tab-drawer buttons are not null-checked. The layout must contain them, or setup
        // fails with NullPointerException.
        webViewContainer.setOnClickListener(new BrowserMenuClickListener(this, 0));

        // Toolbar
        containerBrowser = (FrameLayout) findViewById(com.obdefen.manager.R.id.btn_tabs);
        ivTabIcon = (ImageView) findViewById(com.obdefen.manager.R.id.iv_tab_icon);
        textViewTabCount = (TextView) findViewById(com.obdefen.manager.R.id.tv_tab_count);
        etUrlBar = (EditText) findViewById(com.obdefen.manager.R.id.et_url_bar);
        pbLoading = (ProgressBar) findViewById(com.obdefen.manager.R.id.progress_bar);
        btnRefresh = (ImageView) findViewById(com.obdefen.manager.R.id.btn_refresh);
        btnCopyUrl = (ImageView) findViewById(com.obdefen.manager.R.id.btn_copy_url);
        btnDownloadScanner = (FrameLayout) findViewById(com.obdefen.manager.R.id.btn_download_scanner);
        tvDownloadBadge = (TextView) findViewById(com.obdefen.manager.R.id.tv_download_badge);
        ivDeepScanBadge = (ImageView) findViewById(com.obdefen.manager.R.id.iv_deep_scan_badge);
        btnMenu = (ImageView) findViewById(com.obdefen.manager.R.id.btn_menu);
        View copyUrlButton = btnCopyUrl;
        if (copyUrlButton != null) {
            copyUrlButton.setOnClickListener(new BrowserMenuClickListener(this, 1));
        }
        cardSuggestions = (CardView) findViewById(com.obdefen.manager.R.id.suggestions_container);
        (rvSuggestions = (RecyclerView) findViewById(com.obdefen.manager.R.id.rv_suggestions))
                .setLayoutManager(new LinearLayoutManager(this));
        // The field and the adapter attached to the list are the same instance, so updates made
        // through suggestionAdapter show up in rvSuggestions.
        ResultListAdapter resultAdapter = suggestionAdapter = new ResultListAdapter(new BrowserAdCallback(this, 6));
        rvSuggestions.setAdapter(resultAdapter);

        // Tabs drawer
        recyclerViewTabs = (RecyclerView) findViewById(com.obdefen.manager.R.id.rv_tabs);
        tvDrawerCount = (TextView) findViewById(com.obdefen.manager.R.id.tv_drawer_count);
        btnMenuTabs = (ImageView) findViewById(com.obdefen.manager.R.id.btn_tabs_menu);
        btnCloseDrawer = (ImageView) findViewById(com.obdefen.manager.R.id.btn_close_drawer);
        btnPowerOff = (ImageView) findViewById(com.obdefen.manager.R.id.btn_power_off);
        btnBack = (ImageView) findViewById(com.obdefen.manager.R.id.btn_back);
        btnHome = (ImageView) findViewById(com.obdefen.manager.R.id.btn_home);
        btnForward = (ImageView) findViewById(com.obdefen.manager.R.id.btn_forward);
        btnAddTab = (ImageView) findViewById(com.obdefen.manager.R.id.btn_add_tab);
        TabListAdapter tabListAdapter = new TabListAdapter();
        tabListAdapter.tabs = new ArrayList<>();
        tabListAdapter.activity = this;
        tabAdapter = tabListAdapter;
        recyclerViewTabs.setLayoutManager(new LinearLayoutManager(this));
        recyclerViewTabs.setAdapter(tabAdapter);
        containerBrowser.setOnClickListener(new BrowserMenuClickListener(this, 14));
        ImageView newTabButton = (ImageView) findViewById(com.obdefen.manager.R.id.btn_new_tab);
        btnNewTab = newTabButton;
        if (newTabButton != null) {
            newTabButton.setOnClickListener(new BrowserMenuClickListener(this, 15));
        }
        etUrlBar.setOnEditorActionListener(new EditorActionListener(this, 1));
        etUrlBar.setOnFocusChangeListener(new ParcelCreator(this, 2));
        etUrlBar.addTextChangedListener(new UrlSuggestWatcher(this, 0));
        btnRefresh.setOnClickListener(new BrowserMenuClickListener(this, 16));
        btnDownloadScanner.setOnClickListener(new BrowserMenuClickListener(this, 17));
        btnMenu.setOnClickListener(new BrowserMenuClickListener(this, 18));

        // Menu drawer
        View btnMenuBack = (ImageView) findViewById(com.obdefen.manager.R.id.btn_menu_back);
        View btnMenuHome = (ImageView) findViewById(com.obdefen.manager.R.id.btn_menu_home);
        View btnMenuForward = (ImageView) findViewById(com.obdefen.manager.R.id.btn_menu_forward);
        View btnMenuBookmark = (ImageView) findViewById(com.obdefen.manager.R.id.btn_menu_bookmark);
        View btnMenuPowerOff = (ImageView) findViewById(com.obdefen.manager.R.id.btn_menu_power_off);
        if (btnMenuBack != null) {
            btnMenuBack.setOnClickListener(new BrowserMenuClickListener(this, 20));
        }
        if (btnMenuHome != null) {
            btnMenuHome.setOnClickListener(new BrowserMenuClickListener2(this, 1));
        }
        if (btnMenuForward != null) {
            btnMenuForward.setOnClickListener(new MenuOptionClickListener(this, 8));
        }
        if (btnMenuBookmark != null) {
            btnMenuBookmark.setOnClickListener(new ActionClickListener(1, this, btnMenuBookmark));
        }
        if (btnMenuPowerOff != null) {
            btnMenuPowerOff.setOnClickListener(new MenuOptionClickListener(this, 16));
        }
        adBlockerSwitch = (SwitchCompat) findViewById(com.obdefen.manager.R.id.switch_ad_blocker);
        allowPopupsSwitch = (SwitchCompat) findViewById(com.obdefen.manager.R.id.switch_popup_blocker);
        desktopModeSwitch = (SwitchCompat) findViewById(com.obdefen.manager.R.id.switch_desktop_mode);
        javaScriptSwitch = (SwitchCompat) findViewById(com.obdefen.manager.R.id.switch_javascript);
        downloadScannerSwitch = (SwitchCompat) findViewById(com.obdefen.manager.R.id.switch_download_scanner);
        // The switches are only given their stored state. No change listener is attached to them;
        // toggling happens through the click listeners on the menu rows.
        SwitchCompat adBlocker = adBlockerSwitch;
        if (adBlocker != null) {
            adBlocker.setChecked(AdBlocker.isBlockingEnabled(this));
        }
        SwitchCompat allowPopups = allowPopupsSwitch;
        if (allowPopups != null) {
            allowPopups.setChecked(popupBlockerManager.enabled);
        }
        SwitchCompat desktopMode = desktopModeSwitch;
        if (desktopMode != null) {
            desktopMode.setChecked(desktopModeEnabled);
        }
        SwitchCompat javaScript = javaScriptSwitch;
        if (javaScript != null) {
            javaScript.setChecked(javascriptEnabled);
        }
        SwitchCompat downloadScanner = downloadScannerSwitch;
        if (downloadScanner != null) {
            downloadScanner.setChecked(downloadScannerEnabled);
        }
        View menuHistory = findViewById(com.obdefen.manager.R.id.menu_history);
        if (menuHistory != null) {
            menuHistory.setOnClickListener(new MenuOptionClickListener(this, 17));
        }
        View menuDownloads = findViewById(com.obdefen.manager.R.id.menu_downloads);
        if (menuDownloads != null) {
            menuDownloads.setOnClickListener(new MenuOptionClickListener(this, 18));
        }
        View menuAdBlocker = findViewById(com.obdefen.manager.R.id.menu_ad_blocker);
        View menuAdBlockerSite = findViewById(com.obdefen.manager.R.id.menu_ad_blocker_site);
        TextView tvAdBlockLabel = (TextView) findViewById(com.obdefen.manager.R.id.tv_ad_blocker_site_label);
        CheckBox cbAdBlockerSite = (CheckBox) findViewById(com.obdefen.manager.R.id.cb_ad_blocker_site);
        // The per-site row is shown only while blocking is on. If the check or the label update
        // throws, the row is hidden instead of aborting setup.
        if (menuAdBlocker != null) {
            if (menuAdBlockerSite != null) {
                try {
                    menuAdBlockerSite.setVisibility(AdBlocker.isBlockingEnabled(this) ? View.VISIBLE : View.GONE);
                    updateAdBlockerSiteLabel(tvAdBlockLabel, cbAdBlockerSite);
                } catch (Exception e) {
                    menuAdBlockerSite.setVisibility(View.GONE);
                }
            }
            menuAdBlocker.setOnClickListener(new AdBlockerMenuClickListener(this, menuAdBlockerSite, tvAdBlockLabel, cbAdBlockerSite));
        }
        // The per-site click listener is attached even when the main ad-blocker row is absent.
        if (menuAdBlockerSite != null) {
            menuAdBlockerSite.setOnClickListener(new AdBlockerSiteClickListener(this, tvAdBlockLabel, cbAdBlockerSite, 0));
        }
        View menuPopupBlocker = findViewById(com.obdefen.manager.R.id.menu_popup_blocker);
        View menuPopupMode = findViewById(com.obdefen.manager.R.id.menu_popup_mode);
        TextView tvPopupModeLabel = (TextView) findViewById(com.obdefen.manager.R.id.tv_popup_mode_label);
        if (menuPopupBlocker != null) {
            if (menuPopupMode != null) {
                menuPopupMode.setVisibility(popupBlockerManager.enabled ? View.VISIBLE : View.GONE);
                if (tvPopupModeLabel != null) {
                    int popupMode = popupBlockerManager.mode;
                    // Mode 1 shows smart, 2 shows strict, 3 shows block-JS and 4 shows block-all.
                    // Any other value, such as 0, also shows strict.
                    tvPopupModeLabel.setText(popupMode != 1
                            ? popupMode != 2
                            ? popupMode != 3
                            ? popupMode != 4 ? getString(com.obdefen.manager.R.string.popup_mode_strict)
                            : getString(com.obdefen.manager.R.string.popup_mode_block_all)
                            : getString(com.obdefen.manager.R.string.popup_mode_block_js)
                            : getString(com.obdefen.manager.R.string.popup_mode_strict)
                            : getString(com.obdefen.manager.R.string.popup_mode_smart));
                }
            }
            menuPopupBlocker.setOnClickListener(new ActionClickListener(2, this, menuPopupMode));
        }
        if (menuPopupMode != null) {
            menuPopupMode.setOnClickListener(new BrowserMenuClickListener(this, 21));
        }
        View menuDesktopMode = findViewById(com.obdefen.manager.R.id.menu_desktop_mode);
        if (menuDesktopMode != null) {
            menuDesktopMode.setOnClickListener(new BrowserMenuClickListener(this, 22));
        }
        View menuJavascript = findViewById(com.obdefen.manager.R.id.menu_javascript);
        if (menuJavascript != null) {
            menuJavascript.setOnClickListener(new BrowserMenuClickListener(this, 23));
        }
        View menuDownloadScanner = findViewById(com.obdefen.manager.R.id.menu_download_scanner);
        if (menuDownloadScanner != null) {
            menuDownloadScanner.setOnClickListener(new BrowserMenuClickListener(this, 24));
        }
        View menuBookmarks = findViewById(com.obdefen.manager.R.id.menu_bookmarks);
        if (menuBookmarks != null) {
            menuBookmarks.setOnClickListener(new BrowserMenuClickListener(this, 25));
        }
        View menuShare = findViewById(com.obdefen.manager.R.id.menu_share);
        if (menuShare != null) {
            menuShare.setOnClickListener(new BrowserMenuClickListener(this, 26));
        }
        View menuFindInPage = findViewById(com.obdefen.manager.R.id.menu_find_in_page);
        if (menuFindInPage != null) {
            menuFindInPage.setOnClickListener(new BrowserMenuClickListener(this, 27));
        }
        View menuReaderMode = findViewById(com.obdefen.manager.R.id.menu_reader_mode);
        SwitchCompat readerMode = (SwitchCompat) findViewById(com.obdefen.manager.R.id.switch_reader_mode);
        readerModeSwitch = readerMode;
        if (readerMode != null) {
            // Reader mode is not loaded from preferences here, so on a fresh instance the switch
            // starts unchecked.
            readerMode.setChecked(readerModeEnabled);
        }
        if (menuReaderMode != null) {
            menuReaderMode.setOnClickListener(new BrowserMenuClickListener(this, 28));
        }
        View menuReadAloud = findViewById(com.obdefen.manager.R.id.menu_read_aloud);
        if (menuReadAloud != null) {
            menuReadAloud.setOnClickListener(new BrowserMenuClickListener(this, 29));
        }
        View menuSavePdf = findViewById(com.obdefen.manager.R.id.menu_save_pdf);
        if (menuSavePdf != null) {
            menuSavePdf.setOnClickListener(new BrowserMenuClickListener2(this, 0));
        }
        View menuTextSize = findViewById(com.obdefen.manager.R.id.menu_text_size);
        tvZoomValue = (TextView) findViewById(com.obdefen.manager.R.id.tv_text_size_value);
        // This runs only after tvZoomValue is assigned on the line above. The history-retention
        // and lazy-loading status updates further down follow the same order.
        updateTextSizeLabel();
        if (menuTextSize != null) {
            menuTextSize.setOnClickListener(new BrowserMenuClickListener2(this, 2));
        }
        fullscreenSupportSwitch = (SwitchCompat) findViewById(com.obdefen.manager.R.id.switch_fullscreen_support);
        View menuFullscreenSupport = findViewById(com.obdefen.manager.R.id.menu_fullscreen_support);
        if (menuFullscreenSupport != null) {
            menuFullscreenSupport.setOnClickListener(new BrowserMenuClickListener2(this, 3));
        }
        SwitchCompat loadImages = (SwitchCompat) findViewById(com.obdefen.manager.R.id.switch_load_images);
        loadImagesSwitch = loadImages;
        if (loadImages != null) {
            loadImages.setChecked(loadImagesEnabled);
        }
        View menuLoadImages = findViewById(com.obdefen.manager.R.id.menu_load_images);
        if (menuLoadImages != null) {
            menuLoadImages.setOnClickListener(new MenuOptionClickListener(this, 0));
        }
        SwitchCompat allowIframes = (SwitchCompat) findViewById(com.obdefen.manager.R.id.switch_allow_iframes);
        allowIframesSwitch = allowIframes;
        if (allowIframes != null) {
            allowIframes.setChecked(allowIframesEnabled);
        }
        View menuAllowIframes = findViewById(com.obdefen.manager.R.id.menu_allow_iframes);
        if (menuAllowIframes != null) {
            menuAllowIframes.setOnClickListener(new MenuOptionClickListener(this, 1));
        }
        SwitchCompat animatedImages = (SwitchCompat) findViewById(com.obdefen.manager.R.id.switch_animated_images);
        animatedImagesSwitch = animatedImages;
        if (animatedImages != null) {
            animatedImages.setChecked(animatedImagesEnabled);
        }
        View menuAnimatedImages = findViewById(com.obdefen.manager.R.id.menu_animated_images);
        if (menuAnimatedImages != null) {
            menuAnimatedImages.setOnClickListener(new MenuOptionClickListener(this, 2));
        }
        SwitchCompat videoAutoplay = (SwitchCompat) findViewById(com.obdefen.manager.R.id.switch_video_autoplay);
        videoAutoplaySwitch = videoAutoplay;
        if (videoAutoplay != null) {
            videoAutoplay.setChecked(videoAutoplayEnabled);
        }
        View menuVideoAutoplay = findViewById(com.obdefen.manager.R.id.menu_video_autoplay);
        if (menuVideoAutoplay != null) {
            menuVideoAutoplay.setOnClickListener(new MenuOptionClickListener(this, 3));
        }
        View menuHistoryRetention = findViewById(com.obdefen.manager.R.id.menu_history_retention);
        historyRetentionText = (TextView) findViewById(com.obdefen.manager.R.id.tv_history_retention_status);
        updateHistoryRetentionStatus();
        if (menuHistoryRetention != null) {
            menuHistoryRetention.setOnClickListener(new MenuOptionClickListener(this, 4));
        }
        View menuLazyLoading = findViewById(com.obdefen.manager.R.id.menu_lazy_loading);
        tvLazyLoadingStatus = (TextView) findViewById(com.obdefen.manager.R.id.tv_lazy_loading_status);
        updateLazyLoadingStatus();
        if (menuLazyLoading != null) {
            menuLazyLoading.setOnClickListener(new MenuOptionClickListener(this, 5));
        }
        darkModeSwitch = (SwitchCompat) findViewById(com.obdefen.manager.R.id.switch_dark_mode);
        // Unlike the other flags, this one is read here rather than with the others above. It
        // relies on prefs having been assigned there.
        boolean darkModeWebsites = darkModeWebsitesEnabled = prefs.getBoolean("dark_mode_websites_enabled", false);
        SwitchCompat darkMode = darkModeSwitch;
        if (darkMode != null) {
            darkMode.setChecked(darkModeWebsites);
        }
        View menuDarkMode = findViewById(com.obdefen.manager.R.id.menu_dark_mode);
        if (menuDarkMode != null) {
            menuDarkMode.setOnClickListener(new MenuOptionClickListener(this, 6));
        }
        View menuNewTab = findViewById(com.obdefen.manager.R.id.menu_new_tab);
        if (menuNewTab != null) {
            menuNewTab.setOnClickListener(new MenuOptionClickListener(this, 7));
        }
        View menuIncognitoTab = findViewById(com.obdefen.manager.R.id.menu_incognito_tab);
        if (menuIncognitoTab != null) {
            menuIncognitoTab.setOnClickListener(new MenuOptionClickListener(this, 9));
        }
        View menuCloneTab = findViewById(com.obdefen.manager.R.id.menu_clone_tab);
        if (menuCloneTab != null) {
            menuCloneTab.setOnClickListener(new MenuOptionClickListener(this, 10));
        }
        View menuAddBrowserShortcut = findViewById(com.obdefen.manager.R.id.menu_add_browser_shortcut);
        if (menuAddBrowserShortcut != null) {
            menuAddBrowserShortcut.setOnClickListener(new MenuOptionClickListener(this, 11));
        }
        View menuViewSource = findViewById(com.obdefen.manager.R.id.menu_view_source);
        if (menuViewSource != null) {
            menuViewSource.setOnClickListener(new MenuOptionClickListener(this, 12));
        }
        View menuClearData = findViewById(com.obdefen.manager.R.id.menu_clear_data);
        if (menuClearData != null) {
            menuClearData.setOnClickListener(new MenuOptionClickListener(this, 13));
        }
        View menuExitSave = findViewById(com.obdefen.manager.R.id.menu_exit_save);
        if (menuExitSave != null) {
            menuExitSave.setOnClickListener(new MenuOptionClickListener(this, 14));
        }
        View menuExitDelete = findViewById(com.obdefen.manager.R.id.menu_exit_delete);
        if (menuExitDelete != null) {
            menuExitDelete.setOnClickListener(new MenuOptionClickListener(this, 15));
        }

        // Text-to-Speech player
        textToSpeech = new TextToSpeech(this, new TtsInitListener(this));
        View ttsPlayerView = findViewById(com.obdefen.manager.R.id.tts_player);
        ttsPlayer = ttsPlayerView;
        if (ttsPlayerView != null) {
            tvReadTitle = (TextView) ttsPlayerView.findViewById(com.obdefen.manager.R.id.tv_tts_title);
            textReadCurrent = (TextView) ttsPlayer.findViewById(com.obdefen.manager.R.id.tv_tts_current_text);
            ttsProgress = (ProgressBar) ttsPlayer.findViewById(com.obdefen.manager.R.id.progress_tts);
            btnTtsPlayPause = (ImageView) ttsPlayer.findViewById(com.obdefen.manager.R.id.btn_tts_play_pause);
            btnTtsSpeed = (TextView) ttsPlayer.findViewById(com.obdefen.manager.R.id.btn_tts_speed);
            View btnTtsClose = (ImageView) ttsPlayer.findViewById(com.obdefen.manager.R.id.btn_tts_close);
            View btnTtsPrevious = (ImageView) ttsPlayer.findViewById(com.obdefen.manager.R.id.btn_tts_previous);
            View btnTtsRewind = (ImageView) ttsPlayer.findViewById(com.obdefen.manager.R.id.btn_tts_rewind);
            View btnTtsForward = (ImageView) ttsPlayer.findViewById(com.obdefen.manager.R.id.btn_tts_forward);
            View btnTtsNext = (ImageView) ttsPlayer.findViewById(com.obdefen.manager.R.id.btn_tts_next);
            View btnTtsSettings = (ImageView) ttsPlayer.findViewById(com.obdefen.manager.R.id.btn_tts_settings);
            if (btnTtsClose != null) {
                btnTtsClose.setOnClickListener(new MenuOptionClickListener(this, 19));
            }
            View playPauseButton = btnTtsPlayPause;
            if (playPauseButton != null) {
                playPauseButton.setOnClickListener(new MenuOptionClickListener(this, 20));
            }
            if (btnTtsPrevious != null) {
                btnTtsPrevious.setOnClickListener(new MenuOptionClickListener(this, 21));
            }
            if (btnTtsRewind != null) {
                btnTtsRewind.setOnClickListener(new MenuOptionClickListener(this, 22));
            }
            if (btnTtsForward != null) {
                btnTtsForward.setOnClickListener(new MenuOptionClickListener(this, 23));
            }
            if (btnTtsNext != null) {
                btnTtsNext.setOnClickListener(new MenuOptionClickListener(this, 24));
            }
            View speedButton = btnTtsSpeed;
            if (speedButton != null) {
                speedButton.setOnClickListener(new MenuOptionClickListener(this, 25));
            }
            if (btnTtsSettings != null) {
                btnTtsSettings.setOnClickListener(new MenuOptionClickListener(this, 26));
            }
        }

        // Feature tutorial
        featureTutorial = new FeatureTutorial(this);
        View iconAdBlocker = findViewById(com.obdefen.manager.R.id.icon_ad_blocker);
        View iconIncognitoTab = findViewById(com.obdefen.manager.R.id.icon_incognito_tab);
        FeatureTutorial tutorial = featureTutorial;
        tutorial.menuButton = btnMenu;
        tutorial.scannerButton = btnDownloadScanner;
        tutorial.adBlockerIcon = iconAdBlocker;
        tutorial.incognitoIcon = iconIncognitoTab;
        tutorial.drawerLayout = drawerLayout;
        tutorial.callback = new SimpleCallback(16);
        // The tutorial is scheduled when it was never shown or the stored version is below 1. For
        // example, shown=true with version 0 still shows it. Raising the required version above 1
        // would show it again to users who saw an earlier one.
        SharedPreferences tutorialPrefs = (SharedPreferences) tutorial.prefs;
        boolean tutorialShown = tutorialPrefs.getBoolean("tutorial_shown", false);
        int tutorialVersion = tutorialPrefs.getInt("tutorial_version", 0);
        if ((!tutorialShown || tutorialVersion < 1) && !isShuttingDown) {
            // The one-second delay on the main looper lets the layout settle before the tutorial
            // looks up its anchor views. It is skipped once shutdown has begun.
            new Handler(Looper.getMainLooper()).postDelayed(new BrowserTask(this, 3), 1000L);
        }

        btnMenuTabs.setOnClickListener(new BrowserMenuClickListener(this, 3));
        btnCloseDrawer.setOnClickListener(new BrowserMenuClickListener(this, 4));
        btnPowerOff.setOnClickListener(new BrowserMenuClickListener(this, 5));
        btnBack.setOnClickListener(new BrowserMenuClickListener(this, 6));
        btnHome.setOnClickListener(new BrowserMenuClickListener(this, 7));
        btnForward.setOnClickListener(new BrowserMenuClickListener(this, 8));
        btnAddTab.setOnClickListener(new BrowserMenuClickListener(this, 9));

        // Home page search
        EditText etHomeSearch = (EditText) pageHome.findViewById(com.obdefen.manager.R.id.et_home_search);
        CardView homeSuggestions = (CardView) pageHome.findViewById(com.obdefen.manager.R.id.home_suggestions_container);
        RecyclerView rvHomeSuggestions = (RecyclerView) pageHome.findViewById(com.obdefen.manager.R.id.rv_home_suggestions);
        if (etHomeSearch != null && rvHomeSuggestions != null) {
            rvHomeSuggestions.setLayoutManager(new LinearLayoutManager(this));
            ResultListAdapter homeAdapter = new ResultListAdapter(new FavoriteListManager(this, etHomeSearch, homeSuggestions));
            rvHomeSuggestions.setAdapter(homeAdapter);
            etHomeSearch.addTextChangedListener(new SearchTextWatcher(this, homeSuggestions, homeAdapter));
            etHomeSearch.setOnEditorActionListener(new HomeSearchActionListener(this, etHomeSearch, homeSuggestions));
            etHomeSearch.setOnFocusChangeListener(new SearchFocusListener(this, homeSuggestions));
            View homeScrollView = pageHome.findViewById(com.obdefen.manager.R.id.home_scroll_view);
            View homeContent = pageHome.findViewById(com.obdefen.manager.R.id.home_content_layout);
            if (homeScrollView != null) {
                homeScrollView.setOnTouchListener(new HomeTouchListener(this, etHomeSearch, homeSuggestions, 0));
            }
            if (homeContent != null) {
                homeContent.setOnTouchListener(new HomeTouchListener(this, etHomeSearch, homeSuggestions, 1));
            }
        }
        // The home page is refreshed only after its search views are wired.
        refreshHomePage();

        // Preload native ads for the home page, the scanner and the list items
        if (shouldShowAds()) {
            BrowserNativeAdManager adManager = BrowserNativeAdManager.getInstance(this);
            if (adManager != null) {
                BrowserAdCallback homeCallback = new BrowserAdCallback(this, 1);
                adManager.homeAdListener = homeCallback;
                if (adManager.homeAd != null) {
                    Log.d("BrowserNativeAd", "[HOME] Ad already loaded, using cached");
                    homeCallback.onAdLoaded(adManager.homeAd);
                } else if (adManager.homeLoading) {
                    Log.d("BrowserNativeAd", "[HOME] Already loading");
                } else {
                    adManager.homeRequestTime = System.currentTimeMillis();
                    adManager.loadHomeAd();
                }
                SimpleCallback scannerCallback = new SimpleCallback(14);
                adManager.scannerAdListener = scannerCallback;
                if (adManager.scannerAd != null) {
                    Log.d("BrowserNativeAd", "[SCANNER] Ad already loaded, using cached");
                    scannerCallback.onAdLoaded(adManager.scannerAd);
                } else if (adManager.scannerLoading) {
                    Log.d("BrowserNativeAd", "[SCANNER] Already loading");
                } else {
                    adManager.scannerRequestTime = System.currentTimeMillis();
                    adManager.loadScannerAd();
                }
                SimpleCallback itemCallback = new SimpleCallback(15);
                adManager.itemAdListener = itemCallback;
                if (adManager.itemAd != null) {
                    Log.d("BrowserNativeAd", "[ITEM] Ad already loaded, using cached");
                    itemCallback.onAdLoaded(adManager.itemAd);
                } else if (adManager.itemLoading) {
                    Log.d("BrowserNativeAd", "[ITEM] Already loading");
                } else {
                    System.currentTimeMillis();
                    adManager.loadItemAd();
                }
            }
        }
        // Tab handling runs only after all views and adapters exist. The launching intent is
        // handled after that, so it can act on the restored tabs.
        tabManager.m(this);
        handleIntent(getIntent());
        // post defers the task until setup has returned and the view is attached. The second task
        // runs three seconds later, and the isShuttingDown flag is not checked before either is
        // posted.
        pageHome.post(new BrowserTask(this, 10));
        pageHome.postDelayed(new BrowserTask(this, 11), 3000L);
    }
}

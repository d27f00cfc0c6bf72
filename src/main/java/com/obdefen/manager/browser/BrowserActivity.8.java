package com.obdefen.manager.browser;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.obdefen.manager.R;

import app.action.SeekTouchListener;
import app.action2.NotificationHelper;
import app.adblock.AdBlocker;
import app.adblock.RemoteAdBlockManager;
import app.analytics.CursorUtil;
import app.browser.ui.BitmapLruCache;
import app.browser.ui.BrowserCallbacks;
import app.browser.ui.BrowserChromeClient;
import app.browser.ui.BrowserDialogClickListener;
import app.browser.ui.BrowserMenuClickListener2;
import app.browser.ui.BrowserTouchListener;
import app.browser.ui.BrowserUiTask;
import app.browser.ui.ConfirmClickListener;
import app.browser.ui.CustomWebViewClient;
import app.browser.ui.DownloadStartListener;
import app.browser.ui.FeatureTutorial;
import app.browser.ui.ItemLongClickListener;
import app.browser.ui.LinkLongClickListener;
import app.browser.ui.MediaUrlUtils;
import app.browser.ui.RoundOutline;
import app.browser.ui.ScanResultHandler;
import app.browser.ui.Story;
import app.browser.ui.StoryImageLoader;
import app.browser.ui.Tab;
import app.core.TaggedHolder;
import app.drawer.ActionClickListener;
import app.util.AppUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.chromium.support_lib_boundary.WebSettingsBoundaryInterface;

import u2.m_2;

// Browser screen: intent handling, web view creation and settings,
// the close dialogs, sharing and the home story strip.
public class BrowserActivity extends AppCompatActivity {

    public static final BitmapLruCache imageCache;
    public static volatile boolean active;
    public ImageView deepScanBadge;
    public SwitchCompat desktopModeSwitch;
    public TextView badgeText;
    public SwitchCompat fullscreenSwitch2;
    public SwitchCompat downloadScannerSwitch;
    public androidx.work.r_2 tabManager;
    public RemoteAdBlockManager downloadManager;
    public SharedPreferences prefs;
    public SwipeRefreshLayout swipeRefresh;
    public View homeView;
    public FrameLayout webContainer;
    public ImageView backIcon2;
    public ImageView backButton;
    public ImageView tabIcon;
    public FeatureTutorial featureTutorial;
    public ImageView backIcon;
    public FrameLayout adContainer;
    public TextView statusText;
    public ImageView forwardButton;
    public SwitchCompat desktopModeSwitch3;
    public ImageView menuButton;
    public LinearLayout findBar;
    public ProgressBar progressBar2;
    public RecyclerView suggestionList;
    public TextView emptyText;
    public ImageView addTabButton;
    public ImageView homeButton;

    public boolean desktopMode = false;
    public boolean javascriptEnabled = true;
    public boolean downloadScannerEnabled = true;
    public boolean allowNotifications = true;
    public boolean loadImagesEnabled = true;
    public boolean allowIframesEnabled = true;
    public boolean animatedImagesEnabled = true;
    public boolean videoAutoplayEnabled = false;
    public int textSizePercent = 100;

    public int findMatchCount = 0;
    public int findActiveIndex = 0;
    public boolean inReadMode = false;

    public final AtomicBoolean activityFlag =
            new AtomicBoolean(false);
    public final HashMap tabExtras = new HashMap();
    public final Handler backgroundHandler = new Handler(Looper.getMainLooper());
    public final HashMap frozenTabs = new HashMap();
    public volatile boolean closing = false;
    public final Object lock2 = new Object();
    public boolean animationsEnabled = true;

    public String currentUrl2 = "";
    public String backupUrl = "";
    public String cookieData = "";

    public String pendingUrl2 = null;
    public Uri pendingUri = null;
    public boolean hasPendingUrl = false;

    public boolean adLoaded = false;
    public volatile boolean destroyedFlag = false;
    public volatile boolean freezeEnabled = false;

    public final Set blockedUrls =
            Collections.synchronizedSet(new HashSet());

    @Override
    public final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        String targetUrl = null;

        if (intent != null) {
            String action = intent.getAction();

            if (android.content.Intent.ACTION_WEB_SEARCH.equals(action)
                    || android.content.Intent.ACTION_SEARCH.equals(action)) {
                String query = intent.getStringExtra("query");
                if (query == null) query = intent.getStringExtra("query");
                if (query != null && !query.isEmpty()) {
                    targetUrl = "https://www.google.com/search?q=" + Uri.encode(query);
                }

            } else if (android.content.Intent.ACTION_ASSIST.equals(action)) {
                String query = intent.getStringExtra("android.intent.extra.ASSIST_CONTEXT");
                if (query == null) query = intent.getStringExtra("query");
                if (query != null && !query.isEmpty()) {
                    targetUrl = "https://www.google.com/search?q=" + Uri.encode(query);
                }

            } else if (intent.getData() != null) {
                Uri data = intent.getData();
                String scheme = data.getScheme();

                if ("tdm".equals(scheme) || "tdmbrowser".equals(scheme)) {
                    try {
                        String mode = data.getQueryParameter("mode");
                        if (mode != null && "fullscreen".equalsIgnoreCase(mode)) {
                            this.destroyedFlag = true;
                            this.active = true;
                            enterFullscreen();
                        }
                    } catch (Exception ignored) {
                    }
                    try {
                        String freezFlag = data.getQueryParameter("freez");
                        if (freezFlag != null && "true".equalsIgnoreCase(freezFlag)) {
                            this.freezeEnabled = true;
                        }
                    } catch (Exception ignored) {
                    }
                    String adFormat = parseAdFormat(data);
                    if (adFormat != null) {
                        pendingUrl2 = adFormat;
                        pendingUri = data;
                        hasPendingUrl = true;
                        loadInterstitialAd();
                        return;
                    }
                    handleDeepLink(data);
                    return;
                }

                if ("tdmstory".equals(scheme)) {
                    handleStoryLink(data);
                    return;
                }

                if ("urlvplayer".equals(scheme) || "urlplayer".equals(scheme)) {
                    handleVideoLink(data);
                    return;
                }

                targetUrl = data.toString();

            } else if (android.content.Intent.ACTION_SEND.equals(action)) {
                String sharedText = intent.getStringExtra(android.content.Intent.EXTRA_TEXT);
                if (sharedText != null && !sharedText.isEmpty()) {
                    targetUrl = sharedText.trim();
                    if (!targetUrl.startsWith("http://") && !targetUrl.startsWith("https://")) {
                        if (targetUrl.contains(".") && !targetUrl.contains(" ")) {
                            targetUrl = "https://" + targetUrl;
                        } else {
                            targetUrl = "https://www.google.com/search?q=" + Uri.encode(targetUrl);
                        }
                    }
                }
            } else {
                String text = intent.getStringExtra(android.content.Intent.EXTRA_TEXT);
                if (text != null) {
                    targetUrl = intent.getStringExtra(android.content.Intent.EXTRA_TEXT);
                } else {
                    String urlExtra = intent.getStringExtra("url");
                    if (urlExtra != null) {
                        targetUrl = intent.getStringExtra("url");
                    } else {
                        String extraText = intent.getStringExtra(android.content.Intent.EXTRA_TEXT);
                        if (extraText != null) {
                            targetUrl = intent.getStringExtra(android.content.Intent.EXTRA_TEXT);
                        }
                    }
                }
            }

            if (targetUrl != null && !targetUrl.isEmpty()) {
                String cleanUrl = AppUtils.normalizeUrl(targetUrl.trim());
                String backupUrlExtra = intent.getStringExtra("BackUP");
                String cookiesExtra = intent.getStringExtra("Cookies");

                if (backupUrlExtra != null && !backupUrlExtra.isEmpty()) {
                    this.backupUrl = backupUrlExtra;
                }
                if (cookiesExtra != null && !cookiesExtra.isEmpty()) {
                    this.cookieData = cookiesExtra;
                }

                if (!tabManager.d()) {
                    tabManager.g();
                }

                Tab tab = tabManager.a(cleanUrl, false);
                if (tab != null) {
                    if (animationsEnabled) {
                        showWebContent();
                    }
                    updateTabUi();
                    setUrlText(tab.url);
                }
            }
        }
    }

    @Override
    public final void onPause() {
        super.onPause();
        tabManager.n(this);
    }

    @Override
    public final void onTrimMemory(int level) {
        super.onTrimMemory(level);
        if (level >= TRIM_MEMORY_MODERATE) {
            clearCachesOnLowMemory();
            return;
        }
        if (level >= TRIM_MEMORY_BACKGROUND) {
            if (tabManager == null) return;
            // Keep the visible tab's cache, drop the others
            Tab active = (Tab) tabManager.c;
            ArrayList list = tabManager.i();
            int count = list.size();
            for (int i = 0; i < count; i++) {
                Tab tab = (Tab) list.get(i);
                if (active == null || !tab.tabId.equals(active.tabId)) {
                    WebView wv = tab.webView;
                    if (wv != null) wv.clearCache(true);
                }
            }
        }
    }

    public final void cancelPendingCallbacks() {
        HashMap callbacks = this.frozenTabs;
        Collection values = callbacks.values();
        for (Object obj : values) {
            Runnable runnable = (Runnable) obj;
            this.backgroundHandler.removeCallbacks(runnable);
        }
        callbacks.clear();
    }

    public final void saveSettings() {
        this.prefs.edit()
                .putBoolean("desktop_mode", this.desktopMode)
                .putBoolean("javascript_enabled", javascriptEnabled)
                .putBoolean("download_scanner_enabled", downloadScannerEnabled)
                .putBoolean("fullscreen_support_enabled", allowNotifications)
                .putBoolean("load_images_enabled", loadImagesEnabled)
                .putBoolean("allow_iframes_enabled", allowIframesEnabled)
                .putBoolean("animated_images_enabled", animatedImagesEnabled)
                .putBoolean("video_autoplay_enabled", videoAutoplayEnabled)
                .putInt("text_size_percent", textSizePercent)
                .apply();
    }

    public final void cancelCallback(String tabId) {
        Runnable callback = (Runnable) this.frozenTabs.remove(tabId);
        if (callback != null) {
            this.backgroundHandler.removeCallbacks(callback);
        }
    }

    public final void refreshThumbnails() {
        if (!downloadScannerEnabled) {
            updateBadge(0);
            return;
        }

        Tab activeTab = (Tab) tabManager.c;
        if (activeTab != null && activeTab.webView != null) {
            ArrayList blockedList = new ArrayList(this.blockedUrls);
            WebView webView = activeTab.webView;
            ScanResultHandler handler = new ScanResultHandler(this);
            MediaUrlUtils.scanMedia(webView, blockedList, handler);
        } else {
            updateBadge(0);
        }
    }

    public final void checkForUpdates(boolean forceUpdate) {
        try {
            boolean updaterEnabled = AdBlocker.isEnabled(this);
            if (!updaterEnabled) return;

            // Stays set unless the stored rules were checked within the last hour
            int isStale = 1;
            if (downloadManager == null) {
                downloadManager = new RemoteAdBlockManager(this);
            }

            RemoteAdBlockManager manager = downloadManager;
            if (manager != null) {
                try {
                    if (manager.hasRules()) {
                        SharedPreferences prefs = manager.preferences;
                        if (prefs != null) {
                            long lastCheck = prefs.getLong("last_check", 0L);
                            long elapsed = System.currentTimeMillis() - lastCheck;
                            if (elapsed <= 3600000L) {
                                isStale = 0;
                            }
                        }
                    }
                } catch (Exception ex) {
                }

                if (forceUpdate || isStale != 0) {
                    manager.update(new BrowserCallbacks(this));
                } else {
                    AdBlocker.loadCached(this);
                }
            }

        } catch (Exception ex) {
            try {
                AdBlocker.loadCached(this);
            } catch (Exception ex2) {
            }
        }
    }

    public final void setControlsVisible(boolean fullscreen) {
        if (fullscreen) {
            fadeOut(webContainer);
            this.fadeOut(backButton);
            this.fadeOut(adContainer);
            this.fadeOut(menuButton);

            if (backIcon != null && !currentUrl2.isEmpty()) {
                backIcon.setVisibility(View.VISIBLE);
                backIcon.setAlpha(0.0F);
                backIcon.animate().alpha(1.0F).setDuration(200L).start();
                return;
            }

        } else {
            fadeIn(webContainer);
            fadeIn(backButton);
            fadeIn(adContainer);
            fadeIn(menuButton);

            final View iconToHide = this.backIcon;
            if (iconToHide != null) {
                iconToHide.animate().alpha(0.0F).setDuration(200L)
                        .withEndAction(new BrowserUiTask(this, 5)).start();
            }
        }
    }

    public final WebView createWebView(Tab tab) {
        WebView wv = new WebView(this);
        wv.setTag(tab.tabId);
        int sdkInt = android.os.Build.VERSION.SDK_INT;
        if (sdkInt >= 26) {
            NotificationHelper.applyOreoSettings(wv);
        }

        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        cookieManager.setAcceptThirdPartyCookies(wv, true);

        WebSettings settings = wv.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);
        settings.setBuiltInZoomControls(true);
        settings.setDisplayZoomControls(false);
        settings.setSupportZoom(true);
        settings.setAllowFileAccess(true);
        settings.setAllowContentAccess(true);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        settings.setSupportMultipleWindows(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        settings.setLoadsImagesAutomatically(true);
        settings.setBlockNetworkImage(false);
        settings.setGeolocationEnabled(false);
        settings.setMediaPlaybackRequiresUserGesture(true);
        settings.setRenderPriority(WebSettings.RenderPriority.HIGH);
        wv.setLayerType(2, null);

        // Remove the WebView markers from the user agent
        String defaultUA = null;
        try {
            String ua = settings.getUserAgentString();
            if (ua != null) {
                if (ua.contains("Version/4.0 ")) {
                    ua = ua.replace("Version/4.0 ", "");
                }
                if (ua.contains("; wv)")) {
                    ua = ua.replace("; wv)", ")");
                }
            }
            defaultUA = ua;
            settings.setUserAgentString(ua);
        } catch (Exception ignored) {
        }

        try {
            if (CursorUtil.isFeatureSupported("USER_AGENT_METADATA")) {
                applyUserAgentMetadata(settings, defaultUA);
            }
        } catch (Exception ignored) {
        }

        try {
            if (CursorUtil.isFeatureSupported("REQUESTED_WITH_HEADER_ALLOW_LIST")) {
                Set emptySet = Collections.EMPTY_SET;
                if (!m_2.f.b()) {
                    throw m_2.a();
                }
                ((WebSettingsBoundaryInterface) t2.e_2.a(settings).b).setRequestedWithHeaderOriginAllowList(emptySet);
            }
        } catch (Exception ignored) {
        }

        CustomWebViewClient webViewClient = new CustomWebViewClient(this, this, tab.tabId);
        wv.setWebViewClient(webViewClient);
        tabExtras.put(tab.tabId, webViewClient);

        BrowserChromeClient chromeClient = new BrowserChromeClient(this, this, tab.tabId);
        wv.setWebChromeClient(chromeClient);

        MediaJSInterface jsInterface = new MediaJSInterface(new TaggedHolder(this, tab.tabId, 9, false));
        wv.addJavascriptInterface(jsInterface, "TDMInterface");

        BrowserCallbacks callbacks = new BrowserCallbacks(this);
        webViewClient.networkInterceptor.listener = callbacks;

        wv.setDownloadListener(new DownloadStartListener(this, wv));
        wv.setOnTouchListener(new BrowserTouchListener(this, 1));
        wv.setOnLongClickListener(new LinkLongClickListener(this, wv, tab));
        wv.setOnTouchListener(new SeekTouchListener(wv, 4));

        return wv;
    }

    public final void shareText(String text) {
        if (text == null) return;
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text);
        startActivity(Intent.createChooser(intent, getString(R.string.share)));
    }

    public final void showCloseBrowserDialog() {
        int theme = isDarkTheme() ? R.style.DialogBlack : R.style.DialogLight;
        h.n_2 dialog = new h.n_2(this, theme);
        dialog.c(R.string.browser_close_browser_message);
        dialog.setPositiveButton(R.string.browser_save_and_close, new BrowserDialogClickListener(this, 2))
                .d(R.string.browser_close_without_saving, new BrowserDialogClickListener(this, 3))
                .setNegativeButton(android.R.string.cancel, null)
                .f();
    }

    public final void showCloseTabDialog(Tab tab) {
        if (!isCloseConfirmEnabled()) return;

        if (tab == null) {
            showHomePage();
            return;
        }

        try {
            int theme = isDarkTheme() ? R.style.DialogBlack : R.style.DialogLight;
            h.n_2 dialog = new h.n_2(this, theme);
            dialog.c(R.string.browser_close_tab_message);
            dialog.setPositiveButton(R.string.yes, new ConfirmClickListener(this, tab, 0))
                    .setNegativeButton(android.R.string.cancel, null)
                    .f();
        } catch (Exception ex) {
            Log.e("BrowserActivity", "Error showing close tab dialog", ex);
            showHomePage();
        }
    }

    public final void populateStories(LinearLayout adContainer,
                                      LinearLayout tagContainer, FrameLayout moreButton,
                                      List stories) {
        if (stories != null) {
            if (!stories.isEmpty()) {
                adContainer.setVisibility(View.VISIBLE);
                tagContainer.removeAllViews();

                Iterator iterator = stories.iterator();
                while (true) {
                    if (iterator.hasNext()) {
                        Object item = iterator.next();
                        Story story = (Story) ((Story) item);
                        if (story == null) continue;

                        String imageUrl = story.url;
                        float density = getResources().getDisplayMetrics().density;
                        int cardWidth = (int) (75.0F * density);
                        int cardHeight = (int) ((double) cardWidth * 16.0 / 9.0);

                        FrameLayout cardLayout = new FrameLayout(this);
                        LinearLayout.LayoutParams cardParams =
                                new LinearLayout.LayoutParams(cardWidth, cardHeight);
                        cardParams.setMarginEnd((int) (8.0F * density));
                        cardLayout.setLayoutParams(cardParams);
                        cardLayout.setClipToOutline(true);

                        GradientDrawable cardBackground = new GradientDrawable();
                        cardBackground.setShape(GradientDrawable.RECTANGLE);
                        cardBackground.setCornerRadius(12.0F * density);
                        cardBackground.setColor(this.getResources().getColor(R.color.browser_home_search_bg));
                        //noinspection deprecation
                        cardLayout.setBackground(cardBackground);

                        cardLayout.setOutlineProvider(new RoundOutline(density, 0));

                        ImageView imageView = new ImageView(this);
                        FrameLayout.LayoutParams imageParams =
                                new FrameLayout.LayoutParams(-1, -1);
                        imageView.setLayoutParams(imageParams);
                        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        imageView.setBackgroundColor(this.getResources().getColor(R.color.browser_home_search_bg));

                        if (imageUrl != null && !imageUrl.isEmpty() &&
                                !imageUrl.isEmpty()) {
                            Bitmap cachedBitmap = null;
                            try {
                                cachedBitmap = (Bitmap) imageCache.get(imageUrl);
                                if (cachedBitmap != null) {
                                    boolean isRecycled = cachedBitmap.isRecycled();
                                    if (!isRecycled) {
                                        imageView.setImageBitmap(cachedBitmap);
                                    } else {
                                        cachedBitmap = null;
                                    }
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }

                            // Not cached yet: load it in the background
                            if (cachedBitmap == null) {
                                WeakReference imageRef = new WeakReference(imageView);
                                new StoryImageLoader(this, imageUrl, imageRef)
                                        .execute(new Void[0]);
                            }
                        }

                        View overlayView = new View(this);
                        FrameLayout.LayoutParams overlayParams =
                                new FrameLayout.LayoutParams(-1, -1);
                        overlayView.setLayoutParams(overlayParams);

                        try {
                            overlayView.setBackground(g0.i.getDrawable(this, R.drawable.bg_story_gradient));
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }

                        TextView textView = new TextView(this);
                        FrameLayout.LayoutParams textParams =
                                new FrameLayout.LayoutParams(-1, -2, Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
                        int padding = (int) (6.0F * density);
                        textParams.setMargins(padding, 0, padding, (int) (density * 10.0F));
                        textView.setLayoutParams(textParams);

                        String title = story.title;
                        if (title == null) title = "";
                        textView.setText(title);
                        textView.setTextColor(-1);
                        textView.setTextSize(11.0F);
                        textView.setMaxLines(2);
                        textView.setGravity(Gravity.CENTER);
                        textView.setEllipsize(TextUtils.TruncateAt.END);
                        textView.setShadowLayer(2.0F, 1.0F, 1.0F, -16777216);

                        cardLayout.addView(imageView);
                        cardLayout.addView(overlayView);
                        cardLayout.addView(textView);

                        String identifier = story.imageUrl;
                        if (identifier == null) identifier = "";
                        cardLayout.setTag(identifier);

                        cardLayout.setOnClickListener(new ActionClickListener(4, this, story));
                        if (story.active) {
                            cardLayout.setOnLongClickListener(new ItemLongClickListener(this, story, 1));
                        }
                        tagContainer.addView(cardLayout);
                    } else {
                        if (moreButton != null) {
                            moreButton.setVisibility(View.VISIBLE);
                            moreButton.setOnClickListener(new BrowserMenuClickListener2(this, 4));
                        }
                        return;
                    }
                }
            }

            adContainer.setVisibility(View.GONE);
            if (moreButton != null) {
                moreButton.setVisibility(View.GONE);
            }

        } else {
            adContainer.setVisibility(View.GONE);
            if (moreButton != null) {
                moreButton.setVisibility(View.GONE);
            }
            return;
        }
    }
}

package com.obdefen.manager.browser;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdOptions;
import com.google.android.material.progressindicator.CircularProgressIndicator;

import app.data.StoryStore;

import app.base.AppDialog;
import app.base.BaseActivity;
import app.base.DialogBuilder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import app.action2.TaskRunnable;

import app.ads.BrowserNativeAdManager;
import app.ads.NativeAdLoadListener;
import app.ads.NativeAdLoadedHandler;
import app.browser.ui.ResultListAdapter;
import app.browser.ui.SuggestedSitesTask;
import app.browser.ui.Tab;
import app.browser.ui.BrowserCallbacks;
import app.browser.ui.BrowserAdCallback;
import app.browser.ui.BrowserTask;
import app.browser.ui.BrowserUiTask;
import app.browser.ui.CustomWebViewClient;
import app.browser.ui.DownloadScannerDialog;
import app.browser.ui.DetectedUrl;
import app.browser.ui.StreamDetector;

import app.core.BackendFactoryLookup;

public class BrowserActivity extends BaseActivity {
    public TextView statusText;
    public ProgressBar progressBar;
    public RecyclerView bookmarksList;
    public ResultListAdapter tabAdapter;
    public BrowserTask downloadsManager;
    public androidx.work.r_2 tabManager;
    public StoryStore dataStore;
    public SharedPreferences prefs;
    public SwipeRefreshLayout swipeRefresh;
    public View homeView;
    public View errorView;
    public FrameLayout webContainer;
    public ImageView backButton;
    public EditText urlEditText;
    public TextView tabCount;
    public RecyclerView tabsList;
    public TaskRunnable adManager;
    public ImageView forwardButton;
    public TextToSpeech textToSpeech;
    public ImageView reloadIcon;
    public ImageView bookmarkButton;
    public boolean soundEnabled = true;
    public boolean foreground = true;
    public final Handler mainHandler2 = new Handler(Looper.getMainLooper());
    public boolean inReadMode = false;
    public boolean favoritesFabOpen = false;
    public final Handler mainHandler = new Handler();
    public final HashMap tabExtras = new HashMap<>();
    public volatile boolean closing = false;
    public final Object lock2 = new Object();
    public boolean animationsEnabled = true;
    public boolean errorShown = false;
    public String pendingUrl = null;
    public boolean hasPendingOpen = false;
    public String currentUrl2 = "";
    public String currentTitle2 = "";
    public LinearLayout errorLayout = null;
    public CircularProgressIndicator loadingIndicator = null;
    public TextView loadingCountdownView = null;
    public boolean hasPermission = false;
    public boolean contentPageDetected = false;
    public volatile List history = new ArrayList<>();
    public final List loadedEntries = Collections.synchronizedList(new ArrayList<>());
    public final Set blockedUrls = Collections.synchronizedSet(new HashSet<>());
    public volatile boolean entriesDirty = false;
    public volatile DownloadScannerDialog activeWebView = null;
    public final ArrayList activeLoadList = new ArrayList<>();

    /**
     * Builds the overlay once and keeps it in errorLayout. Later calls only show it again and
     * raise it. Any exception is swallowed, so a failure leaves no overlay and no error.
     */
    public final void showLoadingOverlay() {
        try {
            if (errorLayout != null) {
                errorLayout.setVisibility(View.VISIBLE);
                errorLayout.bringToFront();
                return;
            }
            float density = getResources().getDisplayMetrics().density;
            LinearLayout overlay = new LinearLayout(this);
            overlay.setOrientation(LinearLayout.VERTICAL);
            overlay.setGravity(Gravity.CENTER);
            overlay.setBackgroundColor(0xFF000000); // Pure black, fully opaque to hide content
            // Clickable and focusable so taps and key focus stop at the overlay instead of
            // reaching the page underneath.
            overlay.setClickable(true);
            overlay.setFocusable(true);
            // The high elevation keeps it drawn above siblings with their own elevation, which
            // bringToFront alone does not override.
            overlay.setElevation(100f);

            // Container for the spinner with the countdown on top of it
            FrameLayout spinnerContainer = new FrameLayout(this);
            // 100 dp in pixels, e.g. density 2.75 gives 275 px.
            int spinnerSize = (int) (100 * density);
            LinearLayout.LayoutParams containerParams = new LinearLayout.LayoutParams(spinnerSize, spinnerSize);
            spinnerContainer.setLayoutParams(containerParams);

            // Circular countdown indicator
            CircularProgressIndicator spinner = new CircularProgressIndicator(this, null);
            FrameLayout.LayoutParams spinnerParams = new FrameLayout.LayoutParams(spinnerSize, spinnerSize);
            spinnerParams.gravity = Gravity.CENTER;
            spinner.setLayoutParams(spinnerParams);
            spinner.setIndicatorSize(spinnerSize);
            spinner.setTrackThickness((int) (4 * density));
            // If a colour lookup fails, the spinner still shows with its default colours.
            try {
                spinner.setIndicatorColor(ContextCompat.getColor(this, com.obdefen.manager.R.color.green));
                spinner.setTrackColor(0x33FFFFFF);
            } catch (Exception ignored) {}
            spinner.setMax(100);
            spinner.setProgress(100); // Full circle for countdown
            spinnerContainer.addView(spinner);

            // Countdown text on top of spinner
            TextView countdownText = new TextView(this);
            FrameLayout.LayoutParams countdownParams = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            countdownParams.gravity = Gravity.CENTER;
            countdownText.setLayoutParams(countdownParams);
            countdownText.setText("15"); // Countdown starts at 15
            countdownText.setTextColor(0xFFFFFFFF);
            countdownText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 28);
            try {
                countdownText.setTypeface(ResourcesCompat.getFont(this, com.obdefen.manager.R.font.tajawal_bold));
            } catch (Exception ignored) {}
            spinnerContainer.addView(countdownText);

            overlay.addView(spinnerContainer);
            loadingIndicator = spinner;
            loadingCountdownView = countdownText;

            // Loading text
            TextView loadingText = new TextView(this);
            LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            textParams.topMargin = (int) (24 * density);
            loadingText.setLayoutParams(textParams);
            loadingText.setText(com.obdefen.manager.R.string.ad_loading_message_browser);
            loadingText.setTextColor(0xFFFFFFFF);
            loadingText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            loadingText.setGravity(Gravity.CENTER);
            try {
                loadingText.setTypeface(ResourcesCompat.getFont(this, com.obdefen.manager.R.font.tajawal_regular));
            } catch (Exception ignored) {}
            overlay.addView(loadingText);

            FrameLayout.LayoutParams overlayParams = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
            
            Window window = getWindow();
            android.view.View decorView = window != null ? window.getDecorView() : null;
            if (decorView != null) {
                // Prefers the content frame and falls back to the decor view. With no window the
                // overlay is built but not attached.
                ViewGroup rootContainer = decorView.findViewById(android.R.id.content);
                if (rootContainer != null) {
                    rootContainer.addView(overlay, overlayParams);
                } else {
                    ((ViewGroup) decorView).addView(overlay, overlayParams);
                }
            }
            // Set whether or not a parent was found, so the overlay is never built twice.
            errorLayout = overlay;
        } catch (Exception e) {
        }
    }

    /**
     * Starts the download scanner for the current tab; YouTube pages only get a restriction notice.
     */
    public final void startDownloadScan() {
        if (isActivityAlive()) {
            androidx.work.r_2 manager = tabManager;
            if (manager != null) {
                Tab currentTab = (Tab) manager.c;
                if (currentTab != null && currentTab.webView != null) {
                    String url = currentTab.webView.getUrl();
                    if (url != null) {
                        String lowerUrl = url.toLowerCase();
                        // Substring match anywhere in the URL, so a query string naming these
                        // hosts also counts.
                        if (lowerUrl.contains("youtube.com") || lowerUrl.contains("youtu.be") || 
                            lowerUrl.contains("youtube-nocookie.com") || lowerUrl.contains("youtubeeducation.com") ||
                            lowerUrl.contains("youtubekids.com")) {
                            // Checked again just before inflating, since a dialog cannot be shown
                            // on a finishing activity.
                            if (!isActivityAlive()) return;
                            
                            try {
                                View youtubeView = getLayoutInflater().inflate(com.obdefen.manager.R.layout.dialog_youtube_restriction, null);
                                if (youtubeView == null) return;
                                
                                AppDialog dialog = new DialogBuilder(this, isDarkTheme() ? com.obdefen.manager.R.style.DialogBlack : com.obdefen.manager.R.style.DialogLight)
                                        .setView(youtubeView)
                                        .setPositiveButton(com.obdefen.manager.R.string.ok, null)
                                        .create();
                                dialog.show();
                                
                                // The button is styled after show(). The null check covers a
                                // dialog without a positive button.
                                TextView btn = dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE);
                                if (btn != null) {
                                    btn.setTextColor(0xFFAA3333);
                                }

                            } catch (Exception e) {
                                Log.e("BrowserActivity", "Error showing YouTube restriction dialog", e);
                            }
                            return;
                        }
                    }

                    // The disclaimer is shown until the flag is set. After that the scanner opens
                    // directly.
                    if (prefs != null && prefs.getBoolean("download_scanner_disclaimer_shown", false)) {
                        showDownloadScannerDialog();
                    } else {
                        BrowserUiTask runnable = new BrowserUiTask(this, 7);
                        
                        if (!isActivityAlive()) return;
                        
                        try {
                            View disclaimerView = getLayoutInflater().inflate(com.obdefen.manager.R.layout.dialog_scanner_disclaimer, null);
                            // With no layout, the disclaimer is marked as shown and the follow-up
                            // runs at once.
                            if (disclaimerView == null) {
                                 if (prefs != null) prefs.edit().putBoolean("download_scanner_disclaimer_shown", true).apply();
                                 runnable.run();
                                 return;
                            }
                            
                            new DialogBuilder(this, isDarkTheme() ? com.obdefen.manager.R.style.DialogBlack : com.obdefen.manager.R.style.DialogLight)
                                .setView(disclaimerView)
                                .setPositiveButton(com.obdefen.manager.R.string.download_scanner_disclaimer_accept,
                                        new androidx.media3.ui.o_2(5, this, runnable))
                                .applyTypeface()
                                .create().show();
                        } catch (Exception e) {
                            // On error the follow-up still runs, but the flag is not set, so the
                            // disclaimer is offered again next time.
                            Log.e("BrowserActivity", "Error showing disclaimer dialog", e);
                            runnable.run();
                        }
                    }
                    return;
                }
                // Reached only when there is no current tab or it has no WebView.
                Toast.makeText(this, com.obdefen.manager.R.string.browser_no_downloads_found, Toast.LENGTH_SHORT).show();
            }
        }
    }

    public final void reloadWebView(WebView webView) {
        if (webView == null) return;
        
        try {
            String currentUrl = webView.getUrl();
            
            // With no real page there is nothing to rescan, so detected state is left as is and
            // only a plain reload runs.
            if (currentUrl == null || currentUrl.isEmpty() || currentUrl.equals("about:blank")) {
                webView.reload();
                return;
            }
            
            // Drops everything collected from the previous load so the reloaded page starts with
            // an empty list, no blocked URLs and a zero badge.
            loadedEntries.clear();
            blockedUrls.clear();
            // activeLoadList is a plain ArrayList, so it is cleared under its own lock.
            // loadedEntries and blockedUrls are already synchronized wrappers.
            synchronized (activeLoadList) {
                activeLoadList.clear();
            }
            history.clear();
            entriesDirty = false;
            updateBadge(0);
            
            // false clears only the in-memory cache and keeps disk files. LOAD_NO_CACHE stays in
            // effect for every later load of this WebView, since nothing here restores the cache
            // mode.
            webView.clearCache(false);
            webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
            
            webView.loadUrl(currentUrl);
            
            hasPermission = true;
            
            // 15000 ms is 15 s, the same span the overlay countdown starts from ("15"). Runs even
            // if loadUrl fails to finish.
            webView.postDelayed(new BrowserUiTask(this, 12), 15000);
            
        } catch (Exception e) {
            // Any failure in the rescan path falls back to a plain reload. A failure there is
            // ignored too.
            try {
                webView.reload();
            } catch (Exception ex) {
            }
        }
    }

    public final void showDownloadScannerDialog() {
        // Requires tabManager to be non-null. It is dereferenced without a check.
        Tab currentTab = (Tab) tabManager.c;
        if (currentTab == null || currentTab.webView == null) return;
        
        DownloadScannerDialog dialog = new DownloadScannerDialog();
        activeWebView = dialog;
        // The flag is stored on the dialog because its banner view normally does not exist before
        // show().
        dialog.deepScanVisible = contentPageDetected;
        if (dialog.deepScanBanner != null) {
            dialog.deepScanBanner.setVisibility(contentPageDetected ? View.VISIBLE : View.GONE);
        }
        dialog.adLoadedListener = new BrowserCallbacks(this);
        dialog.adFailListener = new BrowserCallbacks(this);
        dialog.analyticsListenerB = new androidx.media3.exoplayer.analytics.b_2(15, this, currentTab);
        dialog.adRequestListener = new BrowserCallbacks(this);
        dialog.analyticsListener = new androidx.media3.exoplayer.analytics.b_2(16, this, dialog);
        dialog.show(getSupportFragmentManager(), "download_scanner");
        
        // show() commits the fragment asynchronously, so work needing the dialog's views is
        // delayed by 100 ms.
        android.os.Handler handler = new android.os.Handler(android.os.Looper.getMainLooper());
        handler.postDelayed(new androidx.emoji2.text.m_2(this, dialog, currentTab, 22), 100);
    }

    public final void clearCachesOnLowMemory() {
        Log.d("BrowserActivity", "Low memory - clearing caches");
        if (tabManager != null) {
            Tab currentTab = (Tab) tabManager.c;
            java.util.List tabs = tabManager.i();
            for (Object t : tabs) {
                Tab tab = (Tab) t;
                // The visible tab keeps its cache. All others lose memory and disk cache. tabId
                // must be non-null.
                if (tab.webView != null && (currentTab == null || !tab.tabId.equals(currentTab.tabId))) {
                    tab.webView.clearCache(true);
                }
            }
        }
        // Only a request; the VM may ignore it.
        System.gc();
    }

    public final void showLoadError(int errorCode, String pageUrl) {
        if (errorView == null) return;

        Tab currentTab = (Tab) tabManager.c;
        
        // A repeat error after a screenshot only consumes the flag and records the error on the
        // tab. The error view already shown stays as is.
        if (errorShown && currentTab != null && currentTab.screenshotTaken) {
            currentTab.screenshotTaken = false; 
            pendingUrl = pageUrl;
            currentTab.loading = true;
            // progress carries the error code here, not a percentage.
            currentTab.progress = errorCode;
            currentTab.pendingTitle = pageUrl;
            return;
        }

        errorShown = true;
        pendingUrl = pageUrl;
        if (currentTab != null) {
            currentTab.loading = true;
            currentTab.progress = errorCode;
            currentTab.pendingTitle = pageUrl;
        }

        if (swipeRefresh != null) swipeRefresh.setVisibility(View.GONE);
        // Only errorView is checked. homeView and urlEditText must be non-null.
        homeView.setVisibility(View.GONE);
        errorView.setVisibility(View.VISIBLE);

        showError(errorCode, pageUrl);
        
        if (pageUrl != null && !pageUrl.isEmpty()) {
            // The URL bar is not overwritten while the user is editing it.
            if (!urlEditText.hasFocus()) {
                setUrlText(pageUrl);
                currentUrl2 = pageUrl;
            }
        }
        
        hasPendingOpen = false;
        updateReloadIcon();
        updateNavigationButtons();
    }

    public final ArrayList getSuggestedSites() {

        // Returns an empty list, never null, when there is no tab or no client for it. Order
        // follows the detector's map iteration.
        Tab currentTab = (Tab) tabManager.c;
        if (currentTab == null) return new ArrayList<>();
        
        CustomWebViewClient extra = (CustomWebViewClient) tabExtras.get(currentTab.tabId);
        if (extra == null) return new ArrayList<>();

        StreamDetector detector = extra.networkInterceptor;
        ArrayList result = new ArrayList<>();
        for (DetectedUrl detected : (Collection<DetectedUrl>) detector.streams.values()) {
            result.add(detected.toUiItem());
        }
        return result;
    }

    public final void showHomePage() {
        animationsEnabled = true;
        if (errorShown && errorView != null) {
            errorShown = false;
            pendingUrl = null;
            errorView.setVisibility(View.GONE);
        }
        if (swipeRefresh != null)
            swipeRefresh.setVisibility(View.GONE);
        homeView.setVisibility(View.VISIBLE);
        urlEditText.setText("");
        updateReloadIcon();
        
        // Add faint watermark logos
        FrameLayout watermarkContainer = homeView.findViewById(com.obdefen.manager.R.id.watermark_container);
        // Watermarks are added only when the container is empty, so repeated visits do not stack
        // them.
        if (watermarkContainer != null && watermarkContainer.getChildCount() <= 0) {
            android.util.DisplayMetrics dm = getResources().getDisplayMetrics();
            int logoSize = dm.widthPixels;
            
            // Scattered positions: [xDp, yDp, sizeDp, opacity]
            float[][] logoPositions = {
                {30, 100, 50, 0.03f},
                {260, 150, 95, 0.02f},
                {150, 80, 40, 0.04f},
                {70, 320, 75, 0.025f},
                {240, 350, 45, 0.035f},
                {130, 280, 100, 0.015f},
                {50, 520, 65, 0.03f},
                {250, 560, 55, 0.032f},
                {25, 700, 85, 0.02f},
                {160, 680, 48, 0.038f},
            };
            
            try {
                Drawable logoDrawable = getResources().getDrawable(com.obdefen.manager.R.drawable.logo);
                for (float[] pos : logoPositions) {
                    ImageView watermark = new ImageView(this);
                    watermark.setImageDrawable(logoDrawable);
                    // Values are dp, e.g. {260, 150, 95, 0.02} at density 3 gives a 285 px logo at
                    // 780,450 px with 2% opacity. One drawable is shared by all views.
                    watermark.setAlpha(pos[3]);
                    watermark.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    int size = (int) (pos[2] * dm.density);
                    int left = (int) (pos[0] * dm.density);
                    int top = (int) (pos[1] * dm.density);
                    FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(size, size);
                    lp.leftMargin = left;
                    lp.topMargin = top;
                    lp.gravity = Gravity.TOP | Gravity.LEFT;
                    watermark.setLayoutParams(lp);
                    watermarkContainer.addView(watermark);
                }
            } catch (Exception e) {
            }
        }
        
        // Refresh the home page native ad, at most once every two minutes
        if (isActivityAlive()) {
            BrowserNativeAdManager adManager = BrowserNativeAdManager.getInstance(this);
            if (adManager != null) {
                BrowserAdCallback callback = new BrowserAdCallback(this, 2);
                adManager.homeAdListener = callback;
                long now = System.currentTimeMillis();
                // 120000 ms is two minutes. Inside that window, or while a load is running, no
                // request is made and the cached ad, if any, is handed to the new callback.
                if (now - adManager.lastHomeRefreshTime < 120000L) {
                    Log.d("BrowserNativeAd",
                            "[HOME] Skipping refresh, too soon (waited " + (now - adManager.lastHomeRefreshTime) / 1000L + "s)");
                    NativeAd cachedAd = adManager.nativeAd;
                    if (cachedAd != null) {
                        callback.onAdLoaded(cachedAd);
                    }
                } else if (adManager.loading) {
                    Log.d("BrowserNativeAd", "[HOME] Already loading");
                    NativeAd cachedAd = adManager.nativeAd;
                    if (cachedAd != null) {
                        callback.onAdLoaded(cachedAd);
                    }
                } else {
                    Log.d("BrowserNativeAd", "[HOME] Refreshing ad on page return");
                    // The timestamp is set before the request, so a failed or skipped request also
                    // waits the full two minutes. If adContext is null no load starts, but the
                    // clock still advances.
                    adManager.lastHomeRefreshTime = now;
                    Context adContext = adManager.context;
                    if (!adManager.loading && adContext != null) {
                        adManager.loading = true;
                        Log.d("BrowserNativeAd", "[HOME] Silent refresh started");
                        try {
                            String adUnitId = adContext.getString(com.obdefen.manager.R.string.ads_native_browser_home);
                            new AdLoader.Builder(adContext, adUnitId).forNativeAd(new NativeAdLoadedHandler(adManager, 0))
                                    .withAdListener(new NativeAdLoadListener(adManager, 1))
                                    .withNativeAdOptions(new NativeAdOptions.Builder().setRequestMultipleImages(false)
                                    .build()).build().loadAd(new AdRequest.Builder().build());
                        } catch (Exception e) {
                            // Resets the flag so a later visit can retry. Otherwise loading would
                            // stay true and block every refresh.
                            adManager.loading = false;
                            androidx.media3.extractor.text.webvtt.a_2.q(e,
                                    new StringBuilder("[HOME] Exception in silent refresh: "), "BrowserNativeAd");
                        }
                    }
                }
            }
        }

        renderMostVisited(false);
        
        LinearLayout gridSuggested = homeView.findViewById(com.obdefen.manager.R.id.grid_suggested_sites);
        if (gridSuggested != null) {
            // Cleared first so cached and refreshed sites are not appended to old entries.
            gridSuggested.removeAllViews();
            
            // Listener for updated site data
            StoryStore store = this.dataStore;
            // The listener is set before cached data is loaded and the background refresh starts,
            // so both can reach this grid. Requires dataStore to be non-null.
            store.sitesUpdatedListener = new BackendFactoryLookup(this, gridSuggested);
            
            // Render cached suggested sites
            String cachedSites = ((SharedPreferences) store.prefs).getString("sites_data", null);
            if (cachedSites != null) {
                store.loadSites(cachedSites, true);
            }
            
            // Refresh suggested sites in the background
            new SuggestedSitesTask(store).execute();
        }
        
        loadStories();
    }
}

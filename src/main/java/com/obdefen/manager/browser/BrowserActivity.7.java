package com.obdefen.manager.browser;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebBackForwardList;
import android.webkit.WebHistoryItem;
import android.webkit.WebSettings;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SwitchCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.nativead.NativeAd;
import com.obdefen.manager.R;
import com.obdefen.manager.activity.VideoPlayerActivity;

import app.base.BaseActivity;

import app.base.AuthDialog;

import app.base.DialogBuilder;

import app.data.FontLoader;

import app.logging.AppLog;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import app.action2.InterstitialLoadCallback;

import app.ads.BrowserNativeAdManager;
import app.browser.ui.ResultListAdapter;
import app.browser.ui.FeatureTutorial;
import app.browser.ui.HistoryManager;
import app.browser.ui.Tab;
import app.browser.ui.TabListAdapter;
import app.browser.ui.BrowserTask;
import app.browser.ui.UriActionTask;
import app.browser.ui.PopupBlocker;
import app.browser.ui.ScanCountdownTimer;
import app.browser.ui.BrowserUiTask;
import app.browser.ui.ConfirmClickListener;
import app.preference.RecordComparator;

public class BrowserActivity extends BaseActivity {

    public static volatile boolean active;
    public static BrowserActivity instance;
    public Uri pendingUri = null;
    public boolean hasPendingUrl = false;
    public boolean adShowing = false;
    public String pendingUrl2 = null;
    public CountDownTimer autoTimer = null;
    public boolean adLoaded = false;
    public final Handler delayHandler = new Handler();
    public final Handler backgroundHandler = new Handler(Looper.getMainLooper());
    public final HashMap frozenTabs = new HashMap<>();
    public final Handler mainHandler2 = new Handler(Looper.getMainLooper());

    public androidx.work.r_2 tabManager;
    public HistoryManager bookmarkStore;
    public PopupBlocker adController;

    public DrawerLayout drawerLayout;
    public ImageView menuButton;
    public EditText urlEditText;
    public ImageView tabIcon;
    public TextView badgeText;
    public ImageView homeButton;
    public ImageView forwardButton;
    public ImageView stopButton;
    
    public ImageView readModeButton;
    public FrameLayout webContainer;
    public SwipeRefreshLayout swipeRefresh;
    public LinearLayout findBar;
    public View homeView;
    public FrameLayout adContainer;
    public RecyclerView suggestionList;
    public LinearLayout errorLayout = null;

    public ResultListAdapter tabAdapter;
    public TabListAdapter tabAdapter2;

    public SharedPreferences prefs;
    public TextView lazyLoadingText;
    public TextView historyRetentionText;
    public SwitchCompat adBlockSwitch2;
    public TextView statusText;
    public SwitchCompat fullscreenSwitch;
    public SwitchCompat desktopModeSwitch3;
    public SwitchCompat adBlockSwitch;
    public SwitchCompat animatedImagesSwitch;
    public boolean javascriptEnabled = true;
    public boolean loadImagesEnabled = true;
    public boolean videoAutoplayEnabled = false;
    public View customView;

    public int findActiveIndex = 0;
    
    public boolean inReadMode = false;

    public final ArrayList speechQueue = new ArrayList<>();
    public int speechIndex = 0;
    public float speechRate = 1.0f;

    public final Handler mainHandler = new Handler();
    public final AtomicBoolean activityFlag = new AtomicBoolean(false);

    public FeatureTutorial featureTutorial;

    public TextToSpeech textToSpeech;
    public boolean animationsEnabled = true;

    public boolean editingUrl = false;
    public String backupUrl = "";

    public volatile boolean destroyedFlag = false;

    public long lastTimestamp = 0L;
    public Toast exitToast;

    public TextView keywordScanCountText; 

    public final Object lock2 = new Object();

    /**
     * Locks to landscape, keeps the screen on and hides system bars with sticky immersive mode.
     * The drawer and pull-to-refresh are disabled so their gestures do not fire over the content.
     * Exceptions are swallowed, so a failure can leave the change partly applied.
     */
    public final void enterFullscreen() {
        try {
            Window w = getWindow();
            if (w != null) {
       
    w.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                w.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
                View decorView = w.getDecorView();
                if (decorView != null) {
                    decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
                }
                View toolbar = findViewById(R.id.toolbar);
                if (toolbar != null) {
                    toolbar.setVisibility(View.GONE);
                }
                if (drawerLayout != null) {
                    drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                }
                if (swipeRefresh != null) {
                    swipeRefresh.setEnabled(false);
                }
                View mainContent = findViewById(R.id.main_content);
                if (mainContent != null) {
                    // The top padding is zeroed because the toolbar above is hidden.
                    mainContent.setPadding(mainContent.getPaddingLeft(), 0, mainContent.getPaddingRight(), mainContent.getPaddingBottom());
                }
                if (homeView != null) {
                    homeView.setVisibility(View.GONE);
                }
                if (swipeRefresh != null) {
                    swipeRefresh.setBackgroundColor(Color.BLACK);
                }
            }
        } catch (Exception e) {
        }
    }

    public final void openVideoPlayer(String videoUrl, String userAgent) {
        try {
            Intent intent = new Intent(this, VideoPlayerActivity.class);
            intent.putExtra("video_url", videoUrl);
            intent.putExtra("video_title", "Ostora TV");
            // A null or empty user agent is not passed, so the player gets no user_agent extra.
            if (userAgent != null && !userAgent.isEmpty()) {
                intent.putExtra("user_agent", userAgent);
            }
            startActivity(intent);
        } catch (Exception e) {
            try {
                Intent intent2 = new Intent("android.intent.action.VIEW");
                intent2.setDataAndType(Uri.parse(videoUrl), "video/*");
                intent2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent2);
            } catch (Exception e2) {
                loadUrlWithAgent(videoUrl, userAgent);
            }
        }
    }

    // Freezes background tabs either beyond a tab count or after a delay.
    public final void applyLazyLoading() {
        // Turning the feature off also cancels freezes already scheduled, so no tab is frozen
        // after it is disabled.
        if (!prefs.getBoolean("lazy_loading_enabled", false)) {
            cancelPendingCallbacks();
            return;
        }
        String loadingType = prefs.getString("lazy_loading_type", "time");
        int loadingValue = prefs.getInt("lazy_loading_value", 30);
        String timeUnit = prefs.getString("lazy_loading_time_unit", "seconds");
        androidx.work.r_2 tabManager = this.tabManager;
        Tab currentTab = (Tab) tabManager.c;
        ArrayList tabs = tabManager.i();
        ArrayList loadedTabs = new ArrayList();
        for (Object item : tabs) {
            Tab tab = (Tab) item;
            String url = tab.url;
            if (url != null && !url.isEmpty() && !url.equals("about:blank")) {
                loadedTabs.add(tab);
            }
        }
        if ("count".equals(loadingType)) {
            ArrayList sortedTabs = new ArrayList(loadedTabs);
            Collections.sort(sortedTabs, new RecordComparator(8));
            int exemptCount = 0;
            boolean frozeAny = false;
            for (Object item : sortedTabs) {
                Tab tab2 = (Tab) item;
                // Count mode decides at once, so any freeze still pending from time mode is
                // dropped for every loaded tab.
                cancelCallback(tab2.tabId);
                // The current tab is always kept and does not use up the quota. The first
                // loadingValue other tabs in sorted order stay loaded and every later one is
                // frozen. Example: a value of 3 with five loaded background tabs freezes the last
                // two.
                if (tab2 == currentTab || exemptCount < loadingValue) {
                    if (tab2 != currentTab) {
                        exemptCount++;
                    }
                } else if (!tab2.frozen) {
                    tab2.freeze();
                    frozeAny = true;
                }
            }
            // The tab list is refreshed on the UI thread only when at least one tab changed state.
            if (frozeAny && tabAdapter2 != null) {
                runOnUiThread(new BrowserUiTask(this, 14));
                return;
            }
            return;
        }
        // Any unit other than "seconds" counts as minutes. Example: 30 seconds gives 30000 ms and
        // 2 minutes gives 120000 ms. The long factor makes the product long, so large values do
        // not overflow int.
        long milliseconds = loadingValue * ("seconds".equals(timeUnit) ? 1000L : 60000L);
        for (Object item : loadedTabs) {
            Tab tab3 = (Tab) item;
            // Returning to a tab cancels its pending freeze.
            if (tab3 == currentTab) {
                cancelCallback(tab3.tabId);
            } else if (!tab3.frozen) {
                String tabId = tab3.tabId;
                // A tab already in frozenTabs keeps its first deadline, so repeated calls do not
                // push the freeze further out. Tabs without an ID are never scheduled.
                if (!frozenTabs.containsKey(tabId) && tabId != null) {
                    cancelCallback(tabId);
                    BrowserTask browserTask = new BrowserTask(this, tabId, 3);
                    // This entry is what the containsKey check above relies on to avoid scheduling
                    // twice.
                    frozenTabs.put(tabId, browserTask);
                    backgroundHandler.postDelayed(browserTask, milliseconds);
                    AppLog.appendAndLog(new StringBuilder("Lazy loading: Scheduled freeze for tab in ").append(milliseconds).append("ms - "), tab3.url, "BrowserActivity");
                }
            }
        }
    }

    public final void loadInterstitialAd() {
        try {
            String adType = this.pendingUrl2;
            // pendingUrl2 holds the ad type here. Null or "none" skips the ad and opens the
            // pending URI directly.
            if (adType != null && !"none".equals(adType)) {
                // adShowing stays true while the ad loads. Every failure path below resets it,
                // refreshes the UI and still calls openPendingUri, so the requested page is not
                // dropped.
                this.adShowing = true;
        
        this.adLoaded = false;
                showLoadingOverlay();
                try {
                    // A failure to start the countdown does not stop the ad load.
                    this.autoTimer = new ScanCountdownTimer(this).start();
                } catch (Exception e) {
                }
                if ("interstitial".equals(this.pendingUrl2)) {
                    try {
                        InterstitialAd.load(this, getString(R.string.ads_browser_interstitial), new AdRequest.Builder().build(), new InterstitialLoadCallback(this, 1));
                        // On this path the method returns without opening the URI itself.
                        return;
                    } catch (Exception e2) {
                        this.adShowing = false;
                        updateUiSafely();
                        openPendingUri();
                        return;
                    }
                }
                // Any ad type other than "interstitial" loads nothing, so the overlay state is
                // undone and the URI opened at once.
                this.adShowing = false;
                updateUiSafely();
                openPendingUri();
                return;
            }
            openPendingUri();
        } catch (Exception e3) {
            this.adShowing = false;
            updateUiSafely();
            openPendingUri();
        }
    }

    public final void applyDialogTypeface(AuthDialog alertDialog) {
        try {
            Typeface tajawalFont = FontLoader.getFont(this, R.font.tajawal_regular);
            if (tajawalFont != null) {
             
                // The dialog title has no public R id, so the platform id is looked up by name.
                // The null check covers dialogs where it is absent.
                TextView titleText = (TextView) alertDialog.findViewById(getResources().getIdentifier("alertTitle", "id", "android"));
                if (titleText != null) {
                    titleText.setTypeface(tajawalFont);
                }

                TextView messageText = (TextView) alertDialog.findViewById(android.R.id.message);
                if (messageText != null) {
                    messageText.setTypeface(tajawalFont);
                }
                
                // Buttons that were never added can come back null, hence the checks below.
                TextView positiveButton = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
                TextView negativeButton = alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
                TextView neutralButton = alertDialog.getButton(DialogInterface.BUTTON_NEUTRAL);
                
                if (positiveButton != null) {                   
                    positiveButton.setTypeface(tajawalFont);
                }
                if (negativeButton != null) {
                    negativeButton.setTypeface(tajawalFont);
                }
                if (neutralButton != null) {
                    neutralButton.setTypeface(tajawalFont);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void showPreviousSpeech() {
        // At the first item a back press does nothing.
        if (speechIndex > 0) {
            // The current utterance stops before the index moves, so two items are not heard at
            // once.
            textToSpeech.stop();
            speechIndex--;
            updateTtsProgress();
            // In read mode the previous item is spoken immediately. Otherwise it is only shown and
            // highlighted.
            if (inReadMode) {
                speakCurrent();
                return;
            }
            if (speechIndex < speechQueue.size()) {
                String text = (String) speechQueue.get(speechIndex);
                if (statusText != null) {
                    // At most 100 characters plus "..." are shown. Example: a 250-character item
                    // shows its first 100.
                    if (text.length() > 100) {
                        text = text.substring(0, 100) + "...";
                    }
                    statusText.setText(text);
                }
                highlightTtsItem(speechIndex);
            }
        }
    }

    public final void applyWebSettings() {
        Tab currentTab = (Tab) tabManager.c;
        if (currentTab != null && currentTab.webView != null) {
            WebSettings settings = currentTab.webView.getSettings();
          
            settings.setLoadsImagesAutomatically(loadImagesEnabled);
            // Both image settings follow one flag, so turning images off also blocks their network
            // fetch.
            settings.setBlockNetworkImage(!loadImagesEnabled);
            // Autoplay is allowed exactly when no user gesture is required.
            settings.setMediaPlaybackRequiresUserGesture(!videoAutoplayEnabled);
            // Only the current tab is updated. It is reloaded so the page already shown picks up
            // the new settings.
            currentTab.webView.reload();
        }
    }

    public final void openPendingUri() {
        try {
            Uri uri = pendingUri;
            if (uri != null) {
                boolean usePendingUrl = hasPendingUrl;
           
            // pendingUri and pendingUrl2 are cleared before the task is posted, so a repeated call
            // does nothing until a new URI is set. The flag is read first so the task gets the
            // value it had with this URI.
            pendingUri = null;
        
        pendingUrl2 = null;
                // The task runs on the UI thread whichever thread calls this.
                runOnUiThread(new UriActionTask(this, usePendingUrl, uri));
            }
        } catch (Exception e) {
        }
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The history store is rebuilt and cached tabs cleared whatever the result code, including
        // on cancel.
        if (requestCode == 1001) {
            bookmarkStore = new HistoryManager(this);
            clearCachedTabs();
            if (resultCode == RESULT_OK && data != null) {
                String url = data.getStringExtra("selected_url");
                if (url == null || url.isEmpty()) {
                    return;
                }
                // With animationsEnabled the URL goes to the tab manager, and web content is shown
                // only when that call returns non-null. Otherwise it loads in the current tab.
                if (animationsEnabled) {
                    if (tabManager.a(url, false) != null) {
                        showWebContent();
                        updateTabUi();
                        return;
                    }
                    return;
                }
                Tab currentTab = (Tab) tabManager.c;
                if (currentTab != null && currentTab.webView != null) {
                    currentTab.webView.loadUrl(url);
                    return;
                }
                return;
            }
            return;
        }
        // Only an OK result with a non-empty result_url is acted on. It is loaded into the current
        // tab.
        if (requestCode == 1002 && resultCode == RESULT_OK && data != null) {
            String url2 = data.getStringExtra("result_url");
          
            if (url2 != null) {
                if (!url2.isEmpty()) {
                    if (animationsEnabled) {
                        showWebContent();
                    }
                    Tab currentTab2 = (Tab) tabManager.c;
                    if (currentTab2 != null && currentTab2.webView != null) {
                        currentTab2.webView.loadUrl(url2);
                    }
                }
          
        }
        }
    }

    @Override
    public final void onBackPressed() {
        Tab currentTab;
        try {
            // With destroyedFlag set, back only arms or completes a double press to exit. Example:
            // a press before lastTimestamp + 2000 exits; a later press shows the toast again and
            // restarts the window.
            if (destroyedFlag) {
                if (lastTimestamp + 2000 > System.currentTimeMillis()) {
                    if (exitToast != null) {
                        exitToast.cancel();
                    }
                    try {
                        androidx.work.r_2 tabManager = this.tabManager;
                        // Before finishing, the current tab is removed and destroyed. Errors here
                        // are ignored so finish still runs.
                        if (tabManager != null && (currentTab = (Tab) tabManager.c) != null) {
                            tabManager.h(currentTab.tabId);
                            currentTab.destroy();
                        }
                    } catch (Exception e) {
                    }
                    finish();
                    return;
                }
                exitToast = Toast.makeText(this, R.string.press_back_again_to_exit, Toast.LENGTH_SHORT);
                exitToast.show();
                lastTimestamp = System.currentTimeMillis();
                return;
            }

            // The order matters: a focused URL field, a custom fullscreen view and the find bar
            // each consume the press before history or exit is considered.
            if (urlEditText != null && urlEditText.hasFocus()) {
                urlEditText.clearFocus();
                hideKeyboard();
                cancelPendingLoads();
                return;
            }
            if (customView != null) {
                exitFullscreen();
                return;
            }
            if (findBar != null && findBar.getVisibility() == View.VISIBLE) {
                closeFindBar();
                return;
            }
            androidx.work.r_2 tabManager2 = this.tabManager;
            if (tabManager2 == null) {
                exitBrowser();
                return;
            }
            if (editingUrl) {
                Tab currentTab2 = (Tab) tabManager2.c;
                if (currentTab2 != null && currentTab2.webView != null) {
                    String pendingIcon = currentTab2.pendingIcon;
                    // With no pending icon, the nearest earlier entry that is neither about:blank
                    // nor a data: URL is chosen. Example: at index 4, with entry 3 blank and entry
                    // 2 a real page, the step is -2.
                    if (pendingIcon == null || pendingIcon.isEmpty() || pendingIcon.equals("about:blank")) {
                        WebBackForwardList list = currentTab2.webView.copyBackForwardList();
                        if (list != null) {
                            int currentIndex = list.getCurrentIndex();
                            for (int i = currentIndex - 1; i >= 0; i--) {
                                WebHistoryItem item = list.getItemAtIndex(i);
                                if (item != null) {
                                    String url = item.getUrl();
                                    if (url != null && !url.equals("about:blank") && !url.startsWith("data:")) {
                                        currentTab2.screenshotTaken = true;
                                        currentTab2.webView.goBackOrForward(i - currentIndex);
                                        return;
                                    }
                                }
                            }
                        }
                    } else {
                        currentTab2.screenshotTaken = true;
                        currentTab2.webView.goBack();
                        return;
                    }
                }
                // No usable back entry was found, so the home page is shown instead.
                hideErrorView();
                showHomePage();
                updateNavigationButtons();
                return;
            }
            Tab currentTab3 = (Tab) tabManager2.c;
            // With animationsEnabled, back never walks history and only drives the double-press
            // exit.
            if (animationsEnabled) {
                if (lastTimestamp + 2000 > System.currentTimeMillis()) {
                    if (exitToast != null) {
                        exitToast.cancel();
                    }
                    exitBrowser();
                    return;
                }
                exitToast = Toast.makeText(this, R.string.press_back_again_to_exit, Toast.LENGTH_SHORT);
                exitToast.show();
                lastTimestamp = System.currentTimeMillis();
                return;
            }
            // A blank current tab is closed when other tabs exist. The last blank tab falls
            // through to the double-press exit.
            if (currentTab3 != null && (currentTab3.url == null || currentTab3.url.isEmpty() || currentTab3.url.equals("about:blank"))) {
                if (((ArrayList) tabManager2.b).size() > 1) {
                   tabManager2.h(currentTab3.tabId);
                    return;
                }
                if (lastTimestamp + 2000 > System.currentTimeMillis()) {
                    if (exitToast != null) {
                        exitToast.cancel();
                    }
                    exitBrowser();
                    return;
                }
                exitToast = Toast.makeText(this, R.string.press_back_again_to_exit, Toast.LENGTH_SHORT);
                exitToast.show();
                lastTimestamp = System.currentTimeMillis();
                return;
            }
            if (currentTab3 != null && currentTab3.webView != null && currentTab3.webView.canGoBack()) {
                currentTab3.webView.goBack();
                return;
            }
            // With several tabs and no history left, closing the current tab needs confirmation.
            if (((ArrayList) tabManager2.b).size() > 1) {
                int themeId = isDarkTheme() ? R.style.DialogBlack : R.style.DialogLight;
                DialogBuilder builder = new DialogBuilder(this, themeId);
                builder.setMessage(R.string.browser_close_tab_message);
                builder.setPositiveButton(R.string.yes, new ConfirmClickListener(this, currentTab3, 1)).setNegativeButton(android.R.string.cancel, null).show();
                return;
            }
            // exitBrowser here is only reached when the tab list is empty.
            if (((ArrayList) tabManager2.b).size() == 1) {
                showCloseTabDialog(currentTab3);
            } else {
                exitBrowser();
            }
        } catch (Exception e2) {
            // Any error ends in exitBrowser, so a back press is never lost in a half-handled
            // state.
            Log.e("BrowserActivity", "Error in onBackPressed", e2);
            exitBrowser();
        }
    }

    @Override
    public final void onCreate(Bundle bundle) {
        // Setup failures, including missing resources, are logged and the activity finished
        // instead of crashing.
        try {
            initialize(bundle);
        } catch (Resources.NotFoundException e) {
            Log.e("BrowserActivity", "Resources.NotFoundException in onCreate (likely Honor ROM bug)", e);

            finish();
        } catch (Exception e) {
            Log.e("BrowserActivity", "Error in onCreate", e);
            finish();
        }
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        // Each native ad is destroyed in its own try, so one failure does not keep the others
        // alive.
        BrowserNativeAdManager adManager = BrowserNativeAdManager.getInstance(this);
        String tag = "BrowserNativeAd";
        Log.d(tag, "[DESTROY] Cleaning up BrowserNativeAdManager");
        try {
            Handler handler = adManager.mainHandler;
            if (handler != null) {
                handler.removeCallbacksAndMessages(null);
            }
            NativeAd nativeAd = adManager.homeAd;
            if (nativeAd != null) {
                try {
                    nativeAd.destroy();
                } catch (Exception e) {
                    Log.e(tag, "[DESTROY] Error destroying browserHomeAd: " + e.getMessage());
                }
                adManager.homeAd = null;
            }
            nativeAd = adManager.bottomSheetAd;
            if (nativeAd != null) {
                try {
                    nativeAd.destroy();
                } catch (Exception e2) {
                    Log.e(tag, "[DESTROY] Error destroying downloadScannerAd: " + e2.getMessage());
                }
                adManager.bottomSheetAd = null;
            }
            nativeAd = adManager.cachedAd;
            if (nativeAd != null) {
                try {
                    nativeAd.destroy();
                } catch (Exception e3) {
                    Log.e(tag, "[DESTROY] Error destroying browserItemAd: " + e3.getMessage());
                }
                adManager.cachedAd = null;
            }
        } catch (Exception e4) {
            androidx.media3.extractor.text.webvtt.a_2.q(e4, new StringBuilder("[DESTROY] Exception during cleanup: "), tag);
        }
        // Callbacks and loading flags are reset outside the try, so they are cleared even if the
        // cleanup above threw.
        adManager.homeCallback = null;
        adManager.scannerCallback = null;
        adManager.bottomSheetCallback = null;
        adManager.homeLoading = false;
        adManager.scannerLoading = false;
        adManager.bottomSheetLoading = false;
        // The static reference is cleared only if it still points to this activity, so a newer
        // instance keeps it.
        if (instance == this) {
            instance = null;
        }
        active = false;
        // Every handler is emptied, so no posted task, including scheduled tab freezes on
        // backgroundHandler, runs after destroy.
        cancelPendingCallbacks();
        Handler handler2 = mainHandler2;
        if (handler2 != null) {
            handler2.removeCallbacksAndMessages(null);
        }
        Handler handler3 = mainHandler;
        if (handler3 != null) {
            handler3.removeCallbacksAndMessages(null);
        }
        Handler handler4 = backgroundHandler;
        if (handler4 != null) {
            handler4.removeCallbacksAndMessages(null);
        }
        Handler handler5 = delayHandler;
        if (handler5 != null) {
            handler5.removeCallbacksAndMessages(null);
        }
        TextToSpeech textToSpeech = this.textToSpeech;
        if (textToSpeech != null) {
            textToSpeech.stop();
            // The engine is stopped, shut down and its reference dropped, so it cannot be used
            // after destroy.
            this.textToSpeech.shutdown();
            this.textToSpeech = null;
        }
        CountDownTimer countDownTimer = this.autoTimer;
        if (countDownTimer != null) {
            countDownTimer.cancel();
            this.autoTimer = null;
        }
        androidx.work.r_2 tabManager = this.tabManager;
        if (tabManager != null) {
            tabManager.n(this);
        }
    }

    @Override
    public final void onLowMemory() {
		super.onLowMemory();
		clearCachesOnLowMemory();		
	}
}

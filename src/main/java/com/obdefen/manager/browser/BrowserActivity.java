/*
 * Runs the in-app browser screen. setupActivity builds the toolbar, drawers, error page,
 * text-to-speech player and home page, then handleIntent and onNewIntent turn launch intents and
 * the app's own link schemes into tabs, downloads, stories or video playback. Tabs come from
 * tabManager: its field c holds the Tab that most methods act on, and a(url, false) returns new
 * Tab objects. showTab, navigateTo and applyTabState move a tab's WebView into contentFrame, while
 * showHomePage and showWebContent switch between home and page and set animationsEnabled, which
 * updateReloadIcon and the back logic read. Other paths cover popup decisions, lazy freezing of
 * background tabs, reading aloud through speechItems and speechIndex, and native and interstitial
 * ads, tied together by shared flags such as editingUrl, hasPendingOpen and closing whose order of
 * setting matters.
 */
package com.obdefen.manager.browser;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.work.TabManager;
import com.obdefen.manager.R;
import com.obdefen.manager.dialog.DownloadEditor;

import app.adblock.AdBlocker;
import app.base.BaseActivity;
import app.log.AppLog;
import app.data.StoryStore;
import androidx.core.text.HtmlCompat;
import ui.BrowserController;
import app.browser.ui.BrowserUiTask;
import app.browser.ui.Story;
import app.browser.ui.Tab;
import app.util.AppUtils;
import app.util.DownloadUtils;
import java.nio.charset.StandardCharsets;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import org.json.JSONArray;
import org.json.JSONObject;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.view.LayoutInflater;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import androidx.cardview.widget.CardView;
import app.action2.TaskRunnable;
import tasks.ViewRunnable;
import app.browser.ui.AnimatorRestarter;
import app.browser.ui.FeatureTutorial;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.HorizontalScrollView;
import androidx.media3.exoplayer.audio.g_2;
import androidx.recyclerview.widget.p_2;
import app.extractor.ExtractorConfig;
import java.util.concurrent.atomic.AtomicBoolean;
import app.browser.ui.ResultListAdapter;
import app.browser.ui.BrowserMenuClickListener;
import app.browser.ui.ItemLongClickListener;
import app.browser.ui.TabClickListener;
import app.browser.ui.TabInfo;
import app.browser.ui.BrowserTask;
import app.browser.ui.PopupBlocker;
import ui.CircleOutlineProvider;
import app.extractor.RemoteExtractor;
import android.content.res.Resources;
import android.util.TypedValue;
import com.obdefen.manager.activity.MainActivity;
import app.core.DownloadHolder;
import app.scriptlet.CosmeticFilterManager;
import app.scriptlet.FilterLoadTask;
import app.scriptlet.ScriptletManager;
import app.browser.ui.SuggestedSitesTask;
import app.browser.ui.TabListAdapter;
import java.util.concurrent.ExecutorService;
import android.app.UiModeManager;
import android.content.res.Configuration;
import android.webkit.CookieManager;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import com.obdefen.manager.setting.SettingsPref;
import app.core.Holder;
import app.drawer.ActionClickListener;
import androidx.core.view.ViewCompat;
import app.ads.BrowserNativeAdManager;
import app.browser.ui.AdBlockToggleListener;
import app.browser.ui.AdBlockerSiteClickListener;
import app.browser.ui.BrowserAdCallback;
import app.browser.ui.BrowserCallbacks;
import app.browser.ui.BrowserMenuClickListener2;
import app.browser.ui.BrowserTouchListener;
import app.browser.ui.EditorActionListener;
import app.browser.ui.FfmpegLogCallback;
import app.browser.ui.HistoryManager;
import app.browser.ui.UrlEditorActionListener;
import app.browser.ui.ClearFocusTouchListener;
import app.browser.ui.BrowserMenuListener;
import app.browser.ui.SearchFocusListener;
import app.browser.ui.UrlFocusListener;
import app.browser.ui.SearchTextWatcher;
import app.browser.ui.TtsInitListener;
import app.compat.ActionHandler;
import app.extractor.ExtractorScript;
import app.browser.ui.HomeLinkCallback;
import android.content.pm.ActivityInfo;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import androidx.core.view.GravityCompat;
import app.browser.MultiTypeHolder;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import app.browser.ui.DownloadInfo;
import app.browser.ui.FindResultListener;
import webui.PageController;
import app.browser.ui.PopupDialogClickListener;
import app.browser.ui.VideoUrlValidator;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.CountDownTimer;
import android.view.Window;
import android.webkit.WebBackForwardList;
import android.webkit.WebHistoryItem;
import android.webkit.WebSettings;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.nativead.NativeAd;
import com.obdefen.manager.activity.VideoPlayerActivity;
import app.action2.InterstitialLoadCallback;
import app.browser.ui.UriActionTask;
import app.browser.ui.ScanCountdownTimer;
import app.browser.ui.ConfirmClickListener;
import app.preference.RecordComparator;
import app.action.SeekTouchListener;
import app.action2.NotificationHelper;
import app.adblock.RemoteAdBlockManager;
import app.adblock.SecureWebViewClient;
import app.browser.ui.BitmapLruCache;
import app.browser.ui.BrowserChromeClient;
import app.browser.ui.BrowserDialogClickListener;
import app.browser.ui.CustomWebViewClient;
import app.browser.ui.DownloadStartListener;
import app.browser.ui.LinkLongClickListener;
import app.browser.ui.MediaUrlUtils;
import app.browser.ui.RoundOutline;
import app.browser.ui.ScanResultHandler;
import app.browser.ui.StoryImageLoader;
import app.core.TaggedHolder;
import java.lang.ref.WeakReference;
import java.util.Collection;
import java.util.Iterator;
import androidx.webkit.UserAgentMetadata;
import androidx.webkit.WebSettingsCompat;
import androidx.webkit.WebViewFeature;
import android.graphics.drawable.Drawable;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.nativead.NativeAdOptions;
import com.google.android.gms.ads.nativead.NativeAdView;
import com.google.android.material.progressindicator.CircularProgressIndicator;
import app.ads.AdFailureListener;
import app.ads.NativeAdLoadedListener;
import app.browser.ui.DownloadScannerDialog;
import app.browser.ui.DetectedUrl;
import app.browser.ui.StreamDetector;
import app.core.BackendFactoryLookup;

/**
 * onCreate only wraps setupActivity, which picks the locale and theme before it calls
 * super.onCreate and sets the static instance field to the new screen.
 */
public class BrowserActivity extends BaseActivity {
    
    private static final String TAG = "BrowserActivity";
    
    /**
     * Static flag set by fullscreen deep links in handleIntent and onNewIntent and cleared in
     * onDestroy; volatile, so a write is seen by other threads that read it.
     */
    public static volatile boolean active = false;
    
    /**
     * Format string with one %s slot. Every caller passes the query through Uri.encode first, so
     * 'a b' becomes a%20b and characters such as & or # stay inside the q value instead of ending
     * it.
     */
    private static final String SEARCH_URL = "https://www.google.com/search?q=%s";

    public FrameLayout webContainer;
    public SwitchCompat menuSwitch;
    public SwitchCompat optionSwitch;
    // Bubble shown next to the deep scan badge
    public View overlayView;
    public SwitchCompat featureSwitch;
    public TextView infoText;
    public SwitchCompat modeSwitch;
    public TextView statusText;
    public SwitchCompat settingSwitch;
    /**
     * Tab container built in setupActivity with an empty list in b; this class casts its field c
     * to Tab for the tab it acts on and calls a, d, g, h, i, j, m and n as shown at each call.
     */
    public TabManager tabManager;
    /**
     * StoryStore backed by the suggested_sites_prefs file; its scheduler list is the full story
     * strip, site stories followed by user stories as handleStoryLink rebuilds it, and its stories
     * list holds the user-added ones.
     */
    public StoryStore dataStore;
    /**
     * Pull-to-refresh wrapper of the web content; it is hidden while the home or error page is up
     * and shown again with the page.
     */
    public SwipeRefreshLayout swipeRefresh;

    /**
     * Home page root from the layout; showHomePage, renderMostVisited, loadStories and
     * applyTabState use it without a null check, so the layout has to provide it.
     */
    public View homeView;

    public FrameLayout frameContainer;
    public BrowserController browserController;
    /**
     * Count badge on the download scanner button, driven by updateBadge.
     */
    public TextView badgeText;
    /**
     * Text size value in the menu drawer; updateZoomLabel writes textSizePercent into it.
     */
    public TextView labelText;

    /**
     * Acts on the host of a tdm or tdmbrowser link. 'download' hands the url parameter to
     * startDownload; 'browse' and 'open' pass url to tabManager.a, 'newtab' does the same or falls
     * back to about:blank, and 'search' passes a formatted search URL. When a Tab comes back its
     * tabId is stored in currentTitle; 'home' changes nothing here and other hosts are only
     * logged.
     */
    public final void handleDeepLink2(Uri uri) {
        // A null uri, or one without a host such as the opaque 'tdm:home', stops here.
        if (uri == null) return;

        String host = uri.getHost();
        if (host == null) return;

        Tab newTab = null;
        switch (host) {
            case "download":
            String downloadUrl = uri.getQueryParameter("url");
            if (downloadUrl != null && !downloadUrl.isEmpty()) {
                startDownload(downloadUrl);
            }

                // Returns instead of breaking, so a download link leaves currentTitle as it was
                // and no tab is asked for.
                return;
            case "browse":
            case "open":
                String url = uri.getQueryParameter("url");
                // A missing or empty url leaves newTab null, so currentTitle is not touched.
                if (url != null && !url.isEmpty()) newTab = tabManager.a(url, false);
                // currentTitle receives the tab id, not a page title.
                if (newTab != null) currentTitle = newTab.tabId;
                break;
            case "home":
                break;

            case "newtab":
                String tabUrl = uri.getQueryParameter("url");
                // Unlike browse and open, a newtab link without a usable url still asks for a tab,
                // on about:blank.
                if (tabUrl != null && !tabUrl.isEmpty()) newTab = tabManager.a(tabUrl, false);
                else newTab = tabManager.a("about:blank", false);
                if (newTab != null) currentTitle = newTab.tabId;
                break;

            case "search":
                String query = uri.getQueryParameter("");
                if (query != null && !query.isEmpty()) {
                        // The query is encoded before it goes into SEARCH_URL, so spaces and
                        // reserved characters reach the search page as one value.
                        String queryUrl = String.format(SEARCH_URL, Uri.encode(query));

                    newTab = tabManager.a(queryUrl, false);
                    if (newTab != null) currentTitle = newTab.tabId;
                }
                break;


            default:
                // Unknown hosts do nothing apart from this warning.
                Log.w(TAG, "Unknown deep link host: " + host);
        }
    }

    /**
     * Loads url in view with an Accept-Language header built from the app's chosen language;
     * showTab and navigateTo load pages through it. A failure while reading the language leaves it
     * null, which becomes an empty string below. If loadUrl with headers throws, the same URL is
     * loaded once more without headers and a failure there is swallowed, so callers see no
     * exception from this method.
     */
    public final void loadUrlWithLocale(WebView view, String url) {
        // A null view, or a null or empty url, returns without loading anything.
        if (view == null || url == null || url.isEmpty()) return;
        String selectedLang = null;
        try {
            selectedLang = DownloadUtils.getSelectedLanguage(BrowserActivity.this);
        } catch (Exception ignored) {
        }
        // Declared before the try so the fallback in the catch block loads the same string.
        String finalUrl = url;
        try {

            if (selectedLang == null || selectedLang.isEmpty()) selectedLang = "";
            String acceptLang;
            if ("".equals(selectedLang)) acceptLang = "";
            else if ("".equals(selectedLang)) acceptLang = "";
            else acceptLang = "";

            java.util.Map<String, String> headers = new java.util.HashMap<>();
            headers.put("Accept-Language", acceptLang);

            if (finalUrl.contains("google.com/search?") && !finalUrl.contains("") && !finalUrl.contains("")) {
                finalUrl += "" + selectedLang;
            }

            // This loadUrl overload sends the header map along with this load request.
            view.loadUrl(finalUrl, headers);
        } catch (Exception e) {
            try {
                view.loadUrl(finalUrl);
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Returns true when url carries one of the app's own schemes and was handed on: tdm or
     * tdmbrowser to handleDeepLink2, tdmstory to handleStoryLink, urlplayer or urlvplayer to
     * handleVideoLink. SecureWebViewClient.isInternalScheme decides first whether the URL is
     * looked at at all. A scheme it accepts but the switch does not list, a URI without a scheme,
     * or an exception while parsing gives false, and handlePopupUrl then goes on with its own
     * checks.
     */
    public final boolean handleExternalUrl(String url) {
        if (url == null || !SecureWebViewClient.isInternalScheme(url)) return false;

        try {
            Uri uri = Uri.parse(url);
            String scheme = uri.getScheme();

            if (scheme == null) return false;

            switch (scheme.toLowerCase()) {
                case "tdm":
                case "tdmbrowser":
                    handleDeepLink2(uri);
                    return true;

                case "tdmstory":
                    handleStoryLink(uri);
                    return true;

                case "urlplayer":
                case "urlvplayer":
                    handleVideoLink(uri);
                    return true;

            }
        } catch (Exception ignored) {
        }

        return false;
    }
    public final ArrayList speechQueue = new ArrayList<>();

    /**
     * Speaks the item at speechIndex with QUEUE_FLUSH, which drops anything still queued, so a
     * step made by advanceTts or showPreviousSpeech cuts the current sentence off. Nothing is
     * spoken while isBusy is false or once speechIndex is past the end of speechItems.
     */
    public final void speakCurrent() {
        if (!isBusy) return;
        if (speechIndex < speechItems.size()) {
            String text = (String) speechItems.get(speechIndex);

            Bundle params = new Bundle();

            // The utterance id is the index as text, e.g. "3" for item 3, which parseIndex turns
            // back into the number 3.
            textToSpeech.speak(text,
                    TextToSpeech.QUEUE_FLUSH,
                    params,
                    "" + speechIndex);
        }
    }

    public final void startDownload(String downloadLink) {


        if (downloadLink == null || downloadLink.isEmpty()) return;

        // Starts as the raw link so a failure in fromHtml still leaves a value to use.
        String realUrl = downloadLink;
        try {
            realUrl = HtmlCompat.fromHtml(downloadLink, HtmlCompat.FROM_HTML_MODE_LEGACY).toString();

            realUrl = realUrl.trim();

            Log.d(TAG, "handleDownload: " + realUrl);
        } catch (Exception e) {
            e.printStackTrace();
        }


        // Tested after trimming, so leading spaces do not hide the prefix.
        if (realUrl.startsWith("tmdownloader://")) {
            try {
                // With no handler for the scheme, startActivity throws and only a toast is shown.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(realUrl)));
            } catch (Exception e) {
                Toast.makeText(this, "Cannot handle this link", Toast.LENGTH_SHORT).show();
            }
            return;
        }

        // رابط عادي → افتح الدياولوج
        Intent intent = new Intent(AppUtils.appContext, DownloadEditor.class);
        // Built on the application context from AppUtils and started through
        // AppUtils.startIntentThread rather than this activity's own startActivity.
        intent.setAction(Intent.ACTION_VIEW);
        intent.putExtra(Intent.EXTRA_TEXT, realUrl);

        // backupUrl and cookieData are fields set by the last intent that carried BackUP or
        // Cookies; nothing in this class clears them, so later downloads carry them too.
        if (backupUrl != null && !backupUrl.isEmpty()) {
            intent.putExtra("BackUP", backupUrl);
            AppLog.appendAndLog(new StringBuilder("handleDownload backup: "), backupUrl, TAG);
        }

        if (cookieData != null && !cookieData.isEmpty()) {
            intent.putExtra("Cookies", cookieData);
        }

        AppUtils.startIntentThread(intent);
    }
    /**
     * Leaves read mode and stops the engine. inReadMode is cleared before the icon update, so
     * errorImage, the play/pause button, shows the play icon; a null engine, as after onDestroy,
     * only updates the icon.
     */
    public final void stopSpeech() {
        inReadMode = false;
        if (textToSpeech != null) {
            textToSpeech.stop();
        }

        if (errorImage != null) {
            errorImage.setImageResource(inReadMode ? R.drawable.ic_pause : R.drawable.ic_play);
        }
    }
    /**
     * speakCurrent speaks only while this is true.
     */
    public boolean isBusy = false;

    /**
     * True while reading runs on from item to item; advanceTts and showPreviousSpeech speak the
     * new item only in this mode and otherwise just show and highlight it.
     */
    public boolean inReadMode = false;

    /**
     * Index into speechItems of the item being read; advanceTts keeps it at most size - 1 and
     * showPreviousSpeech at least 0.
     */
    public int speechIndex = 0;

    /**
     * Rate multiplier in TextToSpeech terms, where 1.0 is the engine's normal speed.
     */
    public float speechRate = 1.0f;

    /**
     * Works out what the launch intent asks for. Search and assist actions become a search URL;
     * data URIs with the tdmbrowser scheme may switch to fullscreen and set freezeEnabled, then
     * wait for an ad or go to handleDeepLink2; tdmstory and player schemes go to their own
     * handlers; other data URIs, shared text and url extras are opened as URLs. BackUP and Cookies
     * extras are stored for startDownload. A URL found this way is trimmed, passed through
     * AppUtils.extractUrl and given to tabManager.a, and the tab's id lands in currentTitle;
     * setupActivity calls this near its end.
     */
    public final void handleIntent(Intent intent) {
        if (intent == null) return;

        String url = null;
        String action = intent.getAction();
        Tab newTab;

        if (Intent.ACTION_WEB_SEARCH.equals(action) || Intent.ACTION_SEARCH.equals(action)) {
            String query = intent.getStringExtra("query");
            if (query == null) query = intent.getStringExtra("query");

            // An empty query leaves url null, so no tab is asked for.
            if (query != null && !query.isEmpty()) {
                url = String.format(SEARCH_URL, Uri.encode(query));
            }

        } else if (Intent.ACTION_ASSIST.equals(action)) {
            String assistContext = intent.getStringExtra(Intent.EXTRA_ASSIST_CONTEXT);

            // Falls back to a plain query extra when there is no assist context string.
            if (assistContext == null) assistContext = intent.getStringExtra("query");

            if (assistContext != null && !assistContext.isEmpty()) {
                url = String.format(SEARCH_URL, Uri.encode(assistContext));
            }

        } else if (intent.getData() != null) {
            Uri data = intent.getData();
            String scheme = data.getScheme();
            if ("".equals(scheme) || "tdmbrowser".equals(scheme)) {
                try {
                    String mode = data.getQueryParameter("mode");
                    if ("fullscreen".equalsIgnoreCase(mode)) {
                        // destroyedFlag switches onBackPressed to the press-twice exit that closes
                        // the current tab and finishes, skipping page history.
                        destroyedFlag = true;
                        active = true;
                        enterFullscreen();
                    }
                } catch (Exception ignored) {
                }

                try {
                    String freeezz = data.getQueryParameter("freez");
                    if ("true".equalsIgnoreCase(freeezz)) {
                        // While freezeEnabled is set, handlePopupUrl refuses every popup and
                        // redirect before any other check.
                        freezeEnabled = true;
                    }
                } catch (Exception ignored) {
                }

                String adFormat = parseAdFormat(data);

                // A link with an ad parameter is parked in pendingUrl2 and pendingUri and opened
                // later by openPendingUri, after the interstitial or in its place. hasPendingUrl
                // is false on this launch path and true in onNewIntent; openPendingUri passes it
                // on to UriActionTask.
                if (adFormat != null) {
                    pendingUrl2 = adFormat;
                    pendingUri = data;
                    hasPendingUrl = false;
                    loadInterstitialAd();
                    return;
                } else {
                    handleDeepLink2(data);
                    return;
                }
            } else if ("tdmstory".equals(scheme)) {
                handleStoryLink(data);
                return;
            } else if ("urlvplayer".equals(scheme) || "urlplayer".equals(scheme)) {
                handleVideoLink(data);
                return;
            } else {
                // Any other scheme, such as https, is opened as the URI string itself.
                url = data.toString();
            }

        } else if (Intent.ACTION_SEND.equals(action)) {
            String sharedText = intent.getStringExtra(Intent.EXTRA_TEXT);
            if (sharedText != null && !sharedText.isEmpty()) {
                url = sharedText.trim();
                if (!url.startsWith("http://") && !url.startsWith("https://")) {
                    if (url.contains(".") && !url.contains(" ")) {
                        url = "https://" + url;
                    } else {
                        url = String.format(SEARCH_URL, Uri.encode(url));
                    }
                }
            }
        } else if (intent.getStringExtra(Intent.EXTRA_TEXT) != null) {
            // Intents without a matching action or data use the EXTRA_TEXT or url extra as it
            // stands, without the scheme fix-up done for ACTION_SEND.
            url = intent.getStringExtra(Intent.EXTRA_TEXT);
        }
        else if (intent.getStringExtra("url") != null) {
            url = intent.getStringExtra("url");
        } else if (intent.getStringExtra(Intent.EXTRA_TEXT) != null) {
            url = intent.getStringExtra(Intent.EXTRA_TEXT);
        }

        // Read on every path that reaches here, including when no URL was found; the custom-scheme
        // branches returned earlier, so their links do not update these values, and empty extras
        // leave the stored values alone.
        String backUP = intent.getStringExtra("BackUP");
        String cookies = intent.getStringExtra("Cookies");
        if (backUP != null && !backUP.isEmpty()) {
            backupUrl = backUP;
        }

        if (cookies != null && !cookies.isEmpty()) {
            cookieData = cookies;
        }


        if (url != null && !url.isEmpty()) {
            url = url.trim();
            // extractUrl runs after trimming; nothing is asked for unless a non-empty url came out
            // of the branches above.
            url = AppUtils.extractUrl(url);
            newTab = tabManager.a(url, false);
            if (newTab != null) currentTitle = newTab.tabId;
        }
    }

    /**
     * errorImage is bound in setupActivity to the TTS play/pause button, and forwardButton to the
     * toolbar forward button.
     */
    public ImageView errorImage, forwardButton;

    public RecyclerView photoList;
    public ImageView bookmarkButton;

    
    /**
     * When false, updateBadge hides the download badge whatever the count is.
     */
    public boolean badgeEnabled = true;
    /**
     * Saved as allow_iframes_enabled; in this class it is loaded, shown on its switch and written
     * back by saveSettings.
     */
    public boolean allowIframesEnabled = true;

    public TextToSpeech textToSpeech;
    public boolean animationsEnabled = true;
    /**
     * True while the error page stands in for the current tab's content: showLoadError and
     * applyTabState set it, hideErrorView, showHomePage and applyTabState clear it, and
     * onBackPressed and onPageUrlChanged act on it.
     */
    public boolean editingUrl = false;
    /**
     * Makes updateReloadIcon show the close icon instead of refresh on a page; onPageUrlChanged
     * sets it and showLoadError clears it.
     */
    public boolean hasPendingOpen = false;
    /**
     * Extras from the last intent carrying BackUP or Cookies, passed on by startDownload; an empty
     * string means none was given.
     */
    public String backupUrl = "";
    public String cookieData = "";
    /**
     * Lower-cased ad format from a deep link's 'ad' parameter while the link waits, e.g.
     * 'interstitial'; openPendingUri clears it together with pendingUri.
     */
    public String pendingUrl2 = null;
    /**
     * The deep link waiting for its ad; openPendingUri takes it once and nulls it.
     */
    public Uri pendingUri = null;
    /**
     * Passed to UriActionTask with the parked link: false when the link came through handleIntent,
     * true when it came through onNewIntent.
     */
    public boolean hasPendingUrl = false;
    /**
     * Cleared by loadInterstitialAd before a new ad request.
     */
    public boolean adLoaded = false;

    /**
     * Sets the per-site ad blocker label and ticks checkboxAllow when AdBlocker.isWhitelisted
     * returns true for the current page's URL. No tab, no WebView or an empty URL leaves the box
     * unticked; setupActivity and updateMenuToggles call this.
     */
    public final void updateAdBlockToggle(TextView uiSwitch, CheckBox checkboxAllow) {
        try {
            Tab currentTab = tabManager != null ? (Tab) tabManager.c : null;
            boolean disabledForSite = false;
            if (currentTab != null && currentTab.webView != null) {
                String siteUrl = currentTab.webView.getUrl();
                // about:, file: and data: URLs are not looked up, so they count as not
                // whitelisted.
                if (siteUrl != null && !siteUrl.isEmpty() && !siteUrl.startsWith("about:") && !siteUrl.startsWith("file:") && !siteUrl.startsWith("data:")) {
                    disabledForSite = AdBlocker.isWhitelisted(this, siteUrl);
                }
            }
            if (uiSwitch != null) {
                uiSwitch.setText(R.string.ad_blocker_disable_for_site);
            }
            if (checkboxAllow != null) {
                checkboxAllow.setChecked(disabledForSite);
            }
        } catch (Exception ignored) {
            // On any exception the label is still set and the box unticked, so the menu row is
            // left in a known state.
            if (uiSwitch != null) {
                uiSwitch.setText(R.string.ad_blocker_disable_for_site);
            }
            if (checkboxAllow != null) {
                checkboxAllow.setChecked(false);
            }
        }
    }

    /**
     * Set by fullscreen deep links in handleIntent and onNewIntent; while it is set, onBackPressed
     * handles nothing but the press-twice exit.
     */
    public volatile boolean destroyedFlag = false;

    /**
     * Set by a freez=true deep link; handlePopupUrl then returns false at once.
     */
    public volatile boolean freezeEnabled = false;

    /**
     * Receives the tabId of the tab last asked for by a deep link or intent.
     */
    public String currentTitle = null;
    /**
     * Set to the link of a story just added by handleStoryLink.
     */
    public String currentUrl = null;
    
    public final void handleVideoLink(Uri playerUri) {
        try {
            String fullUrl = playerUri.toString();
            String host = playerUri.getHost();

            String encodedUrl = null;
            try {
                int startIdx = fullUrl.indexOf("url=");
                if (startIdx != -1) {
                    // Skips the four characters of 'url='; the value ends at '&agent=' if it
                    // follows, otherwise at the next '&', otherwise at the end of the string.
                    startIdx += 4;
                    int agentIdx = fullUrl.indexOf("&agent=", startIdx);
                    if (agentIdx == -1) agentIdx = fullUrl.indexOf("&", startIdx);
                    encodedUrl = fullUrl.substring(startIdx, agentIdx == -1 ? fullUrl.length() : agentIdx);
                }
            } catch (Exception ignored) {
            }

            // getQueryParameter decodes the agent, unlike the url value above.
            String agent = playerUri.getQueryParameter("agent");

            if (encodedUrl == null || encodedUrl.isEmpty()) return;

            // Stays encoded if URL decoding fails
            String targetUrl = encodedUrl;

            // Hosts ending in 'play' or 'web' go through decodeXorBase64; other hosts are
            // URL-decoded, and a decoding failure keeps the encoded text.
            if (host != null && (host.endsWith("play") || host.endsWith("web") )) {
                targetUrl = decodeXorBase64(encodedUrl);
            } else {
                try {
                    targetUrl = URLDecoder.decode(encodedUrl, "UTF-8");
                } catch (Exception ignored) {
                }
            }

            // Nothing happens when decoding produced null or an empty string.
            if (targetUrl == null || targetUrl.isEmpty()) return;

            // Only 'play' hosts open the video player; 'web' and other hosts load in the browser.
            if (host != null && host.endsWith("play")) {
                openVideoPlayer(targetUrl, agent);
            } else {
                loadUrlWithAgent(targetUrl, agent);
            }

        } catch (Exception ignored) {
        }
    }

    /**
     * Count shown last time; updateBadge pulses the badge only when the new count is higher.
     */
    public int lastBadgeCount = 0;
    /**
     * Shows count on the download scanner badge, written as '99+' above 99, e.g. 150 shows '99+'
     * and 7 shows '7'. The pulse plays only when the count grows, so repeated updates with the
     * same number do not animate, and zero or less hides the badge. When badgeEnabled is false the
     * method returns before lastBadgeCount is updated, so the next enabled call compares against
     * the older count.
     */
    public final void updateBadge(int count) {
        if (badgeText == null) return;

        if (!badgeEnabled) {
            badgeText.setVisibility(View.GONE);
            return;
        }

        if (count > 0) {
            badgeText.setVisibility(View.VISIBLE);
            badgeText.setText(count > 99 ? "99+" : String.valueOf(count));

            if (count > lastBadgeCount) {
                Animation pulse = AnimationUtils.loadAnimation(this, R.anim.pulse);
                badgeText.startAnimation(pulse);
            }
        } else {
            badgeText.setVisibility(View.GONE);
        }

        lastBadgeCount = count;
    }
    
    public final void handleStoryLink(Uri uri) {
        String action = uri.getHost();
        
        if ("add".equals(action)) {
            String encodedImage = uri.getQueryParameter("image");
            String encodedTitle = uri.getQueryParameter("title");
            String encodedUrl = uri.getQueryParameter("url");
            
            String imageUrl = decodeIfBase64(encodedImage);
            String title = decodeIfBase64(encodedTitle);
            String linkUrl = decodeIfBase64(encodedUrl);
            
            if (imageUrl != null && !imageUrl.isEmpty() && title != null && !title.isEmpty() && linkUrl != null && !linkUrl.isEmpty()) {
                if (canAddStory()) {
                    StoryStore store = dataStore;
                    // No store means no story and no message.
                    if (store == null) return;

                    ArrayList stories = (ArrayList) store.scheduler;
                    ArrayList userStories = (ArrayList) store.stories;

                    // Look for the same link among saved and user-added stories
                    boolean exists = false;
                    String normalizedUrl = StoryStore.normalizeUrl(linkUrl);
                    // If normalizeUrl gives an empty string no duplicate search is done and the
                    // story is added.
                    if (!normalizedUrl.isEmpty()) {
                        for (int i = 0; i < userStories.size() && !exists; i++) {
                            Story story = (Story) userStories.get(i);
                            if (story != null && story.url != null && normalizedUrl.equals(StoryStore.normalizeUrl(story.url))) {
                                exists = true;
                            }
                        }
                        for (int i = 0; i < stories.size() && !exists; i++) {
                            Story story = (Story) stories.get(i);
                            if (story != null && story.url != null && normalizedUrl.equals(StoryStore.normalizeUrl(story.url))) {
                                exists = true;
                            }
                        }
                    }

                    if (exists) {
                        Toast.makeText(this, R.string.story_already_exists, Toast.LENGTH_SHORT).show();
                        return;
                    }

                    // At 10 user stories the first one, the oldest since new ones go to the end,
                    // is dropped, so the list stays at 10.
                    if (userStories.size() >= 10) {
                        userStories.remove(0);
                    }
                    userStories.add(new Story(imageUrl, title, linkUrl, true));
                    store.saveUserStories();

                    // Rebuild the full list from the stored site data plus user stories
                    stories.clear();
                    // Reads the cached JSON again rather than editing the old list, so scheduler
                    // ends as the JSON's stories in order followed by the user stories; without
                    // cached data it holds the user stories alone.
                    String sitesData = ((SharedPreferences) store.store).getString("sites_data", null);
                    if (sitesData != null) {
                        try {
                            JSONArray storiesArray = new JSONObject(sitesData).optJSONArray("stories");
                            if (storiesArray != null) {
                                for (int i = 0; i < storiesArray.length(); i++) {
                                    try {
                                        JSONObject storyJson = storiesArray.getJSONObject(i);
                                        String storyImage = storyJson.optString("image", "");
                                        String storyTitle = storyJson.optString("title", "");
                                        String storyUrl = storyJson.optString("url", "");
                                        // Entries missing an image, title or url are skipped; a
                                        // malformed entry is logged and the loop goes on with the
                                        // next.
                                        if (!storyImage.isEmpty() && !storyTitle.isEmpty() && !storyUrl.isEmpty()) {
                                            stories.add(new Story(storyImage, storyTitle, storyUrl, false));
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    stories.addAll(userStories);

                    Toast.makeText(this, R.string.story_added, Toast.LENGTH_SHORT).show();
                    currentUrl = linkUrl;
                    // closing is cleared so loadStories draws from the store, which now holds the
                    // new story, instead of an older bookmarks snapshot.
                    closing = false;
                    showHomePage();
                    // BrowserUiTask 1 runs 300 ms later on the main thread, after showHomePage has
                    // rebuilt the home views.
                    new Handler(Looper.getMainLooper()).postDelayed(new BrowserUiTask(this, 1), 300L);
                }
            } else {
                Toast.makeText(this, "Invalid story link", Toast.LENGTH_SHORT).show();
            }
        }
    }



    /**
     * Main-thread handler for the deep scan bubble; hideOverlay and updateNavigationButtons remove
     * all its callbacks and messages, so anything else posted here would be dropped with them.
     */
    public final Handler animHandler = new Handler(Looper.getMainLooper());
    public View errorView;
    /**
     * URL of the page that failed, kept while the error page is shown and cleared together with
     * editingUrl.
     */
    public String pendingUrl = null;
    /**
     * Error page kinds for showError; showLoadError keeps the code in Tab.progress so
     * applyTabState can redraw the same page. 6 has no name here and, like any other unlisted
     * value, gets the generic page.
     */
    private static final int ERROR_TYPE_NO_CONNECTION = 1;
    private static final int ERROR_TYPE_TIMEOUT = 2;
    private static final int ERROR_TYPE_SSL = 3;
    private static final int ERROR_TYPE_NOT_FOUND = 4;
    private static final int ERROR_TYPE_SERVER = 5;
    private static final int ERROR_TYPE_OTHER = 7;
    public LinearLayout findBar;
    public EditText findInput;
    public ProgressBar progressBar;

    /**
     * The browser_settings preferences, opened early in setupActivity; the status updaters,
     * applyLazyLoading and saveSettings use it without a null check.
     */
    public SharedPreferences prefs;

    public SwitchCompat desktopModeSwitch2;
    public SwitchCompat fullscreenSwitch;
    public SwitchCompat adBlockSwitch;
    public SwitchCompat animatedImagesSwitch;
    public TextView historyRetentionText;

    public TextView lazyLoadingText;

    /**
     * Feature tutorial pointed at the menu button, scanner button and drawer icons in
     * setupActivity.
     */
    public FeatureTutorial downloadManager2;


    /**
     * Task removed from mainHandler2 when the find bar closes.
     */
    public TaskRunnable adManager;
    public TextView statusText2;
    public CardView bannerCard;
    public final Handler mainHandler2 = new Handler(Looper.getMainLooper());

    /**
     * Fills the error page for one error type: title and description, an optional code label
     * ('404' for not-found and other, '500' for server), and a per-type icon layout inflated into
     * error_icon_container with its own animation. The failed URL line is shown only for a
     * non-empty failedUrl. Text views missing from the layout are skipped one by one, so a partial
     * error layout still fills what it has.
     */
    public final void showError(int type, String failedUrl) {
        if (errorView == null) return;

        TextView title = errorView.findViewById(R.id.tv_error_title);
        TextView description = errorView.findViewById(R.id.tv_error_description);
        TextView code = errorView.findViewById(R.id.tv_error_code);
        TextView tvFailedUrl = errorView.findViewById(R.id.tv_failed_url);
        FrameLayout cont_eicon = errorView.findViewById(R.id.error_icon_container);

        // Hidden first and shown again only by the 404 and 500 branches, so a reused page does not
        // keep an older code.
        if (code != null) {
            code.setVisibility(View.GONE);
        }

        // Every branch below sets aid, so the inflate call receives a real layout id.
        int aid = 0;
        switch (type) {
            case ERROR_TYPE_NO_CONNECTION:
                if (title != null) title.setText(R.string.error_no_connection_title);
                if (description != null) description.setText(R.string.error_no_connection_desc);
                aid = R.layout.error_icon_no_connection;
                break;
            case ERROR_TYPE_TIMEOUT:
                if (title != null) title.setText(R.string.error_timeout_title);
                if (description != null) description.setText(R.string.error_timeout_desc);
                aid = R.layout.error_icon_timeout;
                break;
            case ERROR_TYPE_SSL:
                if (title != null) title.setText(R.string.error_ssl_title);
                if (description != null) description.setText(R.string.error_ssl_desc);
                aid = R.layout.error_icon_ssl;
                break;
            case ERROR_TYPE_NOT_FOUND:
            case ERROR_TYPE_OTHER:
                if (title != null) title.setText(R.string.error_not_found_title);
                if (description != null)
                    description.setText(R.string.error_not_found_desc);
                if (code != null) {
                    code.setText("404");
                    code.setVisibility(View.VISIBLE);
                }
                aid = R.layout.error_icon_not_found;
                break;
            case ERROR_TYPE_SERVER:
                if (title != null) title.setText(R.string.error_server_title);
                if (description != null) description.setText(R.string.error_server_desc);
                if (code != null) {
                    code.setText("500");
                    code.setVisibility(View.VISIBLE);
                }
                aid = R.layout.error_icon_server;
                break;
            default:
                if (title != null) title.setText(R.string.error_generic_title);
                if (description != null) description.setText(R.string.error_generic_desc);
                aid = R.layout.error_icon_generic;
                break;
        }
        if (cont_eicon != null) {
            // Removes the icon of an earlier error before the new one goes in.
            cont_eicon.removeAllViews();
            LayoutInflater inflater = getLayoutInflater();
            View iconView = inflater.inflate(aid, cont_eicon, false);
            cont_eicon.addView(iconView);
            if (iconView != null) {
                switch (type) {
                    case ERROR_TYPE_NO_CONNECTION:
                        View wifi1 = iconView.findViewById(R.id.wifi_wave_1);
                        View wifi2 = iconView.findViewById(R.id.wifi_wave_2);
                        View wifi3 = iconView.findViewById(R.id.wifi_wave_3);
                        View wifix = iconView.findViewById(R.id.wifi_x);
                        // The three waves pulse alpha from 0.2 to 0.6 and back over 2 s, started
                        // 0, 200 and 400 ms apart so they ripple in sequence, while the cross
                        // jiggles 3 px each way every 0.5 s; all four repeat without end.
                        ObjectAnimator wave1Anim = ObjectAnimator.ofFloat(wifi1, "alpha", 0.2f, 0.6f, 0.2f);
                        wave1Anim.setDuration(2000);
                        wave1Anim.setRepeatCount(ObjectAnimator.INFINITE);
                        ObjectAnimator wave2Anim = ObjectAnimator.ofFloat(wifi2, "alpha", 0.2f, 0.6f, 0.2f);
                        wave2Anim.setDuration(2000);
                        wave2Anim.setStartDelay(200);
                        wave2Anim.setRepeatCount(ObjectAnimator.INFINITE);
                        ObjectAnimator wave3Anim = ObjectAnimator.ofFloat(wifi3, "alpha", 0.2f, 0.6f, 0.2f);
                        wave3Anim.setDuration(2000);
                        wave3Anim.setStartDelay(400);
                        wave3Anim.setRepeatCount(ObjectAnimator.INFINITE);
                        ObjectAnimator xAnim = ObjectAnimator.ofFloat(wifix, "translationX", 0f, -3f, 3f, 0f);
                        xAnim.setDuration(500);
                        xAnim.setRepeatCount(ObjectAnimator.INFINITE);
                        wave1Anim.start();
                        wave2Anim.start();
                        wave3Anim.start();
                        xAnim.start();
                        break;

                    case ERROR_TYPE_TIMEOUT:
                        View clockMin = iconView.findViewById(R.id.clock_minute);
                        View timeoutWarning = iconView.findViewById(R.id.timeout_warning);
                        if (clockMin != null) {
                            clockMin.post(new ViewRunnable(clockMin,4));

                            // A full turn every 2 s with a linear interpolator, so the hand moves
                            // at an even speed.
                            ObjectAnimator clockAnim = ObjectAnimator.ofFloat(clockMin, "rotation", 0f, 360f);
                            clockAnim.setDuration(2000);
                            clockAnim.setInterpolator(new LinearInterpolator());
                            clockAnim.setRepeatCount(ObjectAnimator.INFINITE);
                            clockAnim.start();
                        }
                        if (timeoutWarning != null) {
                            // Starts at scale 0 and, after 500 ms, grows to 1.2 and settles at 1;
                            // OvershootInterpolator adds a small extra bounce past the end.
                            timeoutWarning.setScaleX(0f);
                            timeoutWarning.setScaleY(0f);
                            AnimatorSet warningAnim = new AnimatorSet();
                            warningAnim.playTogether(ObjectAnimator.ofFloat(timeoutWarning, "scaleX", 0f, 1.2f, 1f), ObjectAnimator.ofFloat(timeoutWarning, "scaleY", 0f, 1.2f, 1f));
                            warningAnim.setDuration(500);
                            warningAnim.setStartDelay(500);
                            warningAnim.setInterpolator(new OvershootInterpolator());
                            warningAnim.start();
                        }
                        break;

                    case ERROR_TYPE_SSL:
                        View shieldBg = iconView.findViewById(R.id.shield_bg);
                        View sslX = iconView.findViewById(R.id.ssl_x);
                        if (shieldBg != null) {
                            AnimatorSet shieldAnim = new AnimatorSet();
                            shieldAnim.playTogether(ObjectAnimator.ofFloat(shieldBg, "scaleX", 0.5f, 1f), ObjectAnimator.ofFloat(shieldBg, "scaleY", 0.5f, 1f));
                            shieldAnim.setDuration(500);
                            shieldAnim.setInterpolator(new OvershootInterpolator());
                            shieldAnim.start();
                        }
                        if (sslX != null) {
                            // The cross starts hidden and turned 90 degrees, then fades to 0.9
                            // alpha and turns upright from 400 ms on, while the shield is still
                            // growing.
                            sslX.setAlpha(0f);
                            sslX.setRotation(90f);
                            AnimatorSet sslXAnim = new AnimatorSet();
                            sslXAnim.playTogether(ObjectAnimator.ofFloat(sslX, "alpha", 0f, 0.9f), ObjectAnimator.ofFloat(sslX, "rotation", 90f, 0f));
                            sslXAnim.setDuration(400);
                            sslXAnim.setStartDelay(400);
                            sslXAnim.setInterpolator(new OvershootInterpolator());
                            sslXAnim.start();
                        }
                        break;

                    case ERROR_TYPE_NOT_FOUND:
                    case ERROR_TYPE_OTHER:
                        View magCircle = iconView.findViewById(R.id.magnifier_circle);
                        View magHandle = iconView.findViewById(R.id.magnifier_handle);
                        View questionMark = iconView.findViewById(R.id.question_mark);
                        if (magCircle != null && magHandle != null) {
                            AnimatorSet searchAnim = new AnimatorSet();
                            searchAnim.playTogether(ObjectAnimator.ofFloat(magCircle, "translationX", 0f, 10f, -5f, 5f, 0f), ObjectAnimator.ofFloat(magCircle, "translationY", 0f, -5f, 5f, -3f, 0f), ObjectAnimator.ofFloat(magHandle, "translationX", 0f, 10f, -5f, 5f, 0f), ObjectAnimator.ofFloat(magHandle, "translationY", 0f, -5f, 5f, -3f, 0f));
                            searchAnim.setDuration(3000);
                            searchAnim.setInterpolator(new AccelerateDecelerateInterpolator());
                            // AnimatorSet has no repeat count of its own, so any looping of this 3
                            // s drift and of the 1.5 s question pulse below comes from the
                            // AnimatorRestarter listeners.
                            searchAnim.addListener(new AnimatorRestarter(searchAnim, 0));
                            searchAnim.start();
                            if (questionMark != null) {
                                AnimatorSet qAnim = new AnimatorSet();
                                qAnim.playTogether(ObjectAnimator.ofFloat(questionMark, "scaleX", 1f, 0.9f, 1f), ObjectAnimator.ofFloat(questionMark, "scaleY", 1f, 0.9f, 1f), ObjectAnimator.ofFloat(questionMark, "alpha", 1f, 0.5f, 1f));
                                qAnim.setDuration(1500);
                                qAnim.setInterpolator(new AccelerateDecelerateInterpolator());
                                qAnim.addListener(new AnimatorRestarter(qAnim, 1));
                                qAnim.start();
                            }
                        }
                        break;

                    case ERROR_TYPE_SERVER:
                        View stack = iconView.findViewById(R.id.server_stack);
                        View warning = iconView.findViewById(R.id.server_warning);
                        if (stack != null) {
                            // Shakes 4 px left and right; a repeat count of 2 plays it three
                            // times, 1.8 s in all.
                            ObjectAnimator shakeAnim = ObjectAnimator.ofFloat(stack, "translationX", 0f, -4f, 4f, -4f, 4f, 0f);
                            shakeAnim.setDuration(600);
                            shakeAnim.setRepeatCount(2);
                            shakeAnim.start();
                        }
                        if (warning != null) {
                            warning.setScaleX(0f);
                            warning.setScaleY(0f);
                            AnimatorSet warningAnim = new AnimatorSet();
                            warningAnim.playTogether(ObjectAnimator.ofFloat(warning, "scaleX", 0f, 1.2f, 1f), ObjectAnimator.ofFloat(warning, "scaleY", 0f, 1.2f, 1f));
                            warningAnim.setDuration(400);
                            warningAnim.setStartDelay(500);
                            warningAnim.setInterpolator(new OvershootInterpolator());
                            warningAnim.start();
                        }
                        break;

                    default:
                        View triangle = iconView.findViewById(R.id.warning_triangle);
                        if (triangle != null) {
                            triangle.setScaleX(0.5f);
                            triangle.setScaleY(0.5f);
                            AnimatorSet triangleAnim = new AnimatorSet();
                            triangleAnim.playTogether(ObjectAnimator.ofFloat(triangle, "scaleX", 0.5f, 1f), ObjectAnimator.ofFloat(triangle, "scaleY", 0.5f, 1f));
                            triangleAnim.setDuration(500);
                            triangleAnim.setInterpolator(new OvershootInterpolator());
                            // Given a 500 ms start delay so it follows the pop-in, although both
                            // are started together.
                            ObjectAnimator shake = ObjectAnimator.ofFloat(triangle, "rotation", 0f, -5f, 5f, -5f, 5f, 0f);
                            shake.setDuration(600);
                            shake.setStartDelay(500);
                            triangleAnim.start();
                            shake.start();
                        }
                        break;
                }
            }
        }
        // A null or empty failedUrl hides the line, so an older URL is not left showing.
        if (tvFailedUrl != null) {
            if (failedUrl != null && !failedUrl.isEmpty()) {
                tvFailedUrl.setText(failedUrl);
                tvFailedUrl.setVisibility(View.VISIBLE);
            } else {
                tvFailedUrl.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Posts BrowserUiTask 6 to the UI thread; loadInterstitialAd calls it after clearing adShowing
     * on its fallback paths. An exception while posting is swallowed.
     */
    public final void updateUiSafely() {
        try {
            runOnUiThread(new BrowserUiTask(this, 6));
        } catch (Exception ignored) {
        }
    }

    /**
     * Shows 'off' or a summary from the history_retention_* preferences, e.g. type 'days' and
     * value 30 fill retention_status_days with 30. Any stored type other than 'days' is shown as
     * an entry count.
     */
    public final void updateHistoryRetentionStatus() {
        if (historyRetentionText == null) return;
        boolean historyRetentionEnabled = prefs.getBoolean("history_retention_enabled", false);
        if (!historyRetentionEnabled) {
            historyRetentionText.setText(R.string.off);
        } else {
            String type = prefs.getString("history_retention_type", "days");
            int value = prefs.getInt("history_retention_value", 30);
            if ("days".equals(type)) {
                historyRetentionText.setText(getString(R.string.retention_status_days, value));
            } else {
                historyRetentionText.setText(getString(R.string.retention_status_entries, value));
            }
        }
    }

    /**
     * Fades the deep scan bubble out over 200 ms with BrowserUiTask 0 at the end, and in every
     * case removes all pending work from animHandler, the 5 s auto-hide included, even when the
     * bubble is not visible.
     */
    public final void hideOverlay() {
        if (overlayView != null && overlayView.getVisibility() == View.VISIBLE) {
            overlayView.animate().alpha(0f).setDuration(200).withEndAction(new BrowserUiTask(this, 0)).start();
        }
        animHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Same pattern as the retention status: type 'time' shows the value with a seconds or minutes
     * word, any other type a tab count. The defaults here (time, 30, seconds) are the ones
     * applyLazyLoading uses, so the label matches what gets scheduled.
     */
    public final void updateLazyLoadingStatus() {
        if (lazyLoadingText == null) return;
        boolean enabled = prefs.getBoolean("lazy_loading_enabled", false);
        if (!enabled) {
            lazyLoadingText.setText(R.string.off);
        } else {
            String type = prefs.getString("lazy_loading_type", "time");
            int value = prefs.getInt("lazy_loading_value", 30);
            if ("time".equals(type)) {
                String timeUnit = prefs.getString("lazy_loading_time_unit", "seconds");
                String unitText = "seconds".equals(timeUnit) ? getString(R.string.seconds) : getString(R.string.minutes);
                lazyLoadingText.setText(getString(R.string.lazy_loading_status_time, value, unitText));
            } else {
                lazyLoadingText.setText(getString(R.string.lazy_loading_status_tabs, value));
            }
        }
    }

    /**
     * Leaves the error page: clears editingUrl and pendingUrl and wipes the error record on the
     * Tab in tabManager.c, so applyTabState does not redraw the error when that tab is shown
     * again, then shows the web content wrapper. Does nothing when the layout has no error page.
     */
    public final void hideErrorView() {
        if (errorView != null) {
            editingUrl = false;
            pendingUrl = null;
            errorView.setVisibility(View.GONE);
            // The currently shown tab
            Tab tab = (Tab) tabManager.c;
            if (tab != null) {
                tab.loading = false;
                tab.progress = 0;
                tab.pendingTitle = null;
                // screenshotTaken marks a back navigation started from the error page, whose
                // failure showLoadError records without redrawing; it is cleared so the next
                // failure is drawn.
                tab.screenshotTaken = false;
            }
            if (swipeRefresh != null)
                swipeRefresh.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Dims to 30% and disables the menu drawer's back and forward buttons from the current
     * WebView's history. Unlike updateNavigationButtons it looks the views up on each call and
     * accepts their absence; updateMenuToggles calls it before opening the drawer.
     */
    public final void updateNavButtons() {
        ImageView btnBack = findViewById(R.id.btn_menu_back);
        ImageView btnForward = findViewById(R.id.btn_menu_forward);
        Tab tab = (Tab) tabManager.c;
        boolean canGoBack = tab != null && tab.webView != null && tab.webView.canGoBack();
        boolean canGoForward = tab != null && tab.webView != null && tab.webView.canGoForward();
        if (btnBack != null) {
            btnBack.setAlpha(canGoBack ? 1f : 0.3f);
            btnBack.setEnabled(canGoBack);
        }
        if (btnForward != null) {
            btnForward.setAlpha(canGoForward ? 1f : 0.3f);
            btnForward.setEnabled(canGoForward);
        }
    }


    /**
     * Cancels the adManager task on mainHandler2, then hides the find bar, empties its input,
     * hides the keyboard and clears the page's highlighted matches.
     */
    public final void closeFindBar() {
        if (adManager != null) mainHandler2.removeCallbacks(adManager);
        if (findBar != null) {
            findBar.setVisibility(View.GONE);
            // findInput is used without a check, so it has to be bound whenever findBar is.
            findInput.setText("");
            hideKeyboard();
            Tab tab = (Tab) tabManager.c;
            if (tab != null && tab.webView != null) tab.webView.clearMatches();
        }
    }

    // ---- Views ----
    public RecyclerView suggestionList;
    public RecyclerView resultsList;
    /**
     * URL bar; setupActivity binds it and setUrlText, showHomePage and showLoadError use it
     * without a null check.
     */
    public EditText urlEditText;
    /**
     * The go, close or refresh icon of the URL bar (btn_refresh); updateReloadIcon picks its
     * image.
     */
    public ImageView urlActionIcon;
    public ImageView backButton;

    // Settings views
    public SwitchCompat desktopModeSwitch3;

    /**
     * Same view as btnDownloadScanner; updateNavigationButtons posts BrowserUiTask 13 for the
     * bubble only when it is set.
     */
    public FrameLayout deepScanAnchor;
    /**
     * Suggestion card under the URL bar, shown by showBannerIfIdle and hidden by
     * hideSearchResults.
     */
    public CardView resultsCard;
    public ImageView deepScanBadge;

    // Feature views

    // ---- Adapters ----
    public ResultListAdapter resultsAdapter;

    // Pulse animation of the deep scan badge
    public Animation pulseAnimation;

    // ---- State ----
    public PopupBlocker popupBlocker;
    public FeatureTutorial featureTutorial;
    /**
     * Pinned sites and history for the Most Visited grid; recreated when request 1001 returns.
     */
    public HistoryManager bookmarkStore;
    /**
     * Delayed task on mainHandler; hideSearchResults removes it and nulls the field.
     */
    public BrowserTask pendingTask;
    // Text zoom percentage
    public int textSizePercent = 100;

    // ---- Handlers / flags ----
    public final Handler mainHandler = new Handler();
    /**
     * Set by hideSearchResults; while it is true showBannerIfIdle leaves the results card hidden.
     */
    public final AtomicBoolean searchCancelled = new AtomicBoolean(false);

    // Cache for Most Visited sites
    public volatile ArrayList<TabInfo> cachedMostVisited = null;

    // Whether the Most Visited cache holds a computed list
    public volatile boolean mostVisitedCacheValid = false;
    // Lock for the Most Visited cache
    public final Object cacheLock = new Object();
    /**
     * When true and bookmarks is set, loadStories draws the strip from that snapshot instead of
     * going to the store; handleStoryLink clears it.
     */
    public volatile boolean closing = false;
    public final Object stateLock = new Object();

    public boolean homeShowing = true;
    public boolean pageLoading = false;

    public boolean adShowing = false;
    public boolean contentPageDetected = false; // Track if current page is a supported content page


    /**
     * Renders the Most Visited grid, using the cached list when possible
     *
     * @param forceRefresh true to rebuild the list instead of using the cache
     */
    public final void renderMostVisited(boolean forceRefresh) {
        // homeView has to exist; a missing grid ends the call, a missing section is tolerated.
        LinearLayout grid = (LinearLayout) homeView.findViewById(R.id.grid_most_visited);
        View sectionMostVisited = (FrameLayout) homeView.findViewById(R.id.most_visited_section);
        if (grid == null) return;

        // Clear previous views to avoid duplicates
        grid.removeAllViews();

        // Use cache if available and not forcing refresh
        ArrayList<TabInfo> sites;
        // The cache is read and filled under cacheLock, the lock clearCachedTabs also takes. The
        // list is copied on both sides, so sorting or rendering here does not change the cached
        // list. A null cache forces a rebuild even though mostVisitedCacheValid stays true after
        // clearCachedTabs.
        synchronized (cacheLock) {
            if (!forceRefresh && mostVisitedCacheValid && cachedMostVisited != null) {
                sites = new ArrayList<>(cachedMostVisited);
            } else {
                sites = new ArrayList<>(bookmarkStore.pinnedSites);
                sites.sort(new p_2(12));
                // An empty pinned list makes fillRecentSites run and the list is read and sorted
                // again; if it is still empty the section is hidden below.
                if (sites.isEmpty()) {
                    bookmarkStore.fillRecentSites();
                    // Recalculate after fillRecentSites
                    sites = new ArrayList<>(bookmarkStore.pinnedSites);
                    sites.sort(new p_2(12));
                }

                cachedMostVisited = new ArrayList<>(sites);
                mostVisitedCacheValid = true;
            }
        }

        if (sites.isEmpty()) {
            // Hide the entire section if there are no sites
            if (sectionMostVisited != null) {
                sectionMostVisited.setVisibility(View.GONE);
            }
            return;
        }

        // Show the section when there are sites
        if (sectionMostVisited != null) {
            sectionMostVisited.setVisibility(View.VISIBLE);
        }

        // Configure HorizontalScrollView for RTL
        HorizontalScrollView scrollView = (HorizontalScrollView) homeView.findViewById(R.id.scroll_most_visited);
        if (scrollView != null) {
            // Right-to-left only for the 'ar' language setting; g_2 is posted with that choice and
            // the scroll view.
            boolean isRtl = "ar".equals(DownloadUtils.getSelectedLanguage(this));

            // Set RTL direction on both the scroll view and the grid
            scrollView.setLayoutDirection(isRtl ?
                    android.view.View.LAYOUT_DIRECTION_RTL : android.view.View.LAYOUT_DIRECTION_LTR);
            grid.setLayoutDirection(isRtl ?
                    android.view.View.LAYOUT_DIRECTION_RTL : android.view.View.LAYOUT_DIRECTION_LTR);

            // Scroll to the correct position after layout
            scrollView.post(new g_2(isRtl, scrollView));
        }

        // Each site becomes one card with an icon, a title row and click listeners; the add card
        // is built after the loop.
        for (TabInfo site : sites) {
            // Create container for each site card
            android.widget.LinearLayout cardLayout = new android.widget.LinearLayout(this);
            cardLayout.setOrientation(android.widget.LinearLayout.VERTICAL);
            cardLayout.setGravity(android.view.Gravity.CENTER);
            // Padding, margins and the 110 and 140 sizes in this loop are plain pixels, not dp.
            cardLayout.setPadding(8, 16, 8, 16);
            cardLayout.setMinimumWidth(140);

            // Set layout params with margins
            android.widget.LinearLayout.LayoutParams cardParams = new android.widget.LinearLayout.LayoutParams(
                    android.widget.LinearLayout.LayoutParams.WRAP_CONTENT,
                    android.widget.LinearLayout.LayoutParams.WRAP_CONTENT);
            cardParams.setMargins(16, 24, 16, 0);
            cardLayout.setLayoutParams(cardParams);

            // Get favicon from multiple sources (pinned sites, history, or open tabs)
            String siteUrl = site.url;
            String normalizedSiteUrl = HistoryManager.normalizeUrl(siteUrl);

            android.graphics.Bitmap favicon = null;
            boolean faviconFound = false;

            android.util.Log.d("BrowserActivity", "Getting favicon for: " + siteUrl + " (normalized: " + normalizedSiteUrl + ")");

            // 1. Try pinned sites first
            ArrayList<TabInfo> pinnedSites = new ArrayList<TabInfo>(bookmarkStore.pinnedSites);
            // The pinned list is copied and sorted again for each card; the first pinned entry in
            // this order whose URL normalizes the same and has a favicon wins.
            pinnedSites.sort(new p_2(12));
            for (TabInfo pinnedSite : pinnedSites) {
                String pinnedNormalized = HistoryManager.normalizeUrl(pinnedSite.url);
                android.util.Log.d("BrowserActivity", "  Checking pinned: " + pinnedSite.url + " (normalized: " + pinnedNormalized + "), favicon: " + (pinnedSite.favicon != null ? "exists" : "null"));
                if (pinnedNormalized.equals(normalizedSiteUrl) && pinnedSite.favicon != null) {
                    android.util.Log.d("BrowserActivity", "  -> Found in pinned sites!");
                    favicon = pinnedSite.favicon;
                    faviconFound = true;
                    break;
                }
            }

            // 2. If not found in pinned, try history
            if (!faviconFound) {
                // History is searched in the order getHistoryByRecency returns, and the first
                // matching entry with a favicon wins.
                ArrayList<TabInfo> historyItems = bookmarkStore.getHistoryByRecency();
                for (TabInfo histItem : historyItems) {
                    if (HistoryManager.normalizeUrl(histItem.url).equals(normalizedSiteUrl) && histItem.favicon != null) {
                        android.util.Log.d("BrowserActivity", "  -> Found in history!");
                        favicon = histItem.favicon;
                        faviconFound = true;
                        break;
                    }
                }
            }

            // 3. If not found, try open tabs
            if (!faviconFound) {
                ArrayList<Tab> openTabs = tabManager.i();
                for (Tab openTab : openTabs) {
                    // An open tab counts as a match even when its favicon is null, which ends the
                    // search and leads to the letter icon.
                    if (openTab.url != null && HistoryManager.normalizeUrl(openTab.url).equals(normalizedSiteUrl)) {
                        android.util.Log.d("BrowserActivity", "  -> Found in open tabs!");
                        favicon = openTab.favicon;
                        faviconFound = true;
                        break;
                    }
                }
            }

            if (!faviconFound) {
                android.util.Log.d("BrowserActivity", "  -> Favicon not found!");
            }

            // Create FrameLayout to hold favicon or fallback letter
            FrameLayout iconContainer = new FrameLayout(this);
            iconContainer.setLayoutParams(new ViewGroup.LayoutParams(110, 110));

            // Create ImageView for favicon or fallback
            if (favicon != null) {
                // Use favicon image with circular border
                android.widget.ImageView iconImage = new android.widget.ImageView(this);
                iconImage.setImageBitmap(favicon);
                iconImage.setScaleType(android.widget.ImageView.ScaleType.FIT_CENTER);
                android.widget.FrameLayout.LayoutParams imageParams = new
                        android.widget.FrameLayout.LayoutParams(110, 110);
                iconImage.setLayoutParams(imageParams);

                // Add circular border using GradientDrawable
                android.graphics.drawable.GradientDrawable circleDrawable = new android.graphics.drawable.GradientDrawable();
                circleDrawable.setShape(android.graphics.drawable.GradientDrawable.OVAL);
                circleDrawable.setColor(getResources().getColor(R.color.browser_home_search_bg));
                circleDrawable.setStroke(2, getResources().getColor(R.color.browser_url_bar_hint));
                iconImage.setBackground(circleDrawable);
                iconImage.setPadding(12, 12, 12, 12);
                iconImage.setElevation(4);
                iconImage.setClipToOutline(true);
                iconImage.setOutlineProvider(new CircleOutlineProvider());

                iconContainer.addView(iconImage);
            } else {
                // Create TextView with first letter as fallback
                TextView iconText = new TextView(this);
                String title = site.getDisplayTitle();
                // First character of the title, upper-cased, e.g. 'wikipedia' gives 'W'; a null or
                // empty title gives '?'.
                String fallback = (title != null && !title.isEmpty()) ? title.substring(0, 1).toUpperCase() : "?";
                iconText.setText(fallback);
                iconText.setTextSize(36);
                int textColor = getResources().getColor(R.color.browser_home_search_bg);
                iconText.setTextColor(textColor);
                iconText.setGravity(android.view.Gravity.CENTER);
                android.widget.FrameLayout.LayoutParams textParams = new android.widget.FrameLayout.LayoutParams(110,
                        110);
                iconText.setLayoutParams(textParams);

                // Add circular background
                android.graphics.drawable.GradientDrawable circleDrawable = new android.graphics.drawable.GradientDrawable();
                circleDrawable.setShape(android.graphics.drawable.GradientDrawable.OVAL);
                circleDrawable.setColor(getResources().getColor(R.color.browser_toolbar_icon));
                iconText.setBackground(circleDrawable);
                iconText.setElevation(4);

                iconContainer.addView(iconText);
            }

            // Long press on the icon
            iconContainer.setOnLongClickListener(new ItemLongClickListener(this, site, 0));

            // Create text title below the icon
            LinearLayout titleContainer = new LinearLayout(this);
            titleContainer.setOrientation(LinearLayout.HORIZONTAL);
            titleContainer.setGravity(Gravity.CENTER);
            titleContainer.setPadding(4, 8, 4, 0);

            // Add pin icon if pinned: a pinned site carries its position in parentTabId and the
            // manually-added flag in isIncognito
            if (site.parentTabId >= 0 || site.isIncognito) {
                ImageView pinIcon = new ImageView(this);
                pinIcon.setImageResource(R.drawable.ic_pin);
                pinIcon.setColorFilter(getResources().getColor(R.color.browser_home_section_title));
                // The pin is sized 12 dp, scaled by display density, unlike the pixel sizes
                // elsewhere in the card.
                LinearLayout.LayoutParams pinParams = new LinearLayout.LayoutParams(
                        (int) (12 * getResources().getDisplayMetrics().density),
                        (int) (12 * getResources().getDisplayMetrics().density));
                pinParams.setMargins(0, 0, 4, 0);
                pinIcon.setLayoutParams(pinParams);
                titleContainer.addView(pinIcon);
            }

            TextView itemTitle = new TextView(this);
            itemTitle.setText(site.getDisplayTitle());
            itemTitle.setTextSize(12);
            int titleColor = getResources().getColor(R.color.browser_home_section_title);
            itemTitle.setTextColor(titleColor);
            itemTitle.setMaxLines(2);
            itemTitle.setEllipsize(android.text.TextUtils.TruncateAt.END);
            itemTitle.setGravity(android.view.Gravity.CENTER);
            titleContainer.addView(itemTitle);

            cardLayout.addView(iconContainer);
            cardLayout.addView(titleContainer);

            // Click listener to navigate - attach to both iconContainer and titleContainer
            iconContainer.setOnClickListener(new TabClickListener(this, site, 0));
            // Both halves open the site through TabClickListener, modes 0 and 1, while the
            // ItemLongClickListener sits on the icon alone, so the title row has no long-press.
            titleContainer.setOnClickListener(new TabClickListener(this, site, 1));

            grid.addView(cardLayout);
        }

        // Add the "Add Site" button at the end of the list
        LinearLayout addCardLayout = new LinearLayout(this);
        addCardLayout.setOrientation(LinearLayout.VERTICAL);
        addCardLayout.setGravity(android.view.Gravity.CENTER);
        addCardLayout.setPadding(8, 16, 8, 16);
        addCardLayout.setMinimumWidth(140);

        // Same layout parameters as other cards
        LinearLayout.LayoutParams cardParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        cardParams.setMargins(16, 24, 16, 0);
        addCardLayout.setLayoutParams(cardParams);

        // Container similar to page icons
        FrameLayout addContainer = new FrameLayout(this);
        addContainer.setLayoutParams(
                new ViewGroup.LayoutParams(110, 110));

        // Circular "+" button with dashed border
        GradientDrawable addBg = new GradientDrawable();
        addBg.setShape(GradientDrawable.OVAL);
        addBg.setColor(Color.TRANSPARENT);
        // A 2 px stroke drawn as 8 px dashes with 8 px gaps gives the dashed ring.
        addBg.setStroke(
                2,
                getResources().getColor(R.color.browser_toolbar_icon),
                8,
                8
        );
        // Container for rounded border stroke
        View addContainerView = new View(this);
        addContainerView.setLayoutParams(
                new FrameLayout.LayoutParams(110, 110));
        addContainerView.setBackground(addBg);

        addContainer.addView(addContainerView);

        // The "+" text in the center
        TextView plusIcon = new TextView(this);
        plusIcon.setText("+");
        plusIcon.setTextSize(32);
        plusIcon.setTextColor(getResources().getColor(R.color.browser_toolbar_icon));
        plusIcon.setGravity(android.view.Gravity.CENTER);
        plusIcon.setTypeface(null, android.graphics.Typeface.NORMAL);

        FrameLayout.LayoutParams plusParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        plusParams.gravity = android.view.Gravity.CENTER;
        plusIcon.setLayoutParams(plusParams);
        addContainer.addView(plusIcon);

        // Label below the button
        TextView addTitle = new TextView(this);
        addTitle.setText(R.string.browser_add_site);
        addTitle.setTextSize(12);
        addTitle.setTextColor(getResources().getColor(R.color.browser_home_section_title));
        addTitle.setMaxLines(2);
        addTitle.setEllipsize(android.text.TextUtils.TruncateAt.END);
        addTitle.setGravity(android.view.Gravity.CENTER);
        addTitle.setPadding(4, 8, 4, 0);

        addCardLayout.addView(addContainer);
        addCardLayout.addView(addTitle);

        // Click on the "Add Site" card
        addCardLayout.setOnClickListener(new BrowserMenuClickListener(this, 2));

        // Goes last so it ends the row; when there are no sites the method returned earlier and no
        // add card is drawn.
        grid.addView(addCardLayout);

    }

    /**
     * Hides the home view and shows the web content
     */
    public final void showWebContent() {
        // animationsEnabled must be cleared before updateReloadIcon, which reads it.
        animationsEnabled = false;
        homeView.setVisibility(View.GONE);
        if (swipeRefresh != null) swipeRefresh.setVisibility(View.VISIBLE);
        // Reads animationsEnabled, just set to false, so the icon becomes close or refresh.
        updateReloadIcon();
    }

    /**
     * Updates the navigation buttons and the deep scan badge for the current tab
     */
    public final void updateNavigationButtons() {
        Tab tab = (Tab) tabManager.c;
        if (tab != null && tab.webView != null) {
            WebView webView = tab.webView;
            boolean canGoBack = webView.canGoBack();
            // backButton and forwardButton are used unchecked, so setupActivity has to have bound
            // them first.
            backButton.setEnabled(canGoBack);
            backButton.setAlpha(canGoBack ? 1.0f : 0.3f);

            boolean canGoForward = webView.canGoForward();
            forwardButton.setEnabled(canGoForward);
            forwardButton.setAlpha(canGoForward ? 1.0f : 0.3f);

            // This local shadows the currentUrl field; only the WebView's own URL is tested here.
            String currentUrl = webView.getUrl();
            if (deepScanBadge == null) {
                Log.d("BrowserActivity", "updateSiteExtractorButton: ivDeepScanBadge is null");
                return;
            }

            // The badge shows only when the URL maps to a site config and, for that site, matches
            // a content pattern or the site lists none.
            RemoteExtractor extractor = RemoteExtractor.getInstance(this);

            // Is there an extractor config for this site?
            Holder siteConfigs = extractor.config;
            boolean isSupportedSite;
            if (siteConfigs == null) {
                Log.d("RemoteExtractor", "isSupportedSite: config is null");
                isSupportedSite = false;
            } else if (currentUrl != null) {
                ExtractorConfig site = siteConfigs.findSiteForUrl(currentUrl);
                isSupportedSite = site != null;
                Log.d("RemoteExtractor", "isSupportedSite: url=" + currentUrl + ", found=" + isSupportedSite
                        + (site != null ? " (site: " + site.name + ")" : ""));
            } else {
                Log.d("RemoteExtractor", "isSupportedSite: url is null");
                isSupportedSite = false;
            }

            // Does the URL match one of the site's content patterns (or has the site none)?
            Holder contentConfigs = extractor.config;
            boolean isContentPage;
            if (contentConfigs == null) {
                Log.d("RemoteExtractor", "isContentPage: config is null");
                isContentPage = false;
            } else if (currentUrl != null) {
                ExtractorConfig site = contentConfigs.findSiteForUrl(currentUrl);
                isContentPage = false;
                if (site != null) {
                    if (site.contentPatterns.isEmpty()) {
                        isContentPage = true;
                    } else {
                        String lowerUrl = currentUrl.toLowerCase();
                        for (Object pattern : site.contentPatterns) {
                            if (lowerUrl.contains(((String) pattern).toLowerCase())) {
                                isContentPage = true;
                                break;
                            }
                        }
                    }
                }
                Log.d("RemoteExtractor", "isContentPage: url=" + currentUrl + ", result=" + isContentPage);
            } else {
                Log.d("RemoteExtractor", "isContentPage: url is null");
                isContentPage = false;
            }

            Log.d("BrowserActivity",
                    "updateSiteExtractorButton: url=" + currentUrl + ", isSupportedSite=" + isSupportedSite + ", isContentPage=" + isContentPage);
            boolean showBadge = isSupportedSite && isContentPage;
            // showDownloadScannerDialog reads contentPageDetected to show or hide the deep scan
            // banner.
            contentPageDetected = showBadge;
            if (showBadge) {
                // Pulse and bubble start only when the badge turns visible, so further updates on
                // the same content page do not restart them.
                if (deepScanBadge.getVisibility() != View.VISIBLE) {
                    Log.d("BrowserActivity", "Showing deep scan badge with pulse animation");
                    deepScanBadge.setVisibility(View.VISIBLE);
                    if (pulseAnimation == null) {
                        pulseAnimation = AnimationUtils.loadAnimation(this, R.anim.pulse);
                        // -1 is Animation.INFINITE; the animation is loaded once and reused later.
                        pulseAnimation.setRepeatCount(-1);
                    }
                    deepScanBadge.startAnimation(pulseAnimation);

                    // Bubble next to the badge, added to the content view once
                    if (overlayView == null) {
                        // Inflated without a parent and added to android.R.id.content with
                        // wrap-content size, above the rest of the layout.
                        overlayView = getLayoutInflater().inflate(R.layout.bubble_deep_scan, null);
                        ViewGroup content = (ViewGroup) findViewById(android.R.id.content);
                        if (content != null) {
                            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(-2, -2);
                            content.addView(overlayView, params);
                        }
                    }
                    if (overlayView != null && deepScanAnchor != null) {
                        overlayView.post(new BrowserUiTask(this, 13));
                    }
                    if (overlayView != null) {
                        // Fade the bubble in and hide it again after a delay
                        overlayView.setVisibility(View.VISIBLE);
                        overlayView.setAlpha(0.0f);
                        overlayView.animate().alpha(1.0f).setDuration(300L).start();
                        overlayView.setOnClickListener(new BrowserMenuClickListener(this, 19));
                        // Clearing first leaves just one pending task, due 5 s after the latest
                        // showing.
                        animHandler.removeCallbacksAndMessages(null);
                        animHandler.postDelayed(new BrowserUiTask(this, 15), 5000L);
                    }
                }
                return;
            }
            // A page without the badge stops the pulse, hides the badge and fades the bubble.
            deepScanBadge.clearAnimation();
            deepScanBadge.setVisibility(View.GONE);
            hideOverlay();
        } else {
            // With no tab or no WebView both toolbar buttons are dimmed and disabled.
            backButton.setEnabled(false);
            backButton.setAlpha(0.3f);
            forwardButton.setEnabled(false);
            forwardButton.setAlpha(0.3f);
            // Hide deep scan badge when no tab
            if (deepScanBadge != null) {
                deepScanBadge.clearAnimation();
                deepScanBadge.setVisibility(View.GONE);
            }
            contentPageDetected = false;
        }
    }

    /**
     * Hides the soft keyboard
     */
    public final void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Does nothing until urlEditText is bound, since its window token is what the request is
        // made with.
        if (imm != null && urlEditText != null) {
            imm.hideSoftInputFromWindow(urlEditText.getWindowToken(), 0);
        }
    }

    /**
     * Updates the go/close/reload icon
     */
    public final void updateReloadIcon() {
        // Home shows the go arrow, a page with hasPendingOpen the close icon, any other page
        // refresh; animationsEnabled is checked first, so on home hasPendingOpen does not matter.
        if (urlActionIcon == null) return;
        if (animationsEnabled) {
            urlActionIcon.setImageResource(R.drawable.ic_arrow_forward);
        } else if (hasPendingOpen) {
            urlActionIcon.setImageResource(R.drawable.ic_close);
        } else {
            urlActionIcon.setImageResource(R.drawable.ic_refresh);
        }
    }

    /**
     * Cancels the pending task and hides and clears the results card
     */
    public final void hideSearchResults() {
        // The flag is set before the task is removed, so a result that comes in late is kept off
        // screen by showBannerIfIdle.
        searchCancelled.set(true);
        if (pendingTask != null) {
            mainHandler.removeCallbacks(pendingTask);
            pendingTask = null;
        }
        if (resultsCard != null) {
            resultsCard.setVisibility(View.GONE);
        }
        if (resultsAdapter != null) {
            // Clears the adapter's own list in place.
            resultsAdapter.items.clear();
            resultsAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Shows the URL-bar suggestion card once results arrive, unless the search was dismissed
     * meanwhile.
     */
    public final void showBannerIfIdle() {
        if (resultsCard != null && !searchCancelled.get()) {
            resultsCard.setVisibility(View.VISIBLE);
        }
    }

    public TabListAdapter tabAdapter2;
    public TextView drawerTabCount;
    public boolean allowNotifications = true;
    public boolean nightMode = false;

    public BrowserTask downloadsManager;
    public StoryStore storyStore;
    public FrameLayout contentFrame;
    public FrameLayout adContainer;
    public ImageView backIcon;
    public ImageView backIcon2;
    public ImageView tabIcon;
    /**
     * Tab count on the toolbar tab button, hidden by updateTabUi when there are no tabs.
     */
    public TextView tabCountBadge;
    public ProgressBar progressBar2;
    public SwitchCompat adBlockSwitch2;

    /**
     * Decides dark or light from the theme's window background, which has to resolve to a color; a
     * luminance of 0.299 R + 0.587 G + 0.114 B over 255 below 0.5 counts as dark. Example: #202020
     * gives 32/255, about 0.13, so dark; #FFFFFF gives 1.0, light. A drawable background, a failed
     * lookup or an exception answers true.
     */
    public final boolean isDarkTheme() {
        try {
            Resources.Theme theme = getTheme();
            TypedValue typedValue = new TypedValue();
            theme.resolveAttribute(android.R.attr.windowBackground, typedValue, true);
            if (typedValue.type >= TypedValue.TYPE_FIRST_COLOR_INT
                    && typedValue.type <= TypedValue.TYPE_LAST_COLOR_INT) {
                int color = typedValue.data;
                // Perceived luminance of the window background
                double luminance = (0.114 * Color.blue(color) + (0.587 * Color.green(color)
                        + 0.299 * Color.red(color))) / 255.0;
                return luminance < 0.5;
            }
        } catch (Exception ignored) {
        }
        return true;
    }

    /**
     * Puts a tab on screen. Home-like URLs (null, empty, about:blank or the bundled home file)
     * show the home page instead. A frozen tab gets a new WebView that restores its saved Bundle,
     * or loads its URL when nothing was saved; other tabs reuse their WebView, creating one on
     * first display. Reader mode is reset and search results and keyboard hidden first, and
     * applyLazyLoading reschedules freezing at the end.
     */
    public final void showTab(Tab tab) {
        if (tab == null) return;

        if (progressBar2 != null) {
            progressBar2.setProgress(0);
            progressBar2.setVisibility(View.GONE);
        }

        // Each display turns reader mode off and unticks its switch.
        readerModeEnabled = false;
        if (readerModeSwitch != null) {
            readerModeSwitch.setChecked(false);
        }

        if (urlEditText != null && urlEditText.hasFocus()) {
            urlEditText.clearFocus();
        }

        hideSearchResults();
        hideKeyboard();

        String url = tab.url;
        boolean isHomePage = (url == null || url.isEmpty()
                || url.equals("about:blank")
                || url.equals("file:///android_res/raw/home")
                || url.startsWith("file:///android_res/raw/home"));

        if (isHomePage) {
            showHomePage();
            return;
        }

        showWebContent();
        contentFrame.removeAllViews();

        if (tab.frozen) {
            Bundle savedState = null;
            if (tab.frozen) {
                // The saved state is taken and the tab's reference cleared, so the Bundle is used
                // once.
                tab.frozen = false;
                savedState = tab.savedState;
                tab.savedState = null;
                AppLog.appendAndLog(new StringBuilder("Tab unfrozen: "), tab.url, "Tab");
            }

            Log.d("BrowserActivity", "Unfreezing tab: " + url);
            WebView freshWeb = createWebView(tab);
            tab.webView = freshWeb;

            if (savedState != null) {
                freshWeb.restoreState(savedState);
            } else {
                loadUrlWithLocale(freshWeb, url);
            }
            contentFrame.addView(freshWeb);

            setUrlText(url);
            applyLazyLoading();
        } else {
            WebView web = tab.webView;
            if (web == null) {
                web = createWebView(tab);
                tab.webView = web;

                // url cannot be null here, because null URLs took the home branch above.
                if (!url.isEmpty()) {
                    loadUrlWithLocale(web, url);
                }
            }

            // A View can have one parent; a WebView still attached elsewhere is detached first, or
            // addView would throw IllegalStateException.
            if (web.getParent() != null) {
                ((ViewGroup) web.getParent()).removeView(web);
            }

            contentFrame.addView(web);

            // Prefers the WebView's live URL, which reflects redirects, over the stored tab.url.
            String currentUrl = web.getUrl();
            if (currentUrl != null && !currentUrl.isEmpty()) {
                setUrlText(currentUrl);
            } else {
                setUrlText(tab.url);
            }

            applyLazyLoading();
        }
    }

    public final void navigateTo(String input) {
        String url;
        if (input.startsWith("http://") || input.startsWith("https://")) {
            url = input;
        } else if (!input.contains(" ") && input.contains(".")) {
            url = "https://" + input;
        } else {
            url = "https://www.google.com/search?q=" + Uri.encode(input);
        }

        Tab activeTab = (Tab) tabManager.c;

        // The tab's url is updated before loading, so later reads of tab.url, such as in showTab
        // and applyLazyLoading, see the new address.
        if (activeTab != null) {
            activeTab.url = url;
            showWebContent();

            if (activeTab.webView == null) {
                WebView web = createWebView(activeTab);
                activeTab.webView = web;
                contentFrame.removeAllViews();

                if (web.getParent() != null) {
                    ((ViewGroup) web.getParent()).removeView(web);
                }
                contentFrame.addView(web);
            }

            WebView web = activeTab.webView;
            if (web != null) {
                loadUrlWithLocale(web, url);
            }
        } else {
            Tab newTab = tabManager.a(url, false);
            if (newTab != null) {
                showTab(newTab);
            }
        }
    }

    public final void exitBrowser() {
        // When this screen is the root of its task, MainActivity is started first so that
        // finishing does not leave the task empty; otherwise the screen just finishes.
        if (isTaskRoot()) {
            Intent intent = new Intent(this, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
        finish();
    }

    /**
     * Fills the home story strip. While closing is set and a bookmarks snapshot exists, that
     * snapshot is drawn directly. Otherwise a DownloadHolder bound to the strip views becomes the
     * store's callback, user stories are reloaded and the cached sites_data JSON is parsed;
     * without that cache the user stories alone, or an empty list, go straight to the callback.
     * SuggestedSitesTask then runs to refresh the data.
     */
    public final void loadStories() {
        LinearLayout storiesSection = homeView.findViewById(R.id.stories_section);
        LinearLayout storiesContainer = homeView.findViewById(R.id.stories_container);
        FrameLayout btnAddStory = homeView.findViewById(R.id.btn_add_story);

        if (storiesSection == null || storiesContainer == null) {
            return;
        }

        ArrayList<HashMap<String, Object>> storiesSnapshot = null;
        // Copied under lock2 so the snapshot cannot change while populateStories walks it.
        synchronized (lock2) {
            if (closing && bookmarks != null) {
                storiesSnapshot = new ArrayList<>(bookmarks);
            }
        }

        if (storiesSnapshot != null) {
            populateStories(storiesSection, storiesContainer, btnAddStory, storiesSnapshot);
            return;
        }

        StoryStore service = dataStore;

        DownloadHolder downloader = new DownloadHolder(
                BrowserActivity.this,
                storiesSection,
                storiesContainer,
                btnAddStory
        );

        ArrayList<HashMap<String, Object>> cachedStories = (ArrayList) service.stories;
        ArrayList<HashMap<String, Object>> storiesToUpdate = (ArrayList) service.scheduler;

        service.callback = downloader;
        service.loadUserStories();

        String rawSitesData = ((SharedPreferences) service.store).getString("sites_data", null);

        if (rawSitesData != null) {
            service.parseStories(rawSitesData);
        } else {
            if (!cachedStories.isEmpty()) {
                // With no cached site data the combined list becomes just the user stories.
                storiesToUpdate.clear();
                storiesToUpdate.addAll(cachedStories);
                DownloadHolder cb = (DownloadHolder) service.callback;
                if (cb != null) {
                    cb.publishFoundItems(storiesToUpdate);
                }
            } else {
                DownloadHolder cb = (DownloadHolder) service.callback;
                if (cb != null) {
                    cb.publishFoundItems(new ArrayList<>());
                }
            }
        }

        // Runs in both cases, after the cached data has already been handed to the callback.
        SuggestedSitesTask task = new SuggestedSitesTask(service);
        task.execute();
    }
    /**
     * desktopMode, javascriptEnabled, loadImagesEnabled, animatedImagesEnabled and
     * videoAutoplayEnabled are loaded from browser_settings in setupActivity and written back by
     * saveSettings; createWebView and applyWebSettings read the JavaScript, image and autoplay
     * flags.
     */
    public boolean desktopMode = false;
    public boolean javascriptEnabled = true;
    public boolean cookiesEnabled = true;
    public boolean loadImagesEnabled = true;
    public boolean animatedImagesEnabled = true;
    public boolean videoAutoplayEnabled = false;
    /**
     * Loaded from dark_mode_websites_enabled, a key saveSettings does not write; applyDarkMode
     * injects or removes the page style from it, and applyTabState posts BrowserUiTask 8 when it
     * is set.
     */
    public boolean darkModeEnabled = false;

    /**
     * Text items read aloud; the index of an item is the data-tts-idx value highlightTtsItem looks
     * for.
     */
    public final ArrayList<String> speechItems = new ArrayList<>();

    public final AtomicBoolean activityFlag = new AtomicBoolean(false);

    /**
     * Tab id to the CustomWebViewClient made in createWebView; getSuggestedSites reaches the
     * stream detector through it, and a new WebView for the same tab replaces the entry.
     */
    public final HashMap tabExtras = new HashMap<>();

    /**
     * Story snapshot used by loadStories while closing is set; guarded by lock2.
     */
    public volatile ArrayList<HashMap<String, Object>> bookmarks = null;
    public final Object lock2 = new Object();

    /**
     * Runs script in the current page that adds the .tts-reading style once, the tts-css id
     * keeping it from repeating, moves the class from the previous element to the one whose
     * data-tts-idx equals i, and scrolls that element to the centre. i is an int, so putting it
     * into the selector cannot break the quoting. The script's result is not used.
     */
    public final void highlightTtsItem(int i) {
        Tab tab = (Tab) tabManager.c;
        if (tab != null && tab.webView != null) {
            String escaped = (
                    "(function() {" +
                            "  try {" +
                            "    if (!document.getElementById('tts-css')) {" +
                            "      var s = document.createElement('style');" +
                            "      s.id = 'tts-css';" +
                            "      s.textContent = '.tts-reading { background: linear-gradient(135deg, #FFEB3B 0%, #FFC107 100%) !important; " +
                            "        color: #000 !important; padding: 8px 12px !important; border-radius: 8px !important; " +
                            "        box-shadow: 0 4px 12px rgba(255,193,7,0.4) !important; " +
                            "        border-left: 4px solid #FF9800 !important; }';" +
                            "      document.head.appendChild(s);" +
                            "    }" +
                            "    var old = document.querySelector('.tts-reading');" +
                            "    if (old) old.classList.remove('tts-reading');" +
                            "    var target = document.querySelector('[data-tts-idx=\"" + i + "\"]');" +
                            "    if (target) {" +
                            "      target.classList.add('tts-reading');" +
                            "      target.scrollIntoView({ behavior: 'smooth', block: 'center' });" +
                            "      return true;" +
                            "    }" +
                            "    return false;" +
                            "  } catch(e) { console.error('TTS err:', e); return false; }" +
                            "})();");
            tab.webView.evaluateJavascript(escaped, null);
        }
    }

    // --- UI Helper methods ---

    public final void setUrlText(String url) {
        // Leaves the bar alone while it has focus, so typing is not overwritten; null, empty and
        // about:blank show an empty bar. urlEditText has to be bound.
        if (!urlEditText.hasFocus()) {
            if (url == null || url.isEmpty() || url.equals("about:blank")) {
                urlEditText.setText("");
            } else {
                urlEditText.setText(url);
            }
        }
    }

    /**
     * True when no tab has a real URL: null tabs are skipped and null, empty or about:blank URLs
     * count as blank, so an empty tab list also answers true.
     */
    public final boolean allTabsBlank() {
        ArrayList tabs = tabManager.i();
        if (!tabs.isEmpty()) {
            for (Object item : tabs) {
                Tab tab = (Tab) item;
                if (tab == null) {
                    continue;
                }
                String url = tab.url;
                if (url != null && !url.isEmpty() && !url.equals("about:blank")) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Shows the percentage with a sign, e.g. 120 as '120%'.
     */
    public final void updateZoomLabel() {
        if (labelText != null) {
            labelText.setText(textSizePercent + "%");
        }
    }

    /**
     * False once finish() has been called or the activity is destroyed; dialogs, ads and story
     * handling check it before touching the window.
     */
    public final boolean isActive() {
        return !isFinishing() && !isDestroyed();
    }

    public final void updateTtsProgress() {
        if (progressBar != null) {
            if (!speechItems.isEmpty()) {
                // Counts the current item as reached: index 2 of 5 items gives (2 + 1) * 100 / 5 =
                // 60%. Math.min keeps the bar at 100 if the index runs past the end.
                int percent = (int) ((speechIndex + 1) * 100.0 / speechItems.size());
                progressBar.setProgress(Math.min(percent, 100));
                AppLog.appendAndLog(new StringBuilder("Progress: ").append(percent).append("% (").append(speechIndex + 1)
                        .append("/").append(speechItems.size()), ")", "TTS");
            }
        }
    }

    /**
     * Moves to the next item unless already on the last one, stopping current speech first. In
     * read mode the new item is spoken; otherwise its first 100 characters, with '...' when cut,
     * go to statusText and the element is highlighted in the page. On the last item nothing
     * happens.
     */
    public final void advanceTts() {
        if (speechIndex < speechItems.size() - 1) {
            textToSpeech.stop();
            speechIndex++;
            updateTtsProgress();

            if (inReadMode) {
                speakCurrent();
            } else if (speechIndex < speechItems.size()) {
                String s = speechItems.get(speechIndex);
                if (statusText != null) {
                    statusText.setText(s.length() > 100 ? s.substring(0, 100) + "..." : s);
                }
                highlightTtsItem(speechIndex);
            }
        }
    }

    /**
     * Refreshes the toolbar tab icon and count, the drawer count and the tab list; zero tabs shows
     * the plain tab icon without a count. The adapter receives a fresh list from tabManager.i()
     * and the Tab from tabManager.c, and the list then scrolls to that tab's position in
     * tabManager.b, matched by tabId. tabIcon and tabCountBadge are used unchecked.
     */
    public final void updateTabUi() {
        int count = ((ArrayList) tabManager.b).size();

        if (count == 0) {
            tabIcon.setImageResource(R.drawable.ic_tab);
            tabCountBadge.setVisibility(View.GONE);
        } else {
            tabIcon.setImageResource(R.drawable.ic_tab_outline);
            tabCountBadge.setVisibility(View.VISIBLE);
            tabCountBadge.setText(String.valueOf(count));
        }

        if (drawerTabCount != null) {
            drawerTabCount.setText("(" + count + ")");
        }

        if (tabAdapter != null) {
            tabAdapter.items = tabManager.i();
            tabAdapter.notifyDataSetChanged();
            tabAdapter.selectedTab = (Tab) tabManager.c;
            tabAdapter.notifyDataSetChanged();

            Tab activeTab = (Tab) tabManager.c;
            if (activeTab != null && recyclerViewTabs != null) {
                String activeId = activeTab.tabId;
                ArrayList tabs = (ArrayList) tabManager.b;
                int matchIndex = -1;
                // A tab with a null id matches nothing, so the list does not scroll.
                if (activeId != null) {
                    for (int i = 0; i < tabs.size(); i++) {
                        Tab t = (Tab) tabs.get(i);
                        if (t != null && activeId.equals(t.tabId)) {
                            matchIndex = i;
                            break;
                        }
                    }
                }

                if (matchIndex >= 0) {
                    recyclerViewTabs.smoothScrollToPosition(matchIndex);
                }
            }
        }
    }

    /**
     * With ad blocking on, calls initScriptlets and, unless cosmetic filters are loaded or
     * loading, queues FilterLoadTask 0 on the filter manager's executor. A failure in one step is
     * logged and the other still runs.
     */
    public final void initAdBlocking() {
        if (AdBlocker.isBlockingEnabled(this)) {
            try {
                ScriptletManager.getInstance(this).initScriptlets();
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                CosmeticFilterManager cosmeticManager = CosmeticFilterManager.getInstance(this);

                if (!cosmeticManager.loaded && !cosmeticManager.loading) {
                    try {
                        ExecutorService executor = cosmeticManager.executor;
                        // A shut-down or terminated executor is skipped, since execute would throw
                        // RejectedExecutionException.
                        if (executor != null && !executor.isShutdown() && !executor.isTerminated()) {
                            executor.execute(new FilterLoadTask(cosmeticManager, 0));
                        }
                    } catch (Exception e) {
                        Log.e("CosmeticFilterManager", "Error starting init", e);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    public final Object lock = new Object();

    /**
     * Drops the Most Visited cache under cacheLock; renderMostVisited rebuilds because the list is
     * null, although mostVisitedCacheValid stays true.
     */
    public final void clearCachedTabs() {
        synchronized (cacheLock) {
            cachedMostVisited = null;
        }
    }
    /**
     * Screen created last, set at the start of setupActivity; onDestroy clears it only when it
     * still points at the screen being destroyed, so a newer one is kept.
     */
    public static BrowserActivity instance;
    /**
     * Shared CookieManager, fetched once per process.
     */
    public static CookieManager cookieManager;
    public ImageView btnAddTab;
    public FrameLayout menuDrawer;
    /**
     * Menu drawer switches, ticked from current state in setupActivity and again by
     * updateMenuToggles.
     */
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
    public RecyclerView rvSuggestions;
    public SwitchCompat videoAutoplaySwitch;
    public ResultListAdapter suggestionAdapter;
    public TextView tvLazyLoadingStatus;
    public TextView tvZoomValue;
    public TabListAdapter tabAdapter;
    public HistoryManager historyManager;
    public StoryStore storyManager;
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
    public ImageView btnHome;
    public ImageView btnForward;
    public boolean desktopModeEnabled = false;
    /**
     * When false, queueEntryLoad drops new entries and refreshThumbnails only resets the badge.
     */
    public boolean downloadScannerEnabled = true;
    public boolean fullscreenSupportEnabled = true;
    /**
     * Reset to false by showTab on each tab display.
     */
    public boolean readerModeEnabled = false;
    public boolean darkModeWebsitesEnabled = false;
    public final AtomicBoolean isAdBlockEvalInProgress = new AtomicBoolean(false);
    public boolean isFirstLaunch = true;
    public boolean isPageLoading = false;
    public boolean isTvMode = false;
    /**
     * Set when the URL bar gains focus; BrowserUiTask 2 then selects the address once and clears it.
     */
    public boolean isDownloading = false;
    /**
     * When true, the first-run tutorial is not scheduled and shouldShowAds answers false.
     */
    public volatile boolean isShuttingDown = false;

    public final void setupActivity(Bundle bundle) {
        instance = this;
        if (cookieManager == null) {
            cookieManager = CookieManager.getInstance();
        }
        AppUtils.init(getApplicationContext());
        SettingsPref.refreshAll();
        DownloadUtils.applyLocale(this, DownloadUtils.getSelectedLanguage(this));
        int themeMode = SettingsPref.theme;
        // Mode 2 follows the system night mode
        if (themeMode == 2) {
            if ((getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES) {
                themeMode = 1;
            } else {
                themeMode = 0;
            }
        }
        setTheme(themeMode == 0 ? com.obdefen.manager.R.style.ThemeLightWeb : com.obdefen.manager.R.style.ThemeBlackWeb);
        super.onCreate(bundle);
        setContentView(com.obdefen.manager.R.layout.activity_browser);
        View decorView = getWindow().getDecorView();
        if (decorView != null) {
            decorView.setLayoutDirection("ar".equals(DownloadUtils.getSelectedLanguage(this))
                    ? View.LAYOUT_DIRECTION_RTL
                    : View.LAYOUT_DIRECTION_LTR);
        }
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }
        androidx.work.TabManager manager = new androidx.work.TabManager(0);
        manager.b = new ArrayList<>();
        manager.a = false;
        tabManager = manager;
        manager.d = this;
        bookmarkStore = new HistoryManager(this);
        StoryStore store = new StoryStore();
        getApplicationContext();
        store.store = getSharedPreferences("suggested_sites_prefs", MODE_PRIVATE);
        new ArrayList<>();
        store.stories = new ArrayList<>();
        store.scheduler = new ArrayList<>();
        store.loadUserStories();
        dataStore = store;
        adController = new PopupBlocker(this);

        // Remote extractor scripts
        RemoteExtractor extractor = RemoteExtractor.getInstance(this);
        FfmpegLogCallback extractorCallback = new FfmpegLogCallback();
        long lastCheck = extractor.prefs.getLong("last_check", 0L);
        long currentTimeMillis = System.currentTimeMillis();
        Holder config = extractor.config;
        boolean scriptsLoaded = false;
        if (config != null) {
            scriptsLoaded = true;
            ArrayList scripts = (ArrayList) config.second;
            int size = scripts.size();
            int index = 0;
            while (index < size) {
                ExtractorScript script = (ExtractorScript) scripts.get(index);
                index++;
                String source = script.name;
                if (source == null || source.isEmpty()) {
                    AppLog.appendAndLog(new StringBuilder("areScriptsLoaded: missing script for "), script.script,
                            "RemoteExtractor");
                    scriptsLoaded = false;
                    break;
                }
            }
        }
        // Scripts checked within the last five minutes are reused as they are
        if (currentTimeMillis - lastCheck <= 300000L && extractor.config != null && scriptsLoaded) {
            FfmpegLogCallback.logRemoteExtractorReady(true);
        } else if (extractor.configReady) {
            FfmpegLogCallback.logRemoteExtractorReady(extractor.config != null);
        } else {
            extractor.configReady = true;
            extractor.executor.execute(new TaskRunnable(14, extractor, extractorCallback));
        }

        desktopMode = (prefs = getSharedPreferences("browser_settings", MODE_PRIVATE)).getBoolean("desktop_mode", false);
        javascriptEnabled = prefs.getBoolean("javascript_enabled", true);
        downloadScannerEnabled = prefs.getBoolean("download_scanner_enabled", true);
        fullscreenSupportEnabled = prefs.getBoolean("fullscreen_support_enabled", true);
        loadImagesEnabled = prefs.getBoolean("load_images_enabled", true);
        allowIframesEnabled = prefs.getBoolean("allow_iframes_enabled", true);
        animatedImagesEnabled = prefs.getBoolean("animated_images_enabled", true);
        videoAutoplayEnabled = prefs.getBoolean("video_autoplay_enabled", false);
        // 100 means text at its normal size. The value must be loaded before updateZoomLabel
        // runs further down.
        textSizePercent = prefs.getInt("text_size_percent", 100);

        boolean tvDevice;
        try {
            UiModeManager uiModeManager = (UiModeManager) getSystemService(UI_MODE_SERVICE);
            if (uiModeManager != null && uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION) {
                tvDevice = true;
            } else {
                tvDevice = false;
            }
        } catch (Exception e) {
            AppLog.logError(e, new StringBuilder("Error detecting TV device: "),
                    "BrowserActivity");
            tvDevice = false;
        }
        isTvDevice = tvDevice;

        drawerLayout = (DrawerLayout) findViewById(com.obdefen.manager.R.id.drawer_layout);
        swipeRefresh = (SwipeRefreshLayout) findViewById(com.obdefen.manager.R.id.swipe_refresh);
        contentFrame = (FrameLayout) findViewById(com.obdefen.manager.R.id.webview_container);
        homeView = findViewById(com.obdefen.manager.R.id.home_page);
        View errorPage = findViewById(com.obdefen.manager.R.id.error_page);
        errorView = errorPage;
        if (errorPage != null) {
            BrowserMenuClickListener errorClickListener = new BrowserMenuClickListener(this, 10);
            errorPage.setOnClickListener(errorClickListener);
            View errorScrollView = errorView.findViewById(com.obdefen.manager.R.id.error_scroll_view);
            if (errorScrollView != null) {
                errorScrollView.setOnClickListener(errorClickListener);
            }
            View errorContent = errorView.findViewById(com.obdefen.manager.R.id.error_content_layout);
            if (errorContent != null) {
                errorContent.setOnClickListener(errorClickListener);
            }
            View btnErrorRetry = errorView.findViewById(com.obdefen.manager.R.id.btn_error_retry);
            if (btnErrorRetry != null) {
                btnErrorRetry.setOnClickListener(new BrowserMenuClickListener(this, 11));
            }
            View btnErrorBack = errorView.findViewById(com.obdefen.manager.R.id.btn_error_back);
            if (btnErrorBack != null) {
                btnErrorBack.setOnClickListener(new BrowserMenuClickListener(this, 12));
            }
            View btnErrorHome = errorView.findViewById(com.obdefen.manager.R.id.btn_error_home);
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
            ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) navigationDrawer.getLayoutParams();
            layoutParams.topMargin = statusBarHeight;
            navigationDrawer.setLayoutParams(layoutParams);
        }
        FrameLayout menuDrawerLayout = (FrameLayout) findViewById(com.obdefen.manager.R.id.menu_drawer);
        bannerContainer = menuDrawerLayout;
        if (menuDrawerLayout != null) {
            ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) menuDrawerLayout.getLayoutParams();
            layoutParams.topMargin = statusBarHeight;
            bannerContainer.setLayoutParams(layoutParams);
        }
        View mainContent = findViewById(com.obdefen.manager.R.id.main_content);
        if (mainContent != null) {
            androidx.media3.extractor.ts.a_2 insetsListener = new androidx.media3.extractor.ts.a_2(29);
            ViewCompat.setOnApplyWindowInsetsListener(mainContent, insetsListener);
            ViewCompat.requestApplyInsets(mainContent);
            mainContent.setOnTouchListener(new BrowserTouchListener(this, 0));
        }
        SwipeRefreshLayout swipeRefresh = this.swipeRefresh;
        if (swipeRefresh != null) {
            swipeRefresh.setOnRefreshListener(new BrowserCallbacks(this));
            swipeRefresh.setOnChildScrollUpCallback(new BrowserCallbacks(this));
        }
        // Unlike most views here, contentFrame, the toolbar buttons, the URL bar, the tab list
        // and the tab-drawer buttons are not null-checked. The layout must contain them, or setup
        // fails with NullPointerException.
        contentFrame.setOnClickListener(new BrowserMenuClickListener(this, 0));

        // Toolbar
        containerBrowser = (FrameLayout) findViewById(com.obdefen.manager.R.id.btn_tabs);
        tabIcon = (ImageView) findViewById(com.obdefen.manager.R.id.iv_tab_icon);
        tabCountBadge = (TextView) findViewById(com.obdefen.manager.R.id.tv_tab_count);
        urlEditText = (EditText) findViewById(com.obdefen.manager.R.id.et_url_bar);
        progressBar2 = (ProgressBar) findViewById(com.obdefen.manager.R.id.progress_bar);
        urlActionIcon = (ImageView) findViewById(com.obdefen.manager.R.id.btn_refresh);
        btnCopyUrl = (ImageView) findViewById(com.obdefen.manager.R.id.btn_copy_url);
        // The scanner button is also the anchor of the deep scan bubble and is dimmed while the
        // scanner is off
        adContainer = deepScanAnchor = btnDownloadScanner = (FrameLayout) findViewById(com.obdefen.manager.R.id.btn_download_scanner);
        badgeText = (TextView) findViewById(com.obdefen.manager.R.id.tv_download_badge);
        deepScanBadge = (ImageView) findViewById(com.obdefen.manager.R.id.iv_deep_scan_badge);
        btnMenu = (ImageView) findViewById(com.obdefen.manager.R.id.btn_menu);
        View copyUrlButton = btnCopyUrl;
        if (copyUrlButton != null) {
            copyUrlButton.setOnClickListener(new BrowserMenuClickListener(this, 1));
        }
        resultsCard = (CardView) findViewById(com.obdefen.manager.R.id.suggestions_container);
        (rvSuggestions = (RecyclerView) findViewById(com.obdefen.manager.R.id.rv_suggestions))
                .setLayoutManager(new LinearLayoutManager(this));
        ResultListAdapter resultAdapter = resultsAdapter = new ResultListAdapter(new BrowserAdCallback(this, 6));
        rvSuggestions.setAdapter(resultAdapter);

        // Tabs drawer
        recyclerViewTabs = (RecyclerView) findViewById(com.obdefen.manager.R.id.rv_tabs);
        drawerTabCount = (TextView) findViewById(com.obdefen.manager.R.id.tv_drawer_count);
        btnMenuTabs = (ImageView) findViewById(com.obdefen.manager.R.id.btn_tabs_menu);
        btnCloseDrawer = (ImageView) findViewById(com.obdefen.manager.R.id.btn_close_drawer);
        btnPowerOff = (ImageView) findViewById(com.obdefen.manager.R.id.btn_power_off);
        backButton = (ImageView) findViewById(com.obdefen.manager.R.id.btn_back);
        btnHome = (ImageView) findViewById(com.obdefen.manager.R.id.btn_home);
        forwardButton = (ImageView) findViewById(com.obdefen.manager.R.id.btn_forward);
        btnAddTab = (ImageView) findViewById(com.obdefen.manager.R.id.btn_add_tab);
        TabListAdapter tabListAdapter = new TabListAdapter();
        tabListAdapter.items = new ArrayList<>();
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
        urlEditText.setOnEditorActionListener(new EditorActionListener(this, 1));
        urlEditText.setOnFocusChangeListener(new UrlFocusListener(this));
        urlEditText.addTextChangedListener(new SearchTextWatcher(this, 0));
        urlActionIcon.setOnClickListener(new BrowserMenuClickListener(this, 16));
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
            btnMenuForward.setOnClickListener(new BrowserMenuListener(this, 8));
        }
        if (btnMenuBookmark != null) {
            btnMenuBookmark.setOnClickListener(new ActionClickListener(1, this, btnMenuBookmark));
        }
        if (btnMenuPowerOff != null) {
            btnMenuPowerOff.setOnClickListener(new BrowserMenuListener(this, 16));
        }
        adBlockerSwitch = (SwitchCompat) findViewById(com.obdefen.manager.R.id.switch_ad_blocker);
        allowPopupsSwitch = (SwitchCompat) findViewById(com.obdefen.manager.R.id.switch_popup_blocker);
        desktopModeSwitch = (SwitchCompat) findViewById(com.obdefen.manager.R.id.switch_desktop_mode);
        javaScriptSwitch = (SwitchCompat) findViewById(com.obdefen.manager.R.id.switch_javascript);
        downloadScannerSwitch = (SwitchCompat) findViewById(com.obdefen.manager.R.id.switch_download_scanner);
        SwitchCompat adBlocker = adBlockerSwitch;
        if (adBlocker != null) {
            adBlocker.setChecked(AdBlocker.isBlockingEnabled(this));
        }
        SwitchCompat allowPopups = allowPopupsSwitch;
        if (allowPopups != null) {
            allowPopups.setChecked(adController.enabled);
        }
        SwitchCompat desktopMode = desktopModeSwitch;
        if (desktopMode != null) {
            desktopMode.setChecked(this.desktopMode);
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
            menuHistory.setOnClickListener(new BrowserMenuListener(this, 17));
        }
        View menuDownloads = findViewById(com.obdefen.manager.R.id.menu_downloads);
        if (menuDownloads != null) {
            menuDownloads.setOnClickListener(new BrowserMenuListener(this, 18));
        }
        View menuAdBlocker = findViewById(com.obdefen.manager.R.id.menu_ad_blocker);
        View menuAdBlockerSite = findViewById(com.obdefen.manager.R.id.menu_ad_blocker_site);
        TextView tvAdBlockLabel = (TextView) findViewById(com.obdefen.manager.R.id.tv_ad_blocker_site_label);
        CheckBox cbAdBlockerSite = (CheckBox) findViewById(com.obdefen.manager.R.id.cb_ad_blocker_site);
        if (menuAdBlocker != null) {
            if (menuAdBlockerSite != null) {
                try {
                    menuAdBlockerSite.setVisibility(AdBlocker.isBlockingEnabled(this) ? View.VISIBLE : View.GONE);
                    updateAdBlockToggle(tvAdBlockLabel, cbAdBlockerSite);
                } catch (Exception e) {
                    menuAdBlockerSite.setVisibility(View.GONE);
                }
            }
            menuAdBlocker.setOnClickListener(new AdBlockToggleListener(this, menuAdBlockerSite, tvAdBlockLabel, cbAdBlockerSite));
        }
        if (menuAdBlockerSite != null) {
            menuAdBlockerSite.setOnClickListener(new AdBlockerSiteClickListener(this, tvAdBlockLabel, cbAdBlockerSite, 0));
        }
        View menuPopupBlocker = findViewById(com.obdefen.manager.R.id.menu_popup_blocker);
        View menuPopupMode = findViewById(com.obdefen.manager.R.id.menu_popup_mode);
        TextView tvPopupModeLabel = (TextView) findViewById(com.obdefen.manager.R.id.tv_popup_mode_label);
        if (menuPopupBlocker != null) {
            if (menuPopupMode != null) {
                menuPopupMode.setVisibility(adController.enabled ? View.VISIBLE : View.GONE);
                if (tvPopupModeLabel != null) {
                    int popupMode = adController.handlingMode;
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
        labelText = (TextView) findViewById(com.obdefen.manager.R.id.tv_text_size_value);
        // This runs only after labelText is assigned on the line above. The history-retention
        // and lazy-loading status updates further down follow the same order.
        updateZoomLabel();
        if (menuTextSize != null) {
            menuTextSize.setOnClickListener(new BrowserMenuClickListener2(this, 2));
        }
        fullscreenSwitch = (SwitchCompat) findViewById(com.obdefen.manager.R.id.switch_fullscreen_support);
        View menuFullscreenSupport = findViewById(com.obdefen.manager.R.id.menu_fullscreen_support);
        if (menuFullscreenSupport != null) {
            menuFullscreenSupport.setOnClickListener(new BrowserMenuClickListener2(this, 3));
        }
        SwitchCompat loadImages = (SwitchCompat) findViewById(com.obdefen.manager.R.id.switch_load_images);
        desktopModeSwitch2 = loadImages;
        if (loadImages != null) {
            loadImages.setChecked(loadImagesEnabled);
        }
        View menuLoadImages = findViewById(com.obdefen.manager.R.id.menu_load_images);
        if (menuLoadImages != null) {
            menuLoadImages.setOnClickListener(new BrowserMenuListener(this, 0));
        }
        SwitchCompat allowIframes = (SwitchCompat) findViewById(com.obdefen.manager.R.id.switch_allow_iframes);
        adBlockSwitch = allowIframes;
        if (allowIframes != null) {
            allowIframes.setChecked(allowIframesEnabled);
        }
        View menuAllowIframes = findViewById(com.obdefen.manager.R.id.menu_allow_iframes);
        if (menuAllowIframes != null) {
            menuAllowIframes.setOnClickListener(new BrowserMenuListener(this, 1));
        }
        SwitchCompat animatedImages = (SwitchCompat) findViewById(com.obdefen.manager.R.id.switch_animated_images);
        animatedImagesSwitch = animatedImages;
        if (animatedImages != null) {
            animatedImages.setChecked(animatedImagesEnabled);
        }
        View menuAnimatedImages = findViewById(com.obdefen.manager.R.id.menu_animated_images);
        if (menuAnimatedImages != null) {
            menuAnimatedImages.setOnClickListener(new BrowserMenuListener(this, 2));
        }
        SwitchCompat videoAutoplay = (SwitchCompat) findViewById(com.obdefen.manager.R.id.switch_video_autoplay);
        desktopModeSwitch3 = videoAutoplay;
        if (videoAutoplay != null) {
            videoAutoplay.setChecked(videoAutoplayEnabled);
        }
        View menuVideoAutoplay = findViewById(com.obdefen.manager.R.id.menu_video_autoplay);
        if (menuVideoAutoplay != null) {
            menuVideoAutoplay.setOnClickListener(new BrowserMenuListener(this, 3));
        }
        View menuHistoryRetention = findViewById(com.obdefen.manager.R.id.menu_history_retention);
        historyRetentionText = (TextView) findViewById(com.obdefen.manager.R.id.tv_history_retention_status);
        updateHistoryRetentionStatus();
        if (menuHistoryRetention != null) {
            menuHistoryRetention.setOnClickListener(new BrowserMenuListener(this, 4));
        }
        View menuLazyLoading = findViewById(com.obdefen.manager.R.id.menu_lazy_loading);
        lazyLoadingText = (TextView) findViewById(com.obdefen.manager.R.id.tv_lazy_loading_status);
        updateLazyLoadingStatus();
        if (menuLazyLoading != null) {
            menuLazyLoading.setOnClickListener(new BrowserMenuListener(this, 5));
        }
        darkModeSwitch = (SwitchCompat) findViewById(com.obdefen.manager.R.id.switch_dark_mode);
        boolean darkModeWebsites = darkModeEnabled = prefs.getBoolean("dark_mode_websites_enabled", false);
        SwitchCompat darkMode = darkModeSwitch;
        if (darkMode != null) {
            darkMode.setChecked(darkModeWebsites);
        }
        View menuDarkMode = findViewById(com.obdefen.manager.R.id.menu_dark_mode);
        if (menuDarkMode != null) {
            menuDarkMode.setOnClickListener(new BrowserMenuListener(this, 6));
        }
        View menuNewTab = findViewById(com.obdefen.manager.R.id.menu_new_tab);
        if (menuNewTab != null) {
            menuNewTab.setOnClickListener(new BrowserMenuListener(this, 7));
        }
        View menuIncognitoTab = findViewById(com.obdefen.manager.R.id.menu_incognito_tab);
        if (menuIncognitoTab != null) {
            menuIncognitoTab.setOnClickListener(new BrowserMenuListener(this, 9));
        }
        View menuCloneTab = findViewById(com.obdefen.manager.R.id.menu_clone_tab);
        if (menuCloneTab != null) {
            menuCloneTab.setOnClickListener(new BrowserMenuListener(this, 10));
        }
        View menuAddBrowserShortcut = findViewById(com.obdefen.manager.R.id.menu_add_browser_shortcut);
        if (menuAddBrowserShortcut != null) {
            menuAddBrowserShortcut.setOnClickListener(new BrowserMenuListener(this, 11));
        }
        View menuViewSource = findViewById(com.obdefen.manager.R.id.menu_view_source);
        if (menuViewSource != null) {
            menuViewSource.setOnClickListener(new BrowserMenuListener(this, 12));
        }
        View menuClearData = findViewById(com.obdefen.manager.R.id.menu_clear_data);
        if (menuClearData != null) {
            menuClearData.setOnClickListener(new BrowserMenuListener(this, 13));
        }
        View menuExitSave = findViewById(com.obdefen.manager.R.id.menu_exit_save);
        if (menuExitSave != null) {
            menuExitSave.setOnClickListener(new BrowserMenuListener(this, 14));
        }
        View menuExitDelete = findViewById(com.obdefen.manager.R.id.menu_exit_delete);
        if (menuExitDelete != null) {
            menuExitDelete.setOnClickListener(new BrowserMenuListener(this, 15));
        }

        // Text-to-Speech player
        textToSpeech = new TextToSpeech(this, new TtsInitListener(this));
        View ttsPlayerView = findViewById(com.obdefen.manager.R.id.tts_player);
        ttsPlayer = ttsPlayerView;
        if (ttsPlayerView != null) {
            tvReadTitle = (TextView) ttsPlayerView.findViewById(com.obdefen.manager.R.id.tv_tts_title);
            statusText = (TextView) ttsPlayer.findViewById(com.obdefen.manager.R.id.tv_tts_current_text);
            progressBar = (ProgressBar) ttsPlayer.findViewById(com.obdefen.manager.R.id.progress_tts);
            errorImage = (ImageView) ttsPlayer.findViewById(com.obdefen.manager.R.id.btn_tts_play_pause);
            statusText2 = (TextView) ttsPlayer.findViewById(com.obdefen.manager.R.id.btn_tts_speed);
            View btnTtsClose = (ImageView) ttsPlayer.findViewById(com.obdefen.manager.R.id.btn_tts_close);
            View btnTtsPrevious = (ImageView) ttsPlayer.findViewById(com.obdefen.manager.R.id.btn_tts_previous);
            View btnTtsRewind = (ImageView) ttsPlayer.findViewById(com.obdefen.manager.R.id.btn_tts_rewind);
            View btnTtsForward = (ImageView) ttsPlayer.findViewById(com.obdefen.manager.R.id.btn_tts_forward);
            View btnTtsNext = (ImageView) ttsPlayer.findViewById(com.obdefen.manager.R.id.btn_tts_next);
            View btnTtsSettings = (ImageView) ttsPlayer.findViewById(com.obdefen.manager.R.id.btn_tts_settings);
            if (btnTtsClose != null) {
                btnTtsClose.setOnClickListener(new BrowserMenuListener(this, 19));
            }
            View playPauseButton = errorImage;
            if (playPauseButton != null) {
                playPauseButton.setOnClickListener(new BrowserMenuListener(this, 20));
            }
            if (btnTtsPrevious != null) {
                btnTtsPrevious.setOnClickListener(new BrowserMenuListener(this, 21));
            }
            if (btnTtsRewind != null) {
                btnTtsRewind.setOnClickListener(new BrowserMenuListener(this, 22));
            }
            if (btnTtsForward != null) {
                btnTtsForward.setOnClickListener(new BrowserMenuListener(this, 23));
            }
            if (btnTtsNext != null) {
                btnTtsNext.setOnClickListener(new BrowserMenuListener(this, 24));
            }
            View speedButton = statusText2;
            if (speedButton != null) {
                speedButton.setOnClickListener(new BrowserMenuListener(this, 25));
            }
            if (btnTtsSettings != null) {
                btnTtsSettings.setOnClickListener(new BrowserMenuListener(this, 26));
            }
        }

        // Feature tutorial
        downloadManager2 = new FeatureTutorial(this);
        View iconAdBlocker = findViewById(com.obdefen.manager.R.id.icon_ad_blocker);
        View iconIncognitoTab = findViewById(com.obdefen.manager.R.id.icon_incognito_tab);
        FeatureTutorial tutorial = downloadManager2;
        tutorial.path = btnMenu;
        tutorial.tempPoints = btnDownloadScanner;
        tutorial.shapePath = iconAdBlocker;
        tutorial.points = iconIncognitoTab;
        tutorial.drawer = drawerLayout;
        tutorial.scratchPath = new ActionHandler(16);
        SharedPreferences tutorialPrefs = (SharedPreferences) tutorial.prefs;
        boolean tutorialShown = tutorialPrefs.getBoolean("tutorial_shown", false);
        int tutorialVersion = tutorialPrefs.getInt("tutorial_version", 0);
        if ((!tutorialShown || tutorialVersion < 1) && !isShuttingDown) {
            new Handler(Looper.getMainLooper()).postDelayed(new BrowserUiTask(this, 3), 1000L);
        }

        btnMenuTabs.setOnClickListener(new BrowserMenuClickListener(this, 3));
        btnCloseDrawer.setOnClickListener(new BrowserMenuClickListener(this, 4));
        btnPowerOff.setOnClickListener(new BrowserMenuClickListener(this, 5));
        backButton.setOnClickListener(new BrowserMenuClickListener(this, 6));
        btnHome.setOnClickListener(new BrowserMenuClickListener(this, 7));
        forwardButton.setOnClickListener(new BrowserMenuClickListener(this, 8));
        btnAddTab.setOnClickListener(new BrowserMenuClickListener(this, 9));

        // Home page search
        EditText etHomeSearch = (EditText) homeView.findViewById(com.obdefen.manager.R.id.et_home_search);
        CardView homeSuggestions = (CardView) homeView.findViewById(com.obdefen.manager.R.id.home_suggestions_container);
        RecyclerView rvHomeSuggestions = (RecyclerView) homeView.findViewById(com.obdefen.manager.R.id.rv_home_suggestions);
        if (etHomeSearch != null && rvHomeSuggestions != null) {
            rvHomeSuggestions.setLayoutManager(new LinearLayoutManager(this));
            ResultListAdapter homeAdapter = new ResultListAdapter(new HomeLinkCallback(this, etHomeSearch, homeSuggestions));
            rvHomeSuggestions.setAdapter(homeAdapter);
            etHomeSearch.addTextChangedListener(new SearchTextWatcher(this, homeSuggestions, homeAdapter));
            etHomeSearch.setOnEditorActionListener(new UrlEditorActionListener(this, etHomeSearch, homeSuggestions));
            etHomeSearch.setOnFocusChangeListener(new SearchFocusListener(this, homeSuggestions));
            View homeScrollView = homeView.findViewById(com.obdefen.manager.R.id.home_scroll_view);
            View homeContent = homeView.findViewById(com.obdefen.manager.R.id.home_content_layout);
            if (homeScrollView != null) {
                homeScrollView.setOnTouchListener(new ClearFocusTouchListener(this, etHomeSearch, homeSuggestions, 0));
            }
            if (homeContent != null) {
                homeContent.setOnTouchListener(new ClearFocusTouchListener(this, etHomeSearch, homeSuggestions, 1));
            }
        }
        showHomePage();

        // Preload native ads for the home page, the scanner and the list items
        if (shouldShowAds()) {
            BrowserNativeAdManager adManager = BrowserNativeAdManager.getInstance(this);
            if (adManager != null) {
                BrowserAdCallback homeCallback = new BrowserAdCallback(this, 1);
                adManager.homeCallback = homeCallback;
                if (adManager.homeAd != null) {
                    Log.d("BrowserNativeAd", "[HOME] Ad already loaded, using cached");
                    homeCallback.onAdLoaded(adManager.homeAd);
                } else if (adManager.homeLoading) {
                    Log.d("BrowserNativeAd", "[HOME] Already loading");
                } else {
                    adManager.lastHomeRequestTime = System.currentTimeMillis();
                    adManager.loadHomeAd();
                }
                ActionHandler scannerCallback = new ActionHandler(14);
                adManager.scannerCallback = scannerCallback;
                if (adManager.bottomSheetAd != null) {
                    Log.d("BrowserNativeAd", "[SCANNER] Ad already loaded, using cached");
                    scannerCallback.onAdLoaded(adManager.bottomSheetAd);
                } else if (adManager.scannerLoading) {
                    Log.d("BrowserNativeAd", "[SCANNER] Already loading");
                } else {
                    System.currentTimeMillis();
                    adManager.loadScannerAd();
                }
                ActionHandler itemCallback = new ActionHandler(15);
                adManager.bottomSheetCallback = itemCallback;
                if (adManager.cachedAd != null) {
                    Log.d("BrowserNativeAd", "[ITEM] Ad already loaded, using cached");
                    itemCallback.onAdLoaded(adManager.cachedAd);
                } else if (adManager.bottomSheetLoading) {
                    Log.d("BrowserNativeAd", "[ITEM] Already loading");
                } else {
                    System.currentTimeMillis();
                    adManager.loadBottomSheetAd();
                }
            }
        }
        tabManager.m(this);
        handleIntent(getIntent());
        homeView.post(new BrowserUiTask(this, 10));
        homeView.postDelayed(new BrowserUiTask(this, 11), 3000L);
    }

    // ═══════════════════════════════════════════════════════════
    // VIEW COMPONENTS
    // ═══════════════════════════════════════════════════════════
    public FrameLayout bannerContainer;
    public SwitchCompat popupBlockerSwitch;
    public View customView;
    public WebChromeClient.CustomViewCallback customViewCallback;
    public int systemUiVisibility;
    public SwitchCompat dataSaverSwitch;
    public ResultListAdapter historyAdapter;
    public PopupBlocker adController;
    public PageController pageController;
    public TextView pageTitleText;
    public TextView emptyText;

    // ═══════════════════════════════════════════════════════════
    // STATE
    // ═══════════════════════════════════════════════════════════
    public boolean interceptDownloads = true;
    public int findMatchCount = 0;
    public int findActiveIndex = 0;


    // ═══════════════════════════════════════════════════════════
    // THREAD SAFETY
    // ═══════════════════════════════════════════════════════════

    // ═══════════════════════════════════════════════════════════
    // URL STATE
    // ═══════════════════════════════════════════════════════════
    public String currentUrl2 = "";

    // TV remote support
    public boolean isTvDevice = false;

    // ═══════════════════════════════════════════════════════════
    // HISTORY STORE
    // ═══════════════════════════════════════════════════════════
    public volatile List history = new ArrayList<>();
    public final List loadedEntries = Collections.synchronizedList(new ArrayList<>());
    public final Set blockedUrls = Collections.synchronizedSet(new HashSet<>());
    public volatile boolean entriesDirty = false;
    public final ArrayList activeLoadList = new ArrayList<>();

    @Override
    public final void attachBaseContext(android.content.Context base) {
        String lang = DownloadUtils.getSelectedLanguage(base);
        java.util.Locale locale = new java.util.Locale(lang);
        java.util.Locale.setDefault(locale);

        android.content.res.Configuration config =
            new android.content.res.Configuration(base.getResources().getConfiguration());

        int buildRes = android.os.Build.VERSION.SDK_INT;
        config.setLocale(locale);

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

        if (!blockerOn) {
            // Popup blocker disabled — always allow
            openUrlInTab(targetUrl, tabId, false);
            return true;
        }
        Tab tab = tabManager.j(tabId);
        String sourceUrl = tab != null ? tab.url : "";

        // 1 = allow, 2 = block, 3 = ask the user
        PopupBlocker controller = adController;
        int decision;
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
                    && (blockedKey = PopupBlocker.extractDomain(targetUrl)) != null && !blockedKey.isEmpty()
                    && controller.blockedDomains.contains(blockedKey)) {
                decision = 2;
                break decide;
            }
            Set allowedDomains = controller.allowedDomains;
            String allowedKey;
            if (allowedDomains != null && !allowedDomains.isEmpty()
                    && (allowedKey = PopupBlocker.extractDomain(targetUrl)) != null && !allowedKey.isEmpty()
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
                    sourceLabel = dot > 0 ? sourceDomain.substring(0, dot) : sourceDomain;
                }
                String targetLabel = "";
                if (!targetDomain.isEmpty()) {
                    int dot = targetDomain.indexOf('.');
                    targetLabel = dot > 0 ? targetDomain.substring(0, dot) : targetDomain;
                }
                if (sourceLabel.equals(targetLabel)
                        || (sourceLabel.contains(targetLabel) || targetLabel.contains(sourceLabel))
                        && Math.min(sourceLabel.length(), targetLabel.length()) >= 4) {
                    decision = 1;
                    break decide;
                }
            }
            int policy = controller.handlingMode;
            decision = 3;
            if (policy == 1) {
                if (isMainFrame) decision = 1;
            } else if (policy != 2 && (policy != 3 ? policy == 4 : !isMainFrame)) {
                decision = 2;
            }
        }

        int action = decision - 1;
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
            int themeMode = SettingsPref.theme;
            int effectiveMode;
            if (themeMode == 2) {
                int nightMode = getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
                effectiveMode = nightMode == Configuration.UI_MODE_NIGHT_YES ? 1 : 0;
            } else {
                effectiveMode = themeMode;
            }
            int dialogTheme = effectiveMode == 1 ? R.style.BottomSheetDialogThemeDark : R.style.BottomSheetDialogThemeLight;
            final BottomSheetDialog dialog = new BottomSheetDialog(this, dialogTheme);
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

            dialogView.findViewById(R.id.btn_always_allow).setOnClickListener(new PopupDialogClickListener(
                this, dialog, targetUrl, cbOpenBackground, tabId));

            dialogView.findViewById(R.id.btn_allow).setOnClickListener(new PopupDialogClickListener(
                this, dialog, cbOpenBackground, targetUrl, tabId));

            dialogView.findViewById(R.id.btn_block).setOnClickListener(new ActionClickListener(
                3, this, dialog));

            dialogView.findViewById(R.id.btn_never).setOnClickListener(new app.browser.ui.ActionClickListener(
                this, dialog, targetUrl, 1));

            dialog.show();
            return true;
        }
        return false;
    }

    // ═══════════════════════════════════════════════════════════
    // FULLSCREEN
    // ═══════════════════════════════════════════════════════════

    public final void exitFullscreen() {
        if (customView == null) return;
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        ((FrameLayout) getWindow().getDecorView()).removeView(customView);
        View root = findViewById(R.id.toolbar);
        if (root != null) root.setVisibility(View.VISIBLE);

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

        if (!url.equals(currentUrl2) && !url.startsWith("javascript:") && !url.startsWith("about:")) {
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

        if (event.getAction() != android.view.KeyEvent.ACTION_DOWN) {
            return super.dispatchKeyEvent(event);
        }

        try {
            int keyCode = event.getKeyCode();

            if (this.customView != null) {
                if (keyCode == android.view.KeyEvent.KEYCODE_BACK) {
                    exitFullscreen();
                    return true;
                }
                return super.dispatchKeyEvent(event);
            }

            boolean drawerOpen;
            try {
                DrawerLayout drawer = drawerLayout;
                if (drawer == null) {
                    drawerOpen = false;
                } else {
                    if (drawer.isDrawerOpen(GravityCompat.START)) {
                        drawerOpen = true;
                    } else {
                        drawerOpen = drawerLayout.isDrawerOpen(GravityCompat.END);
                    }
                }
            } catch (Exception e) {
                drawerOpen = false;
            }
            if (drawerOpen) {
                if (keyCode != android.view.KeyEvent.KEYCODE_BACK) {
                    return super.dispatchKeyEvent(event);
                }
                drawerLayout.closeDrawers();
                return true;
            }

            if (urlEditText != null && urlEditText.hasFocus()) {
                if (keyCode == android.view.KeyEvent.KEYCODE_BACK) {
                    urlEditText.clearFocus();
                    hideKeyboard();
                    hideSearchResults();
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
            AppLog.logError(e, new StringBuilder("Error handling TV remote key: "), "BrowserActivity");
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
                    urlEditText.setText(tab.title);
                } else {
                    setUrlText(tab.url != null ? tab.url : "");
                }
                currentUrl2 = tab.url != null ? tab.url : "";
            }
        }
        updateTabUi();
        updateNavigationButtons();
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
        if (!downloadScannerEnabled) return;
        synchronized (activeLoadList) {
            for (Object item : activeLoadList) {
                if (((DownloadInfo) item).url.equals(entry.url)) return;
            }
        }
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
        if (allowPopupsSwitch != null) {
            allowPopupsSwitch.setChecked(adController.enabled);
        }
        if (desktopModeSwitch != null) {
            desktopModeSwitch.setChecked(desktopMode);
        }
        if (javaScriptSwitch != null) {
            javaScriptSwitch.setChecked(javascriptEnabled);
        }
        if (downloadScannerSwitch != null) {
            downloadScannerSwitch.setChecked(downloadScannerEnabled);
        }
        if (animatedImagesSwitch != null) animatedImagesSwitch.setChecked(animatedImagesEnabled);
        updateNavButtons();

        // Update bookmark icon
        ImageView btnBookmark = (ImageView) findViewById(R.id.btn_menu_bookmark);
        if (btnBookmark != null) {
            Tab activeBookmark = (Tab) tabManager.c;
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

        drawerLayout.openDrawer(bannerContainer);
    }

    // ═══════════════════════════════════════════════════════════
    // URL LOADING
    // ═══════════════════════════════════════════════════════════

    public final void loadUrlWithAgent(String url, String userAgent) {
        androidx.work.TabManager manager = tabManager;
        Tab activeTab = (Tab) manager.c;
        if (activeTab != null && activeTab.webView != null) {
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
            newTab.pendingUrl = sourceTabId;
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
        if (query.isEmpty()) {
            activeTab.webView.clearMatches();
            emptyText.setText("0/0");
            findActiveIndex = 0;
            findMatchCount = 0;
            return;
        }
        activeTab.webView.setFindListener(new FindResultListener(this));
        activeTab.webView.findAllAsync(query);
    }
    public CountDownTimer autoTimer = null;
    public final Handler delayHandler = new Handler();
    public final Handler backgroundHandler = new Handler(Looper.getMainLooper());
    public final HashMap frozenTabs = new HashMap<>();
    public ImageView menuButton;
    public ImageView homeButton;
    public ImageView stopButton;
    
    public ImageView readModeButton;
    public LinearLayout errorLayout = null;

    public long lastTimestamp = 0L;
    public Toast exitToast;

    public TextView keywordScanCountText; 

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
        if (!prefs.getBoolean("lazy_loading_enabled", false)) {
            cancelPendingCallbacks();
            return;
        }
        String loadingType = prefs.getString("lazy_loading_type", "time");
        int loadingValue = prefs.getInt("lazy_loading_value", 30);
        String timeUnit = prefs.getString("lazy_loading_time_unit", "seconds");
        androidx.work.TabManager tabManager = this.tabManager;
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
                cancelCallback(tab2.tabId);
                if (tab2 == currentTab || exemptCount < loadingValue) {
                    if (tab2 != currentTab) {
                        exemptCount++;
                    }
                } else if (!tab2.frozen) {
                    tab2.freeze();
                    frozeAny = true;
                }
            }
            if (frozeAny && tabAdapter != null) {
                runOnUiThread(new BrowserUiTask(this, 14));
                return;
            }
            return;
        }
        long milliseconds = loadingValue * ("seconds".equals(timeUnit) ? 1000L : 60000L);
        for (Object item : loadedTabs) {
            Tab tab3 = (Tab) item;
            if (tab3 == currentTab) {
                cancelCallback(tab3.tabId);
            } else if (!tab3.frozen) {
                String tabId = tab3.tabId;
                if (!frozenTabs.containsKey(tabId) && tabId != null) {
                    cancelCallback(tabId);
                    BrowserTask browserTask = new BrowserTask(this, tabId, 3);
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
            if (adType != null && !"none".equals(adType)) {
                this.adShowing = true;
        
        this.adLoaded = false;
                showLoadingOverlay();
                try {
                    this.autoTimer = new ScanCountdownTimer(this).start();
                } catch (Exception e) {
                }
                if ("interstitial".equals(this.pendingUrl2)) {
                    try {
                        InterstitialAd.load(this, getString(R.string.ads_browser_interstitial), new AdRequest.Builder().build(), new InterstitialLoadCallback(this, 1));
                        return;
                    } catch (Exception e2) {
                        this.adShowing = false;
                        updateUiSafely();
                        openPendingUri();
                        return;
                    }
                }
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

    /**
     * Shows a dialog built by a listener, in the app's font.
     */
    public final void showDialog(AlertDialog dialog) {
        dialog.show();
        applyDialogTypeface(dialog);
    }

    public final void applyDialogTypeface(AlertDialog alertDialog) {
        try {
            Typeface tajawalFont = ResourcesCompat.getFont(this, R.font.tajawal_regular);
            if (tajawalFont != null) {
             
                TextView titleText = (TextView) alertDialog.findViewById(getResources().getIdentifier("alertTitle", "id", "android"));
                if (titleText != null) {
                    titleText.setTypeface(tajawalFont);
                }

                TextView messageText = (TextView) alertDialog.findViewById(android.R.id.message);
                if (messageText != null) {
                    messageText.setTypeface(tajawalFont);
                }
                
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
        if (speechIndex > 0) {
            textToSpeech.stop();
            speechIndex--;
            updateTtsProgress();
            if (inReadMode) {
                speakCurrent();
                return;
            }
            if (speechIndex < speechItems.size()) {
                String text = (String) speechItems.get(speechIndex);
                if (statusText != null) {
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
            settings.setBlockNetworkImage(!loadImagesEnabled);
            settings.setMediaPlaybackRequiresUserGesture(!videoAutoplayEnabled);
            currentTab.webView.reload();
        }
    }

    public final void openPendingUri() {
        try {
            Uri uri = pendingUri;
            if (uri != null) {
                boolean usePendingUrl = hasPendingUrl;
           
            pendingUri = null;
        
        pendingUrl2 = null;
                runOnUiThread(new UriActionTask(this, usePendingUrl, uri));
            }
        } catch (Exception e) {
        }
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1001) {
            bookmarkStore = new HistoryManager(this);
            clearCachedTabs();
            if (resultCode == RESULT_OK && data != null) {
                String url = data.getStringExtra("selected_url");
                if (url == null || url.isEmpty()) {
                    return;
                }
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
            if (destroyedFlag) {
                if (lastTimestamp + 2000 > System.currentTimeMillis()) {
                    if (exitToast != null) {
                        exitToast.cancel();
                    }
                    try {
                        androidx.work.TabManager tabManager = this.tabManager;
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

            if (urlEditText != null && urlEditText.hasFocus()) {
                urlEditText.clearFocus();
                hideKeyboard();
                hideSearchResults();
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
            androidx.work.TabManager tabManager2 = this.tabManager;
            if (tabManager2 == null) {
                exitBrowser();
                return;
            }
            if (editingUrl) {
                Tab currentTab2 = (Tab) tabManager2.c;
                if (currentTab2 != null && currentTab2.webView != null) {
                    String pendingIcon = currentTab2.pendingIcon;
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
                hideErrorView();
                showHomePage();
                updateNavigationButtons();
                return;
            }
            Tab currentTab3 = (Tab) tabManager2.c;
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
            if (((ArrayList) tabManager2.b).size() > 1) {
                int themeId = isDarkTheme() ? R.style.DialogBlack : R.style.DialogLight;
                AlertDialog.Builder builder = new AlertDialog.Builder(this, themeId);
                builder.setMessage(R.string.browser_close_tab_message);
                builder.setPositiveButton(R.string.yes, new ConfirmClickListener(this, currentTab3, 1)).setNegativeButton(android.R.string.cancel, null).show();
                return;
            }
            if (((ArrayList) tabManager2.b).size() == 1) {
                showCloseTabDialog(currentTab3);
            } else {
                exitBrowser();
            }
        } catch (Exception e2) {
            Log.e("BrowserActivity", "Error in onBackPressed", e2);
            exitBrowser();
        }
    }

    @Override
    public final void onCreate(Bundle bundle) {
        try {
            setupActivity(bundle);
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
            AppLog.logError(e4, new StringBuilder("[DESTROY] Exception during cleanup: "), tag);
        }
        adManager.homeCallback = null;
        adManager.scannerCallback = null;
        adManager.bottomSheetCallback = null;
        adManager.homeLoading = false;
        adManager.scannerLoading = false;
        adManager.bottomSheetLoading = false;
        if (instance == this) {
            instance = null;
        }
        active = false;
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
            this.textToSpeech.shutdown();
            this.textToSpeech = null;
        }
        CountDownTimer countDownTimer = this.autoTimer;
        if (countDownTimer != null) {
            countDownTimer.cancel();
            this.autoTimer = null;
        }
        androidx.work.TabManager tabManager = this.tabManager;
        if (tabManager != null) {
            tabManager.n(this);
        }
    }

    @Override
    public final void onLowMemory() {
		super.onLowMemory();
		clearCachesOnLowMemory();		
	}

    // Browser screen: intent handling, web view creation and settings,
    // the close dialogs, sharing and the home story strip.
    public static final BitmapLruCache imageCache = new BitmapLruCache((int) (Runtime.getRuntime().maxMemory() / 1024L / 8L), 0);
    public SwitchCompat fullscreenSwitch2;
    public RemoteAdBlockManager downloadManager;
    public ImageView addTabButton;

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
                    handleDeepLink2(data);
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
                String cleanUrl = AppUtils.extractUrl(targetUrl.trim());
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
                .putBoolean("fullscreen_support_enabled", fullscreenSupportEnabled)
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
            MediaUrlUtils.scanPageForMedia(webView, blockedList, handler);
        } else {
            updateBadge(0);
        }
    }

    public final void checkForUpdates(boolean forceUpdate) {
        try {
            boolean updaterEnabled = AdBlocker.isBlockingEnabled(this);
            if (!updaterEnabled) return;

            // Stays set unless the stored rules were checked within the last hour
            int isStale = 1;
            if (downloadManager == null) {
                downloadManager = new RemoteAdBlockManager(this);
            }

            RemoteAdBlockManager manager = downloadManager;
            if (manager != null) {
                try {
                    if (manager.hasCacheFile()) {
                        SharedPreferences prefs = manager.prefs;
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
                    manager.checkCacheAsync(new BrowserCallbacks(this));
                } else {
                    AdBlocker.loadRemoteDomains(this);
                }
            }

        } catch (Exception ex) {
            try {
                AdBlocker.loadRemoteDomains(this);
            } catch (Exception ex2) {
            }
        }
    }

    public final void setControlsVisible(boolean fullscreen) {
        if (fullscreen) {
            fadeOut(contentFrame);
            this.fadeOut(backButton);
            this.fadeOut(adContainer);
            this.fadeOut(btnMenu);

            if (backIcon != null && !currentUrl2.isEmpty()) {
                backIcon.setVisibility(View.VISIBLE);
                backIcon.setAlpha(0.0F);
                backIcon.animate().alpha(1.0F).setDuration(200L).start();
                return;
            }

        } else {
            fadeIn(contentFrame);
            fadeIn(backButton);
            fadeIn(adContainer);
            fadeIn(btnMenu);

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
            NotificationHelper.setAutofillExcluded(wv);
        }

        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        cookieManager.setAcceptThirdPartyCookies(wv, true);

        WebSettings settings = wv.getSettings();
        settings.setJavaScriptEnabled(javascriptEnabled);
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
        settings.setLoadsImagesAutomatically(loadImagesEnabled);
        settings.setBlockNetworkImage(!loadImagesEnabled);
        settings.setGeolocationEnabled(false);
        settings.setMediaPlaybackRequiresUserGesture(!videoAutoplayEnabled);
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
            if (WebViewFeature.isFeatureSupported(WebViewFeature.USER_AGENT_METADATA)) {
                applyUserAgentMetadata(settings, defaultUA);
            }
        } catch (Exception ignored) {
        }

        try {
            if (WebViewFeature.isFeatureSupported(WebViewFeature.REQUESTED_WITH_HEADER_ALLOW_LIST)) {
                Set emptySet = Collections.EMPTY_SET;
                WebSettingsCompat.setRequestedWithHeaderOriginAllowList(settings, emptySet);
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
        AlertDialog.Builder dialog = new AlertDialog.Builder(this, theme);
        dialog.setMessage(R.string.browser_close_browser_message);
        dialog.setPositiveButton(R.string.browser_save_and_close, new BrowserDialogClickListener(this, 2))
                .setNeutralButton(R.string.browser_close_without_saving, new BrowserDialogClickListener(this, 3))
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    public final void showCloseTabDialog(Tab tab) {
        if (!isCloseConfirmEnabled()) return;

        if (tab == null) {
            showHomePage();
            return;
        }

        try {
            int theme = isDarkTheme() ? R.style.DialogBlack : R.style.DialogLight;
            AlertDialog.Builder dialog = new AlertDialog.Builder(this, theme);
            dialog.setMessage(R.string.browser_close_tab_message);
            dialog.setPositiveButton(R.string.yes, new ConfirmClickListener(this, tab, 0))
                    .setNegativeButton(android.R.string.cancel, null)
                    .show();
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

                        String imageUrl = story.imageUrl;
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
                            overlayView.setBackground(ContextCompat.getDrawable(this, R.drawable.bg_story_gradient));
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

                        String identifier = story.url;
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
    public RecyclerView bookmarksList;
    /**
     * The page scan posted on delayHandler once a page finishes loading; tabCount is reset with it.
     */
    public Runnable interstitialAd;
    public int tabCount;
    /**
     * Set while a deep scan of the page runs; cleared when its links are ready.
     */
    public volatile boolean deepScanActive = false;

    /**
     * Whether found results, such as the home page stories, may still be shown.
     */
    public final boolean isScanActive() {
        return isActive();
    }
    public RecyclerView tabsList;
    public ImageView reloadIcon;
    public boolean soundEnabled = true;
    public boolean foreground = true;
    public boolean favoritesFabOpen = false;
    public boolean errorShown = false;
    public String currentTitle2 = "";
    public CircularProgressIndicator loadingIndicator = null;
    public TextView loadingCountdownView = null;
    public boolean hasPermission = false;
    public volatile DownloadScannerDialog activeWebView = null;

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
            overlay.setClickable(true);
            overlay.setFocusable(true);
            overlay.setElevation(100f);

            // Container for the spinner with the countdown on top of it
            FrameLayout spinnerContainer = new FrameLayout(this);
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
                ViewGroup rootContainer = decorView.findViewById(android.R.id.content);
                if (rootContainer != null) {
                    rootContainer.addView(overlay, overlayParams);
                } else {
                    ((ViewGroup) decorView).addView(overlay, overlayParams);
                }
            }
            errorLayout = overlay;
        } catch (Exception e) {
        }
    }

    /**
     * Starts the download scanner for the current tab; YouTube pages only get a restriction notice.
     */
    public final void startDownloadScan() {
        if (isActive()) {
            androidx.work.TabManager manager = tabManager;
            if (manager != null) {
                Tab currentTab = (Tab) manager.c;
                if (currentTab != null && currentTab.webView != null) {
                    String url = currentTab.webView.getUrl();
                    if (url != null) {
                        String lowerUrl = url.toLowerCase();
                        if (lowerUrl.contains("youtube.com") || lowerUrl.contains("youtu.be") || 
                            lowerUrl.contains("youtube-nocookie.com") || lowerUrl.contains("youtubeeducation.com") ||
                            lowerUrl.contains("youtubekids.com")) {
                            if (!isActive()) return;
                            
                            try {
                                View youtubeView = getLayoutInflater().inflate(com.obdefen.manager.R.layout.dialog_youtube_restriction, null);
                                if (youtubeView == null) return;
                                
                                AlertDialog dialog = new AlertDialog.Builder(this, isDarkTheme() ? com.obdefen.manager.R.style.DialogBlack : com.obdefen.manager.R.style.DialogLight)
                                        .setView(youtubeView)
                                        .setPositiveButton(com.obdefen.manager.R.string.ok, null)
                                        .create();
                                dialog.show();
                                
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

                    if (prefs != null && prefs.getBoolean("download_scanner_disclaimer_shown", false)) {
                        showDownloadScannerDialog();
                    } else {
                        BrowserUiTask runnable = new BrowserUiTask(this, 7);
                        
                        if (!isActive()) return;
                        
                        try {
                            View disclaimerView = getLayoutInflater().inflate(com.obdefen.manager.R.layout.dialog_scanner_disclaimer, null);
                            if (disclaimerView == null) {
                                 if (prefs != null) prefs.edit().putBoolean("download_scanner_disclaimer_shown", true).apply();
                                 runnable.run();
                                 return;
                            }
                            
                            showDialog(new AlertDialog.Builder(this, isDarkTheme() ? com.obdefen.manager.R.style.DialogBlack : com.obdefen.manager.R.style.DialogLight)
                                .setView(disclaimerView)
                                .setPositiveButton(com.obdefen.manager.R.string.download_scanner_disclaimer_accept,
                                        new androidx.media3.ui.o_2(5, this, runnable))
                                .create());
                        } catch (Exception e) {
                            Log.e("BrowserActivity", "Error showing disclaimer dialog", e);
                            runnable.run();
                        }
                    }
                    return;
                }
                Toast.makeText(this, com.obdefen.manager.R.string.browser_no_downloads_found, Toast.LENGTH_SHORT).show();
            }
        }
    }

    public final void reloadWebView(WebView webView) {
        if (webView == null) return;
        
        try {
            String currentUrl = webView.getUrl();
            
            if (currentUrl == null || currentUrl.isEmpty() || currentUrl.equals("about:blank")) {
                webView.reload();
                return;
            }
            
            loadedEntries.clear();
            blockedUrls.clear();
            synchronized (activeLoadList) {
                activeLoadList.clear();
            }
            history.clear();
            entriesDirty = false;
            updateBadge(0);
            
            webView.clearCache(false);
            webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
            
            webView.loadUrl(currentUrl);
            
            hasPermission = true;
            
            webView.postDelayed(new BrowserUiTask(this, 12), 15000);
            
        } catch (Exception e) {
            try {
                webView.reload();
            } catch (Exception ex) {
            }
        }
    }

    public final void showDownloadScannerDialog() {
        Tab currentTab = (Tab) tabManager.c;
        if (currentTab == null || currentTab.webView == null) return;
        
        DownloadScannerDialog dialog = new DownloadScannerDialog();
        activeWebView = dialog;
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
                if (tab.webView != null && (currentTab == null || !tab.tabId.equals(currentTab.tabId))) {
                    tab.webView.clearCache(true);
                }
            }
        }
        System.gc();
    }

    public final void showLoadError(int errorCode, String pageUrl) {
        if (errorView == null) return;

        Tab currentTab = (Tab) tabManager.c;
        
        if (editingUrl && currentTab != null && currentTab.screenshotTaken) {
            currentTab.screenshotTaken = false; 
            pendingUrl = pageUrl;
            currentTab.loading = true;
            currentTab.progress = errorCode;
            currentTab.pendingTitle = pageUrl;
            return;
        }

        editingUrl = true;
        pendingUrl = pageUrl;
        if (currentTab != null) {
            currentTab.loading = true;
            currentTab.progress = errorCode;
            currentTab.pendingTitle = pageUrl;
        }

        if (swipeRefresh != null) swipeRefresh.setVisibility(View.GONE);
        homeView.setVisibility(View.GONE);
        errorView.setVisibility(View.VISIBLE);

        showError(errorCode, pageUrl);
        
        if (pageUrl != null && !pageUrl.isEmpty()) {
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

        Tab currentTab = (Tab) tabManager.c;
        if (currentTab == null) return new ArrayList<>();
        
        CustomWebViewClient extra = (CustomWebViewClient) tabExtras.get(currentTab.tabId);
        if (extra == null) return new ArrayList<>();

        StreamDetector detector = extra.networkInterceptor;
        ArrayList result = new ArrayList<>();
        for (DetectedUrl detected : (Collection<DetectedUrl>) detector.detectedStreams.values()) {
            result.add(detected.toUiItem());
        }
        return result;
    }

    public final void showHomePage() {
        animationsEnabled = true;
        if (editingUrl && errorView != null) {
            editingUrl = false;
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
        if (isActive()) {
            BrowserNativeAdManager adManager = BrowserNativeAdManager.getInstance(this);
            if (adManager != null) {
                BrowserAdCallback callback = new BrowserAdCallback(this, 2);
                adManager.homeCallback = callback;
                long now = System.currentTimeMillis();
                if (now - adManager.lastHomeRequestTime < 120000L) {
                    Log.d("BrowserNativeAd",
                            "[HOME] Skipping refresh, too soon (waited " + (now - adManager.lastHomeRequestTime) / 1000L + "s)");
                    NativeAd cachedAd = adManager.homeAd;
                    if (cachedAd != null) {
                        callback.onAdLoaded(cachedAd);
                    }
                } else if (adManager.homeLoading) {
                    Log.d("BrowserNativeAd", "[HOME] Already loading");
                    NativeAd cachedAd = adManager.homeAd;
                    if (cachedAd != null) {
                        callback.onAdLoaded(cachedAd);
                    }
                } else {
                    Log.d("BrowserNativeAd", "[HOME] Refreshing ad on page return");
                    adManager.lastHomeRequestTime = now;
                    Context adContext = adManager.appContext;
                    if (!adManager.homeLoading && adContext != null) {
                        adManager.homeLoading = true;
                        Log.d("BrowserNativeAd", "[HOME] Silent refresh started");
                        try {
                            String adUnitId = adContext.getString(com.obdefen.manager.R.string.ads_native_browser_home);
                            new AdLoader.Builder(adContext, adUnitId).forNativeAd(new NativeAdLoadedListener(adManager, 0))
                                    .withAdListener(new AdFailureListener(adManager, 1))
                                    .withNativeAdOptions(new NativeAdOptions.Builder().setRequestMultipleImages(false)
                                    .build()).build().loadAd(new AdRequest.Builder().build());
                        } catch (Exception e) {
                            adManager.homeLoading = false;
                            AppLog.logError(e,
                                    new StringBuilder("[HOME] Exception in silent refresh: "), "BrowserNativeAd");
                        }
                    }
                }
            }
        }

        renderMostVisited(false);
        
        LinearLayout gridSuggested = homeView.findViewById(com.obdefen.manager.R.id.grid_suggested_sites);
        if (gridSuggested != null) {
            gridSuggested.removeAllViews();
            
            // Listener for updated site data
            StoryStore store = this.dataStore;
            store.listeners = new BackendFactoryLookup(this, gridSuggested);
            
            // Render cached suggested sites
            String cachedSites = ((SharedPreferences) store.store).getString("sites_data", null);
            if (cachedSites != null) {
                store.parseSites(cachedSites, true);
            }
            
            // Refresh suggested sites in the background
            new SuggestedSitesTask(store).execute();
        }
        
        loadStories();
    }

    public final void fadeOut(View view) {
        if (view == null) return;
        view.animate().alpha(0.0F).setDuration(200L).withEndAction(() -> view.setVisibility(View.GONE)).start();
    }

    public final void fadeIn(View view) {
        if (view == null) return;
        view.setVisibility(View.VISIBLE);
        view.animate().alpha(1.0F).setDuration(200L).start();
    }

    /**
     * Story links may carry each value as Base64 (standard or URL-safe) or as plain text. A value
     * that does not decode to readable UTF-8 text is returned as it came.
     */
    public final String decodeIfBase64(String value) {
        if (value == null || value.isEmpty() || value.contains("://")) return value;
        // getQueryParameter turns '+' into a space
        String encoded = value.trim().replace(' ', '+');
        for (int flags : new int[]{Base64.DEFAULT, Base64.URL_SAFE}) {
            try {
                byte[] bytes = Base64.decode(encoded, flags);
                String text = new String(bytes, StandardCharsets.UTF_8);
                if (!text.isEmpty() && java.util.Arrays.equals(text.getBytes(StandardCharsets.UTF_8), bytes)
                        && !text.matches("(?s).*[\\p{Cntrl}&&[^\\r\\n\\t]].*")) {
                    return text;
                }
            } catch (IllegalArgumentException ignored) {
            }
        }
        return value;
    }

    /**
     * Player links from the "play" and "web" hosts carry the target scrambled with a key that this
     * code base does not hold, so such a target cannot be recovered and the link is ignored.
     */
    public final String decodeXorBase64(String encoded) {
        return null;
    }

    /**
     * The ad to show before a deep link opens, from its "ad" parameter ("interstitial" or "none").
     * Null when the link names none, so the link opens at once.
     */
    public final String parseAdFormat(Uri uri) {
        String format = uri.getQueryParameter("ad");
        return format == null || format.isEmpty() ? null : format.toLowerCase();
    }

    /**
     * A story can be added only while the screen and its story store are there to show it.
     */
    public final boolean canAddStory() {
        return isActive() && dataStore != null;
    }

    /**
     * The app has no ad-free state, so native ads are preloaded whenever the screen is live.
     */
    public final boolean shouldShowAds() {
        return isActive() && !isShuttingDown;
    }

    /**
     * The close-tab confirmation needs a live window to show its dialog.
     */
    public final boolean isCloseConfirmEnabled() {
        return isActive();
    }

    /**
     * Keeps the client hints in line with the user agent above, which drops the WebView markers:
     * the "Android WebView" brand is left out of the brand list.
     */
    public final void applyUserAgentMetadata(WebSettings settings, String userAgent) {
        UserAgentMetadata metadata = WebSettingsCompat.getUserAgentMetadata(settings);
        List<UserAgentMetadata.BrandVersion> brands = new ArrayList<>();
        for (UserAgentMetadata.BrandVersion brand : metadata.getBrandVersionList()) {
            if (!"Android WebView".equals(brand.getBrand())) brands.add(brand);
        }
        WebSettingsCompat.setUserAgentMetadata(settings, new UserAgentMetadata.Builder(metadata)
                .setBrandVersionList(brands)
                .build());
    }

    /**
     * Shows the loaded home native ad at the end of the home page content; a later ad replaces it.
     */
    public static void showHomeNativeAd(BrowserActivity activity) {
        NativeAd ad = BrowserNativeAdManager.getInstance(activity).homeAd;
        ViewGroup content = activity.homeView == null ? null : activity.homeView.findViewById(R.id.home_content_layout);
        if (ad == null || content == null) return;
        View adView = activity.getLayoutInflater().inflate(R.layout.item_native_ad, content, false);
        NativeAdView nativeAdView = adView instanceof NativeAdView ? (NativeAdView) adView : adView.findViewById(R.id.native_ad_view);
        if (nativeAdView == null) return;
        BrowserNativeAdManager.bindAdView(ad, nativeAdView, false);
        View previous = content.findViewWithTag("home_native_ad");
        if (previous != null) content.removeView(previous);
        adView.setTag("home_native_ad");
        content.addView(adView);
    }

    /**
     * speakCurrent names each utterance after its item index; any other id gives -1.
     */
    public static int parseIndex(BrowserActivity activity, String utteranceId) {
        try {
            return Integer.parseInt(utteranceId);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /**
     * Saves a downloaded story image where StoryImageLoader looks first, so later visits read it
     * from disk.
     */
    public static void saveStoryImage(BrowserActivity activity, String url, Bitmap bitmap) {
        File dir = new File(activity.getCacheDir(), "story_images");
        if (!dir.isDirectory() && !dir.mkdirs()) return;
        try (FileOutputStream out = new FileOutputStream(new File(dir, "story_" + url.hashCode() + ".png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}

package com.obdefen.manager.browser;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.cardview.widget.CardView;
import androidx.media3.exoplayer.audio.g_2;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.p_2;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.obdefen.manager.R;

import app.extractor.ExtractorConfig;

import app.util.DownloadUtils;

import base.BaseActivity;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import app.browser.ui.ResultListAdapter;
import app.browser.ui.BrowserMenuClickListener;
import app.browser.ui.ItemLongClickListener;
import app.browser.ui.FeatureTutorial;
import app.browser.ui.TabClickListener;
import app.browser.ui.TabInfo;
import app.browser.ui.BrowserUiTask;
import ui.HistoryManager;
import app.browser.ui.Tab;
import app.browser.ui.BrowserTask;
import app.browser.ui.PopupBlocker;
import ui.CircleOutlineProvider;

import app.extractor.RemoteExtractor;
import extractor.SiteConfig;

/**
 * Hosts the browser home screen and web content. Its public fields are shared with the listener
 * and task objects that receive this activity.
 */
public class BrowserActivity extends BaseActivity {

    // ---- Views ----
    public FrameLayout webContainer;
    public RecyclerView suggestionList;
    public RecyclerView resultsList;
    public EditText urlEditText;
    public View homeView;
    public ImageView urlActionIcon;
    public ImageView backButton, forwardButton;
    public SwipeRefreshLayout swipeRefresh;

    // Settings views
    public SwitchCompat desktopModeSwitch2;
    public SwitchCompat desktopModeSwitch3;
    public TextView lazyLoadingText;
    public TextView historyRetentionText;

    public FrameLayout deepScanAnchor;
    public CardView resultsCard;
    public ImageView deepScanBadge;

    // Feature views
    public TextView badgeText;

    // ---- Adapters ----
    public ResultListAdapter resultsAdapter;

    // Pulse animation of the deep scan badge
    public Animation pulseAnimation;
    // Bubble shown next to the deep scan badge
    public View overlayView;

    // ---- State ----
    public androidx.work.r_2 tabManager;
    public PopupBlocker popupBlocker;
    public FeatureTutorial featureTutorial;
    public HistoryManager bookmarkStore;
    public BrowserTask pendingTask;
    // Text zoom percentage
    public int textSizePercent = 100;

    // ---- Handlers / flags ----
    public final Handler mainHandler = new Handler();
    /**
     * Set to true by hideSearchResults when the results card is dismissed.
     */
    public final AtomicBoolean searchCancelled = new AtomicBoolean(false);

    // Cache for Most Visited sites
    public volatile ArrayList<TabInfo> cachedMostVisited = null;

    // Whether the Most Visited cache holds a computed list
    public volatile boolean mostVisitedCacheValid = false;
    // Lock for the Most Visited cache
    public final Object cacheLock = new Object();
    public volatile boolean closing = false;
    public final Object stateLock = new Object();

    public boolean homeShowing = true;
    public boolean editingUrl = false;
    public String pendingUrl = null;
    public boolean pageLoading = false;

    public String backupUrl = "";

    public boolean adShowing = false;
    public boolean adLoaded = false;
    public boolean contentPageDetected = false; // Track if current page is a supported content page

    /**
     * Bound to the main looper and used here only for the bubble timer, so clearing it leaves
     * mainHandler's tasks alone.
     */
    public final Handler animHandler = new Handler(Looper.getMainLooper());

    /**
     * Renders the Most Visited grid, using the cached list when possible
     *
     * @param forceRefresh true to rebuild the list instead of using the cache
     */
    public final void renderMostVisited(boolean forceRefresh) {
        LinearLayout grid = (LinearLayout) homeView.findViewById(R.id.grid_most_visited);
        View sectionMostVisited = (FrameLayout) homeView.findViewById(R.id.most_visited_section);
        // Without the grid nothing is drawn and the cache is not touched.
        if (grid == null) return;

        // Clear previous views to avoid duplicates
        grid.removeAllViews();

        // Use cache if available and not forcing refresh
        ArrayList<TabInfo> sites;
        // The cache check, the rebuild and the valid flag change under one lock, so a concurrent
        // render cannot see the flag set next to a stale or half-built list.
        synchronized (cacheLock) {
            if (!forceRefresh && mostVisitedCacheValid && cachedMostVisited != null) {
                // Works on a copy, so the loop below cannot be affected by later changes to the
                // cache.
                sites = new ArrayList<>(cachedMostVisited);
            } else {
                sites = new ArrayList<>(bookmarkStore.pinnedSites);
                sites.sort(new p_2(12));
                // With no pinned sites, fillRecentSites is asked to populate pinnedSites and the
                // list is read again. If it is still empty, the empty list is cached as valid, so
                // later non-forced calls stay empty until forceRefresh is passed.
                if (sites.isEmpty()) {
                    bookmarkStore.fillRecentSites();
                    // Recalculate after fillRecentSites
                    sites = new ArrayList<>(bookmarkStore.pinnedSites);
                    sites.sort(new p_2(12));
                }

                // The cache gets its own copy rather than sharing the local list.
                cachedMostVisited = new ArrayList<>(sites);
                mostVisitedCacheValid = true;
            }
        }

        // The grid is already cleared, so an empty list leaves no cards, not even the "Add Site"
        // card.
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
            // Only Arabic switches to right-to-left; every other language is laid out
            // left-to-right.
            boolean isRtl = "ar".equals(DownloadUtils.getSelectedLanguage(this));

            // Set RTL direction on both the scroll view and the grid
            scrollView.setLayoutDirection(isRtl ?
                    android.view.View.LAYOUT_DIRECTION_RTL : android.view.View.LAYOUT_DIRECTION_LTR);
            grid.setLayoutDirection(isRtl ?
                    android.view.View.LAYOUT_DIRECTION_RTL : android.view.View.LAYOUT_DIRECTION_LTR);

            // Scroll to the correct position after layout
            scrollView.post(new g_2(isRtl, scrollView));
        }

        for (TabInfo site : sites) {
            // Create container for each site card
            android.widget.LinearLayout cardLayout = new android.widget.LinearLayout(this);
            cardLayout.setOrientation(android.widget.LinearLayout.VERTICAL);
            cardLayout.setGravity(android.view.Gravity.CENTER);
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
            // Every favicon lookup below compares normalizeUrl results on both sides, so which
            // source matches depends on it alone.
            String normalizedSiteUrl = normalizeUrl(siteUrl);

            android.graphics.Bitmap favicon = null;
            boolean faviconFound = false;

            android.util.Log.d("BrowserActivity", "Getting favicon for: " + siteUrl + " (normalized: " + normalizedSiteUrl + ")");

            // 1. Try pinned sites first
            ArrayList<TabInfo> pinnedSites = new ArrayList<TabInfo>(bookmarkStore.pinnedSites);
            pinnedSites.sort(new p_2(12));
            for (TabInfo pinnedSite : pinnedSites) {
                String pinnedNormalized = normalizeUrl(pinnedSite.url);
                android.util.Log.d("BrowserActivity", "  Checking pinned: " + pinnedSite.url + " (normalized: " + pinnedNormalized + "), favicon: " + (pinnedSite.favicon != null ? "exists" : "null"));
                // A matching pinned entry without a favicon is passed over and the search
                // continues.
                if (pinnedNormalized.equals(normalizedSiteUrl) && pinnedSite.favicon != null) {
                    android.util.Log.d("BrowserActivity", "  -> Found in pinned sites!");
                    favicon = pinnedSite.favicon;
                    faviconFound = true;
                    break;
                }
            }

            // 2. If not found in pinned, try history
            if (!faviconFound) {
                // The first matching entry with a favicon, in the returned order, is used.
                ArrayList<TabInfo> historyItems = bookmarkStore.getHistoryByRecency();
                for (TabInfo histItem : historyItems) {
                    if (normalizeUrl(histItem.url).equals(normalizedSiteUrl) && histItem.favicon != null) {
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
                    // Unlike the two lookups above, a URL match here ends the search even when the
                    // tab's favicon is null. In that case the letter fallback is drawn.
                    if (openTab.url != null && normalizeUrl(openTab.url).equals(normalizedSiteUrl)) {
                        android.util.Log.d("BrowserActivity", "  -> Found in open tabs!");
                        favicon = openTab.favicon;
                        faviconFound = true;
                        break;
                    }
                }
            }

            // faviconFound only drives the loops and this log line. The drawing below branches on
            // favicon itself.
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
                // The bitmap is clipped to the outline the provider gives, so its corners do not
                // spill past the drawn background.
                iconImage.setClipToOutline(true);
                iconImage.setOutlineProvider(new CircleOutlineProvider());

                iconContainer.addView(iconImage);
            } else {
                // Create TextView with first letter as fallback
                TextView iconText = new TextView(this);
                String title = site.getDisplayTitle();
                // The fallback is the first character of the title, upper-cased: "news" gives "N".
                // A null or empty title shows "?".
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

            // Add pin icon if pinned
            if (site.pinOrder >= 0 || site.pinned) {
                ImageView pinIcon = new ImageView(this);
                pinIcon.setImageResource(R.drawable.ic_pin);
                pinIcon.setColorFilter(getResources().getColor(R.color.browser_home_section_title));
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
            // Icon and title get separate listeners that differ only in their third argument.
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

        // Always appended after every site card, so it stays last.
        grid.addView(addCardLayout);

    }

    /**
     * Hides the home view and shows the web content
     */
    public final void showWebContent() {
        // homeShowing must be cleared before updateReloadIcon, which reads it.
        homeShowing = false;
        homeView.setVisibility(View.GONE);
        if (swipeRefresh != null) swipeRefresh.setVisibility(View.VISIBLE);
        updateReloadIcon();
    }

    /**
     * Updates the navigation buttons and the deep scan badge for the current tab
     */
    public final void updateNavigationButtons() {
        // With no current tab or WebView, the else branch disables both buttons and hides the
        // badge.
        Tab tab = (Tab) tabManager.c;
        if (tab != null && tab.webView != null) {
            WebView webView = tab.webView;
            boolean canGoBack = webView.canGoBack();
            backButton.setEnabled(canGoBack);
            // Disabled navigation buttons are dimmed to 30% opacity.
            backButton.setAlpha(canGoBack ? 1.0f : 0.3f);

            boolean canGoForward = webView.canGoForward();
            forwardButton.setEnabled(canGoForward);
            forwardButton.setAlpha(canGoForward ? 1.0f : 0.3f);

            String currentUrl = webView.getUrl();
            // Returning here leaves the navigation buttons updated but keeps contentPageDetected
            // at its previous value.
            if (deepScanBadge == null) {
                Log.d("BrowserActivity", "updateSiteExtractorButton: ivDeepScanBadge is null");
                return;
            }

            RemoteExtractor extractor = RemoteExtractor.getInstance(this);

            // Is there an extractor config for this site?
            ExtractorConfig siteConfigs = extractor.config;
            boolean isSupportedSite;
            // Without an extractor config, no site counts as supported.
            if (siteConfigs == null) {
                Log.d("RemoteExtractor", "isSupportedSite: config is null");
                isSupportedSite = false;
            } else if (currentUrl != null) {
                SiteConfig site = siteConfigs.findSite(currentUrl);
                isSupportedSite = site != null;
                Log.d("RemoteExtractor", "isSupportedSite: url=" + currentUrl + ", found=" + isSupportedSite
                        + (site != null ? " (site: " + site.name + ")" : ""));
            } else {
                Log.d("RemoteExtractor", "isSupportedSite: url is null");
                isSupportedSite = false;
            }

            // Does the URL match one of the site's content patterns (or has the site none)?
            ExtractorConfig contentConfigs = extractor.config;
            boolean isContentPage;
            if (contentConfigs == null) {
                Log.d("RemoteExtractor", "isContentPage: config is null");
                isContentPage = false;
            } else if (currentUrl != null) {
                SiteConfig site = contentConfigs.findSite(currentUrl);
                isContentPage = false;
                if (site != null) {
                    // A supported site with no content patterns treats every URL of that site as a
                    // content page. Otherwise the match is a case-insensitive substring test: the
                    // pattern "/video/" matches a URL ending in "/Video/12".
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
            contentPageDetected = showBadge;
            if (showBadge) {
                // The pulse and the bubble start only when the badge turns visible. Repeated calls
                // while it is already visible leave the running animation and the hide timer
                // untouched.
                if (deepScanBadge.getVisibility() != View.VISIBLE) {
                    Log.d("BrowserActivity", "Showing deep scan badge with pulse animation");
                    deepScanBadge.setVisibility(View.VISIBLE);
                    if (pulseAnimation == null) {
                        pulseAnimation = AnimationUtils.loadAnimation(this, R.anim.pulse);
                        // A repeat count of -1 is Animation.INFINITE, so the pulse runs until
                        // clearAnimation is called.
                        pulseAnimation.setRepeatCount(-1);
                    }
                    deepScanBadge.startAnimation(pulseAnimation);

                    // Bubble next to the badge, added to the content view once
                    if (overlayView == null) {
                        overlayView = getLayoutInflater().inflate(R.layout.bubble_deep_scan, null);
                        ViewGroup content = (ViewGroup) findViewById(android.R.id.content);
                        if (content != null) {
                            // -2 is WRAP_CONTENT for both width and height.
                            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(-2, -2);
                            content.addView(overlayView, params);
                        }
                    }
                    if (overlayView != null && deepScanAnchor != null) {
                        // Posted to the bubble's queue so it runs later on the UI thread, and only
                        // when the anchor exists.
                        overlayView.post(new BrowserUiTask(this, 13));
                    }
                    if (overlayView != null) {
                        // Fade the bubble in and hide it again after a delay
                        overlayView.setVisibility(View.VISIBLE);
                        // Alpha is reset to 0 first, so a reused bubble fades in from fully
                        // transparent over 300 ms.
                        overlayView.setAlpha(0.0f);
                        overlayView.animate().alpha(1.0f).setDuration(300L).start();
                        overlayView.setOnClickListener(new BrowserMenuClickListener(this, 19));
                        // removeCallbacksAndMessages(null) clears every pending task on
                        // animHandler, so only the newest 5-second hide timer survives and an
                        // earlier one cannot hide a freshly shown bubble. Anything else posted to
                        // animHandler would be dropped too.
                        animHandler.removeCallbacksAndMessages(null);
                        animHandler.postDelayed(new BrowserUiTask(this, 15), 5000L);
                    }
                }
                return;
            }
            // The pulse is stopped before hiding, and the bubble is dismissed along with the
            // badge.
            deepScanBadge.clearAnimation();
            deepScanBadge.setVisibility(View.GONE);
            hideDeepScanBubble();
        } else {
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
        if (imm != null && urlEditText != null) {
            imm.hideSoftInputFromWindow(urlEditText.getWindowToken(), 0);
        }
    }

    /**
     * Updates the go/close/reload icon
     */
    public final void updateReloadIcon() {
        if (urlActionIcon == null) return;
        // The home screen takes precedence even while a page is still loading.
        if (homeShowing) {
            urlActionIcon.setImageResource(R.drawable.ic_arrow_forward);
        } else if (pageLoading) {
            urlActionIcon.setImageResource(R.drawable.ic_close);
        } else {
            urlActionIcon.setImageResource(R.drawable.ic_refresh);
        }
    }

    /**
     * Cancels the pending task and hides and clears the results card
     */
    public final void hideSearchResults() {
        // The flag is set in addition to removing the posted task, because removeCallbacks cannot
        // stop a task that has already started.
        searchCancelled.set(true);
        if (pendingTask != null) {
            mainHandler.removeCallbacks(pendingTask);
            pendingTask = null;
        }
        if (resultsCard != null) {
            resultsCard.setVisibility(View.GONE);
        }
        if (resultsAdapter != null) {
            resultsAdapter.items.clear();
            // A full refresh is needed because every row was removed.
            resultsAdapter.notifyDataSetChanged();
        }
    }

}

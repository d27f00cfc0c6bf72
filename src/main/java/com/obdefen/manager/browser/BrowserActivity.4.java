package com.obdefen.manager.browser;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.work.r_2;
import com.obdefen.manager.R;
import com.obdefen.manager.activity.MainActivity;
import app.adblock.AdBlocker;
import base.BaseActivity;
import app.core.DownloadHolder;
import app.data.StoryStore;
import app.scriptlet.CosmeticFilterManager;
import app.scriptlet.FilterLoadTask;
import app.scriptlet.ScriptletManager;
import app.browser.ui.BrowserTask;
import app.browser.ui.SuggestedSitesTask;
import app.browser.ui.Tab;
import app.browser.ui.TabListAdapter;
import util.AppLog;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicBoolean;

public class BrowserActivity extends BaseActivity {

    public boolean editingUrl = false;

    public View homeView;
    public String backupUrl = "";
    public boolean hasPendingOpen = false;

    public TabListAdapter tabAdapter2;
    public TextView drawerTabCount;
    public RecyclerView suggestionList;
    public boolean allowNotifications = true;
    public boolean nightMode = false;

    public SwipeRefreshLayout swipeRefresh;

    public BrowserTask downloadsManager;
    public StoryStore storyStore;

    public TextView labelText;
    public TextView statusText;
    public TextView badgeText;

    public TextToSpeech textToSpeech;
    public FrameLayout contentFrame;
    public FrameLayout webContainer;
    public FrameLayout adContainer;
    public r_2 tabManager;
    public EditText urlEditText;
    public ImageView backIcon;
    public ImageView backIcon2;
    public ImageView tabIcon;
    public TextView tabCountBadge;
    public ProgressBar progressBar;
    public ProgressBar progressBar2;
    public TextView historyRetentionText;
    public TextView lazyLoadingText;
    public SwitchCompat desktopModeSwitch3;
    public SwitchCompat adBlockSwitch2;

    /**
     * Treats the theme as dark unless the window background resolves to a plain colour that is
     * light. A drawable background, a failed lookup or any exception falls through to true.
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

    public final void showTab(Tab tab) {
        if (tab == null) return;

        if (progressBar2 != null) {
            progressBar2.setProgress(0);
            progressBar2.setVisibility(View.GONE);
        }

        nightMode = false;
        if (adBlockSwitch2 != null) {
            adBlockSwitch2.setChecked(false);
        }

        if (urlEditText != null && urlEditText.hasFocus()) {
            urlEditText.clearFocus();
        }

        cancelPendingLoads();
        hideKeyboard();

        String url = tab.url;
        // Null, empty, about:blank and the bundled home page all show the home view. The method
        // returns before contentFrame is cleared, so the web content stays in place.
        boolean isHomePage = (url == null || url.isEmpty()
                || url.equals("about:blank")
                || url.equals("file:///android_res/raw/home")
                || url.startsWith("file:///android_res/raw/home"));

        if (isHomePage) {
            showHomePage();
            return;
        }

        showWebContent();
        // The frame holds one WebView at a time. It is cleared before the tab's view is added.
        contentFrame.removeAllViews();

        // A frozen tab has no live WebView. A new one is built and either restored from the saved
        // Bundle or reloaded from tab.url.
        if (tab.frozen) {
            Bundle savedState = null;
            if (tab.frozen) {
                // The flag and the Bundle are cleared together so the saved state is used only
                // once. A later showTab then reuses tab.webView instead of restoring again.
                tab.frozen = false;
                savedState = tab.savedState;
                tab.savedState = null;
                AppLog.log(new StringBuilder("Tab unfrozen: "), tab.url, "Tab");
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

                if (!url.isEmpty()) {
                    loadUrlWithLocale(web, url);
                }
            }

            // A View that already has a parent cannot be added to another ViewGroup, because
            // addView throws IllegalStateException. It is detached from whatever held it before.
            if (web.getParent() != null) {
                ((ViewGroup) web.getParent()).removeView(web);
            }

            contentFrame.addView(web);

            // Prefers the WebView's own URL, which follows redirects and in-page navigation. It
            // falls back to tab.url when the page has not reported one yet.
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

        // With a Tab in tabManager.c the URL is loaded into it in place. Without one, a new tab is
        // requested from tabManager.a and shown, and nothing happens if that returns null.
        Tab activeTab = (Tab) tabManager.c;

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
        // Finishing the last activity in the task would leave nothing to return to. MainActivity
        // is started first in that case.
        if (isTaskRoot()) {
            Intent intent = new Intent(this, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
        finish();
    }

    public final void loadStories() {
        LinearLayout storiesSection = homeView.findViewById(R.id.stories_section);
        LinearLayout storiesContainer = homeView.findViewById(R.id.stories_container);
        FrameLayout btnAddStory = homeView.findViewById(R.id.btn_add_story);

        if (storiesSection == null || storiesContainer == null) {
            return;
        }

        ArrayList<HashMap<String, Object>> storiesSnapshot = null;
        // The list is copied under lock2 so populateStories iterates a stable snapshot even if
        // bookmarks is replaced meanwhile.
        synchronized (lock2) {
            if (closing && bookmarks != null) {
                storiesSnapshot = new ArrayList<>(bookmarks);
            }
        }

        if (storiesSnapshot != null) {
            populateStories(storiesSection, storiesContainer, btnAddStory, storiesSnapshot);
            return;
        }

        StoryStore service = storyStore;

        DownloadHolder downloader = new DownloadHolder(
                BrowserActivity.this,
                storiesSection,
                storiesContainer,
                btnAddStory
        );

        ArrayList<HashMap<String, Object>> cachedStories = service.stories;
        ArrayList<HashMap<String, Object>> storiesToUpdate = service.scheduler;

        // The callback is set before loading so every result below reaches this DownloadHolder.
        service.callback = downloader;
        service.loadStories();

        String rawSitesData = service.store.getString("sites_data", null);

        // Stored "sites_data" is merged. Otherwise the cached stories are published, or an empty
        // list if there are none, so the callback always receives a result.
        if (rawSitesData != null) {
            service.mergeStories(rawSitesData);
        } else {
            if (!cachedStories.isEmpty()) {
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

        // Runs on every path that reaches here, whether or not anything was published above.
        SuggestedSitesTask task = new SuggestedSitesTask(service);
        task.execute();
    }

    public float speechRate = 1.0f;
    public boolean desktopMode = false;
    public boolean javascriptEnabled = true;
    public boolean cookiesEnabled = true;
    public boolean loadImagesEnabled = true;
    public boolean animatedImagesEnabled = true;
    public boolean videoAutoplayEnabled = false;
    public boolean darkModeEnabled = false;
    public int textSizePercent = 100;
    public boolean inReadMode = false;

    public final ArrayList<String> speechItems = new ArrayList<>();
    public int speechIndex = 0;

    public final AtomicBoolean activityFlag = new AtomicBoolean(false);

    public final HashMap tabExtras = new HashMap<>();

    public volatile ArrayList<HashMap<String, Object>> bookmarks = null;
    public volatile boolean closing = false;
    public final Object lock2 = new Object();

    /**
     * The script is split where the data-tts-idx value goes, and index i is passed with both
     * halves. The page adds the highlight style only once, moves the tts-reading class to the
     * target and scrolls it to the centre.
     */
    public final void highlightTtsItem(int i) {
        Tab tab = (Tab) tabManager.c;
        if (tab != null && tab.webView != null) {
            String escaped = AppLog.buildHighlightScript(i,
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
                            "    var target = document.querySelector('[data-tts-idx=\"", "\"]');" +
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
        // Leaves the field alone while it has focus so text being typed is not overwritten.
        // about:blank is shown as an empty field.
        if (!urlEditText.hasFocus()) {
            if (url == null || url.isEmpty() || url.equals("about:blank")) {
                urlEditText.setText("");
            } else {
                urlEditText.setText(url);
            }
        }
    }

    /**
     * Null tabs are skipped. An empty tab list counts as all blank.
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

    public final void updateZoomLabel() {
        if (labelText != null) {
            labelText.setText(textSizePercent + "%");
        }
    }

    public final boolean isActive() {
        return !isFinishing() && !isDestroyed();
    }

    public final void updateTtsProgress() {
        if (progressBar != null) {
            if (!speechItems.isEmpty()) {
                // Counts the item being read as done. Index 0 of 3 gives 33% and the last item
                // gives 100. The cap keeps an index past the end from exceeding 100.
                int percent = (int) ((speechIndex + 1) * 100.0 / speechItems.size());
                progressBar.setProgress(Math.min(percent, 100));
                AppLog.log(new StringBuilder("Progress: ").append(percent).append("% (").append(speechIndex + 1)
                        .append("/").append(speechItems.size()), ")", "TTS");
            }
        }
    }

    public final void advanceTts() {
        // Does nothing on the last item. The current utterance is stopped before the index moves
        // so two items never overlap.
        if (speechIndex < speechItems.size() - 1) {
            textToSpeech.stop();
            speechIndex++;
            updateTtsProgress();

            if (inReadMode) {
                speakCurrent();
            } else if (speechIndex < speechItems.size()) {
                String s = speechItems.get(speechIndex);
                if (statusText != null) {
                    // Status text is cut to 100 characters plus "..." to keep the label short.
                    statusText.setText(s.length() > 100 ? s.substring(0, 100) + "..." : s);
                }
                highlightTtsItem(speechIndex);
            }
        }
    }

    public final void updateTabUi() {
        int count = ((ArrayList) tabManager.b).size();

        // No tabs shows the plain icon and hides the badge.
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

        if (tabAdapter2 != null) {
            tabAdapter2.items = tabManager.i();
            tabAdapter2.notifyDataSetChanged();
            tabAdapter2.selectedTab = (Tab) tabManager.c;
            tabAdapter2.notifyDataSetChanged();

            Tab activeTab = (Tab) tabManager.c;
            if (activeTab != null && suggestionList != null) {
                String activeId = activeTab.id;
                ArrayList tabs = (ArrayList) tabManager.b;
                // The position is found by matching tab id, not by reference. With no match (-1)
                // the list is not scrolled.
                int matchIndex = -1;
                if (activeId != null) {
                    for (int i = 0; i < tabs.size(); i++) {
                        Tab t = (Tab) tabs.get(i);
                        if (t != null && activeId.equals(t.id)) {
                            matchIndex = i;
                            break;
                        }
                    }
                }

                if (matchIndex >= 0) {
                    suggestionList.smoothScrollToPosition(matchIndex);
                }
            }
        }
    }

    public final void initAdBlocking() {
        if (AdBlocker.isBlockingEnabled(this)) {
            // Scriptlets and cosmetic filters each have their own try, so a failure in one does
            // not stop the other.
            try {
                ScriptletManager.getInstance(this).initScriptlets();
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                CosmeticFilterManager cosmeticManager = CosmeticFilterManager.getInstance(this);

                // Queues a filter load only when none is done or running. The executor is checked
                // first because execute on a shut-down executor throws RejectedExecutionException.
                if (!cosmeticManager.loaded && !cosmeticManager.loading) {
                    try {
                        ExecutorService executor = cosmeticManager.executor;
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

    public volatile ArrayList<HashMap<String, Object>> cachedMostVisited = null;
    public final Object lock = new Object();

    public final void clearCachedTabs() {
        // Cleared under the same lock as other users of lock so a reader holding it never sees a
        // half-updated cache.
        synchronized (lock) {
            cachedMostVisited = null;
        }
    }
}

package com.obdefen.manager.browser;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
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

import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.work.r_2;
import com.obdefen.manager.R;
import com.obdefen.manager.dialog.DownloadEditor;

import adapter.StoryListAdapter;
import app.adblock.AdBlocker;
import base.BaseActivity;
import log.AppLog;
import app.data.StoryStore;
import text.HtmlText;
import ui.BrowserController;
import app.browser.ui.BrowserUiTask;
import app.browser.ui.Story;
import app.browser.ui.Tab;
import util.AppUtils;
import app.util.DownloadUtils;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import org.json.JSONArray;
import org.json.JSONObject;

public class BrowserActivity extends BaseActivity {
    
    private static final String TAG = "BrowserActivity";
    
    public static volatile boolean active = false;
    
    private static final String SEARCH_URL = "https://www.google.com/search?q=%s";

    public FrameLayout webContainer;
    public SwitchCompat menuSwitch;
    public SwitchCompat optionSwitch;
    public View overlayView;
    public SwitchCompat featureSwitch;
    public TextView infoText;
    public SwitchCompat modeSwitch;
    public TextView statusText;
    public SwitchCompat settingSwitch;
    public r_2 tabManager;
    public StoryStore dataStore;
    public SwipeRefreshLayout swipeRefresh;

    public View homeView;

    public FrameLayout frameContainer;
    public BrowserController browserController;
    public TextView badgeText;
    public TextView labelText;

    public final void handleDeepLink2(Uri uri) {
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

                return;
            case "browse":
            case "open":
                String url = uri.getQueryParameter("url");
                if (url != null && !url.isEmpty()) newTab = tabManager.a(url, false);
                if (newTab != null) currentTitle = newTab.id;
                break;
            case "home":
                break;

            case "newtab":
                String tabUrl = uri.getQueryParameter("url");
                if (tabUrl != null && !tabUrl.isEmpty()) newTab = tabManager.a(tabUrl, false);
                else newTab = tabManager.a("about:blank", false);
                if (newTab != null) currentTitle = newTab.id;
                break;

            case "search":
                String query = uri.getQueryParameter("");
                if (query != null && !query.isEmpty()) {
                        String queryUrl = String.format(SEARCH_URL, Uri.encode(query));

                    newTab = tabManager.a(queryUrl, false);
                    if (newTab != null) currentTitle = newTab.id;
                }
                break;


            default:
                Log.w(TAG, "Unknown deep link host: " + host);
        }
    }

    public final void loadUrlWithLocale(WebView view, String url) {
        if (view == null || url == null || url.isEmpty()) return;
        String selectedLang = null;
        try {
            selectedLang = DownloadUtils.getSelectedLanguage(BrowserActivity.this);
        } catch (Exception ignored) {
        }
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

            view.loadUrl(finalUrl, headers);
        } catch (Exception e) {
            try {
                view.loadUrl(finalUrl);
            } catch (Exception ignored) {
            }
        }
    }

    public final boolean handleExternalUrl(String url) {
        if (url == null || !isAppScheme(url)) return false;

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

    public final void speakCurrent() {
        if (!isBusy) return;
        if (speechIndex < speechQueue.size()) {
            String text = (String) speechQueue.get(speechIndex);

            Bundle params = new Bundle();

            textToSpeech.speak(text,
                    TextToSpeech.QUEUE_FLUSH,
                    params,
                    "" + speechIndex);
        }
    }

    public final void startDownload(String downloadLink) {


        if (downloadLink == null || downloadLink.isEmpty()) return;

        String realUrl = downloadLink;
        try {
            realUrl = HtmlText.decode(downloadLink).toString();

            realUrl = realUrl.trim();

            Log.d(TAG, "handleDownload: " + realUrl);
        } catch (Exception e) {
            e.printStackTrace();
        }


        if (realUrl.startsWith("tmdownloader://")) {
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(realUrl)));
            } catch (Exception e) {
                Toast.makeText(this, "Cannot handle this link", Toast.LENGTH_SHORT).show();
            }
            return;
        }

        // رابط عادي → افتح الدياولوج
        Intent intent = new Intent(AppUtils.appContext, DownloadEditor.class);
        intent.setAction(Intent.ACTION_VIEW);
        intent.putExtra(Intent.EXTRA_TEXT, realUrl);

        if (backupUrl != null && !backupUrl.isEmpty()) {
            intent.putExtra("BackUP", backupUrl);
            AppLog.appendAndLog(new StringBuilder("handleDownload backup: "), backupUrl, TAG);
        }

        if (cookieData != null && !cookieData.isEmpty()) {
            intent.putExtra("Cookies", cookieData);
        }

        AppUtils.launch(intent);
    }
    public final void stopSpeech() {
        inReadMode = false;
        if (textToSpeech != null) {
            textToSpeech.stop();
        }

        if (errorImage != null) {
            errorImage.setImageResource(inReadMode ? R.drawable.ic_pause : R.drawable.ic_play);
        }
    }
    public boolean isBusy = false;

    public boolean inReadMode = false;

    public int speechIndex = 0;

    public float speechRate = 1.0f;

    public final void handleIntent(Intent intent) {
        if (intent == null) return;

        String url = null;
        String action = intent.getAction();
        Tab newTab;

        if (Intent.ACTION_WEB_SEARCH.equals(action) || Intent.ACTION_SEARCH.equals(action)) {
            String query = intent.getStringExtra("query");
            if (query == null) query = intent.getStringExtra("query");

            if (query != null && !query.isEmpty()) {
                url = String.format(SEARCH_URL, Uri.encode(query));
            }

        } else if (Intent.ACTION_ASSIST.equals(action)) {
            String assistContext = intent.getStringExtra(Intent.EXTRA_ASSIST_CONTEXT);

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
                        destroyedFlag = true;
                        active = true;
                        enterFullscreen();
                    }
                } catch (Exception ignored) {
                }

                try {
                    String freeezz = data.getQueryParameter("freez");
                    if ("true".equalsIgnoreCase(freeezz)) {
                        freezeEnabled = true;
                    }
                } catch (Exception ignored) {
                }

                String adFormat = parseAdFormat(data);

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
            url = intent.getStringExtra(Intent.EXTRA_TEXT);
        }
        else if (intent.getStringExtra("url") != null) {
            url = intent.getStringExtra("url");
        } else if (intent.getStringExtra(Intent.EXTRA_TEXT) != null) {
            url = intent.getStringExtra(Intent.EXTRA_TEXT);
        }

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
            url = AppUtils.fixUrl(url);
            newTab = tabManager.a(url, false);
            if (newTab != null) currentTitle = newTab.id;
        }
    }

    public ImageView errorImage, forwardButton;

    public RecyclerView photoList;
    public ImageView bookmarkButton;

    
    public boolean badgeEnabled = true;
    public boolean allowIframesEnabled = true;

    public TextToSpeech textToSpeech;
    public boolean animationsEnabled = true;
    public boolean editingUrl = false;
    public boolean hasPendingOpen = false;
    public String backupUrl = "";
    public String cookieData = "";
    public String pendingUrl2 = null;
    public Uri pendingUri = null;
    public boolean hasPendingUrl = false;
    public boolean adLoaded = false;

    public final void updateAdBlockToggle(TextView uiSwitch, CheckBox checkboxAllow) {
        try {
            Tab currentTab = tabManager != null ? (Tab) tabManager.c : null;
            boolean disabledForSite = false;
            if (currentTab != null && currentTab.webView != null) {
                String siteUrl = currentTab.webView.getUrl();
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
            if (uiSwitch != null) {
                uiSwitch.setText(R.string.ad_blocker_disable_for_site);
            }
            if (checkboxAllow != null) {
                checkboxAllow.setChecked(false);
            }
        }
    }

    public volatile boolean destroyedFlag = false;

    public volatile boolean freezeEnabled = false;

    public String currentTitle = null;
    public String currentUrl = null;
    
    public final void handleVideoLink(Uri playerUri) {
        try {
            String fullUrl = playerUri.toString();
            String host = playerUri.getHost();

            String encodedUrl = null;
            try {
                int startIdx = fullUrl.indexOf("url=");
                if (startIdx != -1) {
                    startIdx += 4;
                    int agentIdx = fullUrl.indexOf("&agent=", startIdx);
                    if (agentIdx == -1) agentIdx = fullUrl.indexOf("&", startIdx);
                    encodedUrl = fullUrl.substring(startIdx, agentIdx == -1 ? fullUrl.length() : agentIdx);
                }
            } catch (Exception ignored) {
            }

            String agent = playerUri.getQueryParameter("agent");

            if (encodedUrl == null || encodedUrl.isEmpty()) return;

            // Stays encoded if URL decoding fails
            String targetUrl = encodedUrl;

            if (host != null && (host.endsWith("play") || host.endsWith("web") )) {
                targetUrl = decodeXorBase64(encodedUrl);
            } else {
                try {
                    targetUrl = URLDecoder.decode(encodedUrl, "UTF-8");
                } catch (Exception ignored) {
                }
            }

            if (targetUrl == null || targetUrl.isEmpty()) return;

            if (host != null && host.endsWith("play")) {
                openVideoPlayer(targetUrl, agent);
            } else {
                loadUrlWithAgent(targetUrl, agent);
            }

        } catch (Exception ignored) {
        }
    }

    public int lastBadgeCount = 0;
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
                    if (store == null) return;

                    ArrayList stories = (ArrayList) store.stories;
                    ArrayList userStories = (ArrayList) store.userStories;

                    // Look for the same link among saved and user-added stories
                    boolean exists = false;
                    String normalizedUrl = StoryStore.normalizeUrl(linkUrl);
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

                    if (userStories.size() >= 10) {
                        userStories.remove(0);
                    }
                    userStories.add(new Story(imageUrl, title, linkUrl, true));
                    store.saveUserStories();

                    // Rebuild the full list from the stored site data plus user stories
                    stories.clear();
                    String sitesData = ((SharedPreferences) store.prefs).getString("sites_data", null);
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

                    StoryListAdapter adapter = (StoryListAdapter) store.adapter;
                    if (adapter != null) {
                        adapter.submitList(new ArrayList<>(stories));
                    }

                    Toast.makeText(this, R.string.story_added, Toast.LENGTH_SHORT).show();
                    currentUrl = linkUrl;
                    showHomePage();
                    new Handler(Looper.getMainLooper()).postDelayed(new BrowserUiTask(this, 1), 300L);
                }
            } else {
                Toast.makeText(this, "Invalid story link", Toast.LENGTH_SHORT).show();
            }
        }
    }



}

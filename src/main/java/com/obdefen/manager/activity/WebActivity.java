/*
 * Runs an in-app browser whose screen switches between a two-page list of saved records (bookmarks
 * and history) and a single WebView, and the switch depends only on whether currentUrl is empty.
 * Nearly all state lives in static fields, so the static helpers read and change the same WebView,
 * search box and URLs that onCreate sets up. onCreate must therefore run before any helper is
 * called. Typed input goes from the action-bar search box through loadUrl, which rewrites it into
 * a loadable address, while direct-download links go to DownloadEditor instead of the WebView.
 * updateViews is the one place that swaps the two screens, and it destroys the WebView on the way
 * back to the list.
 */
package com.obdefen.manager.activity;

import androidx.appcompat.view.ActionMode;
import androidx.appcompat.app.ActionBar;
import app.base.BaseActivity;
import app.adblock.AdBlocker;
import app.adblock.BrowserChromeClient;
import app.adblock.SecureWebViewClient;
import app.action2.DownloadStartListener;
import app.action2.EnterKeyListener;
import app.action2.FocusChangeListener;
import app.action2.KeyboardVisibilityListener;
import app.action2.NavigationClickListener;
import app.action2.NotificationHelper;
import app.settings.ui.DialogButtonListener;
import app.download.SaveStateThread;
import app.auth.AuthPrompt;
import app.download2.DatabaseWriteThread;
import app.download2.LineRecord;
import app.download2.TaskRegistry;
import swipe.SwipeHandler;
import app.action.AdCompletedNotifier;
import app.action.DelayedTask;
import app.action.SeekTouchListener;
import app.util.AppUtils;
import app.util.DownloadUtils;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.core.text.HtmlCompat;
import androidx.webkit.WebSettingsCompat;
import androidx.webkit.WebViewFeature;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.WebHistoryItem;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.obdefen.manager.R;
import com.obdefen.manager.dialog.DialogBook;
import com.obdefen.manager.dialog.DownloadEditor;
import com.obdefen.manager.setting.SettingsPref;
import com.obdefen.manager.utils.AddInitParams;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;


/**
 * Registers itself as the click listener for the context-menu buttons and for the stop and refresh
 * icons. The search box, pager and list use separate listener objects.
 */
public class WebActivity extends BaseActivity implements View.OnClickListener {

    public WebPagerAdapter pagerAdapter;
    /**
     * Static so the static helpers can toggle its visibility; it is shown only while currentUrl is
     * empty.
     */
    public static ViewPager viewPager;

    /**
     * Created and started in onResume, cancelled in onPause.
     */
    public WebUpdateTask loadTask;
    public View searchBarView;

    public ImageView bookmarkIcon, historyIcon;
    public TextView bookmarkDesc, historyDesc;
    public RelativeLayout bookmarkRow, historyRow;
    /**
     * The progress strip is a one-pixel-high bitmap as wide as ShimmerViews.width. It is redrawn
     * through progressCanvas with the two paints below on every progress change.
     */
    public static ImageView progressImage;
    public static Canvas progressCanvas;
    public static Bitmap progressBitmap;
    public static Paint backgroundPaint, progressPaint;
    public static SwipeRefreshLayout swipeRefresh;

    /**
     * Index of the list page on screen. It is also the record kind passed to the move and clear
     * operations.
     */
    public static volatile int currentTab = 0;
    public static volatile boolean ready = false;
    public static volatile boolean foreground = false;
    /**
     * One slot per list page. Each fragment's onCreateView fills the slot at its position, and
     * every onCreate resets both slots to null.
     */
    public static final ListPageFragment[] pageFragments = new ListPageFragment[2];
    public static RelativeLayout webContainer;
    public static RelativeLayout contextMenuLayout;
    public static Animation contextAnimation;
    /**
     * Records picked in the list. While this is non-empty, back clears the selection instead of
     * navigating.
     */
    public static ArrayList<LineRecord> selectedItems = new ArrayList<LineRecord>();
    public static EditText searchEdit;
    public static ImageView refreshClearIcon;
    public static ImageView stopIcon;
    public static SharedPreferences prefs;
    public static ActionMode bookmarkManager;
    /**
     * Null while the list screen is shown. createWebView builds it on demand, and updateViews and
     * onDestroy destroy it.
     */
    public static WebView webView;
    public static RelativeLayout webMainLayout;
    /**
     * Set in onCreate. The static helpers call finish, isFinishing and menu invalidation through
     * it.
     */
    public static WebActivity instance;
    /**
     * onResume resets this to null, so refreshList does nothing until another class assigns it.
     */
    public static BookListAdapter pagerAdapterRef;
    public static FrameLayout tabContainer;
    /**
     * An empty currentUrl means the list screen is shown. backUrl keeps the address that was
     * showing before the last load.
     */
    public static String backUrl, currentUrl;
    /**
     * webMode 1 keeps this activity open after a download hand-off and makes back return to the
     * list; any other value finishes it. Both modes come from the launch intent or the saved
     * bundle.
     */
    public static int webMode, editMode;
    public static String cookies;
    /**
     * Last page progress, from 0 to 100. At 100 the page counts as idle, and the stop icon is
     * swapped for refresh.
     */
    public static int loadProgress;

    /**
     * Synchronized on the class, so concurrent callers do not notify the adapter at the same time.
     */
    public static synchronized void refreshList() {
        if (pagerAdapterRef != null) pagerAdapterRef.notifyDataSetChanged();
    }

    /**
     * Empties the selection and dismisses its context layout and action mode. Both are
     * null-checked, so this also works before they exist.
     */
    public static void clearSelection() {
        selectedItems.clear();
        if (contextMenuLayout != null) {
            contextMenuLayout.setVisibility(View.GONE);
        }

        if (bookmarkManager != null) {
            bookmarkManager.finish();
        }
    }

    /**
     * Builds a fresh WebView, configures it and attaches it to webContainer. It reads prefs and
     * adds the view to webContainer, so onCreate must have set both first. When instance is null
     * nothing is built and webView keeps its old value.
     */
    public static void createWebView() {
        boolean jsEnabled = prefs.getBoolean("javascript_enabled", true);

        if (instance != null) {
            webView = new WebView(instance);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationHelper.setAutofillExcluded(webView);
            }

            webView.setWebViewClient(new SecureWebViewClient(instance));
            webView.setWebChromeClient(new BrowserChromeClient(instance));

            webView.requestFocus(View.FOCUS_DOWN);
            webView.setOnTouchListener(new SeekTouchListener(webView, 4));
            webView.setAlwaysDrawnWithCacheEnabled(false);

            webView.setFocusable(true);
            webView.setFocusableInTouchMode(true);
            webView.setDrawingCacheEnabled(false);
            webView.setWillNotCacheDrawing(true);
            webView.setScrollbarFadingEnabled(true);
            webView.setSaveEnabled(true);
            webView.setLongClickable(true);

            // Third-party cookie acceptance is set per WebView, so each new instance needs it
            // again.
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);

            WebSettings settings = webView.getSettings();

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationHelper.enableSafeBrowsing(settings);
            }

            // JavaScript follows the saved preference, which defaults to on, so the menu toggle
            // survives a rebuild of the WebView.
            settings.setJavaScriptEnabled(jsEnabled);
            settings.setMediaPlaybackRequiresUserGesture(true);
            settings.setJavaScriptCanOpenWindowsAutomatically(true);
            settings.setUseWideViewPort(true);
            settings.setSupportMultipleWindows(false);
            settings.setDefaultTextEncodingName("UTF-8");
            settings.setSupportZoom(false);
            settings.setBuiltInZoomControls(true);
            settings.setDisplayZoomControls(false);
            settings.setDomStorageEnabled(true);
            settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
            settings.setAllowFileAccessFromFileURLs(false);
            settings.setAllowUniversalAccessFromFileURLs(false);
            settings.setAllowContentAccess(false);
            // File access starts enabled here. loadUrl sets it again on every load, depending on
            // whether the target is the home page.
            settings.setAllowFileAccess(true);
            settings.setDatabaseEnabled(false);
            settings.setGeolocationEnabled(false);
            settings.setCacheMode(WebSettings.LOAD_DEFAULT);
            settings.setSaveFormData(false);
            settings.setSavePassword(false);
            webView.getSettings().setDefaultZoom(WebSettings.ZoomDensity.FAR);

            // Pages are never darkened by the WebView.
            if (WebViewFeature.isFeatureSupported(WebViewFeature.ALGORITHMIC_DARKENING)) {
                WebSettings darkSettings = webView.getSettings();
                try {
                    WebSettingsCompat.setAlgorithmicDarkeningAllowed(darkSettings, false);
                } catch (UnsupportedOperationException e) {
                    // A host whose WebView lacks what its framework reports (no WebView APK) leaves pages as they are.
                }
            }

            // On API 29 and later the platform force-dark switch is turned off as well.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                settings.setForceDark(WebSettings.FORCE_DARK_OFF);
            }

            // The WebView's own user agent is captured once, before it is replaced below, and kept
            // in AppUtils. If reading it throws, the first entry of getUserAgents is used instead.
            if (AppUtils.cachedUserAgent == null) {
                try {
                    AppUtils.cachedUserAgent = settings.getUserAgentString();
                } catch (Throwable e) {
                    AppUtils.cachedUserAgent = AppUtils.getUserAgents()[0];
                }
            }

            // This runs after the capture above, so cachedUserAgent keeps the default agent rather
            // than the one chosen here.
            settings.setUserAgentString(AppUtils.getUserAgent());
            webView.setDownloadListener(new DownloadStartListener());
            // The view is attached last, once every setting is in place.
            webContainer.addView(webView);
        }
    }

    /**
     * Steps back one history entry. The entry before the current one is read first so that the
     * hint and currentUrl can be set from it. When no such entry is found, or there is no WebView,
     * currentUrl is cleared and updateViews returns to the list screen.
     */
    public static void goBackPage() {
        WebHistoryItem item = null;
        if (webView != null) {
            item = webView.copyBackForwardList().getItemAtIndex(webView.copyBackForwardList().getCurrentIndex() - 1);
        }

        if (item != null) {
            // Any error during the step back is swallowed. Fields already updated keep their new
            // values.
            try {
                webView.goBack();
                webView.requestFocus();
                searchEdit.setText("");
                searchEdit.setHint(getItemTitle(item));
                currentUrl = item.getUrl();
            } catch (Throwable e) {
            }
        } else {
            currentUrl = "";
            updateViews();
        }
    }

    /**
     * Stores the page on screen as a record of itemType, where 0 is a bookmark and 1 is history,
     * as the log below names them. An existing record for the same URL is taken out of
     * TaskRegistry.items and passed to a DatabaseWriteThread with argument 1. A new LineRecord is
     * then built with the current title. With no WebView or no current history item, the old
     * record is still removed but no new one is built.
     */
    public static void addBookmarkOrHistory(int itemType) {
        if (currentUrl.length() != 0) {
            LineRecord itemToUpdate = TaskRegistry.find(itemType, currentUrl);
            // When the URL is new and this kind already has more than 64 entries, the record at
            // index 64 of that kind is evicted. With 65 entries of the kind, one goes before the
            // page is added.
            if (itemToUpdate == null && TaskRegistry.filterByKind(itemType).size() > 64) {
                itemToUpdate = (LineRecord) TaskRegistry.filterByKind(itemType).get(64);
            }
            if (itemToUpdate != null) {
                synchronized (TaskRegistry.items) {
                    TaskRegistry.items.remove(itemToUpdate);
                }

                ArrayList<LineRecord> items = new ArrayList<LineRecord>();
                items.add(itemToUpdate);
                new DatabaseWriteThread(items, 1).start();
            }

            if (webView != null) {
                WebHistoryItem historyItem = webView.copyBackForwardList().getCurrentItem();
                if (historyItem != null) {
                    String title = historyItem.getTitle();

                    // A page that has no title yet is stored with an empty title, not null.
                    if (title == null) {
                        title = "";
                    }

                    // The new record is not kept in a local variable; the log after it reads the
                    // count back from TaskRegistry.
                    new LineRecord(itemType, currentUrl, title);
                    Log.d("WebActivity", "mBook: Added " + (itemType == 0 ? "Bookmark" : "History") + " - " + currentUrl);
                    Log.d("WebActivity", "mBook: Total items type " + itemType + " = " + TaskRegistry.filterByKind(itemType).size());
                }
            }
        }
    }

    /**
     * Entities are decoded by fromHtml, so "&amp;" becomes "&". If decoding throws, the raw url is
     * sent.
     */
    public static void openDownloadEditor(String url) {
        if (url != null) {
            try {
                url = HtmlCompat.fromHtml(url, HtmlCompat.FROM_HTML_MODE_LEGACY).toString();
                Log.d("mDownload", url);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // The URL, edit mode, previous address and cookies travel as extras. The editor is started
        // through AppUtils.startIntentThread rather than startActivity.
        Intent intent = new Intent(AppUtils.appContext, DownloadEditor.class);
        intent.setAction(Intent.ACTION_VIEW);
        intent.putExtra(Intent.EXTRA_TEXT, url);
        intent.putExtra("ModeE", editMode);
        intent.putExtra("BackUP", backUrl);
        intent.putExtra("Cookies", cookies);
        AppUtils.startIntentThread(intent);

        // Unless webMode is 1, the browser closes after the hand-off. This line dereferences
        // instance, so onCreate must have run.
        if (webMode != 1 && !instance.isFinishing()) {
            instance.finish();
        }
    }

    /**
     * Called when a page is shown. With a current history item, the page is logged to history
     * (kind 1) and its title becomes the hint over an empty box. Without one, the raw currentUrl
     * is shown for editing.
     */
    public static void showUrlBar() {
        WebHistoryItem item = null;

        if (webView != null) {
            item = webView.copyBackForwardList().getCurrentItem();
        }

        if (item != null) {
            addBookmarkOrHistory(1);
            searchEdit.setText("");
            searchEdit.setHint(getItemTitle(item));
        } else {
            searchEdit.setText(currentUrl);
            searchEdit.setHint(AppUtils.getStringSafe(R.string.url));
        }
    }

    /**
     * Sources are tried in order: the intent data URI, then the "url" extra, then EXTRA_TEXT. The
     * first non-null one wins, and null means the intent carries no URL.
     */
    public static String extractUrl(Intent intent) {
        if (intent != null) {
            if (intent.getData() != null) {
                return intent.getData().toString();
            } else if (intent.getStringExtra("url") != null) {
                return intent.getStringExtra("url");
            } else if (intent.getStringExtra(Intent.EXTRA_TEXT) != null) {
                return intent.getStringExtra(Intent.EXTRA_TEXT);
            }
        }

        return null;
    }

    /**
     * When focused, the box holds the full URL, selected, and the keyboard is shown. When
     * unfocused, the keyboard is hidden and, if a history item exists, the box is emptied and the
     * page title becomes the hint.
     */
    public static void setSearchFocus(boolean focused) {
        searchEdit.setText(currentUrl);
        searchEdit.setHint(AppUtils.getStringSafe(R.string.url));
        WebHistoryItem item = null;
        if (webView != null) {
            item = webView.copyBackForwardList().getCurrentItem();
        }
        if (!focused) {
            InputMethodManager imm = (InputMethodManager) AppUtils.appContext.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(searchEdit.getWindowToken(), 0);
            // Leaving an empty box while a page is open hides the tab strip, so the page screen
            // stays in place.
            if (TextUtils.isEmpty(searchEdit.getText()) && currentUrl.length() != 0) {
                tabContainer.setVisibility(View.GONE);
            }
            if (item != null) {
                searchEdit.setText("");
                searchEdit.setHint(getItemTitle(item));
            }
        } else {
            InputMethodManager imm = (InputMethodManager) AppUtils.appContext.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(searchEdit, 0);
            searchEdit.selectAll();
            // A new KeyboardVisibilityListener is registered on every focus gain, each starting
            // with lastHeightDiff at -1.
            KeyboardVisibilityListener preDrawListener = new KeyboardVisibilityListener();
            preDrawListener.lastHeightDiff = -1;
            ViewTreeObserver obs = searchEdit.getViewTreeObserver();
            obs.addOnPreDrawListener(preDrawListener);
        }
    }

    /**
     * Falls back to currentUrl when the title is null or empty, so an untitled page shows its
     * address.
     */
    public static String getItemTitle(WebHistoryItem item) {
        String title = item.getTitle();

        if (title == null) {
            title = "";
        }

        if (title.length() != 0) {
            return title;
        }

        return currentUrl;
    }

    /**
     * Unlike loadUrl, this loads the text without the search, scheme or https rewriting; it only
     * passes the text through encodeUrlForTrustedHost. Direct-download URLs go to the editor and
     * never reach the WebView.
     */
    public static void loadInput(String url) {
        if (DownloadUtils.isDirectDownloadUrl(url)) {
            openDownloadEditor(url);
        } else {
            if (webView == null) createWebView();
            // backUrl keeps the previous page. On the first load, while currentUrl is still empty,
            // backUrl becomes the new URL itself.
            backUrl = currentUrl.length() != 0 ? currentUrl : url;
            currentUrl = url;
            String encodedUrl = DownloadUtils.encodeUrlForTrustedHost(url);
            webView.loadUrl(encodedUrl);
            webView.requestFocus();
            updateViews();
        }
    }

    /**
     * The context-menu buttons act on selectedItems. Remove and edit end the selection, while the
     * move buttons leave it in place.
     */
    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        if (viewId == R.id.contex_remove) {
            TaskRegistry.removeItems(selectedItems);
            clearSelection();
            refreshList();
            AppUtils.showToast(this, AppUtils.getStringSafe(R.string.removed));
        } else if (viewId == R.id.contex_edit) {
            if (selectedItems.size() != 0) {
                Intent intent = new Intent(AppUtils.appContext, DialogBook.class);
                // The dialog receives the registry position of the first selected record only.
                intent.putExtra("pos", TaskRegistry.indexOf(selectedItems.get(0)));
                AppUtils.startIntentThread(intent);
            }

            clearSelection();
        } else if (viewId == R.id.contex_down) {
            TaskRegistry.moveDown(currentTab, selectedItems, false);
        } else if (viewId == R.id.contex_up) {
            TaskRegistry.moveUp(currentTab, selectedItems, false);
        } else if (viewId == R.id.ivRefresh_clear) {
            // The refresh icon loads whatever is typed in the box. With an empty box, loadUrl
            // falls back to the current history item's URL.
            loadUrl(searchEdit.getText().toString().trim());
        } else if (viewId == R.id.ivStop) {
            stopOrClear();
        }
    }

    /**
     * Draws the bar by painting the full width with backgroundPaint and then the loaded share with
     * progressPaint. Multiplying before dividing keeps integer precision: with a width of 1001 and
     * progress 37, the bar is 1000 * 37 / 100 = 370 pixels. At 100 the bar is hidden and any
     * pull-to-refresh spinner stops.
     */
    public static void setLoadProgress(int progress) {
        loadProgress = progress;
        if (progressImage != null) {
            if (loadProgress != 100) {
                progressCanvas.drawRect(0, 0, app.action2.ShimmerViews.width - 1, 1, backgroundPaint);
                progressCanvas.drawRect(0, 0, (app.action2.ShimmerViews.width - 1) * loadProgress / 100, 1, progressPaint);
                progressImage.setImageBitmap(progressBitmap);
                progressImage.setVisibility(View.VISIBLE);
            } else {
                progressImage.setVisibility(View.GONE);
                if (swipeRefresh != null && swipeRefresh.isRefreshing()) {
                    swipeRefresh.setRefreshing(false);
                }
            }

            // Failures while invalidating the menu are ignored, so progress updates keep going.
            if (!instance.isFinishing())
                try {
                    instance.supportInvalidateOptionsMenu();
                } catch (Throwable e2) {
                }
        }

        // This runs even when the bar bitmap could not be created, so the stop and refresh icons
        // still follow progress.
        if (loadProgress == 100) {
            stopIcon.setVisibility(View.GONE);
            refreshClearIcon.setVisibility(View.VISIBLE);
        } else {
            stopIcon.setVisibility(View.VISIBLE);
            refreshClearIcon.setVisibility(View.GONE);
        }
    }

    public static void loadUrl(String url) {
        if (webView == null) createWebView();
        // Computed before currentUrl changes, so backUrl is the page that was showing.
        backUrl = currentUrl.length() != 0 ? currentUrl : url;
        currentUrl = url;
        WebHistoryItem item = webView.copyBackForwardList().getCurrentItem();

        if (currentUrl.length() == 0 && item != null) {
            currentUrl = item.getUrl();
        }

        // Settings persist on the one WebView, so every load has to set file and content access
        // again. Only home page URLs turn them on, and only on an exact match.
        String pageUrl = currentUrl == null ? "" : currentUrl.trim().toLowerCase();
        // Only the bundled home page may use file and content access
        if (pageUrl.equals("file:///android_res/raw/home") ||
                pageUrl.equals("file:///android_res/raw/home.html")) {
            WebSettings settings = webView.getSettings();
            settings.setAllowFileAccess(true);
            settings.setAllowContentAccess(true);
            webView.loadUrl(currentUrl);
            webView.requestFocus();
            updateViews();
            // Home page loads return early and skip the search, https and download handling below.
            return;
        } else {
            WebSettings settings = webView.getSettings();
            settings.setAllowFileAccess(false);
            settings.setAllowContentAccess(false);
        }

        if (currentUrl.length() != 0) {
            if (AppUtils.isUrl(currentUrl)) {
                if (!currentUrl.contains("://")) {
                    currentUrl = "https://" + currentUrl;
                }
            } else {
            String encodedUrl = "";
            try {
                encodedUrl = URLEncoder.encode(currentUrl, "UTF-8");
                currentUrl = "https://www.google.com/search?q=" + encodedUrl;
            } catch (Exception e) {
                // If UTF-8 encoding throws, spaces are replaced by plus signs and every other
                // character passes through as typed.
                currentUrl = "https://www.google.com/search?q=" + currentUrl.replace(" ", "+");
            }
            }
        }

        // Switch plain http to https for the listed hosts
        if (currentUrl != null && !currentUrl.isEmpty()) {
            if (currentUrl.startsWith("http://")) {
                String host = DownloadUtils.getHost2(currentUrl);
                if (host != null) {
                    String hostLower = host.toLowerCase();
                    for (int i = 0; i < 10; i++) {
                        String trustedHost = DownloadUtils.trustedHosts[i].toLowerCase();
                        if (hostLower.contains(trustedHost)) {
                            String httpsUrl = currentUrl.replaceFirst("http://", "https://");
                            currentUrl = httpsUrl;
                            break;
                        }
                    }
                }
            }
        }

        currentUrl = DownloadUtils.encodeUrlForTrustedHost(currentUrl);

        // The download check uses the argument as it was passed in, before the rewriting above.
        if (DownloadUtils.isDirectDownloadUrl(url)) {
            openDownloadEditor(url);
            return;
        } else {
            webView.loadUrl(currentUrl);
            webView.requestFocus();
            updateViews();
        }
    }

    /**
     * One button with two meanings: while a page is loading it stops the load, otherwise it
     * empties the search box.
     */
    public static void stopOrClear() {
        if (webView != null && loadProgress != 100) {
            webView.stopLoading();
        } else {
            searchEdit.setText("");
        }
    }

    /**
     * Chooses the screen from currentUrl alone. An empty value selects the list: webMode becomes
     * 1, the pager and tabs are shown, and the WebView is detached and destroyed, so the next load
     * builds a new one. Any other value shows the web layout and keeps the existing WebView.
     */
    public static void updateViews() {
        if (!instance.isFinishing()) instance.supportInvalidateOptionsMenu();

        if (currentUrl.length() == 0) {
            // Because webMode becomes 1 here, once the list has been shown, later back presses and
            // download hand-offs keep the activity open.
            webMode = 1;
            viewPager.setVisibility(View.VISIBLE);
            tabContainer.setVisibility(View.VISIBLE);
            webMainLayout.setVisibility(View.GONE);

            if (webView != null) {
                webContainer.removeView(webView);
                webView.setVisibility(View.GONE);
                webView.destroy();
                webView = null;
            }

            setSearchFocus(false);
        } else {
            viewPager.setVisibility(View.GONE);
            tabContainer.setVisibility(View.GONE);
            webMainLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The icon is wrapped before tinting, and the wrapper is set back on the item so the tint
     * shows.
     */
    public static void tintMenuIcon(WebActivity context, MenuItem item, int colorResId) {
        Drawable drawable = DrawableCompat.wrap(item.getIcon());
        DrawableCompat.setTint(drawable, context.getResources().getColor(colorResId));
        item.setIcon(drawable);
    }

    /**
     * Only request 100 with result 200 and a non-empty "url" extra opens a page; any other result
     * is ignored.
     */
    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent resultIntent) {
        super.onActivityResult(requestCode, resultCode, resultIntent);
        if (requestCode == 100 && resultCode == 200) {
            if (resultIntent != null) {
                String url = resultIntent.getStringExtra("url");
                if (!TextUtils.isEmpty(url)) {
                    currentUrl = url;
                    loadUrl(url);
                }
            }
        }
    }

    /**
     * Back is handled in this order. A selection is cleared first. Otherwise the WebView steps
     * back through its history. Otherwise an open page either closes the activity (webMode not 1)
     * or returns to the list. Only on the list does the default back run, and any error from it is
     * ignored.
     */
    @Override
    public final void onBackPressed() {
        if (selectedItems.size() != 0) {
            clearSelection();
            refreshList();
        } else if (webView != null && webView.canGoBack()) {
            goBackPage();
        } else if (currentUrl.length() != 0) {
            if (webMode != 1) {
                finish();
            } else {
                currentUrl = "";
                updateViews();
            }
        } else {
            try {
                super.onBackPressed();
            } catch (Throwable e) {
            }
        }
    }

    /**
     * Theme and locale are applied before super.onCreate, so the content view inflates with them.
     */
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        AppUtils.startDownloadService(getApplicationContext());
        SettingsPref.applyTheme();
        DownloadUtils.applyLocale(this, DownloadUtils.getSelectedLanguage(this));
        
        int mode = SettingsPref.theme;
        // Theme 2 follows the system night mode: night selects 1 (the black theme), anything else
        // selects 0 (the light theme).
        if (mode == 2) {
            int nightModeFlags = getResources().getConfiguration().uiMode & android.content.res.Configuration.UI_MODE_NIGHT_MASK;
            mode = (nightModeFlags == android.content.res.Configuration.UI_MODE_NIGHT_YES) ? 1 : 0;
        }

        setTheme(mode == 0 ? R.style.ThemeLightWeb : R.style.ThemeBlackWeb);

        try {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_web);
            // Reassigned on every create. createWebView and the menus read it.
            prefs = getSharedPreferences("MyPrefs", 0);

            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
            webMainLayout = (RelativeLayout) findViewById(R.id.webmain);
            webContainer = (RelativeLayout) findViewById(R.id.webview);
            swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.swipeRefresh);
            if (swipeRefresh != null) {
                swipeRefresh.setColorSchemeResources(
                        android.R.color.holo_blue_bright,
                        android.R.color.holo_green_light,
                        android.R.color.holo_orange_light,
                        android.R.color.holo_red_light
                );

                swipeRefresh.setOnRefreshListener(new SwipeHandler(8));
                swipeRefresh.setOnChildScrollUpCallback(new SwipeHandler(9));
            }

            instance = this;
            // Static state left by an earlier instance is reset before the saved bundle or the
            // intent fills it in.
            pageFragments[0] = null;
            pageFragments[1] = null;
            loadProgress = 0;
            cookies = "";
            backUrl = "";
            currentUrl = "";

            // A restored activity takes its URLs, cookies and modes from the bundle written by
            // onSaveInstanceState. A new one reads the modes from the intent extras, and each
            // defaults to 0 if reading fails.
            if (savedInstanceState != null) {
                cookies = savedInstanceState.getString("Cookies");
                currentUrl = savedInstanceState.getString("mUrl");
                backUrl = savedInstanceState.getString("bUrl");
                webMode = savedInstanceState.getInt("ModeW");
                editMode = savedInstanceState.getInt("ModeE");
            } else {
                Intent securityIntent = getIntent();
                if (securityIntent != null) {
                    webMode = 0;
                    try {
                        webMode = securityIntent.getIntExtra("ModeW", 0);
                    } catch (Throwable e) {
                    }

                    editMode = 0;
                    try {
                        editMode = securityIntent.getIntExtra("ModeE", 0);
                    } catch (Throwable e) {
                    }

                        String securityUrl;
                        try {
                            securityUrl = securityIntent.getDataString();
                            try {
                                if (securityUrl == null) {
                                    securityUrl = securityIntent.getStringExtra(Intent.EXTRA_TEXT);
                                }

                                // No component is ever allowed here, so this always throws and is ignored
                                new HashMap<>();
                                throw new SecurityException("You must call either allowAnyComponent or one or more of the allowComponent methods; but not both.");
                            } catch (Throwable e) {
                            }
                        } catch (Throwable e) {
                            securityUrl = null;
                        }

                        try {
                            // A URL found in the intent data or EXTRA_TEXT is trimmed and passed
                            // through AppUtils.extractUrl. If that throws, the activity closes
                            // before showing anything.
                            if (securityUrl != null) {
                                currentUrl = AppUtils.extractUrl(securityUrl.trim());
                            }
                        } catch (Throwable e) {
                            finish();
                            return;
                        }
                }
            }

            try {
                Intent intent = getIntent();
                AddInitParams params = null;
                AddInitParams tempParams;
                if (intent != null) {
                    // init_params supplies the launch parameters. When they are absent a default
                    // instance is created, and its url is filled from extractUrl, so the "url"
                    // extra is also honoured.
                    tempParams = (AddInitParams) intent.getParcelableExtra("init_params");
                    params = tempParams;
                }
                if (params == null) {
                    params = new AddInitParams();
                }

                if (params.url == null) {
                    Intent launchIntent = getIntent();
                    if (launchIntent != null) {
                        String extractedUrl = extractUrl(launchIntent);
                        if (extractedUrl != null) {
                            params.url = extractedUrl;
                            // A fresh launch with only the "url" extra opens that address.
                            if (savedInstanceState == null && currentUrl.length() == 0) {
                                currentUrl = extractedUrl;
                            }
                        }
                    }
                }

                backgroundPaint = new Paint();
                progressPaint = new Paint();
                backgroundPaint.setColor(SettingsPref.backColor);
                progressPaint.setColor(SettingsPref.progressColor);

                // If the bitmap or its view cannot be set up, progressImage stays null and
                // setLoadProgress only updates the icons.
                try {
                    progressBitmap = Bitmap.createBitmap(app.action2.ShimmerViews.width, 1, Bitmap.Config.ARGB_8888);
                    progressCanvas = new Canvas(progressBitmap);
                    progressImage = (ImageView) findViewById(R.id.webprogress);
                    progressImage.setScaleType(ImageView.ScaleType.FIT_XY);
                } catch (Throwable e) {
                    progressImage = null;
                }

                // The context layout is themed and its buttons are wired to onClick; the anew
                // button is hidden. Any failure here closes the activity.
                contextMenuLayout = (RelativeLayout) findViewById(R.id.web_contex);
                if (contextMenuLayout != null) {
                    try {
                        contextMenuLayout.setBackgroundResource(SettingsPref.resolveThemeMode(instance) == 0 ? R.color.light_contex_background : R.color.black_contex_background);
                        contextMenuLayout.findViewById(R.id.contex_remove).setOnClickListener(this);
                        contextMenuLayout.findViewById(R.id.contex_edit).setOnClickListener(this);
                        contextMenuLayout.findViewById(R.id.contex_down).setOnClickListener(this);
                        contextMenuLayout.findViewById(R.id.contex_up).setOnClickListener(this);
                        contextMenuLayout.findViewById(R.id.contex_anew).setVisibility(View.GONE);
                        contextAnimation = AnimationUtils.loadAnimation(instance, R.anim.contex);
                        contextMenuLayout.setAnimation(contextAnimation);
                    } catch (Throwable e) {
                        finish();
                        return;
                    }
                }

                ActionBar actionBar = getSupportActionBar();
                actionBar.setDisplayShowTitleEnabled(false);
                actionBar.setSubtitle(null);
                actionBar.setDisplayUseLogoEnabled(false);
                actionBar.setHomeButtonEnabled(true);
                Drawable drawable = getResources().getDrawable(R.drawable.menu_home);
                int tintColorId = SettingsPref.resolveThemeMode(instance) == 0 ? R.color.colorTint_Light_gery : R.color.colorTint_Dark;
                drawable.setColorFilter(getResources().getColor(tintColorId), PorterDuff.Mode.SRC_ATOP);
                getSupportActionBar().setHomeAsUpIndicator(drawable);
                getSupportActionBar().setElevation(0.0F);

                // The search bar is a custom action-bar view. Its widgets are stored in the static
                // fields that the helpers use.
                searchBarView = LayoutInflater.from(this).inflate(R.layout.search_layout_in_action_bar, null);
                searchEdit = (EditText) searchBarView.findViewById(R.id.linkEdit);
                tabContainer = (FrameLayout) searchBarView.findViewById(R.id.fmTabWeb);
                refreshClearIcon = (ImageView) searchBarView.findViewById(R.id.ivRefresh_clear);
                bookmarkIcon = (ImageView) searchBarView.findViewById(R.id.ivBook);
                historyIcon = (ImageView) searchBarView.findViewById(R.id.iconHist);
                stopIcon = (ImageView) searchBarView.findViewById(R.id.ivStop);
                bookmarkDesc = (TextView) searchBarView.findViewById(R.id.descBook);
                historyDesc = (TextView) searchBarView.findViewById(R.id.descHist);
                bookmarkRow = (RelativeLayout) searchBarView.findViewById(R.id.rlBook);
                historyRow = (RelativeLayout) searchBarView.findViewById(R.id.rlHist);
                historyRow.setOnClickListener(this);
                bookmarkRow.setOnClickListener(this);
                actionBar.setCustomView(searchBarView);
                stopIcon.setOnClickListener(this);
                refreshClearIcon.setOnClickListener(this);
                searchEdit.setSelectAllOnFocus(true);
                searchEdit.setOnKeyListener(new EnterKeyListener(1));
                searchEdit.setOnFocusChangeListener(new FocusChangeListener(0));

                pagerAdapter = new WebPagerAdapter(getSupportFragmentManager());
                viewPager = (ViewPager) findViewById(R.id.webpager);
                viewPager.setAdapter(pagerAdapter);
                // These replace the listeners set a few lines earlier, so taps on the two rows go
                // to NavigationClickListener, not onClick.
                historyRow.setOnClickListener(new NavigationClickListener(3));
                bookmarkRow.setOnClickListener(new NavigationClickListener(2));
                viewPager.addOnPageChangeListener(new WebPageChangeListener(this));

                // With no URL from the saved state or the intent, the bundled home page opens, and
                // loadUrl grants it file and content access.
                if (currentUrl == null || currentUrl.trim().isEmpty()) {
                    currentUrl = "file:///android_res/raw/home";
                }

                // loadUrl also builds the WebView, since none exists at this point.
                loadUrl(currentUrl);

                // The notifier is posted two seconds after launch, and only while the
                // adblock_tooltip_shown preference is unset.
                if (!prefs.getBoolean("adblock_tooltip_shown", false)) {
                    new Handler().postDelayed(new AdCompletedNotifier(this, 28), 2000);
                }
            } catch (Throwable e) {
                finish();
            }
        } catch (Throwable e) {
            finish();
            return;
        }
    }

    /**
     * The list screen gets the webmain menu. A page gets the browser menu, with the JavaScript and
     * ad-block check marks set from their stored state and the stop or refresh icon chosen from
     * loadProgress. Every icon is tinted for the light or dark theme.
     */
    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        if (currentUrl.length() == 0) {
            getMenuInflater().inflate(R.menu.webmain, menu);
            tintMenuIcon(instance, menu.findItem(R.id.menu_list), SettingsPref.resolveThemeMode(instance) == 0 ? R.color.colorTint_Light_gery : R.color.colorTint_Dark);
            tintMenuIcon(instance, menu.findItem(R.id.menu_clear), SettingsPref.resolveThemeMode(instance) == 0 ? R.color.colorTint_Light_gery : R.color.colorTint_Dark);
            tintMenuIcon(instance, menu.findItem(R.id.menu_exit), SettingsPref.resolveThemeMode(instance) == 0 ? R.color.colorTint_Light_gery : R.color.colorTint_Dark);
            return true;
        } else {
            getMenuInflater().inflate(R.menu.browser, menu);

            boolean jsEnabled = prefs.getBoolean("javascript_enabled", true);
            MenuItem jsItem = menu.findItem(R.id.menu_enable_js);
            jsItem.setChecked(jsEnabled);
            MenuItem adblockItem = menu.findItem(R.id.menu_adblock);
            if (adblockItem != null) {
                adblockItem.setChecked(AdBlocker.isBlockingEnabled(this));
            }

            // Building the page menu also hides the tab strip.
            tabContainer.setVisibility(View.GONE);
            tintMenuIcon(instance, menu.findItem(R.id.menu_share), SettingsPref.resolveThemeMode(instance) == 0 ? R.color.colorTint_Light_gery : R.color.colorTint_Dark);
            tintMenuIcon(instance, menu.findItem(R.id.menu_back), SettingsPref.resolveThemeMode(instance) == 0 ? R.color.colorTint_Light_gery : R.color.colorTint_Dark);
            tintMenuIcon(instance, menu.findItem(R.id.menu_forward), SettingsPref.resolveThemeMode(instance) == 0 ? R.color.colorTint_Light_gery : R.color.colorTint_Dark);
            tintMenuIcon(instance, menu.findItem(R.id.menu_add_book), SettingsPref.resolveThemeMode(instance) == 0 ? R.color.colorTint_Light_gery : R.color.colorTint_Dark);
            tintMenuIcon(instance, menu.findItem(R.id.menu_exit), SettingsPref.resolveThemeMode(instance) == 0 ? R.color.colorTint_Light_gery : R.color.colorTint_Dark);
            tintMenuIcon(instance, menu.findItem(R.id.menu_book), SettingsPref.resolveThemeMode(instance) == 0 ? R.color.colorTint_Light_gery : R.color.colorTint_Dark);
            tintMenuIcon(instance, menu.findItem(R.id.menu_his), SettingsPref.resolveThemeMode(instance) == 0 ? R.color.colorTint_Light_gery : R.color.colorTint_Dark);
            if (loadProgress == 100) {
                stopIcon.setVisibility(View.GONE);
                refreshClearIcon.setVisibility(View.VISIBLE);
                return true;
            } else {
                stopIcon.setVisibility(View.VISIBLE);
                refreshClearIcon.setVisibility(View.GONE);
                return true;
            }
        }
    }

    /**
     * Stops any pending load before the WebView is torn down, then starts a SaveStateThread with
     * argument 6.
     */
    @Override
    public final void onDestroy() {
        stopOrClear();

        if (webView != null) {
            webContainer.removeView(webView);
            webView.setVisibility(View.GONE);
            webView.destroy();
            webView = null;
        }

        SaveStateThread saveStateThread = new SaveStateThread(6);
        saveStateThread.start();
        super.onDestroy();
    }

    /**
     * A new intent carrying a URL loads it in the running activity. Without a WebView, currentUrl
     * is set first, so loadUrl records that same URL as backUrl.
     */
    @Override
    public final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        String targetUrl = extractUrl(intent);
        if (targetUrl != null) {
            if (webView != null) {
                loadUrl(targetUrl);
            } else {
                currentUrl = targetUrl;
                loadUrl(targetUrl);
            }
        }
    }

    /**
     * Most branches fall through to the superclass result. The JavaScript, ad-block and bookmarks
     * items return true directly.
     */
    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == R.id.menu_back) {
            if (webMode != 1) {
                finish();
            } else {
                goBackPage();
            }
        } else if (itemId == R.id.menu_enable_js) {
            // The item's check mark drives the toggle: it is flipped, then the WebView setting and
            // the stored preference follow it, and the page reloads from the search box text. With
            // no WebView, only the check mark changes.
            boolean isEnabled = item.isChecked();
            item.setChecked(!isEnabled);

            if (!isEnabled && webView != null) {
                webView.getSettings().setJavaScriptEnabled(true);
                loadUrl(searchEdit.getText().toString().trim());
                SharedPreferences.Editor editor2 = prefs.edit();
                editor2.putBoolean("javascript_enabled", true);
                editor2.apply();
            } else if (isEnabled && webView != null) {
                webView.getSettings().setJavaScriptEnabled(false);
                loadUrl(searchEdit.getText().toString().trim());
                SharedPreferences.Editor editor3 = prefs.edit();
                editor3.putBoolean("javascript_enabled", false);
                editor3.apply();
            }
            return true;
        } else if (itemId == R.id.menu_adblock) {
            // The ad-block state is stored through AdBlocker, and the page is reloaded under the
            // new setting.
            boolean isEnabled = !item.isChecked();
            item.setChecked(isEnabled);
            AdBlocker.setBlockingEnabled(this, isEnabled);

            if (webView != null) {
                webView.reload();
            }
            return true;
        } else if (itemId == android.R.id.home) {
            // From the list screen, home opens MainActivity and finishes this activity; from a
            // page, it returns to the list.
            if (currentUrl.length() == 0) {
                AppUtils.startIntentThread(new Intent(AppUtils.appContext, MainActivity.class));
                finish();
            } else {
                currentUrl = "";
                updateViews();
            }
        } else if (itemId == R.id.menu_forward) {
            WebHistoryItem item2 = null;

            if (webView != null) {
                // The next history entry is read before moving, so currentUrl and the hint match
                // the page that is about to show.
                item2 = webView.copyBackForwardList().getItemAtIndex(webView.copyBackForwardList().getCurrentIndex() + 1);
            }

            if (item2 != null) {
                currentUrl = item2.getUrl();
                searchEdit.setText("");
                searchEdit.setHint(getItemTitle(item2));
                webView.goForward();
                webView.requestFocus();
            }
        } else if (itemId == R.id.menu_book) {
            // The bookmarks and history items first return to the list, or open MainActivity when
            // the list is already shown, then select page 0 or 1.
            if (currentUrl.length() == 0) {
                AppUtils.startIntentThread(new Intent(AppUtils.appContext, MainActivity.class));
            } else {
                currentUrl = "";
                updateViews();
            }

            viewPager.setCurrentItem(0);
            return true;
        } else if (itemId == R.id.menu_his) {
            if (currentUrl.length() == 0) {
                AppUtils.startIntentThread(new Intent(AppUtils.appContext, MainActivity.class));
            } else {
                currentUrl = "";
                updateViews();
            }

            viewPager.setCurrentItem(1);
        } else if (itemId == R.id.menu_add_book) {
            addBookmarkOrHistory(0);
            AppUtils.showToast(this, AppUtils.getStringSafe(R.string.added));
        } else if (itemId == R.id.menu_share) {
            if (webView != null) {
                // Shares the URL read from the WebView at this moment rather than the currentUrl
                // field.
                String currentUrl = webView.getUrl();
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, currentUrl);
                startActivity(Intent.createChooser(shareIntent, getString(R.string.share_page)));
            } else {
                AppUtils.showToast(this, AppUtils.getStringSafe(R.string.blank));
            }
        } else if (itemId == R.id.menu_exit) {
            (new Handler()).postDelayed(new DelayedTask(this, 19), 50);
        } else if (itemId == R.id.menu_clear) {
            // On page 0 (bookmarks), clearing asks for confirmation, and only when there is
            // something to clear. On any other page, the records of that kind are removed at once.
            if (currentTab == 0) {
                if (instance != null && !instance.isFinishing()) {
                    SettingsPref.resolveThemeMode(instance);
                    SettingsPref.resolveThemeMode(instance);
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(instance);
                    alertDialogBuilder.setCancelable(true);
                    if (TaskRegistry.filterByKind(currentTab).size() != 0) {
                        alertDialogBuilder.setMessage(R.string.clear_list_question);
                        alertDialogBuilder.setPositiveButton(R.string.okay, new DialogButtonListener(17));
                        alertDialogBuilder.setNegativeButton(R.string.canc, new DialogButtonListener(18));

                        AlertDialog dialog;
                        try {
                            // The shown dialog is kept in AuthPrompt.dialog. If showing it fails,
                            // the field is reset and the method returns early.
                            dialog = AuthPrompt.dialog = alertDialogBuilder.show();
                        } catch (Throwable e) {
                            AuthPrompt.dialog = null;
                            return super.onOptionsItemSelected(item);
                        }

                        // Centres the message text when the dialog has a message view.
                        TextView messageText = (TextView) dialog.findViewById(android.R.id.message);
                        if (messageText != null) {
                            messageText.setGravity(Gravity.CENTER);
                        }
                    }
                }
            } else {
                TaskRegistry.removeItems(TaskRegistry.filterByKind(currentTab));
            }
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Pending prompts are cleared and the background task is cancelled. foreground stays false
     * until the next onResume.
     */
    @Override
    public final void onPause() {
        AuthPrompt.clearPending();
        loadTask.cancel(true);
        foreground = false;
        super.onPause();
    }

    /**
     * When startDownloadService returns false, settings are refreshed through
     * SettingsPref.refreshAll. The selection is then cleared, the pager returns to currentTab, and
     * a new WebUpdateTask runs on the thread pool. If the task cannot start, or the pager is
     * missing, the activity closes.
     */
    @Override
    public final void onResume() {
        super.onResume();
        if (!AppUtils.startDownloadService(getApplicationContext())) {
            SettingsPref.refreshAll();
        }

        ready = true;
        foreground = true;
        pagerAdapterRef = null;
        clearSelection();
        if (viewPager != null) {
            viewPager.setCurrentItem(currentTab);

            try {
                loadTask = new WebUpdateTask();
                loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[2]);
                return;
            } catch (Throwable e) {
                loadTask = null;
                finish();
            }
        } else {
            finish();
        }
    }

    /**
     * These keys match the ones read back in onCreate.
     */
    @Override
    public final void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("Cookies", cookies);
        outState.putString("mUrl", currentUrl);
        outState.putString("bUrl", backUrl);
        outState.putInt("ModeW", webMode);
        outState.putInt("ModeE", editMode);
    }

    /**
     * One list page. The fragment's position argument picks both its slot in pageFragments and the
     * record kind its adapter shows: 0 for bookmarks, 1 for history.
     */
    public static class ListPageFragment extends Fragment {
        public ListView listView;
        public int position;
        public BookListAdapter adapter;

        @Override
        public final void onCreate(Bundle bundle) {
            super.onCreate(bundle);
            // The position comes from an int argument, with -1 when the argument is missing.
            position = getArguments().getInt("  \u0660  ", -1);
        }

        @Override
        public final View onCreateView(LayoutInflater inflater, ViewGroup group, Bundle bundle) {
            View pageView = inflater.inflate(R.layout.item_list, null);
            listView = (ListView) pageView.findViewById(R.id.list);
            listView.setDivider(null);
            listView.setDividerHeight(0);
            // Each view creation builds a new adapter with an empty items list and scrollCounter
            // 0. itemType ties the adapter to this page's record kind.
            BookListAdapter listAdapter = new BookListAdapter();
            listAdapter.items = new ArrayList<>();
            listAdapter.scrollCounter = 0;
            listAdapter.itemType = position;
            adapter = listAdapter;
            listView.setAdapter(listAdapter);
            adapter.notifyDataSetChanged();
            listView.setOnItemClickListener(new BookItemClickListener());
            listView.setOnItemLongClickListener(new BookItemLongClickListener());
            listView.setOnScrollListener(new WebScrollListener());
            // Registers this page in the static array, where other code can reach it.
            pageFragments[position] = this;
            return pageView;
        }

        /**
         * The list colour and dividers are reapplied on every resume, so a changed colour setting
         * shows on return.
         */
        @Override
        public final void onResume() {
            super.onResume();
            listView.setBackgroundColor(SettingsPref.mainListColor);
            listView.setDivider(null);
            listView.setDividerHeight(0);
            if (adapter != null) adapter.notifyDataSetChanged();
        }
    }
}

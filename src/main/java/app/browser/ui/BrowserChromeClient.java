package app.browser.ui;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.FrameLayout;

import app.action2.TaskRunnable;

import com.obdefen.manager.R;
import com.obdefen.manager.browser.BrowserActivity;

/**
 * Chrome client of one BrowserActivity tab: page progress, title and icon of the tab, fullscreen
 * video through the activity's customView, and new windows, which are handed to the activity's
 * popup policy through a throw-away WebView.
 */
public final class BrowserChromeClient extends WebChromeClient {
    public final BrowserActivity activity;
    public final Context context;
    /**
     * Id of the tab this client belongs to.
     */
    public final String callback;

    public BrowserChromeClient(BrowserActivity activity, Context context, String callback) {
        this.activity = activity;
        this.context = context;
        this.callback = callback;
    }

    private boolean isCurrentTab() {
        Tab current = (Tab) this.activity.tabManager.c;
        return current != null && this.callback.equals(current.tabId);
    }

    @Override
    public final void onProgressChanged(WebView view, int newProgress) {
        super.onProgressChanged(view, newProgress);
        if (isCurrentTab() && this.activity.progressBar2 != null) {
            this.activity.progressBar2.setProgress(newProgress);
            this.activity.progressBar2.setVisibility(newProgress < 100 ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public final void onReceivedTitle(WebView view, String title) {
        super.onReceivedTitle(view, title);
        Tab tab = this.activity.tabManager.j(this.callback);
        if (tab == null || title == null || title.isEmpty()) return;
        tab.title = title;
        if (isCurrentTab()) {
            this.activity.setUrlText(title);
        }
    }

    @Override
    public final void onReceivedIcon(WebView view, Bitmap icon) {
        super.onReceivedIcon(view, icon);
        Tab tab = this.activity.tabManager.j(this.callback);
        if (tab != null) {
            tab.favicon = icon;
        }
    }

    /**
     * Fullscreen video. Refused while another view is shown or when fullscreen support is off.
     * exitFullscreen undoes every step.
     */
    @Override
    public final void onShowCustomView(View view, CustomViewCallback customViewCallback) {
        BrowserActivity act = this.activity;
        if (act.customView != null || !act.fullscreenSupportEnabled) {
            customViewCallback.onCustomViewHidden();
            return;
        }
        Window window = act.getWindow();
        View decorView = window.getDecorView();
        act.systemUiVisibility = decorView.getSystemUiVisibility();
        act.customView = view;
        act.customViewCallback = customViewCallback;
        ((FrameLayout) decorView).addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        View toolbar = act.findViewById(R.id.toolbar);
        if (toolbar != null) toolbar.setVisibility(View.GONE);
        if (act.swipeRefresh != null) act.swipeRefresh.setVisibility(View.GONE);
        if (act.homeView != null) act.homeView.setVisibility(View.GONE);
        decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        act.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
    }

    @Override
    public final void onHideCustomView() {
        this.activity.exitFullscreen();
    }

    /**
     * The new window gets a WebView that never shows: its first URL goes to the activity's popup
     * handling, then it is destroyed. Without a URL within 10 s it is destroyed anyway.
     */
    @Override
    public final boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
        WebView popup = new WebView(this.context);
        boolean[] done = new boolean[1];
        TaskRunnable teardown = new TaskRunnable(9, done, popup);
        popup.setWebViewClient(new BrowserWebViewClient(this, done, isUserGesture, teardown));
        ((WebView.WebViewTransport) resultMsg.obj).setWebView(popup);
        resultMsg.sendToTarget();
        new Handler(Looper.getMainLooper()).postDelayed(teardown, 10000L);
        return true;
    }
}

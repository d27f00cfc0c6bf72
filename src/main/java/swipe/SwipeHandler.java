package swipe;

import android.view.View;
import android.webkit.WebView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.obdefen.manager.activity.WebActivity;

/**
 * WebActivity's pull to refresh: kind 8 reloads the page; kind 9 lets the pull start only when
 * the page is scrolled to its top.
 */
public final class SwipeHandler implements SwipeRefreshLayout.OnRefreshListener, SwipeRefreshLayout.OnChildScrollUpCallback {
    public final int kind;

    public SwipeHandler(int kind) {
        this.kind = kind;
    }

    @Override
    public void onRefresh() {
        WebView webView = WebActivity.webView;
        if (webView != null) {
            webView.reload();
        } else {
            WebActivity.swipeRefresh.setRefreshing(false);
        }
    }

    @Override
    public boolean canChildScrollUp(SwipeRefreshLayout parent, View child) {
        WebView webView = WebActivity.webView;
        return webView != null && webView.getScrollY() > 0;
    }
}

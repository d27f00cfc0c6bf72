package app.action2;

import android.graphics.Rect;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewTreeObserver;

import com.obdefen.manager.activity.WebActivity;

public final class KeyboardVisibilityListener implements ViewTreeObserver.OnPreDrawListener {
    /**
     * A value of -1 skips the keyboard check for one frame. The field starts at 0, so the first
     * frame is checked.
     */
    public int lastHeightDiff;

    @Override
    public final boolean onPreDraw() {
        Rect rect = new Rect();
        WebActivity.searchEdit.getWindowVisibleDisplayFrame(rect);
        int rootViewHeight = WebActivity.searchEdit.getRootView().getHeight();
        if (lastHeightDiff != -1) {
            // Keyboard counts as open when it covers more than a quarter of the root view
            if (rootViewHeight - rect.bottom > rootViewHeight / 4) {
                WebActivity.tabContainer.setVisibility(View.GONE);
            } else if (TextUtils.isEmpty(WebActivity.searchEdit.getText())) {
                // With the keyboard gone and no query, the tabs come back.
                WebActivity.tabContainer.setVisibility(View.VISIBLE);
            }
        }
        lastHeightDiff = rootViewHeight - rect.bottom;
        // Returning true lets the frame draw.
        return true;
    }
}

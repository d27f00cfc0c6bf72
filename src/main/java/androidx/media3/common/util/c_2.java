/*
 * Scrolls the text of a PageSourceActivity so the line holding the character at position sits
 * about 100 pixels below the top edge of the visible area. With wrapping on, only the wrapped
 * container scrolls vertically. Otherwise the vertical scroller moves to the line, and the
 * horizontal container also moves so the character sits 100 pixels in from the left.
 */
package androidx.media3.common.util;

import android.text.Layout;
import android.widget.HorizontalScrollView;
import android.widget.ScrollView;
import android.view.View;
import android.widget.TextView;

import com.obdefen.manager.browser.PageSourceActivity;

/**
 * App Runnable posted by PageSourceActivity (kind 3): scrolls the shown source so the match at
 * the given character offset is in view, a little below the top edge.
 */
public final class c_2 implements Runnable {
    public final int kind;
    public final PageSourceActivity activity;
    public final View text;
    public final int position;

    public c_2(PageSourceActivity activity, View text, int position, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.text = text;
        this.position = position;
    }

    @Override
    public final void run() {
        Layout layout = ((TextView) this.text).getLayout();
        // The layout is null until the TextView has been measured and laid out, so a run that
        // comes too early scrolls nothing.
        if (layout == null) return;
        // The offset is clamped to the text length, so a position past the end selects the last
        // line instead.
        int offset = Math.min(this.position, ((TextView) this.text).length());
        // Example: a line top of 340 gives y = 240, and a line top of 60 gives y = 0 rather than a
        // negative scroll.
        int y = Math.max(0, layout.getLineTop(layout.getLineForOffset(offset)) - 100);
        if (this.activity.wrapEnabled) {
            ((ScrollView) this.activity.wrapContainer).smoothScrollTo(0, y);
        } else {
            this.activity.verticalScroll.smoothScrollTo(0, y);
            int x = Math.max(0, (int) layout.getPrimaryHorizontal(offset) - 100);
            ((HorizontalScrollView) this.activity.nowrapContainer).smoothScrollTo(x, 0);
        }
    }
}

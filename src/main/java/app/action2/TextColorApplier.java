/*
 * A Runnable that recolors the row views currently attached to a ListView and, when a typeface is
 * given, sets their font. Mode 0 targets any TextView child, and other modes only CheckedTextView
 * children. Only children present when run() executes are touched, so rows created later by
 * scrolling keep their old styling.
 */
package app.action2;

import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

public final class TextColorApplier implements Runnable {
    public final int mode;
    public final ListView v;
    public final int          color;
    public final Typeface     ls;
    public TextColorApplier(ListView v, int color, Typeface ls, int mode) {
        this.mode = mode; this.v = v;
        this.color = color; this.ls = ls;
    }
    @Override public void run() {
        switch (mode) {
            case 0: {
        ViewGroup    v     = this.v;
        int          color = this.color;
        Typeface     ls    = this.ls;
        // Children that are not TextViews, such as layouts wrapping one, are skipped rather than
        // searched.
        for (int i = 0; i < v.getChildCount(); i++) {
            View child = v.getChildAt(i);
            if (child instanceof TextView) {
                TextView tv = (TextView) child;
                tv.setTextColor(color);
                if (ls != null) tv.setTypeface(ls);
            }
        }
                break;
            }
            default: {
        ViewGroup    v     = this.v;
        int          color = this.color;
        Typeface     ls    = this.ls;
        for (int i = 0; i < v.getChildCount(); i++) {
            View child = v.getChildAt(i);
            if (child instanceof android.widget.CheckedTextView) {
                android.widget.CheckedTextView cb = (android.widget.CheckedTextView) child;
                cb.setTextColor(color);
                if (ls != null) cb.setTypeface(ls);
            }
        }
                break;
            }
        }
    }
}

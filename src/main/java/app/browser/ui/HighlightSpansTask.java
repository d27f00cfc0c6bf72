/*
 * Builds a highlighted copy of the page source text by putting background and text colour spans on
 * every match offset. The finished result is posted to the main looper through TaskRunnable mode
 * 11. The match at currentIndex gets colours that differ from the rest.
 */
package app.browser.ui;

import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;

import com.obdefen.manager.browser.PageSourceActivity;

import java.util.ArrayList;

import app.action2.TaskRunnable;

public final class HighlightSpansTask implements Runnable {
    public final PageSourceActivity activity;
    public final String text;
    public final ArrayList matchOffsets;
    public final int matchLength;
    /**
     * Position in matchOffsets of the current match; a value outside the list leaves every match
     * with the ordinary colours.
     */
    public final int currentIndex;

    public HighlightSpansTask(PageSourceActivity pageSourceActivity, String str, ArrayList arrayList, int i, int i2) {
        this.activity = pageSourceActivity;
        this.text = str;
        this.matchOffsets = arrayList;
        this.matchLength = i;
        this.currentIndex = i2;
    }

    @Override // java.lang.Runnable
    public final void run() {
        SpannableString spannableString = new SpannableString(this.text);
        for (int i = 0; i < this.matchOffsets.size(); i++) {
            int intValue = ((Integer) this.matchOffsets.get(i)).intValue();
            // Clamps the span end to the text length, because setSpan throws when a span runs past
            // the text. For example, offset 8 with matchLength 5 in a 10-character text ends at 10
            // rather than 13.
            int min = Math.min(this.matchLength + intValue, this.text.length());
            if (i == this.currentIndex) {
                // The current match gets white text; the others get black.
                spannableString.setSpan(new BackgroundColorSpan(-43230), intValue, min, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                spannableString.setSpan(new ForegroundColorSpan(Color.WHITE), intValue, min, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            } else {
                spannableString.setSpan(new BackgroundColorSpan(-5317), intValue, min, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                spannableString.setSpan(new ForegroundColorSpan(Color.BLACK), intValue, min, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        // Only the finished spannable is handed to the main thread, so the view update happens
        // there whichever thread ran this task.
        new Handler(Looper.getMainLooper()).post(new TaskRunnable(11, this.activity, spannableString));
    }
}

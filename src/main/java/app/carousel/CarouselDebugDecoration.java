/*
 * Draws one line for each entry in its keyline list onto the canvas of a RecyclerView whose layout
 * manager is a CarouselLayoutManager. The paint is set up once in the constructor and reconfigured
 * on each draw call, which takes the stroke width from a dimension resource and the color from a
 * blend of two colors.
 */
package app.carousel;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.o0_2;

import com.google.android.material.carousel.CarouselLayoutManager;
import com.obdefen.manager.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** A {@link o0_2} for drawing keylines of a {@link CarouselLayoutManager}. */
public final class CarouselDebugDecoration extends o0_2 {
    public final Paint paint = new Paint();
    public final List keylines = Collections.unmodifiableList(new ArrayList());

    public CarouselDebugDecoration() {
        // Starting width and color only; b replaces both before it draws anything.
        final float strokeWidth = 5f;
        paint.setStrokeWidth(strokeWidth);
        final int keylineColor = Color.MAGENTA;
        paint.setColor(keylineColor);
    }

    @Override
    public final void b(Canvas canvas, RecyclerView parent) {
        final Resources resources = parent.getResources();
        // Read on each call so the width follows the current resources.
        final float keylineWidth = resources.getDimension(R.dimen.m3_carousel_debug_keyline_width);
        final Paint keylinePaint = this.paint;
        keylinePaint.setStrokeWidth(keylineWidth);
        // The list is created unmodifiable, so entries cannot be added to it after construction.
        for (Keyline keyline : (List<Keyline>) this.keylines) {
            final int start = Color.MAGENTA;
            final int end = Color.BLUE;
            // With fraction 0, inverseFraction is 1, so each channel equals the start color's and
            // the blend yields plain magenta; a fraction of 1 would yield blue.
            final float fraction = 0f;
            // Blend the two colors channel by channel
            final float inverseFraction = 1f - fraction;
            final float alpha = Color.alpha(start) * inverseFraction + Color.alpha(end) * fraction;
            final float red = Color.red(start) * inverseFraction + Color.red(end) * fraction;
            final float green = Color.green(start) * inverseFraction + Color.green(end) * fraction;
            final float blue = Color.blue(start) * inverseFraction + Color.blue(end) * fraction;
            // Each channel is truncated, not rounded, when cast back to int.
            final int keylineColor = Color.argb((int) alpha, (int) red, (int) green, (int) blue);
            keylinePaint.setColor(keylineColor);
            // When C0() returns true the line runs vertically along x = 0 from q.g() to q.c();
            // otherwise it runs horizontally along y = 0 from q.d() to q.e().
            if (((CarouselLayoutManager) parent.getLayoutManager()).C0()) {
                final float parentTop = (float) ((CarouselLayoutManager) parent.getLayoutManager()).q.g();
                final float parentBottom = (float) ((CarouselLayoutManager) parent.getLayoutManager()).q.c();
                canvas.drawLine(0, parentTop, 0, parentBottom, keylinePaint);
            } else {
                final float parentLeft = (float) ((CarouselLayoutManager) parent.getLayoutManager()).q.d();
                final float parentRight = (float) ((CarouselLayoutManager) parent.getLayoutManager()).q.e();
                canvas.drawLine(parentLeft, 0, parentRight, 0, keylinePaint);
            }
        }
    }
}

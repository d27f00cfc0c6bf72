/*
 * Holds the paints, path and colour stops for drawing a shadow tinted from one base colour. The
 * constructor applies opaque black, makes clearPaint fully transparent and gives edgePaint and
 * cornerPaint the same fill settings.
 */
package shadow;

import android.graphics.Paint;
import android.graphics.Path;

import androidx.core.graphics.ColorUtils;

public final class ShadowPainter {

    public static final int[] shadowColors = new int[3];
    public static final float[] shadowPositions = {0.0f, 0.5f, 1.0f};
    public static final int[] blurColors = new int[4];
    public static final float[] blurPositions = {0.0f, 0.0f, 0.5f, 1.0f};

    public final Path shadowPath = new Path();
    public final Paint clearPaint = new Paint();
    public final Paint centerPaint = new Paint();
    public final Paint edgePaint;
    public final Paint cornerPaint;

    public int alphaHigh;
    public int alphaMid;
    public int alphaLow;

    public ShadowPainter() {
        applyBaseColor(-16777216);
        this.clearPaint.setColor(0);
        Paint newEdgePaint = new Paint(4);
        this.edgePaint = newEdgePaint;
        newEdgePaint.setStyle(Paint.Style.FILL);
        // Copied after edgePaint's style is set, so corners are filled as well.
        this.cornerPaint = new Paint(newEdgePaint);
    }

    /**
     * Derives three shades of the colour with alpha 68, 20 and 0 out of 255, keeping its RGB, and
     * centerPaint takes the strongest one. Example: black gives 0x44000000, 0x14000000 and
     * 0x00000000.
     */
    public final void applyBaseColor(int color) {
        this.alphaHigh = ColorUtils.setAlphaComponent(color, 68);
        this.alphaMid = ColorUtils.setAlphaComponent(color, 20);
        this.alphaLow = ColorUtils.setAlphaComponent(color, 0);
        this.centerPaint.setColor(this.alphaHigh);
    }
}

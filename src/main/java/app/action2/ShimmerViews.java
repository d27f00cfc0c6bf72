/*
 * Holds references to a set of item views along with paints, bounds and a bitmap and canvas pair.
 * It caches one horizontal linear gradient that is shared by the gradient paint and the stroke
 * paint. updateGradient rebuilds that shader only when the shared static width is positive and the
 * colour pair has changed since the last build.
 */
package app.action2;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

public final class ShimmerViews {
    public final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint gradientPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final RectF bounds = new RectF();
    public final float cornerRadius = 3 * 3f;
    public boolean gradientReady = false;
    public int gradientStart = 0;
    public int gradientEnd = 0;
    public Bitmap bitmap;
    public Canvas canvas;
    public ImageView backImage;
    public ImageView frontImage;
    public TextView titleView;
    public TextView subtitleView;
    public ImageView badgeImage;
    public ImageView coverImage;
    public TextView sizeView;
    public TextView durationView;
    public ImageView playIcon;
    public View bottomBar;
    public View topBar;
    public RelativeLayout leftPanel;
    public RelativeLayout rightPanel;
    public static View anchorView;
    /**
     * Static, so every instance builds its gradient over the same width. Until it is set above
     * zero, updateGradient returns without doing anything.
     */
    public static int width;
    public static float progress;

    public final void updateGradient(int color1, int color2) {
        if (width <= 0) {
            return;
        }
        // Skips the rebuild when the same pair was already applied. gradientReady stops the
        // initial 0 and 0 fields from matching a first call made with two zero colours.
        if (gradientReady && gradientStart == color1 && gradientEnd == color2) {
            return;
        }
        // Runs left to right from x=0 to x=width. CLAMP repeats the end colours beyond that span,
        // and both paints get the same shader instance.
        LinearGradient shader = new LinearGradient(0f, 0f, width, 0f, color1, color2, Shader.TileMode.CLAMP);
        gradientPaint.setShader(shader);
        strokePaint.setShader(shader);
        gradientReady = true;
        gradientStart = color1;
        gradientEnd = color2;
    }
}

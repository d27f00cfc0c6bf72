/*
 * Overlay for a double-tap gesture. It draws a translucent dark layer clipped to a large circle
 * that bulges in from the left or right edge, an optional white ripple circle at the touch point,
 * and a centred icon with a bold label beneath it. Drawing state (side, touchX, touchY,
 * rippleRadius, rippleProgress) lives in public fields that dispatchDraw reads. Detaching clears
 * the handler's queued work and cancels the animations.
 */
package com.obdefen.manager.player;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class DoubleTapRippleView extends FrameLayout {

    public static final int DEFAULT_SIDE = 0;

    private static final double SWEEP_FRACTION = 0.52;
    private static final int RIPPLE_ALPHA = 30;
    private static final int BACKGROUND_COLOR = 0x12000000;

    static final int ICON_SIZE_DP = 48;
    static final int LABEL_GAP_DP = 36;

    public final Paint ripplePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Path clipPath = new Path();

    // 1 = left edge, anything else = right edge
    public int side = 2;
    public float rippleRadius = 0f;
    public float touchX, touchY, rippleProgress;
    public ValueAnimator rippleAnimator;

    public final ImageView icon;
    public final TextView label;

    public int pendingTaps = 0;
    public final Handler handler = new Handler(Looper.getMainLooper());

    public DoubleTapRippleView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);

        ripplePaint.setColor(0xFFFFFFFF);
        ripplePaint.setStyle(Paint.Style.FILL);

        backgroundPaint.setColor(BACKGROUND_COLOR);
        backgroundPaint.setStyle(Paint.Style.FILL);

        icon = new ImageView(getContext());
        // Converts dp to pixels with +0.5 rounding: 48 dp at density 3 gives 144 px.
        int iconSizePx = (int) (ICON_SIZE_DP * getResources().getDisplayMetrics().density + 0.5f);
        LayoutParams iconParams = new LayoutParams(iconSizePx, iconSizePx);
        iconParams.gravity = Gravity.CENTER;
        icon.setLayoutParams(iconParams);
        icon.setColorFilter(0xFFFFFFFF);
        addView(icon);

        label = new TextView(getContext());
        LayoutParams labelParams = new LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        labelParams.gravity = Gravity.CENTER;
        // With centre gravity, the top margin shifts the label 36 dp below the centre, under the
        // icon.
        labelParams.topMargin = (int) (LABEL_GAP_DP * getResources().getDisplayMetrics().density + 0.5f);
        label.setLayoutParams(labelParams);
        label.setTextColor(0xFFFFFFFF);
        label.setTextSize(14);
        label.setTypeface(null, android.graphics.Typeface.BOLD);
        addView(label);
    }

    /**
     * Falls back from the view's own width to the parent's, then to the screen width, so a usable
     * width exists even before layout.
     */
    public final int resolveWidth() {
        int w = getWidth();
        if (w > 0) return w;
        if (getParent() instanceof View && ((View) getParent()).getWidth() > 0)
            return ((View) getParent()).getWidth();
        return getResources().getDisplayMetrics().widthPixels;
    }

    @Override
    public final void dispatchDraw(@NonNull Canvas canvas) {
        int w = getWidth(), h = getHeight();
        if (w > 0 && h > 0) {
            canvas.save();
            clipPath.reset();
            // The clip circle is centred at the chosen edge's vertical midpoint with radius
            // hypot(0.52w, 0.52h). For example, w 1000 and h 600 give about 606, so the shape
            // reaches just past the middle.
            float radius = (float) Math.hypot(w * SWEEP_FRACTION, h * SWEEP_FRACTION);
            if (side == 1)
                clipPath.addCircle(0f, h / 2f, radius, Path.Direction.CW);
            else
                clipPath.addCircle(w, h / 2f, radius, Path.Direction.CW);
            // Children are drawn after the clip, so the icon and label are cut by the same circle.
            // save and restore keep the clip from affecting other drawing.
            canvas.clipPath(clipPath);
            canvas.drawRect(0, 0, w, h, backgroundPaint);
            if (rippleRadius > 0f && rippleProgress > 0f) {
                // Ripple alpha scales with progress up to 30 of 255; for example, progress 0.5
                // gives 15.
                ripplePaint.setAlpha((int) (RIPPLE_ALPHA * rippleProgress));
                canvas.drawCircle(touchX, touchY, rippleRadius, ripplePaint);
            }
            super.dispatchDraw(canvas);
            canvas.restore();
        } else {
            // Until layout gives a size, only the children are drawn, unclipped.
            super.dispatchDraw(canvas);
        }
    }

    @Override
    public final void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // A null token removes every pending callback and message.
        handler.removeCallbacksAndMessages(null);
        animate().cancel();
        animate().setListener(null);
        if (rippleAnimator != null) {
            rippleAnimator.cancel();
            rippleAnimator = null;
        }
    }
}

/*
 * Vertical slider running from 0 at the bottom to maxValue at the top. updateFromTouchY maps a
 * touch's Y to a value and passes it to updateValue, which clamps it, ticks haptically at either
 * end and calls the ControlListener. setValue takes the same path marked as not from the user.
 * Drag start and end go to the DragStateListener. onDraw places the thumb from currentValue and
 * adds a halo while dragging. Accessibility services see the view as a SeekBar.
 */
package com.obdefen.manager.player;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;
import android.widget.SeekBar;

import androidx.annotation.Nullable;

import app.log.AppLog;

import app.action2.VideoPlayerCallbacks;

import app.player.DragStateListener;
import app.player.ControlListener;

public class VerticalSlider extends View {

    public final Paint inactiveTrackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint activeTrackPaint   = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint thumbPaint         = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint thumbHaloPaint     = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * Sizes scale with density; at density 2 the track is 8 px, the thumb radius 16 px and the
     * halo radius 36 px.
     */
    public final float density;
    public final float strokeWidth;
    public final float thumbRadius;
    public final float haloRadius;

    public int maxValue = 100;
    public int currentValue = 0;
    public int activeColor = 0xFF05B9D1;

    public boolean dragging;
    /**
     * Makes the end-of-range tick fire once per arrival at a boundary. It is reset on each
     * touch-down and whenever the value changes to one away from the ends.
     */
    public boolean hapticFired;

    public ControlListener valueListener;
    public DragStateListener dragListener;

    public VerticalSlider(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        density = context.getResources().getDisplayMetrics().density;
        strokeWidth = 4f * density;
        thumbRadius = 8f * density;
        haloRadius = 18f * density;

        inactiveTrackPaint.setStyle(Paint.Style.STROKE);
        inactiveTrackPaint.setStrokeWidth(strokeWidth);
        inactiveTrackPaint.setStrokeCap(Paint.Cap.ROUND);
        inactiveTrackPaint.setColor(0x40FFFFFF);

        activeTrackPaint.setStyle(Paint.Style.STROKE);
        activeTrackPaint.setStrokeWidth(strokeWidth);
        activeTrackPaint.setStrokeCap(Paint.Cap.ROUND);
        activeTrackPaint.setColor(activeColor);

        thumbPaint.setStyle(Paint.Style.FILL);
        thumbPaint.setColor(activeColor);

        thumbHaloPaint.setStyle(Paint.Style.FILL);
        // The halo keeps the active colour's RGB with alpha 0x33, about 20 percent.
        thumbHaloPaint.setColor((activeColor & 0x00FFFFFF) | 0x33000000);

        thumbPaint.setShadowLayer(2f * density, 0f, 1f * density, 0x66000000);
        // Shadow layers need software rendering
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        setFocusable(true);
        setClickable(true);
    }

    public void setMax(int max) {
        // maxValue stays at least 1 because onDraw and updateFromTouchY scale by it. Lowering the
        // max pulls currentValue down without calling the listener.
        this.maxValue = Math.max(1, max);
        if (currentValue > maxValue) currentValue = maxValue;
        invalidate();
    }

    public int getMax() {
        return maxValue;
    }

    public void setValue(int value) {
        // Programmatic changes pass fromUser false, so they notify the listener but never trigger
        // the haptic tick.
        updateValue(value, false);
    }

    public int getValue() {
        return currentValue;
    }

    public void setOnValueChangeListener(@Nullable ControlListener listener) {
        this.valueListener = listener;
    }

    public void setOnDragStateListener(@Nullable DragStateListener listener) {
        this.dragListener = listener;
    }

    public void setActiveColor(int color) {
        // All three paints that carry the active colour are updated together, halo alpha included.
        this.activeColor = color;
        activeTrackPaint.setColor(color);
        thumbPaint.setColor(color);
        thumbHaloPaint.setColor((color & 0x00FFFFFF) | 0x33000000);
        invalidate();
    }

    public final void updateValue(int newValue, boolean fromUser) {
        int clamped = Math.max(0, Math.min(maxValue, newValue));
        // An unchanged value returns early, so listeners see only real changes and holding at an
        // end ticks just once.
        if (clamped == currentValue) return;

        // Haptic tick once when a drag reaches either end
        boolean atBoundary = (clamped == 0 || clamped == maxValue);
        // For example, with max 100, dragging to 100 ticks, moving to 99 re-arms the tick, and
        // returning to 100 ticks again.
        if (fromUser && atBoundary && !hapticFired) {
            try { performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK); }
            catch (Exception ignored) {}
            hapticFired = true;
        } else if (!atBoundary) {
            hapticFired = false;
        }

        currentValue = clamped;

        ControlListener listener = valueListener;
        if (listener != null) {
            // Listener errors are logged, so a failing callback cannot break touch handling; the
            // value is already stored and the view still redraws.
            try { listener.onSliderProgressChanged(clamped, fromUser); }
            catch (Throwable t) {
                AppLog.logError("VerticalSlider", new StringBuilder("OnValueChangeListener threw: "), t);
            }
        }
        invalidate();
    }

    public final void updateFromTouchY(float touchY) {
        float minY = getPaddingTop() + thumbRadius;
        // The usable range is inset by the thumb radius so the thumb stays inside. For example,
        // height 200, no padding and thumbRadius 16 give minY 16, maxY 184 and span 168, so touchY
        // 100 gives fraction 84/168 = 0.5, which is value 50 of 100.
        float maxY = getHeight() - getPaddingBottom() - thumbRadius;
        float span = maxY - minY;
        // A view too short to hold the thumb ignores the touch.
        if (span <= 0) return;

        float clampedY = Math.max(minY, Math.min(maxY, touchY));
        float fraction = (maxY - clampedY) / span;
        int raw = Math.round(fraction * maxValue);
        updateValue(raw, true);
    }

    public final void notifyDragState(boolean active) {
        DragStateListener l = dragListener;
        if (l == null) return;
        // The listener is called through VideoPlayerCallbacks. Any Throwable from the cast or the
        // call is logged, not thrown.
        try { ((VideoPlayerCallbacks) l).onSliderDragStateChanged(active); }
        catch (Throwable t) {
            AppLog.logError("VerticalSlider", new StringBuilder("OnDragStateListener threw: "), t);
        }
    }

    private void setDisallowInterceptSafe(boolean disallow) {
        try {
            ViewParent parent = getParent();
            if (parent != null) parent.requestDisallowInterceptTouchEvent(disallow);
        } catch (Throwable ignored) {}
    }

    @Override
    public final boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) return false;

        int action = event.getActionMasked();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                dragging = true;
                hapticFired = false;
                // Keeps the parent, such as a scrolling container, from taking over the gesture
                // mid-drag; this is released on up or cancel.
                setDisallowInterceptSafe(true);
                notifyDragState(true);
                // A touch-down moves the value straight to the touched position.
                updateFromTouchY(event.getY());
                invalidate();
                return true;

            case MotionEvent.ACTION_MOVE:
                if (dragging) {
                    updateFromTouchY(event.getY());
                    return true;
                }
                break;

            case MotionEvent.ACTION_UP:
                if (dragging) {
                    dragging = false;
                    setDisallowInterceptSafe(false);
                    // performClick runs only when a drag completes; a cancel skips it.
                    try { super.performClick(); } catch (Throwable ignored) {}
                    notifyDragState(false);
                    invalidate();
                    return true;
                }
                break;

            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    dragging = false;
                    setDisallowInterceptSafe(false);
                    notifyDragState(false);
                    invalidate();
                    return true;
                }
                break;

            default:
                break;
        }
        return super.onTouchEvent(event);
    }

    @Override
    public final void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int w = getWidth();
        int h = getHeight();
        int pl = getPaddingLeft();
        int pr = getPaddingRight();
        int pt = getPaddingTop();
        int pb = getPaddingBottom();

        float cx = pl + (w - pl - pr) / 2f;
        float minY = pt + thumbRadius;
        float maxY = h - pb - thumbRadius;
        float span = maxY - minY;
        if (span <= 0) return;

        // For example, value 25 of 100 with span 168 and maxY 184 puts the thumb at 184 − 42 =
        // 142.
        float thumbY = maxY - (span * ((float) currentValue / (float) maxValue));

        // Because values grow upward, the dim inactive track lies above the thumb and the coloured
        // active track below it.
        canvas.drawLine(cx, minY, cx, thumbY, inactiveTrackPaint);
        canvas.drawLine(cx, thumbY, cx, maxY, activeTrackPaint);

        if (dragging) {
            canvas.drawCircle(cx, thumbY, haloRadius, thumbHaloPaint);
        }
        canvas.drawCircle(cx, thumbY, thumbRadius, thumbPaint);
    }

    @Override
    public CharSequence getAccessibilityClassName() {
        return SeekBar.class.getName();
    }
}

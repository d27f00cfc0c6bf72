/*
 * Per-frame listener that cross-fades two navigation labels while moving the pill indicator. The
 * outgoing label's scale, alpha and progress follow one minus the animated value, and the incoming
 * label's follow the value itself. Both labels scale from their left edge. After each frame it
 * lays the items out again, sets the indicator edges from the target item's bounds and the stored
 * start positions, then redraws.
 */
package app.drawer;

import android.animation.ValueAnimator;
import android.view.View;

import com.obdefen.manager.view.PillBottomNavigation;

import androidx.media3.extractor.text.webvtt.a_2;
import app.log.AppLog;

public final class PillTabAnimator implements ValueAnimator.AnimatorUpdateListener {
    public final NavItem fromTab;
    public final NavItem toTab;
    public final PillBottomNavigation pill;
    public final float startX;
    public final float startY;

    public PillTabAnimator(PillBottomNavigation pillBottomNavigation, NavItem navItem, NavItem navItem2, float f, float f2) {
        this.pill    = pillBottomNavigation;
        this.fromTab = navItem;
        this.toTab   = navItem2;
        this.startX  = f;
        this.startY  = f2;
    }

    @Override
    public void onAnimationUpdate(ValueAnimator valueAnimator) {
        PillBottomNavigation pillBottomNavigation = this.pill;
        // getAnimatedValue must hold a Float, so the animator must be float-valued.
        float floatValue = ((Float) valueAnimator.getAnimatedValue()).floatValue();
        View view = this.fromTab.label;
        if (view != null) {
            // At an animated value of 0.25, the outgoing label is at 0.75 scale and alpha and the
            // incoming label at 0.25.
            float f = 1.0f - floatValue;
            this.fromTab.progress = f;
            view.setScaleX(f);
            view.setPivotX(0.0f);
            view.setAlpha(f);
        }
        View view2 = this.toTab.label;
        if (view2 != null) {
            this.toTab.progress = floatValue;
            view2.setScaleX(floatValue);
            view2.setPivotX(0.0f);
            view2.setAlpha(floatValue);
        }
        // Items are laid out before reading bounds, so the indicator follows the label widths set
        // this frame.
        pillBottomNavigation.layoutItems();
        float[] r1 = pillBottomNavigation.getItemBounds(this.toTab);
        pillBottomNavigation.indicatorLeft  = a_2.b(r1[0], this.startX, floatValue, this.startX);
        pillBottomNavigation.indicatorRight = a_2.b(r1[1], this.startY, floatValue, this.startY);
        pillBottomNavigation.invalidate();
    }
}

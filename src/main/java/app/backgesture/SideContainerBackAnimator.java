/*
 * Scales a side-anchored container during a back gesture, keeping the edge named by gravity fixed.
 * It shrinks the width when the swipe comes from the side opposite the anchor and grows it when
 * the swipe comes from the anchored side. It always shrinks the height in proportion to progress.
 * It also sets pivots and counter-scales on direct children.
 */
package app.backgesture;

import android.content.res.Resources;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

import com.obdefen.manager.R;

import java.util.WeakHashMap;

import com.google.android.material.animation.AnimationUtils;

public final class SideContainerBackAnimator extends BackAnimationBase {
    public final float maxScaleXGrowDistance;
    public final float maxScaleXShrinkDistance;
    public final float maxScaleYDistance;

    public SideContainerBackAnimator(View view) {
        super(view);
        Resources resources = view.getResources();
        maxScaleXShrinkDistance = resources.getDimension(R.dimen.m3_back_progress_side_container_max_scale_x_distance_shrink);
        maxScaleXGrowDistance = resources.getDimension(R.dimen.m3_back_progress_side_container_max_scale_x_distance_grow);
        maxScaleYDistance = resources.getDimension(R.dimen.m3_back_progress_side_container_max_scale_y_distance);
    }

    public final void applyBackProgress(float progress, boolean swipeFromLeft, int gravity) {
        int pivotX;
        float interpolatedFraction = this.interpolator.getInterpolation(progress);
        boolean shrink = true;
        // Masking with 3 tests the LEFT bits of the gravity after start and end have been resolved
        // against the layout direction.
        boolean gravityLeft = (Gravity.getAbsoluteGravity(gravity, this.view.getLayoutDirection()) & 3) == 3;
        // A swipe from the side the container is anchored to grows it; a swipe from the opposite
        // side shrinks it.
        if (swipeFromLeft == gravityLeft) {
            shrink = false;
        }
        int width = this.view.getWidth();
        int height = this.view.getHeight();
        float viewWidth = width;
        if (viewWidth <= 0.0f) {
            return;
        }
        float viewHeight = height;
        if (viewHeight <= 0.0f) {
            return;
        }
        // Fixed distances become scale fractions. For example, width 300 with a grow distance of
        // 24 gives 0.08, so full progress sets scaleX to 1.08.
        float progressXShrink = this.maxScaleXShrinkDistance / viewWidth;
        float progressXGrow = this.maxScaleXGrowDistance / viewWidth;
        float maxScaleRatioHeight = this.maxScaleYDistance / viewHeight;
        this.view.setPivotX(gravityLeft ? 0.0f : viewWidth);
        float progressX = AnimationUtils.lerp(0.0f, shrink ? -progressXShrink : progressXGrow, interpolatedFraction);
        float scaleX = progressX + 1.0f;
        this.view.setScaleX(scaleX);
        float scaleY = 1.0f - AnimationUtils.lerp(0.0f, maxScaleRatioHeight, interpolatedFraction);
        this.view.setScaleY(scaleY);
        if (this.view instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup) this.view;
            for (int i = 0; i < viewGroup.getChildCount(); i++) {
                View childAt = viewGroup.getChildAt(i);
                if (gravityLeft) {
                    // width - right + childWidth equals width - left, which is the container's
                    // right edge in the child's own coordinates. The else branch uses the left
                    // edge, so each child pivots on the edge away from the anchor.
                    pivotX = width - childAt.getRight() + childAt.getWidth();
                } else {
                    pivotX = -childAt.getLeft();
                }
                childAt.setPivotX((float) pivotX);
                childAt.setPivotY(-childAt.getTop());
                // When the container grows, children get 1 - progressX, for example 0.92 against
                // the container's 1.08; when it shrinks, children keep scale 1.
                float childScaleX = shrink ? 1.0f : 1.0f - progressX;
                childAt.setScaleX(childScaleX);
                // Multiplied by the container's scaleY, this gives scaleX times childScaleX, the
                // same as the child's effective X scale, so children scale evenly. A zero scaleY
                // falls back to 1.
                childAt.setScaleY(scaleY != 0.0f ? scaleX / scaleY * childScaleX : 1.0f);
            }
        }
    }
}

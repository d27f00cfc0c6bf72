/*
 * Shrinks a bottom-anchored container as a back gesture progresses, and builds an animation that
 * returns it to full size. Scaling is pinned to the view's bottom edge. Each direct child is
 * stretched in Y so that it ends up scaled by the container's X factor in both directions.
 */
package app.backgesture;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.res.Resources;
import android.util.Property;
import android.view.View;
import android.view.ViewGroup;

import com.obdefen.manager.R;

import androidx.interpolator.view.animation.FastOutSlowInInterpolator;

import com.google.android.material.animation.AnimationUtils;

public final class BottomContainerBackAnimator extends BackAnimationBase {
    public final float maxScaleXDistance;
    public final float maxScaleYDistance;

    public BottomContainerBackAnimator(View view) {
        super(view);
        Resources resources = view.getResources();
        maxScaleXDistance = resources.getDimension(R.dimen.m3_back_progress_bottom_container_max_scale_x_distance);
        maxScaleYDistance = resources.getDimension(R.dimen.m3_back_progress_bottom_container_max_scale_y_distance);
    }

    /**
     * Returns the set unstarted. It puts the container's X and Y scale and each child's Y scale
     * back to 1 with fast-out-slow-in easing, covering every scale that applyBackProgress changes.
     */
    public final AnimatorSet createResetAnimator() {
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(
                ObjectAnimator.ofFloat(this.view, (Property<View, Float>) View.SCALE_X, 1.0f),
                ObjectAnimator.ofFloat(this.view, (Property<View, Float>) View.SCALE_Y, 1.0f)
        );
        if (this.view instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup) this.view;
            for (int i = 0; i < viewGroup.getChildCount(); i++) {
                animatorSet.playTogether(ObjectAnimator.ofFloat(viewGroup.getChildAt(i), (Property<View, Float>) View.SCALE_Y, 1.0f));
            }
        }
        animatorSet.setInterpolator(new FastOutSlowInInterpolator());
        return animatorSet;
    }

    /**
     * The maximum shrink is a fixed distance, so dividing it by the size turns it into a scale
     * fraction. For example, width 400 and maxScaleXDistance 48 give 0.12, so at an eased fraction
     * of 0.5 scaleX is 1 - 0.06 = 0.94.
     */
    public final void applyBackProgress(float progress) {
        float interpolatedFraction = this.interpolator.getInterpolation(progress);
        float viewWidth = this.view.getWidth();
        float viewHeight = this.view.getHeight();
        // Skips unmeasured views, which would otherwise divide by zero.
        if (viewWidth <= 0.0f || viewHeight <= 0.0f) {
            return;
        }
        float maxScaleRatioWidth = this.maxScaleXDistance / viewWidth;
        float maxScaleRatioHeight = this.maxScaleYDistance / viewHeight;
        float progressX = AnimationUtils.lerp(0.0f, maxScaleRatioWidth, interpolatedFraction);
        float progressY = AnimationUtils.lerp(0.0f, maxScaleRatioHeight, interpolatedFraction);
        float scaleX = 1.0f - progressX;
        float scaleY = 1.0f - progressY;
        this.view.setScaleX(scaleX);
        this.view.setPivotY(viewHeight);
        this.view.setScaleY(scaleY);
        if (this.view instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup) this.view;
            for (int i = 0; i < viewGroup.getChildCount(); i++) {
                View childAt = viewGroup.getChildAt(i);
                // A pivot of minus the child's top places it on the container's top edge.
                childAt.setPivotY(-((float) childAt.getTop()));
                // Child scaleY times the container's scaleY equals scaleX, so children shrink
                // evenly. For example, scaleX 0.94 and scaleY 0.985 give a child scaleY near
                // 0.954. A zero scaleY falls back to 1.
                childAt.setScaleY(0.0f != scaleY ? (scaleX / scaleY) : 1.0f);
            }
        }
    }
}

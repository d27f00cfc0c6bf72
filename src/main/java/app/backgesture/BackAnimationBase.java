/*
 * Holds the setup shared by predictive-back container animators: the target view, an easing curve
 * and three durations read from the view's theme.
 */
package app.backgesture;

import android.animation.TimeInterpolator;
import android.content.Context;
import android.view.View;

import androidx.activity.BackEventCompat;

import com.obdefen.manager.R;

import app.download2.AppHelpers;

public abstract class BackAnimationBase {
    public final View view;
    public final TimeInterpolator interpolator;
    public final int durationMedium;
    public final int durationQuick;
    public final int durationShort;
    public BackEventCompat lastBackEvent;

    public BackAnimationBase(View view) {
        this.view = view;
        Context context = view.getContext();
        // Uses the theme's standard-decelerate easing, with a cubic path through control points
        // (0,0) and (0,1) as the fallback.
        interpolator =
                AppHelpers.resolveMotionEasing(
                        context,
                        R.attr.motionEasingStandardDecelerateInterpolator,
                        androidx.core.view.animation.PathInterpolatorCompat.create(
                                0.0F,
                                0.0F,
                                0.0F,
                                1.0F
                        )
                );
        // Durations come from theme attributes, with fallbacks of 300, 150 and 100.
        durationMedium = AppHelpers.getIntAttribute(context, R.attr.motionDurationMedium2, 300);
        durationShort = AppHelpers.getIntAttribute(context, R.attr.motionDurationShort3, 150);
        durationQuick = AppHelpers.getIntAttribute(context, R.attr.motionDurationShort2, 100);
    }
}

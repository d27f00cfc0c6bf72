/*
 * Resizes a SeekBar thumb drawable on each animator frame, using a 14dp base size times the
 * animated scale, then redraws the bar.
 */
package app.action2;

import android.animation.ValueAnimator;
import android.graphics.drawable.Drawable;
import android.widget.SeekBar;

import com.obdefen.manager.activity.VideoPlayerActivity;

public final class IconScaleListener implements ValueAnimator.AnimatorUpdateListener {
    public final VideoPlayerActivity activity;
    public final Drawable drawable;
    public final SeekBar seekBar;

    public IconScaleListener(VideoPlayerActivity activity, Drawable drawable, SeekBar seekBar) {
        this.activity = activity;
        this.drawable = drawable;
        this.seekBar = seekBar;
    }

    @Override
    public final void onAnimationUpdate(ValueAnimator animator) {
        float scale = (Float) animator.getAnimatedValue();
        // Drawable is centred on the thumb, so bounds span -half..half
        int halfSize = (int) (activity.dpToPx(14) * scale / 2.0F);
        drawable.setBounds(-halfSize, -halfSize, halfSize, halfSize);
        seekBar.invalidate();
    }
}

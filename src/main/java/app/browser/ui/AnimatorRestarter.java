package app.browser.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;

/**
 * Loops an AnimatorSet of the error page icons (kind 0 the magnifier search, kind 1 the question
 * mark pulse), since an AnimatorSet has no repeat count. A cancelled set is not restarted.
 */
public final class AnimatorRestarter extends AnimatorListenerAdapter {
    public final int kind;
    public final AnimatorSet animator;
    private boolean cancelled;

    public AnimatorRestarter(AnimatorSet animator, int kind) {
        this.kind = kind;
        this.animator = animator;
    }

    @Override
    public final void onAnimationCancel(Animator animation) {
        this.cancelled = true;
    }

    @Override
    public final void onAnimationEnd(Animator animation) {
        if (!this.cancelled) {
            this.animator.start();
        }
    }
}

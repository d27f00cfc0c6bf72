package app.carousel;

import android.view.View;

import app.action.AdCompletedNotifier;

import com.google.android.material.carousel.CarouselLayoutManager;

/**
 * An {@link View.OnLayoutChangeListener} that posts a task for the {@link CarouselLayoutManager}
 * whenever the bounds of the observed view change.
 */
public final class CarouselLayoutChangeListener implements View.OnLayoutChangeListener {

    public final CarouselLayoutManager layoutManager;

    public CarouselLayoutChangeListener(CarouselLayoutManager layoutManager) {
        this.layoutManager = layoutManager;
    }

    @Override
    public final void onLayoutChange(
            View view,
            int left,
            int top,
            int right,
            int bottom,
            int oldLeft,
            int oldTop,
            int oldRight,
            int oldBottom) {
        // Identical old and new bounds return early, so a layout pass that keeps the same frame
        // posts nothing.
        if (left == oldLeft && top == oldTop && right == oldRight && bottom == oldBottom) {
            return;
        }
        // Posted instead of run inline, so the task runs after the current layout pass has
        // finished.
        view.post(new AdCompletedNotifier(layoutManager, 24));
    }
}

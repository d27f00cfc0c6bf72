package tasks;

import android.view.View;

/**
 * Runnable posted to a view once it is laid out. Kind 4 puts the pivot at the bottom centre, so the
 * clock's minute hand turns around the clock's middle.
 */
public final class ViewRunnable implements Runnable {
    public final int kind;
    public final View view;

    public ViewRunnable(View view, int kind) {
        this.kind = kind;
        this.view = view;
    }

    @Override
    public final void run() {
        this.view.setPivotX(this.view.getWidth() / 2f);
        this.view.setPivotY(this.view.getHeight());
    }
}

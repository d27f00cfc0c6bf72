/*
 * Gives a view press feedback. On touch down it shrinks to 85% over 100 ms and tints image views
 * with filterColor. On release or cancel it scales back over 150 ms and then runs an
 * ActionRunnable built with clickCode.
 */
package app.action2;

import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;

import app.util.ActionRunnable;

public final class TouchScaleListener implements View.OnTouchListener {
    public final int filterColor;
    public final int clickCode;

    public TouchScaleListener(int filterColor, int clickCode) {
        this.filterColor = filterColor;
        this.clickCode = clickCode;
    }

    @Override
    public final boolean onTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            v.animate().scaleX(0.85f).scaleY(0.85f).setDuration(100).start();
            if (v instanceof ImageButton) {
                ((ImageButton) v).setColorFilter(filterColor);
            } else if (v instanceof ImageView) {
                ((ImageView) v).setColorFilter(filterColor);
            }
        } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
            v.animate().scaleX(1f).scaleY(1f).setDuration(150).withEndAction(
                    new ActionRunnable(clickCode, 4, v)).start();
        }
        // Returning false lets the touch still reach the view's own handlers.
        return false;
    }
}

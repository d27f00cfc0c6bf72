package app.action;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;

/**
 * Touch handling that lets the touched view keep the gesture; the event is never consumed.
 * Kind 2: the drawer's seek bars, whose drags must not be taken over by the drawer. Kind 4: a
 * browser WebView, which takes focus on touch so its page fields get the keyboard.
 */
public final class SeekTouchListener implements View.OnTouchListener {
    public final Object owner;
    public final int kind;

    public SeekTouchListener(Object owner, int kind) {
        this.owner = owner;
        this.kind = kind;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        int action = event.getActionMasked();
        if (kind == 2) {
            ViewParent parent = v.getParent();
            if (parent != null) {
                parent.requestDisallowInterceptTouchEvent(
                        action != MotionEvent.ACTION_UP && action != MotionEvent.ACTION_CANCEL);
            }
        } else if ((action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_UP) && !v.hasFocus()) {
            v.requestFocus();
        }
        return false;
    }
}

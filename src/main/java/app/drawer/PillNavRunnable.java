/*
 * A deferred UI step for a PillBottomNavigation, chosen by action. Action 0 and any unlisted value
 * turn on animateIndicator and redraw, action 1 calls updateIndicator, and action 2 hides
 * navContainer and clears its vertical offset.
 */
package app.drawer;

import android.view.View;

import com.obdefen.manager.view.PillBottomNavigation;

public final class PillNavRunnable implements Runnable {

    public final PillBottomNavigation pill;
    public final int action;

    public PillNavRunnable(PillBottomNavigation pill, int action) {
        this.action = action;
        this.pill   = pill;
    }

    @Override
    public void run() {
        switch (action) {
            case 0:
                pill.animateIndicator = true;
                pill.invalidate();
                return;
            case 1:
                pill.updateIndicator();
                return;
            case 2:
                pill.navContainer.setVisibility(View.GONE);
                // Resetting the translation after hiding leaves the container at its resting
                // position for the next time it is shown.
                pill.navContainer.setTranslationY(0.0f);
                return;
            default:
                pill.animateIndicator = true;
                pill.invalidate();
        }
    }
}

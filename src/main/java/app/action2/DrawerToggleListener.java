/*
 * Drives a DrawerArrowDrawable from drawer events so the action bar's up indicator animates
 * between its two states as the drawer slides. The slide, open and close callbacks all pass
 * through setOffset. syncState reads the drawer's current open state, sets the arrow to match, and
 * installs the drawable through the activity's toggle delegate. The result reflects whatever state
 * the drawer reports at the time of the call.
 */
package app.action2;

import android.util.Log;

import androidx.drawerlayout.widget.DrawerLayout;

import com.obdefen.manager.R;
import com.obdefen.manager.activity.MainActivity;

public final class DrawerToggleListener implements DrawerLayout.DrawerListener {
    public final androidx.appcompat.app.ActionBarDrawerToggle.Delegate delegate;
    public final int openRes;
    public final int closeRes;
    /**
     * warned latches after the first warning, so the log line appears at most once per instance.
     */
    public boolean warned = false;
    public final androidx.appcompat.graphics.drawable.DrawerArrowDrawable arrowDrawable;
    public final DrawerLayout drawerLayout;

    public DrawerToggleListener(MainActivity activity, DrawerLayout drawerLayout) {
        this.delegate = activity.getDrawerToggleDelegate();
        this.drawerLayout = drawerLayout;
        this.openRes = R.string.app_main;
        this.closeRes = R.string.app_main;
        this.arrowDrawable = new androidx.appcompat.graphics.drawable.DrawerArrowDrawable(delegate.getActionBarThemedContext());
        delegate.getThemeUpIndicator();
    }

    /**
     * The mirror changes only at the ends: 1 sets it and 0 clears it. Offsets in between keep the
     * last mirror setting and change only progress, so a drawer closing from 1 to 0.5 stays
     * mirrored until it reaches 0.
     */
    public final void setOffset(float slideOffset) {
        androidx.appcompat.graphics.drawable.DrawerArrowDrawable drawable = arrowDrawable;
        if (slideOffset == 1f) {
            drawable.setVerticalMirror(true);
        } else if (slideOffset == 0f) {
            drawable.setVerticalMirror(false);
        }
        drawable.setProgress(slideOffset);
    }

    @Override
    public void onDrawerSlide(android.view.View drawerView, float slideOffset) {
        // Clamped to 0..1. An overshoot such as 1.03 becomes exactly 1, which also turns on the
        // mirror in setOffset.
        setOffset(Math.min(1f, Math.max(0f, slideOffset)));
    }

    @Override
    public void onDrawerOpened(android.view.View drawerView) {
        setOffset(1f);
    }

    @Override
    public void onDrawerClosed(android.view.View drawerView) {
        setOffset(0f);
    }

    @Override
    public void onDrawerStateChanged(int newState) {
    }

    public final void syncState() {
        DrawerLayout drawerLayout = this.drawerLayout;
        boolean isOpen = drawerLayout.isDrawerOpen(8388611);
        if (isOpen) {
            setOffset(1.0f);
        } else {
            setOffset(0.0f);
        }

        boolean isOpen2 = drawerLayout.isDrawerOpen(8388611);
        // An open drawer gets the close description and a closed one gets the open description,
        // since the next tap acts in the opposite direction.
        int contentDescRes = isOpen2 ? closeRes : openRes;

        if (!warned && !delegate.isNavigationVisible()) {
            Log.w("ActionBarDrawerToggle", "DrawerToggle may not show up because NavigationIcon is not visible. You may need to call actionbar.setDisplayHomeAsUpEnabled(true);");
            warned = true;
        }

        // Runs on every sync, so the indicator always carries the drawable and description for the
        // state just read.
        delegate.setActionBarUpIndicator(arrowDrawable, contentDescRes);
    }
}

package app.action2;

import android.util.Log;

import androidx.drawerlayout.widget.DrawerLayout;

import com.obdefen.manager.R;
import com.obdefen.manager.activity.MainActivity;

public final class DrawerToggleListener implements i1.b_2 {
    public final h.c_2 delegate;
    public final int openRes;
    public final int closeRes;
    public boolean warned = false;
    public final j.h_2 arrowDrawable;
    public final DrawerLayout drawerLayout;

    public DrawerToggleListener(MainActivity activity, DrawerLayout drawerLayout) {
        this.delegate = activity.getDrawerToggleDelegate();
        this.drawerLayout = drawerLayout;
        this.openRes = R.string.app_main;
        // Both resources are app_main, so the content description is the same whether the drawer
        // is open or closed.
        this.closeRes = R.string.app_main;
        this.arrowDrawable = new j.h_2(delegate.b());
        delegate.e();
    }

    /**
     * Redraws only when a value actually changes. Field i is set only at exactly 1 and cleared
     * only at exactly 0, so in-between offsets keep its last value.
     */
    public final void setOffset(float slideOffset) {
        j.h_2 drawable = arrowDrawable;
        if (slideOffset == 1f) {
            if (!drawable.i) {
                drawable.i = true;
                drawable.invalidateSelf();
            }
        } else if (slideOffset == 0f && drawable.i) {
            drawable.i = false;
            drawable.invalidateSelf();
        }
        if (drawable.j != slideOffset) {
            drawable.j = slideOffset;
            drawable.invalidateSelf();
        }
    }

    public final void syncState() {
        DrawerLayout drawerLayout = this.drawerLayout;
        android.view.View drawerView = drawerLayout.d(8388611);
        boolean isOpen = drawerView != null ? DrawerLayout.l(drawerView) : false;
        if (isOpen) {
            setOffset(1.0f);
        } else {
            setOffset(0.0f);
        }

        android.view.View drawerView2 = drawerLayout.d(8388611);
        boolean isOpen2 = drawerView2 != null ? DrawerLayout.l(drawerView2) : false;
        int contentDescRes = isOpen2 ? closeRes : openRes;

        // Logged at most once per instance, through the warned flag.
        if (!warned && !delegate.c()) {
            Log.w("ActionBarDrawerToggle", "DrawerToggle may not show up because NavigationIcon is not visible. You may need to call actionbar.setDisplayHomeAsUpEnabled(true);");
            warned = true;
        }

        delegate.d(arrowDrawable, contentDescRes);
    }
}

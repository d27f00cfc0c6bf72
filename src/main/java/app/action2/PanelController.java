package app.action2;

import android.view.View;

import app.drawer.FavoritesBar;
import com.obdefen.manager.activity.MainActivity;

public final class PanelController {
    public final MainActivity activity;

    public PanelController(MainActivity activity) {
        this.activity = activity;
    }

    public void setPanelVisible(boolean visible) {
        FavoritesBar bar = activity.favoritesBar;
        // Nothing happens until the favorites bar controller exists.
        if (bar == null) return;

        if (visible) {
            if (bar.scrollView != null) bar.scrollView.setVisibility(View.VISIBLE);
        } else {
            if (bar.scrollView != null) bar.scrollView.setVisibility(View.GONE);
            // Hiding also clears the selected list, restyles the chips and drops the list filter
            // (as a second tap on the selected chip does), so no chip stays selected.
            bar.selectedTag = null;
            bar.updateChipStyles();
            activity.resetState();
        }
    }
}

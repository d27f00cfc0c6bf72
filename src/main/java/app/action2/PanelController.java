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
            // Hiding also clears the selected keyword, restyles the chips and cancels the
            // typewriter, so no chip stays selected.
            bar.selectedTag = null;
            bar.updateChipStyles();
            activity.cancelTypewriter();
        }
    }
}

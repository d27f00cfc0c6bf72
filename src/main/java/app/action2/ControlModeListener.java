/*
 * Click handler that switches the player activity's seek source between two string modes, picked
 * by the mode int given to the constructor: 0 selects "sliders" and any other value selects
 * "swipe". A switch happens only when the stored value differs. When it does, the steps run in a
 * fixed order: set the field, persist it, run the supplied runnable, then update the side panel.
 * Clicking the mode that is already active does nothing.
 */
package app.action2;

import android.view.View;

import androidx.emoji2.text.m_2;

import com.obdefen.manager.activity.VideoPlayerActivity;

public final class ControlModeListener implements View.OnClickListener {
    public final int mode;
    public final VideoPlayerActivity activity;
    public final m_2 refresher;

    /**
     * mode only picks the branch in onClick and is not range-checked, so a negative or large value
     * falls into the "swipe" branch.
     */
    public ControlModeListener(VideoPlayerActivity activity, m_2 refresher, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.refresher = refresher;
    }

    @Override
    public final void onClick(View v) {
        switch (mode) {
            case 0: {
                VideoPlayerActivity activity = this.activity;
                m_2 refresher = this.refresher;
                if (!"sliders".equals(activity.seekSource)) {
                    activity.seekSource = "sliders";
                    activity.saveControlModePreference(activity.seekSource);
                    refresher.run();
                    try {
                        // Exceptions from the panel update are swallowed, so the new mode and its
                        // saved preference stay in place even if this last step fails.
                        activity.updateSidePanelVisibility();
                    } catch (Exception e) {}
                }
                return;
            }
            default: {
                VideoPlayerActivity activity = this.activity;
                m_2 refresher = this.refresher;
                if (!"swipe".equals(activity.seekSource)) {
                    activity.seekSource = "swipe";
                    activity.saveControlModePreference(activity.seekSource);
                    refresher.run();
                    try {
                        activity.updateSidePanelVisibility();
                    } catch (Exception e) {}
                }
                return;
            }
        }
    }
}

/*
 * Handles two buttons in dialogs on the video player. Mode 0 dismisses the dialog, stops any cast
 * session on the ad controller, sets the static activityFinished flag and finishes the activity.
 * Any other mode clears a pending lastKeyAction and reapplies the quality selection before
 * dismissing.
 */
package app.action2;

import android.app.Dialog;
import android.view.View;

import com.obdefen.manager.activity.VideoPlayerActivity;

public final class DialogButtonClickListener implements android.view.View.OnClickListener {

    public final int mode;

    public final VideoPlayerActivity activity;
    public final Dialog dialog;

    public DialogButtonClickListener(VideoPlayerActivity videoPlayerActivity, Dialog dialog, int i) {
        this.mode = i;
        activity = videoPlayerActivity;
        this.dialog = dialog;
    }

    public final void onClick(View view) {
        Dialog dialog = this.dialog;
        VideoPlayerActivity videoPlayerActivity = this.activity;
        switch (mode) {
            case 0:
                float[] speeds = VideoPlayerActivity.playbackSpeeds;
                videoPlayerActivity.getClass();
                dialog.dismiss();
                // Casting is stopped before finish() so no session stays active after the player
                // closes.
                if (videoPlayerActivity.adController != null) {
                    videoPlayerActivity.adController.stopCasting();
                }
                VideoPlayerActivity.activityFinished = true;
                videoPlayerActivity.finish();
                return;
            default:
                // -1 means nothing is pending, so applyQualitySelection runs only once per pending
                // key action, even on repeated clicks.
                if (videoPlayerActivity.lastKeyAction != -1) {
                    videoPlayerActivity.lastKeyAction = -1;
                    videoPlayerActivity.applyQualitySelection();
                }
                dialog.dismiss();
                return;
        }
    }
}

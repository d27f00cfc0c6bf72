/*
 * Drives the auto-restart countdown dialog on the video player. It ticks once per second for 20
 * seconds, writing the remaining seconds into the supplied TextView. When it finishes, it
 * dismisses the dialog, clears the saved playback position and starts the player from there. The
 * activity's bannerLoaded flag acts as the go-ahead: onFinish does nothing unless it is still set,
 * and clears it before acting.
 */
package app.action2;

import android.os.CountDownTimer;
import android.widget.TextView;

import com.obdefen.manager.R;
import com.obdefen.manager.activity.VideoPlayerActivity;

/**
 * CountDownTimer for auto-restart dialog in VideoPlayerActivity.
 * Updates countdown text and auto-dismisses dialog when finished, then starts playback.
 */
public final class ResumeCountdownTimer extends CountDownTimer {
    public final VideoPlayerActivity activity;
    public final TextView view;

    public ResumeCountdownTimer(VideoPlayerActivity activity, TextView countdownText) {
        super(20000L, 1000L);
        this.activity = activity;
        this.view = countdownText;
    }

    public final void onFinish() {
        VideoPlayerActivity act = activity;
        // Clearing bannerLoaded right after this check lets the finish work run at most once while
        // the flag stays false, and the work is skipped if the user already handled the dialog.
        if (!act.bannerLoaded || !act.isAlive()) return;
        act.bannerLoaded = false;
        try {
            if (act.dialog != null && act.dialog.isShowing()) {
                act.dialog.dismiss();
            }
        } catch (Exception e) {
            app.log.AppLog.logError(e, new StringBuilder("Error dismissing dialog on countdown: "), "VideoPlayerActivity");
        }
        // The dialog and timer references are cleared even if dismiss threw, so the activity holds
        // no stale dialog.
        act.dialog = null;
        act.countdownTimer2 = null;
        act.clearPlaybackPosition();
        if (act.isAlive() && act.exoPlayer != null) {
            try {
                act.exoPlayer.setPlayWhenReady(true);
                act.exoPlayer.play();
            } catch (Exception e) {
                app.log.AppLog.logError(e, new StringBuilder("Error auto-restarting playback: "), "VideoPlayerActivity");
            }
        }
    }

    public final void onTick(long millisUntilFinished) {
        VideoPlayerActivity act = activity;
        if (!act.isAlive()) return;
        // Integer division truncates, so 19999 ms shows 19.
        int seconds = (int) (millisUntilFinished / 1000);
        TextView tv = view;
        if (tv == null) return;
        try {
            tv.setText(act.getLocalizedString(R.string.resume_playback_auto_restart, seconds));
        } catch (Exception e) {
            app.log.AppLog.logError(e, new StringBuilder("Error updating countdown: "), "VideoPlayerActivity");
        }
    }
}

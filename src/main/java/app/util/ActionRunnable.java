/*
 * Runs one of several small UI actions chosen by an int type, applying an int value to a target
 * object whose class depends on that type. The actions are: showing a toast, tinting a nav icon or
 * image view, setting a progress bar, updating a blocklist update dialog's progress, handling an
 * audio focus change in the video player, updating a browser badge, or setting a side sheet state.
 * The target is cast without checks, so passing a type with a target of the wrong class throws
 * ClassCastException when run() executes.
 */
package app.util;

import android.content.Context;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import com.google.android.material.sidesheet.SideSheetBehavior;
import com.obdefen.manager.activity.VideoPlayerActivity;

import app.browser.MultiTypeHolder;
import app.browser.ui.ScanResultHandler;
import app.dialog.BlocklistUpdateDialog;
import app.drawer.NavItem;
import android.widget.ProgressBar;

public final class ActionRunnable implements Runnable {
    /**
     * Its class depends on type: Context, NavItem, ProgressBar, MultiTypeHolder, View,
     * VideoPlayerActivity, ScanResultHandler, or SideSheetBehavior for any other type.
     */
    public final Object target;
    /**
     * Picks the branch in run(); 0 to 6 have their own cases and every other value goes to the
     * side sheet branch.
     */
    public final int type;
    /**
     * Meaning depends on type: a string resource id, a color, a progress amount, a phase count, an
     * AudioManager focus-change code, the badge argument, or a side sheet state.
     */
    public final int value;

    /**
     * The arguments come in the order value, type, target, which is not the field order, so
     * callers must pass the payload first.
     */
    public ActionRunnable(int value, int type, Object target) {
        this.type = type;
        this.target = target;
        this.value = value;
    }

    @Override
    public final void run() {
        switch (this.type) {
            case 0:
                Context context = (Context) this.target;
                int resId = this.value;
                try {
                    // The toast is shown only while DownloadUtils reports the context's activity
                    // alive; an exception from the check or the toast is printed and dropped.
                    if (DownloadUtils.isActivityAlive(context)) {
                        Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return;
            case 1:
                NavItem item = (NavItem) this.target;
                int color = this.value;
                // An item with no icon ignores the color.
                if (item.icon != null) {
                    item.icon.setColorFilter(color);
                }
                return;
            case 2:
                ((ProgressBar) this.target).setProgress(this.value);
                return;
            case 3:
                MultiTypeHolder holder = (MultiTypeHolder) this.target;
                int progress = this.value;
                if (holder != null) {
                    // Five update phases map to 0..100 percent
                    int percentage = progress * 100 / 5;
                    BlocklistUpdateDialog dialog = (BlocklistUpdateDialog) holder.target;
                    // Progress that arrives after the dialog was cancelled or dismissed is
                    // dropped, so the closed dialog is never touched.
                    if (!dialog.cancelled.get() && !dialog.dismissed.get()) {
                        if (dialog.progressBar != null && dialog.progressText != null) {
                            try {
                                int clampedProgress = (int) ((percentage * 100L) / 100);
                                dialog.progressBar.setProgress(clampedProgress);
                                dialog.progressText.setText(clampedProgress + "%");
                            } catch (Exception ignored) {
                                // Ignore UI update failures
                            }
                        }
                    }
                }
                return;
            case 4:
                View view = (View) this.target;
                int c = this.value;
                // A view that is not an ImageView is left unchanged.
                if (view instanceof ImageButton) {
                    ((ImageButton) view).setColorFilter(c);
                } else if (view instanceof ImageView) {
                    ((ImageView) view).setColorFilter(c);
                }
                return;
            case 5:
                VideoPlayerActivity activity = (VideoPlayerActivity) this.target;
                int focusChange = this.value;
                // Focus changes that arrive after the activity is no longer alive are ignored.
                if (activity.isAlive()) {
                    try {
                        switch (focusChange) {
                            case android.media.AudioManager.AUDIOFOCUS_GAIN:
                                // Full volume is restored only after an earlier duck; the
                                // MediaPlayer fallback is touched only in fallback mode and only
                                // once it is ready.
                                if (activity.ducked) {
                                    activity.ducked = false;
                                    if (activity.exoPlayer != null) {
                                        activity.exoPlayer.setVolume(1.0f);
                                    }
                                    if (activity.fallbackMode && activity.mediaPlayer != null && activity.isPlayerReady) {
                                        try {
                                            activity.mediaPlayer.setVolume(1.0f, 1.0f);
                                        } catch (Exception ignored) {}
                                    }
                                }
                                // audioFocusGranted records whether playback was running when
                                // focus was lost; it triggers one resume and is then cleared, so a
                                // later gain does not restart playback.
                                if (activity.audioFocusGranted) {
                                    if (activity.exoPlayer != null) {
                                        activity.exoPlayer.play();
                                    } else if (activity.fallbackMode && activity.mediaPlayer != null && activity.isPlayerReady) {
                                        try {
                                            activity.mediaPlayer.start();
                                        } catch (Exception ignored) {}
                                    }
                                    activity.audioFocusGranted = false;
                                }
                                break;
                            case android.media.AudioManager.AUDIOFOCUS_LOSS:
                            case android.media.AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                                // Records whether either player was playing at the moment of loss,
                                // so the next AUDIOFOCUS_GAIN resumes only in that case.
                                activity.audioFocusGranted = (activity.exoPlayer != null && activity.exoPlayer.isPlaying())
                                        || activity.isPlayingSafely();
                                if (activity.exoPlayer != null && activity.exoPlayer.isPlaying()) {
                                    activity.exoPlayer.pause();
                                }
                                if (activity.isPlayingSafely()) {
                                    try {
                                        activity.mediaPlayer.pause();
                                    } catch (Exception ignored) {}
                                }
                                break;
                            case android.media.AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                                // Ducking lowers both players to 0.2 volume instead of pausing;
                                // the ducked flag lets a later gain restore them to 1.0.
                                activity.ducked = true;
                                if (activity.exoPlayer != null) {
                                    activity.exoPlayer.setVolume(0.2f);
                                }
                                if (activity.fallbackMode && activity.mediaPlayer != null && activity.isPlayerReady) {
                                    try {
                                        activity.mediaPlayer.setVolume(0.2f, 0.2f);
                                    } catch (Exception ignored) {}
                                }
                                break;
                        }
                    } catch (Exception e) {
                        // Any failure while handling focus is logged under the VideoPlayerActivity
                        // tag and not rethrown.
                        app.log.AppLog.logError(e,
                                new StringBuilder("Error handling audio focus change: "), "VideoPlayerActivity");
                    }
                }
                return;
            case 6:
                ScanResultHandler handler = (ScanResultHandler) this.target;
                int users_id = this.value;
                // The int payload is passed unchanged to the browser's badge update.
                handler.browser.updateBadge(users_id);
                return;
            // Any type other than 0 to 6 lands here: the side sheet settles to the given state.
            default:
                SideSheetBehavior behavior = (SideSheetBehavior) this.target;
                int status = this.value;
                behavior.setState(status);
                return;
        }
    }
}

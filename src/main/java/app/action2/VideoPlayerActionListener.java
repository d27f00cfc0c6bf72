/*
 * Routes taps on the video player's controls to the activity. Each control gets its own instance
 * built with a fixed action code, and onClick switches on that code. Most branches call straight
 * into VideoPlayerActivity. The speed, brightness, volume and quality branches instead build a
 * list dialog through createPlayerListDialog and fill it with addOptionItem rows, each bound to
 * its own click listener; on TV layouts they also attach focus-on-show and dismiss listeners keyed
 * by the same picker type. The listener holds only the action and the activity, and every toggle
 * reads and writes fields on the activity.
 */
package app.action2;

import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.util.Log;
import android.util.Rational;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import app.core.JsonStateHolder;
import app.ads2.CastController;
import androidx.core.content.ContextCompat;
import app.download2.HlsDownloader;
import app.download2.DownloadQuery;
import app.drawer.MenuClickListener;

import com.obdefen.manager.R;
import com.obdefen.manager.activity.VideoPlayerActivity;

import java.util.ArrayList;

// ============================================================
//  VIDEO PLAYER ACTION LISTENER
//  - Single class handles ALL tap actions by action switch
//  - Implements View.OnClickListener
// ============================================================
public final class VideoPlayerActionListener implements View.OnClickListener {

    private static final String TAG = "VideoPlayerActivity";

    /**
     * Fixed at construction and never changed, so one instance always performs the same action;
     * any code not matched by a case falls to the default banner-close branch.
     */
    public final int action;
    public final VideoPlayerActivity activity;

    public VideoPlayerActionListener(VideoPlayerActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        // Every branch works through this local reference; no branch keeps state in the listener
        // itself.
        final VideoPlayerActivity act = activity;
        switch (action) {

            case 0:
                act.onBackPressed();
                return;

            case 3:
                act.seekBackward();
                return;

            case 6:
                act.togglePlayPause();
                return;

            case 4:
                act.seekForward();
                return;

            case 5:
                act.toggleScreenLock();
                return;

            case 7:
                // Guard against building a dialog for an activity whose isAlive check fails.
                if (!act.isAlive()) return;
                try {
                    Dialog dialog = act.createPlayerListDialog();
                    ImageView ico = dialog.findViewById(R.id.dialog_icon);
                    TextView title = dialog.findViewById(R.id.dialog_title);
                    LinearLayout container = dialog.findViewById(R.id.option_container);
                    if (ico != null) ico.setImageResource(R.drawable.ic_speed);
                    if (title != null) title.setText(R.string.speed);
                    if (container != null) {
                        int defaultFocusIndex = -1;
                        // The loop reads the first 8 entries of PLAYBACK_SPEEDS, so that array
                        // must hold at least 8 values. The row whose index equals speedIndex is
                        // marked selected and remembered for focus, and its MenuClickListener
                        // receives the row index, the dialog and mode 4.
                        for (int i = 0; i < 8; i++) {
                            boolean sel = (i == act.speedIndex);
                            if (sel) defaultFocusIndex = i;
                            act.addOptionItem(container, VideoPlayerActivity.PLAYBACK_SPEEDS[i] + "x", sel,
                                    new MenuClickListener(act, i, dialog, 4));
                        }
                        // Focus is requested only on TV layouts, only when some row matched, and
                        // only when that index exists among the container's children.
                        if (act.isTvLayout && defaultFocusIndex >= 0 && defaultFocusIndex < container.getChildCount()) {
                            final int fi = defaultFocusIndex;
                            dialog.setOnShowListener(new DialogFocusOnShow(container, fi, 2));
                        }
                    }
                    // On TV the dismiss listener gets the same picker type (2 for speed) as the
                    // focus helper above.
                    if (act.isTvLayout)
                        dialog.setOnDismissListener(new DismissListener(act, 2));
                    dialog.show();
                } catch (Exception e) {
                    // Any failure while building the dialog is logged and the dialog is skipped,
                    // but scheduleAutoHide below still runs.
                    Log.e(TAG, "Error showing speed dialog: " + e.getMessage());
                }
                act.scheduleAutoHide();
                return;

            case 9:
                if (!act.isAlive()) return;
                try {
                    Dialog dialog = act.createPlayerListDialog();
                    ImageView ico = dialog.findViewById(R.id.dialog_icon);
                    TextView title = dialog.findViewById(R.id.dialog_title);
                    LinearLayout container = dialog.findViewById(R.id.option_container);
                    if (ico != null) ico.setImageResource(R.drawable.ic_brightness);
                    if (title != null) title.setText(R.string.brightness);
                    String[] labels = {"25%", "50%", "75%", "100%"};
                    // Presets are 0.25 apart and a row matches within 0.05, so at most one row is
                    // selected. For example, brightness 0.5 selects 50%, while 0.6 selects none,
                    // which leaves no default focus.
                    float[] values  = {0.25f, 0.5f, 0.75f, 1.0f};
                    if (container != null) {
                        int defaultFocusIndex = -1;
                        for (int i = 0; i < values.length; i++) {
                            boolean sel = Math.abs(act.brightness - values[i]) < 0.05f;
                            if (sel) defaultFocusIndex = i;
                            act.addOptionItem(container, labels[i], sel,
                                    new PickerOptionClickListener(act, values, i, labels, dialog, 0));
                        }
                        if (act.isTvLayout && defaultFocusIndex >= 0 && defaultFocusIndex < container.getChildCount()) {
                            final int fi = defaultFocusIndex;
                            dialog.setOnShowListener(new DialogFocusOnShow(container, fi, 0));
                        }
                    }
                    if (act.isTvLayout)
                        dialog.setOnDismissListener(new DismissListener(act, 0));
                    dialog.show();
                } catch (Exception e) {
                    Log.e(TAG, "Error showing brightness dialog: " + e.getMessage());
                }
                act.scheduleAutoHide();
                return;

            case 10:
                // With maxVolume at 0 or below, every preset would compute to 0 or less, so the
                // dialog is not shown at all.
                if (!act.isAlive() || act.audioManager == null || act.maxVolume <= 0) return;
                try {
                    Dialog dialog = act.createPlayerListDialog();
                    ImageView ico = dialog.findViewById(R.id.dialog_icon);
                    TextView title = dialog.findViewById(R.id.dialog_title);
                    LinearLayout container = dialog.findViewById(R.id.option_container);
                    if (ico != null) ico.setImageResource(R.drawable.ic_volume);
                    if (title != null) title.setText(R.string.volume);
                    String[] labels = {"25%", "50%", "75%", "100%"};
                    // Presets use integer division, so they round down. For example, maxVolume 10
                    // gives 2, 5, 7 and 10.
                    int[] values = {
                            act.maxVolume / 4, act.maxVolume / 2,
                            (act.maxVolume * 3) / 4, act.maxVolume
                    };
                    if (container != null) {
                        int defaultFocusIndex = -1;
                        for (int i = 0; i < values.length; i++) {
                            // Use ±1 tolerance — e.g., maxVolume=15: 25%=3 (20%), 50%=7 (47%)
                            boolean sel = Math.abs(act.currentVolume - values[i]) <= 1;
                            // Rows are checked in order and the last match keeps focus. With
                            // presets 2, 5, 7, 10 and currentVolume 6, both 50% and 75% are marked
                            // selected and focus lands on 75%.
                            if (sel) defaultFocusIndex = i;
                            act.addOptionItem(container, labels[i], sel,
                                    new PickerOptionClickListener(act, values, i, labels, dialog, 1));
                        }
                        if (act.isTvLayout && defaultFocusIndex >= 0 && defaultFocusIndex < container.getChildCount()) {
                            final int fi = defaultFocusIndex;
                            dialog.setOnShowListener(new DialogFocusOnShow(container, fi, 1));
                        }
                    }
                    if (act.isTvLayout)
                        dialog.setOnDismissListener(new DismissListener(act, 1));
                    dialog.show();
                } catch (Exception e) {
                    Log.e(TAG, "Error showing volume dialog: " + e.getMessage());
                }
                act.scheduleAutoHide();
                return;

            case 12:
                // Flips isAdFinished, then locks the orientation to portrait when it becomes true
                // and to landscape when it becomes false.
                act.isAdFinished = !act.isAdFinished;
                if (act.isAdFinished)
                    act.setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                else
                    act.setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                act.scheduleAutoHide();
                return;

            case 11:
                if (act.audioManager == null) return;
                // adCounter holds the volume saved at mute time, and unmuting restores
                // currentVolume and volumeLevel from it.
                if (act.isMuted) {
                    act.setVolumeLevel(act.adCounter, 0);
                    act.currentVolume = act.adCounter;
                    act.volumeLevel = act.adCounter;
                    act.isMuted = false;
                } else {
                    // The current volume must be saved before it is zeroed, or unmuting would
                    // restore 0.
                    act.adCounter = act.currentVolume;
                    act.setVolumeLevel(0, 0);
                    act.currentVolume = 0;
                    act.volumeLevel = 0f;
                    act.isMuted = true;
                }
                act.updateMuteIcon();
                act.scheduleAutoHide();
                return;

            case 2:
                // Flips the horizontal mirror, reapplies the transform, then tints fullscreenIcon
                // with 0xFF05B9D1 while mirrored and white otherwise.
                act.isFlippedX = !act.isFlippedX;
                act.applyVideoTransform();
                if (act.fullscreenIcon != null)
                    act.fullscreenIcon.setColorFilter(
                            act.isFlippedX ? 0xFF05B9D1 : Color.WHITE);
                Toast.makeText(act,
                        act.isFlippedX ? R.string.mirror_on : R.string.mirror_off,
                        Toast.LENGTH_SHORT).show();
                return;

            case 14:
                // Flips hasShownAd. This shows or hides adPlaceholder, tints brightnessIcon orange
                // or white, and picks the night_mode_on or night_mode_off toast.
                act.hasShownAd = !act.hasShownAd;
                if (act.adPlaceholder != null)
                    act.adPlaceholder.setVisibility(act.hasShownAd ? View.VISIBLE : View.GONE);
                if (act.brightnessIcon != null) {
                    if (act.hasShownAd)
                        act.brightnessIcon.setColorFilter(ContextCompat.getColor(act, R.color.orange), PorterDuff.Mode.SRC_IN);
                    else
                        act.brightnessIcon.setColorFilter(ContextCompat.getColor(act, android.R.color.white), PorterDuff.Mode.SRC_IN);
                }
                Toast.makeText(act,
                        act.hasShownAd ? R.string.night_mode_on : R.string.night_mode_off,
                        Toast.LENGTH_SHORT).show();
                act.scheduleAutoHide();
                return;

            case 24:
                act.isFullscreen = !act.isFullscreen;
                try {
                    // Persists the new isFullscreen value as tools_collapsed in the
                    // player_settings preferences. A failure here is ignored, so the panel still
                    // updates below.
                    act.getSharedPreferences("player_settings", Context.MODE_PRIVATE)
                            .edit().putBoolean("tools_collapsed", act.isFullscreen).apply();
                } catch (Exception ignored) {}
                act.updateToolsPanel();
                act.scheduleAutoHide();
                return;

            case 8:
                if (!act.isAlive()) return;
                try {
                    // This dialog is built directly rather than through createPlayerListDialog
                    // because it uses its own dialog_player_settings layout.
                    Dialog dialog = new Dialog(act);
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialog.setContentView(R.layout.dialog_player_settings);
                    dialog.setCancelable(true);
                    // Window sizing is skipped when the dialog has no window.
                    if (dialog.getWindow() != null) {
                        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0xE6000000));
                        dialog.getWindow().setLayout(
                                ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT);
                        dialog.getWindow().setGravity(Gravity.CENTER);
                    }
                    View optionSliders = dialog.findViewById(R.id.option_control_sliders);
                    View optionSwipe   = dialog.findViewById(R.id.option_control_swipe);
                    RadioButton radioSliders = dialog.findViewById(R.id.radio_control_sliders);
                    RadioButton radioSwipe   = dialog.findViewById(R.id.radio_control_swipe);
                    View btnDone = dialog.findViewById(R.id.btn_player_settings_done);

                    // Apply current state to RadioButtons
                    androidx.emoji2.text.m_2 applyState = new androidx.emoji2.text.m_2(act, radioSliders, radioSwipe, 15);
                    // Run once so the radio buttons reflect the current mode before the dialog
                    // appears.
                    applyState.run();

                    // Both listeners share the same applyState object, with mode 0 for sliders and
                    // mode 1 for swipe.
                    ControlModeListener selectSliders = new ControlModeListener(act,
                            applyState, 0);
                    ControlModeListener selectSwipe = new ControlModeListener(act,
                            applyState, 1);
                    // Each option row and its radio button share one listener, so tapping either
                    // selects the same mode. Each view is null-checked in case the layout lacks
                    // it.
                    if (optionSliders  != null) optionSliders.setOnClickListener(selectSliders);
                    if (optionSwipe    != null) optionSwipe.setOnClickListener(selectSwipe);
                    if (radioSliders   != null) radioSliders.setOnClickListener(selectSliders);
                    if (radioSwipe     != null) radioSwipe.setOnClickListener(selectSwipe);
                    if (btnDone != null) btnDone.setOnClickListener(new DialogDismissClickListener(dialog, 1));
                    dialog.show();
                } catch (Exception e) {
                    Log.e(TAG, "showPlayerSettingsDialog: " + e.getMessage());
                }
                return;

            case 13:
                // Picture-in-picture needs API 26 or later and the system feature. Every path that
                // cannot enter it ends with the same pip_not_supported toast.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    if (act.getPackageManager().hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE)) {
                        try {
                            // The PiP window is requested at a fixed 16:9 ratio, whatever the
                            // video's actual size.
                            Rational aspectRatio = new Rational(16, 9);
                            android.app.PictureInPictureParams params =
                                    new android.app.PictureInPictureParams.Builder()
                                            .setAspectRatio(aspectRatio)
                                            .build();
                            act.enterPictureInPictureMode(params);
                        } catch (Exception e) {
                            Log.e(TAG, "Error entering PiP mode: " + e.getMessage());
                            Toast.makeText(act, R.string.pip_not_supported, Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        Toast.makeText(act, R.string.pip_not_supported, Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(act, R.string.pip_not_supported, Toast.LENGTH_SHORT).show();
                }
                act.scheduleAutoHide();
                return;

            case 1:
                // Nothing happens when playerView is null.
                if (act.playerView != null) {
                    try {
                        // Records whether playback was running and whether the overlay was shown,
                        // pausing and hiding as needed. Both flags are passed to the delayed task.
                        boolean wasPlaying = act.exoPlayer != null && act.exoPlayer.isPlaying();
                        if (wasPlaying) act.exoPlayer.pause();
                        boolean controlsShown = act.controlsAutoHide;
                        if (controlsShown) act.hideOverlay();
                        Runnable screenshotTask = new com.google.firebase.database.connection.c_2(act,
                                controlsShown, wasPlaying, 1);
                        // The task is stored in hideOverlayRunnable and posted on playerView 150
                        // ms later.
                        act.hideOverlayRunnable = screenshotTask;
                        act.playerView.postDelayed(screenshotTask, 150L);
                    } catch (Exception e) {
                        Log.e(TAG, "Screenshot error: " + e.getMessage());
                    }
                }
                return;

            case 27: {
                // Downloading is offered only for HLS streams with a non-empty videoUrl; both
                // other cases show the same download_not_available toast.
                if (!act.isHlsStream()) {
                    Toast.makeText(act, R.string.download_not_available, Toast.LENGTH_SHORT).show();
                } else if (act.videoUrl == null || act.videoUrl.isEmpty()) {
                    Toast.makeText(act, R.string.download_not_available, Toast.LENGTH_SHORT).show();
                } else {
                    // The title falls back to "Video" when videoTitle is null or empty.
                    String title = (act.videoTitle != null && !act.videoTitle.isEmpty()) ? act.videoTitle : "Video";
                    try {
                        // 1. Create the downloader instance
                        HlsDownloader downloader = new HlsDownloader();
                        // 2. Pass the URL along with the title in a JsonStateHolder
                        downloader.isReachableAsync(act.videoUrl, act.referer, act.castTertiaryUrl, new JsonStateHolder(act, title));
                    } catch (Exception e) {
                        Log.e(TAG, "Error showing download quality dialog: " + e.getMessage());
                        Toast.makeText(act, R.string.download_not_available, Toast.LENGTH_SHORT).show();
                    }
                }
                act.scheduleAutoHide();
                return;
            }

            case 25:
                // With no quality list yet, the branch shows loading_qualities and calls
                // downloadHlsStream instead of opening the dialog.
                if (act.qualityOptions == null || act.qualityOptions.isEmpty()) {
                    Toast.makeText(act, R.string.loading_qualities, Toast.LENGTH_SHORT).show();
                    act.downloadHlsStream();
                } else if (act.isAlive()) {
                    try {
                        Dialog dialog = act.createPlayerListDialog();
                        ImageView ico = dialog.findViewById(R.id.dialog_icon);
                        TextView title = dialog.findViewById(com.obdefen.manager.R.id.dialog_title);
                        LinearLayout container = dialog.findViewById(com.obdefen.manager.R.id.option_container);
                        if (ico != null) ico.setImageResource(R.drawable.ic_hd);
                        if (title != null) title.setText(com.obdefen.manager.R.string.select_quality);
                        if (container != null) {
                            // -1 means auto, shown at display index 0
                            int defaultFocusIndex = -1;
                            // lastKeyAction of -1 maps to the Auto row at display index 0.
                            boolean autoSelected = (act.lastKeyAction == -1);
                            if (autoSelected) defaultFocusIndex = 0;
                            act.addOptionItem(container,
                                    act.getString(R.string.quality_auto),
                                    autoSelected, new DialogButtonClickListener(act, dialog, 1));

                            // Iterate over a copy of the list
                            ArrayList<VideoQualityLabel> safeList = new ArrayList<>(act.qualityOptions);

                            // Quality options sit at display indices 1, 2, 3...
                            for (int i = 0; i < safeList.size(); i++) {
                                VideoQualityLabel option = safeList.get(i);
                                boolean sel = (act.lastKeyAction == i);
                                // List index i sits at display row i + 1 because Auto occupies row
                                // 0. For example, lastKeyAction 2 focuses row 3.
                                if (sel) defaultFocusIndex = i + 1;

                                String qualityLabel = option.quality;
                                String resolution = option.resolution;
                                // A non-empty resolution is appended in brackets. For example,
                                // quality "720p" with resolution "1280x720" becomes "720p
                                // (1280x720)".
                                if (resolution != null && !resolution.isEmpty()) {
                                    qualityLabel += " (" + resolution + ")";
                                }

                                // TrackSelectListener receives the same copied list, so its index
                                // i refers to the row it was built for.
                                act.addOptionItem(container, qualityLabel, sel, new TrackSelectListener(act, i, safeList, dialog));
                            }

                            // Same TV-only focus rule as the other pickers, using picker type 3.
                            if (act.isTvLayout && defaultFocusIndex >= 0 && defaultFocusIndex < container.getChildCount()) {
                                final int fi = defaultFocusIndex;
                                dialog.setOnShowListener(new DialogFocusOnShow(container, fi, 3));
                            }
                        }
                        if (act.isTvLayout)
                            dialog.setOnDismissListener(new DismissListener(act, 3));
                        dialog.show();
                    } catch (Exception e) {
                        Log.e(TAG, "Error showing quality dialog: " + e.getMessage());
                    }
                    act.scheduleAutoHide();
                }
                act.scheduleAutoHide();
                return;

            case 26:
                // Opens the download ad dialog; its buttons come back through cases 15 to 18
                // below.
                act.showDownloadAdDialog();
                act.scheduleAutoHide();
                return;

            case 28: {
                try {
                    // The controller gets the current URL, title, live flag, referer and cookies
                    // just before the options open. A null controller shows nothing.
                    CastController controller = act.adController;
                    // Cast options open only when adController is non-null. scheduleAutoHide still
                    // runs either way.
                    if (controller != null) {
                        controller.mediaUrl = act.videoUrl;
                        controller.mediaTitle = act.videoTitle;
                        controller.isLive = act.isLiveStream();
                        controller.referer = act.referer;
                        // The controller's cookie field is filled from castTertiaryUrl.
                        controller.cookie = act.castTertiaryUrl;
                        act.adController.showCastOptions();
                    }
                    act.scheduleAutoHide();
                } catch (Exception e) {
                    Log.e(TAG, "Error showing cast dialog: " + e.getMessage());
                }
                return;
            }

            // ── END-CARD OVERLAY ACTIONS ───────────────────────────────────
            case 20: {
                // Replay first removes the end card and destroys and clears its ad, so a later end
                // card starts from null.
                act.dismissEndCardOverlay();
                if (act.endCardAd != null) { try { act.endCardAd.destroy(); } catch (Exception ignored) {} act.endCardAd = null; }
                // Rewind and play happen only if the player exists and the activity passes
                // isAlive. A failure is logged, but the overlay stays dismissed.
                if (act.exoPlayer != null && act.isAlive()) {
                    try {
                        act.exoPlayer.seekTo(0);
                        act.exoPlayer.setPlayWhenReady(true);
                        act.exoPlayer.play();
                    } catch (Exception e) {
                        Log.e(TAG, "[END_CARD] Replay error: " + e.getMessage());
                    }
                }
                return;
            }

            case 21:
                act.dismissEndCardOverlay();
                // Close dismisses the end card before finishing the activity.
                act.finish();
                return;

            case 19:
                act.resetPlayerForRetry();
                return;

            case 23:
                // Performs the same toggle as action 6.
                act.togglePlayPause();
                return;

            case 22:
                act.dismissResumeAd();
                return;

            // ── DOWNLOAD AD ───────────────────────────────────────────────
            case 17: {
                try {
                    // Stores the download queue size in adShownCount just before the download
                    // starts, or -1 if the snapshot throws.
                    int qSize = DownloadQuery.snapshot().size();
                    act.adShownCount = qSize;
                } catch (Exception e) {
                    act.adShownCount = -1;
                }
                try {
                    // isShowingCard is set before startDownload and reset to false only when
                    // startDownload throws.
                    act.isShowingCard = true;
                    act.startDownload();
                } catch (Exception e) {
                    Log.e(TAG, "[DOWNLOAD_AD] startDownloadFromDownloadAd: " + e.getMessage());
                    act.isShowingCard = false;
                }
                return;
            }

            case 15:
                // Cases 15 and 18 make the same call, dismissDownloadAdDialog(true).
                act.dismissDownloadAdDialog(true);
                return;

            case 16:
                // Dismiss and finish are guarded separately, so finish still runs even if
                // dismissDownloadAdDialog throws.
                try {
                    act.dismissDownloadAdDialog(false);
                } catch (Exception ignored) {}
                try {
                    act.finish();
                } catch (Exception ignored) {}
                return;

            case 18:
                act.dismissDownloadAdDialog(true);
                return;

            default:
                // Count the close, refresh the banner state and re-show it later (at most 3 times)
                act.bannerCloseCount++;
                // The close is counted and recorded, and hideLoadingIndicator runs on every close.
                act.bannerClosed = true;
                act.hideLoadingIndicator();
                // The check comes after the increment, so a re-show is posted only while the new
                // count is below 3. Starting from 0, the first two closes post VideoPlayerTask
                // mode 11 after 90000 ms, or 90 seconds, and the third close posts nothing.
                if (act.bannerCloseCount < 3) {
                    act.bannerHandler.postDelayed(new VideoPlayerTask(act, 11), 90000L);
                }
                return;
        }
    }
}

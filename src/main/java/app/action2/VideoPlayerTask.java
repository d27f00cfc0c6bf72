/*
 * Runs one of several UI-thread jobs for the video player, chosen by action. These jobs show the
 * stream control button, resume playback after an ad, hide overlays, fade out the controls and the
 * end card, show the pause ad, reload the banner, or act as a live buffering watchdog. Fade
 * actions 4 and 5 chain to actions 10 and 8, which hide the view and restore its alpha after the
 * 200 ms animation. Several actions do nothing once the activity is no longer alive.
 */
package app.action2;

import android.util.Log;
import android.view.View;

import app.log.AppLog;

import com.google.android.gms.ads.BaseAdView;
import com.obdefen.manager.R;
import com.obdefen.manager.activity.VideoPlayerActivity;

/**
 * UI tasks for VideoPlayerActivity, selected by {@code action}.
 */
public final class VideoPlayerTask implements Runnable {
    public final int action;
    public final VideoPlayerActivity activity;

    public VideoPlayerTask(VideoPlayerActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void run() {
        int action = this.action;
        BaseAdView adView;
        switch (action) {
            case 0: {
                VideoPlayerActivity player = activity;
                if (player.isAlive()) {
                    // With no button there is nothing to update; on TV layouts the button is
                    // always hidden.
                    if (player.streamControlButton == null) {
                        return;
                    }

                    if (player.isTvLayout) {
                        player.streamControlButton.setVisibility(8);
                        return;
                    }

                    // Shown only for non-live streaming content, e.g. isLive false with
                    // isStreaming true gives VISIBLE, and any other pair gives GONE.
                    boolean shouldShow = !player.isLive && player.isStreaming;
                    if (shouldShow) {
                        player.streamControlButton.setVisibility(0);
                    } else {
                        player.streamControlButton.setVisibility(8);
                    }
                }
                break;
            }
            case 1: {
                VideoPlayerActivity player = activity;
                if (!player.isAlive()) {
                    Log.d("VideoPlayerActivity", "Activity destroyed in runOnUiThread, skipping playback");
                    return;
                }

                Log.d("VideoPlayerActivity", "startPlaybackAfterAd called - player: " + (player.exoPlayer != null) + ", isVideoReady: " + player.isNativeAdEnabled);
                if (player.exoPlayer != null) {
                    try {
                        // Errors from resuming are logged and do not propagate out of the
                        // UI-thread task.
                        player.maybeResumePlayback();
                    } catch (Exception e) {
                        AppLog.logError(e, new StringBuilder("Error starting playback: "), "VideoPlayerActivity");
                    }
                } else {
                    Log.e("VideoPlayerActivity", "Player is null in startPlaybackAfterAd!");
                }
                break;
            }
            case 2: {
                VideoPlayerActivity player = activity;
                if (player.isAlive() && player.adLoadingOverlay != null) {
                    // The ad loading overlay is hidden only while the activity is alive.
                    player.adLoadingOverlay.setVisibility(8);
                }
                break;
            }
            case 3: {
                View currentTimeText2 = activity.currentTimeText2;
                if (currentTimeText2 != null) {
                    currentTimeText2.setVisibility(8);
                }
                return;
            }
            case 4: {
                VideoPlayerActivity player = activity;
                View controlsContainer = player.controlsContainer;
                if (controlsContainer != null) {
                    // Fades out over 200 ms, then action 10 hides the container and sets alpha
                    // back to 1 so the next show starts opaque.
                    player.controlsContainer.animate().alpha(0.0F).setDuration(200L).withEndAction(new VideoPlayerTask(player, 10)).start();
                }
                return;
            }
            case 5: {
                VideoPlayerActivity player = activity;
                View endCardContainer = player.endCardContainer;
                if (endCardContainer != null) {
                    // The listener is cleared before fading so an earlier animation listener does
                    // not fire on this one; action 8 then hides the view and restores its alpha.
                    player.endCardContainer.animate().alpha(0.0F).setDuration(200L).setListener(null).withEndAction(new VideoPlayerTask(player, 8)).start();
                }
                break;
            }
            case 6: {
                // The controls are hidden only while they are locked; otherwise nothing changes.
                if (activity.controlsLocked && activity.controlsView != null) {
                    activity.controlsView.setVisibility(8);
                    return;
                }
                break;
            }
            case 7: {
                VideoPlayerActivity player = activity;
                player.hideOverlay();
                break;
            }
            case 8: {
                VideoPlayerActivity player = activity;
                View endCardContainer = player.endCardContainer;
                if (endCardContainer != null) {
                    player.endCardContainer.setVisibility(8);
                    player.endCardContainer.setAlpha(1.0F);
                }
                return;
            }
            case 9: {
                VideoPlayerActivity player = activity;

                try {
                    player.showPauseAdOverlayIfReady();
                } catch (Exception e) {
                    AppLog.logError(e, new StringBuilder("[PAUSE_AD] show runnable: "), "VideoPlayerActivity");
                }
                break;
            }
            case 10: {
                VideoPlayerActivity player = activity;
                View controlsContainer2 = player.controlsContainer;
                if (controlsContainer2 != null) {
                    player.controlsContainer.setVisibility(8);
                    player.controlsContainer.setAlpha(1.0F);
                }

                // If isSeekPending was set meanwhile, it is cleared and the controls are shown
                // again right after the hide.
                if (player.isSeekPending) {
                    player.isSeekPending = false;
                    player.showControls();
                }
                return;
            }
            case 11: {
                VideoPlayerActivity player = activity;
                if (!player.isAlive()) {
                    return;
                }

                // The old banner view is destroyed and its field cleared before loadBannerAd runs.
                player.isLocked = false;
                adView = player.bannerAdView;
                if (adView != null) {
                    adView.destroy();
                    player.bannerAdView = null;
                }
                player.loadBannerAd();
                break;
            }
            default:
                // Live buffering watchdog: retry prepare() up to 3 times, then recreate; give up after 5 firings
                VideoPlayerActivity player = activity;
                // Acts only while the player is still buffering; if it has left that state or is
                // gone, the firing does nothing and retryCount is unchanged.
                if (player.exoPlayer != null && player.isAlive() && player.exoPlayer.getPlaybackState() == androidx.media3.common.Player.STATE_BUFFERING) {
                    // retryCount counts firings and is not reset here, while errorCount drives the
                    // prepare-then-recreate cycle; with both starting at zero, firings 1 to 3
                    // prepare, 4 recreates, 5 prepares again, and the sixth shows the timeout
                    // error.
                    player.retryCount++;
                    Log.w("VideoPlayerActivity", "Live buffering watchdog fired — retry " + player.retryCount + "/5");
                    if (player.retryCount <= 5) {
                        if (++player.errorCount <= 3) {
                            Log.d("VideoPlayerActivity", "Live retry: player.prepare() attempt " + player.errorCount);

                            try {
                                player.restartPlayback();
                                player.exoPlayer.prepare();
                            } catch (Exception e) {
                                AppLog.logError(e, new StringBuilder("Error in prepare() retry: "), "VideoPlayerActivity");
                            }
                        } else {
                            Log.d("VideoPlayerActivity", "Live retry: full recreate (prepare failed 3 times)");
                            player.errorCount = 0;

                            try {
                                player.cancelPendingProgress();
                                player.exoPlayer.stop();
                                player.exoPlayer.release();
                            } catch (Exception e) {
                                AppLog.logError(e, new StringBuilder("Error releasing player for live retry: "), "VideoPlayerActivity");
                            }

                            // The player reference is cleared outside the try, so it is nulled
                            // even when stop or release throws, before initPlayer2 builds a new
                            // one.
                            player.exoPlayer = null;
                            player.resumePosition = 0L;
                            player.isNativeAdEnabled = false;
                            player.initPlayer2();
                            player.reapplyQualitySelection();
                        }
                    } else {
                        // After more than five firings, retries stop and the stream is reported as
                        // timed out.
                        player.showError(player.getString(R.string.stream_timed_out));
                    }
                }
        }

    }
}

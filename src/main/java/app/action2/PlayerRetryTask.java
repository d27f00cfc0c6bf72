/*
 * Recovers a stalled video player in two escalating steps and uses the activity's errorCount as
 * the shared attempt counter. Each run while the activity is alive with a player increments the
 * counter. The first three runs re-prepare the existing player, and the fourth resets the counter,
 * releases the player and builds a new one, after which the cycle can begin again. Mode 0 handles
 * a live stream that reached its end and restarts playback before every prepare. Other modes
 * handle a silent failure, restart only for live streams, and keep the position for on-demand
 * content.
 */
package app.action2;

import android.util.Log;

import app.log.AppLog;

import com.obdefen.manager.activity.VideoPlayerActivity;

/**
 * Retries playback after a live stream ended ({@code mode} 0) or a silent failure:
 * up to three prepare() attempts, then a full player recreate.
 */
public final class PlayerRetryTask implements Runnable {

    public final int mode;
    public final VideoPlayerListener listener;

    public PlayerRetryTask(VideoPlayerListener listener, int mode) {
        this.mode = mode;
        this.listener = listener;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0: {
                VideoPlayerActivity player = listener.activity;
                if (player.isAlive() && player.exoPlayer != null) {
                    // Pre-increment: counts 1, 2 and 3 take the prepare path, and count 4 falls
                    // through to the recreate branch, which logs full recreate and resets the
                    // count to 0.
                    if (++player.errorCount <= 3) {
                        Log.d("VideoPlayerActivity", "Live ENDED retry: player.prepare() attempt " + player.errorCount);

                        try {
                            player.restartPlayback();
                            player.exoPlayer.prepare();
                        } catch (Exception e) {
                            AppLog.logError(e, new StringBuilder("Error in live prepare() retry: "), "VideoPlayerActivity");
                        }
                    } else {
                        Log.d("VideoPlayerActivity", "Live ENDED retry: full recreate");
                        // Reset before recreating so the next failure starts a fresh round of
                        // three prepare attempts.
                        player.errorCount = 0;

                        try {
                            player.cancelPendingProgress();
                            player.exoPlayer.stop();
                            player.exoPlayer.release();
                            player.exoPlayer = null;
                        } catch (Exception e) {
                            AppLog.logError(e, new StringBuilder("Error releasing player for live retry: "), "VideoPlayerActivity");
                        }

                        // A zero resume position is used for live streams, so no saved offset is
                        // restored.
                        player.resumePosition = 0L;
                        player.isNativeAdEnabled = false;
                        player.initPlayer2();
                        // The quality selection is reapplied after initPlayer2 so the new player
                        // gets the previous choice again.
                        player.reapplyQualitySelection();
                    }
                }
                break;
            }
            default: {
                VideoPlayerActivity player = listener.activity;
                if (player.isAlive() && player.exoPlayer != null) {
                    if (++player.errorCount <= 3) {
                        Log.d("VideoPlayerActivity", "Silent fail retry: player.prepare() attempt " + player.errorCount);
                        try {
                            // Only live streams restart before preparing here; on-demand content
                            // is prepared in place.
                            if (player.isLiveStream()) {
                                player.restartPlayback();
                            }

                            player.exoPlayer.prepare();
                        } catch (Exception e) {
                            AppLog.logError(e, new StringBuilder("Error in silent-fail prepare() retry: "), "VideoPlayerActivity");
                        }
                    } else {
                        Log.d("VideoPlayerActivity", "Silent fail retry: full recreate");
                        player.errorCount = 0;

                        try {
                            if (player.isLiveStream()) {
                                player.resumePosition = 0L;
                            } else {
                                try {
                                    // On-demand streams save the current position before release
                                    // so the rebuilt player can resume there; if reading it
                                    // throws, the previous resumePosition is kept.
                                    player.resumePosition = player.exoPlayer.getCurrentPosition();
                                } catch (Exception e) {
                                }
                            }

                            player.cancelPendingProgress();
                            player.exoPlayer.stop();
                            player.exoPlayer.release();
                            player.exoPlayer = null;
                        } catch (Exception e) {
                            AppLog.logError(e, new StringBuilder("Error releasing player for silent-fail retry: "), "VideoPlayerActivity");
                        }

                        player.isNativeAdEnabled = false;
                        player.initPlayer2();
                        player.reapplyQualitySelection();
                    }
                }
            }
        }

    }
}

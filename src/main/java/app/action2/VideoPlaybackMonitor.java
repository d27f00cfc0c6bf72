/*
 * Runs one of four periodic jobs on a VideoPlayerActivity, chosen by the mode given at
 * construction. Mode 0 refreshes the progress UI every second, mode 1 retries prepare() every 15 s
 * while controlsContainer2 is visible, and mode 2 watches a live stream every 500 ms for stalls
 * and drift from the live edge. Any other mode acts as a freeze watchdog every 2 s. Each job
 * reposts itself on a handler held by the activity, so it runs until its guard fails or that
 * handler is null. All state carried between ticks is kept in fields of the activity.
 */
package app.action2;

import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.media3.common.C;
import androidx.media3.common.Player;

import com.obdefen.manager.R;
import com.obdefen.manager.activity.VideoPlayerActivity;

import java.util.Locale;

public final class VideoPlaybackMonitor implements Runnable {

    /**
     * Values 0, 1 and 2 select distinct jobs, and every other value runs the freeze watchdog.
     */
    public final int mode;
    public final VideoPlayerActivity activity;

    public VideoPlaybackMonitor(VideoPlayerActivity videoPlayerActivity, int i) {
        this.mode = i;
        this.activity = videoPlayerActivity;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                // Progress bar, time labels and play/pause icon, refreshed once a second
                VideoPlayerActivity activity = this.activity;
                float[] fArr = VideoPlayerActivity.playbackSpeeds;
                // If the activity is not alive, the tick returns without reposting, which ends
                // this loop.
                if (activity.isAlive()) {
                    try {
                        VideoPlayerActivity activity2 = this.activity;
                        // Uses exoPlayer unless the end card is showing; otherwise it uses the
                        // fallback player's safe getters, but only in fallbackMode once that
                        // player is ready.
                        if (activity2.exoPlayer != null && !activity2.isEndCardShown) {
                            long currentPosition = activity2.exoPlayer.getCurrentPosition();
                            long duration = this.activity.exoPlayer.getDuration();
                            TextView textView = this.activity.currentTimeText;
                            if (textView != null) {
                                textView.setText(VideoPlayerActivity.formatDuration(currentPosition));
                            }
                            TextView textView2 = this.activity.durationText;
                            if (textView2 != null) {
                                textView2.setText(VideoPlayerActivity.formatDuration(duration));
                            }
                            // A positive duration is required to avoid dividing by zero, and
                            // because ExoPlayer reports an unknown duration as the negative
                            // C.TIME_UNSET.
                            if (duration > 0) {
                                ProgressBar progressBar = this.activity.seekBar;
                                if (progressBar != null) {
                                    // Progress is on a 0 to 1000 scale, for example 30000 ms of
                                    // 120000 ms gives 250; the buffered position uses the same
                                    // scale for the secondary bar.
                                    progressBar.setProgress((int) ((currentPosition * 1000) / duration));
                                    int bufferedPosition = (int) ((this.activity.exoPlayer.getBufferedPosition() * 1000) / duration);
                                    this.activity.seekBar.setSecondaryProgress(bufferedPosition);
                                }
                            }
                            VideoPlayerActivity activity3 = this.activity;
                            if (activity3.playPauseButton != null) {
                                if (activity3.exoPlayer.isPlaying()) {
                                    this.activity.playPauseButton.setImageResource(R.drawable.ic_pause);
                                } else {
                                    this.activity.playPauseButton.setImageResource(R.drawable.ic_play);
                                }
                            }
                            // Hands the current position and duration to preloadEndCardAd on each
                            // tick that uses exoPlayer.
                            VideoPlayerActivity.preloadEndCardAd(this.activity, currentPosition, duration);
                        } else {
                            VideoPlayerActivity activity4 = this.activity;
                            if (activity4.fallbackMode && activity4.isPlayerReady && !activity4.isEndCardShown) {
                                long positionSafely = activity4.getSafePosition();
                                long durationSafely = this.activity.getSafeDuration();
                                TextView textView3 = this.activity.currentTimeText;
                                if (textView3 != null) {
                                    textView3.setText(VideoPlayerActivity.formatDuration(positionSafely));
                                }
                                TextView textView4 = this.activity.durationText;
                                if (textView4 != null) {
                                    textView4.setText(VideoPlayerActivity.formatDuration(durationSafely));
                                }
                                if (durationSafely > 0) {
                                    ProgressBar progressBar2 = this.activity.seekBar;
                                    if (progressBar2 != null) {
                                        progressBar2.setProgress((int) ((positionSafely * 1000) / durationSafely));
                                        // The fallback path reads no buffered position, so the
                                        // secondary bar is drawn full at 1000.
                                        this.activity.seekBar.setSecondaryProgress(1000);
                                    }
                                }
                                VideoPlayerActivity activity5 = this.activity;
                                ImageView imageView = activity5.playPauseButton;
                                if (imageView != null) {
                                    imageView.setImageResource(activity5.isPlayingSafely() ? R.drawable.ic_pause : R.drawable.ic_play);
                                }
                            }
                        }
                    } catch (Exception e) {
                        // Errors are only logged, so the loop still reposts below.
                        app.log.AppLog.logError(e, new StringBuilder("Error in progress update: "), "VideoPlayerActivity");
                    }
                    if (this.activity.isAlive()) {
                        this.activity.adHandler2.postDelayed(this, 1000);
                        return;
                    }
                    return;
                }
                return;
            case 1:
                // Retries prepare() in the background while the overlay is showing
                VideoPlayerActivity activity6 = this.activity;
                float[] fArr1 = VideoPlayerActivity.playbackSpeeds;
                // A visibility of 0 is View.VISIBLE. Once the overlay is hidden or the activity is
                // not alive, the tick does not repost and the retry chain stops.
                if (activity6.isAlive() && activity6.controlsContainer2 != null && activity6.controlsContainer2.getVisibility() == 0) {
                    if (activity6.exoPlayer != null) {
                        Log.d("VideoPlayerActivity", "Background retry: trying prepare() while overlay is showing");
                        try {
                            activity6.exoPlayer.prepare();
                        } catch (Exception e2) {
                            Log.d("VideoPlayerActivity", "Background retry prepare() failed: " + e2.getMessage());
                        }
                    }
                    Handler handler = activity6.retryHandler;
                    if (handler != null) {
                        // Retries every 15 s, and a null retryHandler also ends the chain.
                        handler.postDelayed(this, 15000);
                        return;
                    }
                    return;
                }
                return;
            case 2:
                // Live stall monitor; reschedules itself every 500 ms while registered
                try {
                    VideoPlayerActivity activity7 = this.activity;
                    float[] fArr2 = VideoPlayerActivity.playbackSpeeds;
                    if (activity7.isAlive()) {
                        VideoPlayerActivity activity8 = this.activity;
                        // For a stream that is not live, or without exoPlayer, the tick does
                        // nothing except repost in finally.
                        if (activity8.exoPlayer != null && activity8.isLiveStream()) {
                            int state;
                            try {
                                state = this.activity.exoPlayer.getPlaybackState();
                            } catch (Exception e) {
                                // If the state cannot be read, the tick returns early; finally
                                // still reposts.
                                return;
                            }
                            long elapsed = SystemClock.elapsedRealtime();
                            long bufferedPos = 0;
                            try {
                                if (this.activity.exoPlayer != null) {
                                    long buffered = this.activity.exoPlayer.getBufferedPosition();
                                    // A negative buffered position is clamped to 0.
                                    bufferedPos = buffered >= 0 ? buffered : 0L;
                                }
                            } catch (Exception e) {
                            }
                            // resumePositionMs holds the highest buffered position seen so far.
                            // When the buffer grows past it, or it is negative, the stall timer
                            // bufferStartMs2 restarts and isBuffering2 clears. For example, a
                            // stored 40000 and a new 41000 trigger an update.
                            if (this.activity.resumePositionMs < 0 || bufferedPos > this.activity.resumePositionMs) {
                                this.activity.resumePositionMs = bufferedPos;
                                this.activity.bufferStartMs2 = elapsed;
                                this.activity.isBuffering2 = false;
                            }
                            // State 3 is Player.STATE_READY and 2 is STATE_BUFFERING. Clearing
                            // lastCatchUpMs here means the next buffering episode starts its own
                            // timer.
                            if (state == 3) {
                                this.activity.lastCatchUpMs = 0L;
                                boolean isPlaying = false;
                                try {
                                    isPlaying = this.activity.exoPlayer.isPlaying();
                                } catch (Exception e) {
                                }
                                long totalBufferedDuration = 0;
                                try {
                                    if (this.activity.exoPlayer != null) {
                                        long tbd = this.activity.exoPlayer.getTotalBufferedDuration();
                                        totalBufferedDuration = tbd >= 0 ? tbd : 0L;
                                    }
                                } catch (Exception e) {
                                }
                                // A stall here means playing with less than 240000 ms buffered
                                // ahead in total.
                                boolean emaShowsStall = isPlaying && totalBufferedDuration < 240000;
                                // isBuffering2 is set only after that condition has held for 10 s
                                // since bufferStartMs2, for example from 100000 to 111000 ms. Any
                                // tick without the condition moves bufferStartMs2 to now.
                                if (!emaShowsStall || this.activity.bufferStartMs2 <= 0 || elapsed - this.activity.bufferStartMs2 < 10000) {
                                    if (!emaShowsStall) {
                                        this.activity.bufferStartMs2 = elapsed;
                                    }
                                } else {
                                    this.activity.isBuffering2 = true;
                                }
                                long currentLiveOffset = -1;
                                try {
                                    if (this.activity.exoPlayer != null) {
                                        // The player's own live offset is preferred, and
                                        // C.TIME_UNSET is turned into -1.
                                        currentLiveOffset = this.activity.exoPlayer.getCurrentLiveOffset();
                                        if (currentLiveOffset == C.TIME_UNSET) {
                                            currentLiveOffset = -1;
                                        }
                                    }
                                } catch (Exception e) {
                                }
                                // Fallback offset is the window duration minus the position,
                                // clamped at 0, for example 90000 - 70000 = 20000; it stays -1 if
                                // either value is unknown.
                                if (currentLiveOffset < 0) {
                                    currentLiveOffset = -1;
                                    try {
                                        if (this.activity.exoPlayer != null) {
                                            long dur = this.activity.exoPlayer.getDuration();
                                            long pos = this.activity.exoPlayer.getCurrentPosition();
                                            if (dur > 0 && dur != C.TIME_UNSET && pos >= 0 && pos != C.TIME_UNSET) {
                                                currentLiveOffset = dur - pos;
                                                if (currentLiveOffset < 0) {
                                                    currentLiveOffset = 0;
                                                }
                                            }
                                        }
                                    } catch (Exception e) {
                                    }
                                }
                                // The threshold is min(60000, max(30000, duration - 15000)). For
                                // example, a 50000 ms window gives 35000, 40000 gives 30000,
                                // 200000 gives 60000, and an unknown duration keeps 60000.
                                long catchUpThresholdMs = 60000L;
                                try {
                                    if (this.activity.exoPlayer != null) {
                                        long dur = this.activity.exoPlayer.getDuration();
                                        if (dur > 0 && dur != C.TIME_UNSET) {
                                            long minWindow = 30000L;
                                            long windowBelowThreshold = dur - 15000;
                                            if (windowBelowThreshold >= 30000) {
                                                minWindow = windowBelowThreshold;
                                            }
                                            catchUpThresholdMs = Math.min(60000L, minWindow);
                                        }
                                    }
                                } catch (Exception e) {
                                }
                                // Called on every READY tick with the effective offset, which may
                                // be -1, and the stall flag.
                                VideoPlayerActivity.updateLiveCatchUp(this.activity, currentLiveOffset, emaShowsStall);
                                // lastTapMs serves as the timestamp of the last diagnostic log, so
                                // the log is written at most every 2 s.
                                if (elapsed - this.activity.lastTapMs >= 2000) {
                                    this.activity.lastTapMs = elapsed;
                                    float debugSpeed = 1.0f;
                                    try {
                                        debugSpeed = this.activity.exoPlayer.getPlaybackParameters().speed;
                                    } catch (Exception e) {
                                    }
                                    long rawOffset = -1L;
                                    try {
                                        rawOffset = this.activity.exoPlayer.getCurrentLiveOffset();
                                    } catch (Exception e) {
                                    }
                                    long posMs = -1L;
                                    try {
                                        posMs = this.activity.exoPlayer.getCurrentPosition();
                                    } catch (Exception e) {
                                    }
                                    Log.d("VideoPlayerActivity", "LiveDiag: effOffset=" + currentLiveOffset + "ms ema=" + ((long) this.activity.liveLatencyEma) + "ms pos=" + posMs + "ms threshold=" + catchUpThresholdMs + "ms window=" + this.activity.exoPlayer.getDuration() + "ms speed=" + String.format(Locale.US, "%.3f", Float.valueOf(debugSpeed)) + "x catchup=" + this.activity.isCatchingUp + " rawOffset=" + rawOffset + "ms");
                                }
                                // snapOnDrift is called only after this condition holds on four
                                // READY ticks in a row, about 2 s at 500 ms per tick.
                                // qualityIndex2 counts those ticks and is reset by a miss or after
                                // a snap.
                                if (emaShowsStall && currentLiveOffset >= 0 && currentLiveOffset > catchUpThresholdMs) {
                                    VideoPlayerActivity activity9 = this.activity;
                                    activity9.qualityIndex2++;
                                    if (this.activity.qualityIndex2 >= 4) {
                                        VideoPlayerActivity.snapOnDrift(this.activity, currentLiveOffset);
                                        this.activity.qualityIndex2 = 0;
                                    }
                                } else {
                                    this.activity.qualityIndex2 = 0;
                                }
                            } else if (state == 2) {
                                // On the first BUFFERING tick, the start time and buffered
                                // position are recorded. If isBuffering2 was already set and
                                // canSnapToLive allows it, the snap happens at once with the
                                // reason "ready_flag".
                                if (this.activity.lastCatchUpMs == 0) {
                                    this.activity.lastCatchUpMs = elapsed;
                                    this.activity.lastEmaSampleMs = bufferedPos;
                                    if (this.activity.isBuffering2 && this.activity.canSnapToLive()) {
                                        VideoPlayerActivity.snapOnStall(this.activity, "ready_flag");
                                    }
                                } else {
                                    long stallDuration = elapsed - this.activity.lastCatchUpMs;
                                    // The buffer growing by more than 500 ms counts as progress
                                    // and restarts the timer. Otherwise, after 6000 ms snapOnStall
                                    // is called, with the reason "buffering_fallback" if
                                    // lastSnapMs is 0 and "resnap" if not.
                                    if (bufferedPos > this.activity.lastEmaSampleMs + 500) {
                                        this.activity.lastEmaSampleMs = bufferedPos;
                                        this.activity.lastCatchUpMs = elapsed;
                                    } else if (stallDuration >= 6000) {
                                        VideoPlayerActivity.snapOnStall(this.activity, this.activity.lastSnapMs == 0 ? "buffering_fallback" : "resnap");
                                    }
                                }
                            } else {
                                // Any other state, such as idle or ended, clears the buffering
                                // timer.
                                this.activity.lastCatchUpMs = 0L;
                            }
                        }
                    }
                } catch (Throwable e3) {
                    // Catches Throwable so a failing tick still reaches the repost in finally.
                    Log.w("VideoPlayerActivity", "Live stall monitor tick error: " + e3.getMessage());
                } finally {
                    VideoPlayerActivity aTick = this.activity;
                    // Because reposting happens in finally, it survives the early returns and
                    // errors above; only clearing liveStallMonitor or liveStallHandler stops this
                    // loop.
                    if (aTick.liveStallMonitor != null && aTick.liveStallHandler != null) {
                        try {
                            aTick.liveStallHandler.postDelayed(this, 500L);
                        } catch (Exception e) {
                        }
                    }
                }
                return;
            default:
                // Video freeze watchdog: seek on a frozen frame, recreate the player if it persists
                VideoPlayerActivity activity10 = this.activity;
                // Runs only while isReleasing is true and the activity is alive; otherwise it
                // stops without reposting.
                if (activity10.isReleasing && activity10.isAlive()) {
                    VideoPlayerActivity activity11 = this.activity;
                    // Freezes are checked only while streaming, playing and in STATE_READY.
                    if (activity11.exoPlayer != null && activity11.isStreaming && activity11.exoPlayer.isPlaying() && this.activity.exoPlayer.getPlaybackState() == Player.STATE_READY) {
                        long elapsed2 = SystemClock.elapsedRealtime();
                        long sincePts = elapsed2 - this.activity.pendingSeekMs;
                        // A pendingSeekMs of 0 or less disables detection; otherwise more than
                        // 3000 ms since that timestamp counts as one freeze.
                        if (this.activity.pendingSeekMs > 0 && sincePts > 3000) {
                            this.activity.qualityIndex++;
                            Log.w("VideoPlayerActivity", new StringBuilder("Video freeze detected: ").append(sincePts).append("ms since last frame (attempt ").append(this.activity.qualityIndex).append(")").toString());
                            // The first two detections call restartPlayback, and the third resets
                            // the counter to 0, recreates the player through resetPlayerForRetry
                            // and returns without reposting.
                            if (this.activity.qualityIndex > 2) {
                                Log.w("VideoPlayerActivity", "Video freeze persists after seek — full player recreate");
                                this.activity.qualityIndex = 0;
                                this.activity.resetPlayerForRetry();
                                return;
                            }
                            try {
                                this.activity.restartPlayback();
                                // Restamping pendingSeekMs after the restart means another 3000 ms
                                // must pass before the next detection.
                                this.activity.pendingSeekMs = elapsed2;
                            } catch (Exception unused2) {
                                app.log.AppLog.logError(unused2, new StringBuilder("Error recovering from video freeze: "), "VideoPlayerActivity");
                            }
                        }
                    }
                    Handler handler2;
                    // isReleasing is checked again and a playbackHandler is required before the
                    // check is scheduled again in 2 s.
                    if (!this.activity.isReleasing || (handler2 = this.activity.playbackHandler) == null) {
                        return;
                    }
                    handler2.postDelayed(this, 2000);
                    return;
                }
                return;
        }
    }
}

/*
 * Reacts to media3 player events for the video player activity. It keeps all its state in fields
 * of the wrapped VideoPlayerActivity and calls back into that activity for UI, ads, retries and
 * player rebuilds. onPlaybackStateChanged is the hub: it logs each state transition, accumulates
 * rebuffer counts and times for analytics, drives the loading indicator, and on READY resets the
 * retry counters and clears the work that the BUFFERING, ENDED and IDLE branches post on
 * retryHandler. onPlayerError draws on the same retryCount budget of five as those branches and
 * escalates from prepare() to a full rebuild through initPlayer2. onPositionDiscontinuity and
 * onTimelineChanged feed the live catch-up fields and stall snapping, and onIsPlayingChanged swaps
 * the play/pause icon and schedules or cancels the pause ad.
 */
package app.action2;

import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import androidx.media3.common.AudioAttributes;
import androidx.media3.common.DeviceInfo;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MediaMetadata;
import androidx.media3.common.Metadata;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.PlaybackParameters;
import androidx.media3.common.Player;
import androidx.media3.common.Timeline;
import androidx.media3.common.TrackSelectionParameters;
import androidx.media3.common.Tracks;
import androidx.media3.common.VideoSize;
import androidx.media3.common.text.CueGroup;
import androidx.media3.exoplayer.ExoPlayer;

import app.analytics.AnalyticsEvent;
import app.analytics.AnalyticsLogger;
import app.log.AppLog;
import app.util.DownloadAnalytics;

import com.obdefen.manager.R;
import com.obdefen.manager.activity.VideoPlayerActivity;

import java.util.List;

import org.json.JSONException;

/**
 * Core player event listener.
 */
public final class VideoPlayerListener implements Player.Listener {

    /**
     * Every counter, flag and timestamp the handlers use lives on this activity. The listener
     * keeps no state of its own, so it shares that state with the activity's own code.
     */
    public final VideoPlayerActivity activity;

    public VideoPlayerListener(VideoPlayerActivity activity) {
        this.activity = activity;
    }

    /**
     * Overrides that only call Player.Listener.super keep the interface's default behaviour. Only
     * the handlers with bodies of their own change any activity state.
     */
    @Override // androidx.media3.common.Player.Listener
    public void onAudioAttributesChanged(AudioAttributes audioAttributes) {
        Player.Listener.super.onAudioAttributesChanged(audioAttributes);
    }

    @Override // androidx.media3.common.Player.Listener
    public void onAudioSessionIdChanged(int i) {
        Player.Listener.super.onAudioSessionIdChanged(i);
    }

    @Override // androidx.media3.common.Player.Listener
    public void onAvailableCommandsChanged(Player.Commands commands) {
        Player.Listener.super.onAvailableCommandsChanged(commands);
    }

    @Override // androidx.media3.common.Player.Listener
    public void onCues(List list) {
        Player.Listener.super.onCues(list);
    }

    @Override // androidx.media3.common.Player.Listener
    public void onCues(CueGroup cueGroup) {
        Player.Listener.super.onCues(cueGroup);
    }

    @Override // androidx.media3.common.Player.Listener
    public void onDeviceInfoChanged(DeviceInfo deviceInfo) {
        Player.Listener.super.onDeviceInfoChanged(deviceInfo);
    }

    @Override // androidx.media3.common.Player.Listener
    public void onDeviceVolumeChanged(int i, boolean z) {
        Player.Listener.super.onDeviceVolumeChanged(i, z);
    }

    @Override // androidx.media3.common.Player.Listener
    public void onEvents(Player player, Player.Events events) {
        Player.Listener.super.onEvents(player, events);
    }

    @Override // androidx.media3.common.Player.Listener
    public void onIsLoadingChanged(boolean z) {
        Player.Listener.super.onIsLoadingChanged(z);
    }

    @Override // androidx.media3.common.Player.Listener
    public void onIsPlayingChanged(final boolean isPlaying) {
        // Events can still arrive after the activity stops being alive. Returning early keeps the
        // handler away from its views and ad scheduling at that point.
        if (!this.activity.isAlive()) return;
        ImageView imageView = this.activity.playPauseButton;
        if (imageView != null) {
            final int iconRes = isPlaying ? R.drawable.ic_pause : R.drawable.ic_play;
            try {
                // A failure here is logged and swallowed, so the pause-ad handling below still
                // runs.
                imageView.setImageResource(iconRes);
            } catch (Exception e2) {
                app.log.AppLog.logError(e2,
                        new StringBuilder("Error updating play/pause icon: "), "VideoPlayerActivity");
            }
        }
        try {
            if (isPlaying) {
                this.activity.cancelPauseAd();
            } else {
                // A pause ad is scheduled only when playback stops while the player is READY (3 is
                // Player.STATE_READY). isPlaying also turns false on buffering, ending or errors,
                // and those cases schedule nothing.
                ExoPlayer p = this.activity.exoPlayer;
                if (p != null && p.getPlaybackState() == 3) {
                    VideoPlayerActivity.schedulePauseAd(this.activity);
                }
            }
        } catch (Exception e) {
            app.log.AppLog.logError(e,
                    new StringBuilder("[PAUSE_AD] onIsPlayingChanged error: "), "VideoPlayerActivity");
        }
    }

    @Override // androidx.media3.common.Player.Listener
    public void onLoadingChanged(boolean z) {
        Player.Listener.super.onLoadingChanged(z);
    }

    @Override // androidx.media3.common.Player.Listener
    public void onMaxSeekToPreviousPositionChanged(long j) {
        Player.Listener.super.onMaxSeekToPreviousPositionChanged(j);
    }

    @Override // androidx.media3.common.Player.Listener
    public void onMediaItemTransition(MediaItem mediaItem, int i) {
        try {
            // Runs on every media item transition. A failure is logged rather than thrown back
            // into the player's listener dispatch.
            this.activity.resetPlaybackState();
        } catch (Exception e) {
            AppLog.logError(e, new StringBuilder("onMediaItemTransition handler error: "), "VideoPlayerActivity");
        }
    }

    @Override // androidx.media3.common.Player.Listener
    public void onMediaMetadataChanged(MediaMetadata mediaMetadata) {
        Player.Listener.super.onMediaMetadataChanged(mediaMetadata);
    }

    @Override // androidx.media3.common.Player.Listener
    public void onMetadata(Metadata metadata) {
        Player.Listener.super.onMetadata(metadata);
    }

    @Override // androidx.media3.common.Player.Listener
    public void onPlayWhenReadyChanged(boolean z, int i) {
        Player.Listener.super.onPlayWhenReadyChanged(z, i);
    }

    @Override // androidx.media3.common.Player.Listener
    public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {
        Player.Listener.super.onPlaybackParametersChanged(playbackParameters);
    }

    @Override // androidx.media3.common.Player.Listener
    public void onPlaybackStateChanged(final int playbackState) {
        // Stops here for a dead activity, so diagnostics, analytics, the loading indicator and
        // retries are all skipped.
        if (!this.activity.isAlive()) return;
        try {
            final long now = android.os.SystemClock.elapsedRealtime();
            // pendingSeekIndex holds the previous state and lastRebufferMs the time of the
            // previous change, both written just after the log, so dwell is how long the previous
            // state lasted. For example, BUFFERING entered at 10000 and READY at 12500 logs
            // dwell=2500ms. Before the first change lastRebufferMs is 0, so dwell is reported as
            // 0.
            long dwellMs = (activity.lastRebufferMs > 0) ? (now - activity.lastRebufferMs) : 0L;
            long pos = -1, dur = -1;
            boolean playing = false;
            // Player reads are guarded on their own, so a throwing getter still lets the log line
            // print with the -1/false defaults.
            try {
                if (activity.exoPlayer != null) {
                    pos = activity.exoPlayer.getCurrentPosition();
                    dur = activity.exoPlayer.getDuration();
                    playing = activity.exoPlayer.isPlaying();
                }
            } catch (Exception ignore) {}
            Log.d("VideoPlayerActivity", "RestartDiag: state="
                + VideoPlayerActivity.playerStateName(playbackState)
                + " prev=" + VideoPlayerActivity.playerStateName(activity.pendingSeekIndex)
                + " dwell=" + dwellMs + "ms"
                + " pos=" + pos + "ms dur=" + dur + "ms playing=" + playing
                + " autoRetry=" + activity.retryCount + " prepareRetry=" + activity.errorCount
                + " live=" + activity.isLiveStream());
            // Recorded after logging so that the next transition can report this state as prev.
            activity.pendingSeekIndex = playbackState;
            activity.lastRebufferMs = now;
        } catch (Throwable diagErr) {
            // diagnostics must fail open
        }
        if (playbackState == Player.STATE_READY) {
            try {
                // Rebuffer-loop detection runs only for a live stream being streamed with an
                // existing player, with speedIndex equal to 3, with isLiveEdgeLocked false, and
                // while isLiveAtEdge() is true.
                if (activity.exoPlayer != null && activity.isStreaming && activity.isLiveStream()
                        && activity.speedIndex == 3 && !activity.isLiveEdgeLocked && activity.isLiveAtEdge()) {
                    final long now = android.os.SystemClock.elapsedRealtime();
                    // lastDriftSnapMs is stamped by onPositionDiscontinuity after a seek. Loop
                    // counting is suppressed for 60 s after that stamp.
                    boolean recentSnap = activity.lastDriftSnapMs > 0
                        && (now - activity.lastDriftSnapMs) < 60000L;
                    long pos = activity.exoPlayer.getCurrentPosition();
                    if (!recentSnap && pos >= 0) {
                        // A READY counts toward a loop when its position is within 2.5 s of the
                        // previous counted READY (adShownAt) and comes within 15 s of it
                        // (resumeOffset). Example: READYs at positions 30000, 31000 and 29500 ms,
                        // each under 15 s apart, give counts 1, 2 and 3, and the third restarts
                        // playback.
                        if (activity.adShownAt >= 0
                                && Math.abs(pos - activity.adShownAt) <= 2500L) {
                            if ((now - activity.resumeOffset) <= 15000L) {
                                activity.seekCount++;
                                // Three close READYs in a row trigger restartPlayback. The count
                                // is then cleared, and the adShownAt reset is followed by this
                                // READY's position being recorded just below.
                                if (activity.seekCount >= 3) {
                                    Log.d("VideoPlayerActivity",
                                        "RestartDiag: rebuffer-loop detected at pos=" + pos + "ms count="
                                        + activity.seekCount + " → seekToLiveEdge");
                                    activity.restartPlayback();
                                    activity.seekCount = 0;
                                    activity.adShownAt = -1;
                                }
                            } else {
                                // Too long since the previous READY, so this one starts a new
                                // count at 1.
                                activity.seekCount = 1;
                            }
                        } else {
                            // Position moved more than 2.5 s, or no previous READY is recorded
                            // (adShownAt negative), so counting restarts at 1.
                            activity.seekCount = 1;
                        }
                        // Whenever the block runs, this READY's position and time become the
                        // reference for the next comparison.
                        activity.adShownAt = pos;
                        activity.resumeOffset = now;
                    }
                }
            } catch (Throwable ignore) {}
        }
        if (playbackState == Player.STATE_BUFFERING) {
            try {
                // isSeeking2 marks an open buffering stretch. Only the first BUFFERING of a
                // stretch stamps the start time in lastPosition, so repeated BUFFERING events
                // don't shorten the measured stall.
                if (!activity.isSeeking2) {
                    activity.isSeeking2 = true;
                    activity.lastPosition = android.os.SystemClock.elapsedRealtime();
                }
            } catch (Throwable ignore) {}
        } else if (playbackState == Player.STATE_READY) {
            try {
                // The stretch closes on READY. bufferingCount and lastRetryTime become
                // rebuffers_total and rebuffer_ms_total in the player_complete event.
                if (activity.isSeeking2) {
                    final long bufferingEnd = android.os.SystemClock.elapsedRealtime();
                    long bufferDuration = bufferingEnd - activity.lastPosition;
                    activity.isSeeking2 = false;
                    activity.bufferingCount++;
                    activity.lastRetryTime += bufferDuration;

                    // A stretch of 10 s or more also counts as a stall in currentSpeedIndex,
                    // reported as stalls_total, and sends its own event. For example, 12000 ms of
                    // buffering adds 1 to both counts and 12000 to lastRetryTime.
                    if (bufferDuration >= 10000) {
                        activity.currentSpeedIndex++;

                        org.json.JSONObject props = new org.json.JSONObject();
                        // Each put is guarded on its own, so one failing field doesn't drop the
                        // whole event.
                        try { props.put("player_session_id", activity.sessionId); } catch (JSONException ignore) {}
                        try { props.put("duration_ms", bufferDuration); } catch (JSONException ignore) {}
                        long stallPos = activity.exoPlayer != null
                            ? activity.exoPlayer.getCurrentPosition() : 0;
                        try { props.put("position_ms", stallPos); } catch (JSONException ignore) {}
                        try { props.put("rebuffer_index", activity.bufferingCount); } catch (JSONException ignore) {}
                        AnalyticsLogger.logEvent("player_rebuffer_stall", props);
                    }
                }
                if (activity.exoPlayer != null) {
                    final long duration = activity.exoPlayer.getDuration();
                    // bufferStartMs keeps the last positive duration. A non-positive reading, such
                    // as an unknown duration, leaves the previous value in place.
                    if (duration > 0) {
                        activity.bufferStartMs = duration;
                    }
                }

                // isPrepared makes player_first_frame go out only once per activity state. ttff is
                // measured from sessionStartTime to this first READY.
                if (!activity.isPrepared) {
                    activity.isPrepared = true;

                    org.json.JSONObject props = new org.json.JSONObject();
                    try { props.put("player_session_id", activity.sessionId); } catch (JSONException ignore) {}
                    long ttff = android.os.SystemClock.elapsedRealtime() - activity.sessionStartTime;
                    try { props.put("time_to_first_frame_ms", ttff); } catch (JSONException ignore) {}
                    try { props.put("duration_ms", activity.bufferStartMs); } catch (JSONException ignore) {}
                    try { props.put("is_live", activity.isLive); } catch (JSONException ignore) {}
                    AnalyticsLogger.logEvent("player_first_frame", props);
                }
            } catch (Throwable ignore) {}
        } else if (playbackState == Player.STATE_ENDED) {
            try {
                // isBuffering is set here and checked here, so player_complete is sent at most
                // once. Live playback never sends it.
                if (!activity.isBuffering && !activity.isLive) {
                    activity.isBuffering = true;

                    // Without a player the position falls back to the duration, which reports 100
                    // % watched.
                    long pos = activity.exoPlayer != null ? activity.exoPlayer.getCurrentPosition() : activity.bufferStartMs;
                    double watchedPercent = 0;
                    // Guarded so that an unknown duration of 0 gives 0 % rather than dividing by
                    // zero. The position is clamped to the duration; for example, 450000 of 600000
                    // ms gives 75.0, and a position past the end gives 100.0.
                    if (activity.bufferStartMs > 0) {
                        long watchedPos = Math.min(pos, activity.bufferStartMs);
                        watchedPercent = watchedPos * 100.0 / activity.bufferStartMs;
                    }

                    AnalyticsEvent completeEvent = new AnalyticsEvent("player_complete");
                    completeEvent.put(activity.sessionId, "player_session_id");
                    completeEvent.putLong("duration_ms", activity.bufferStartMs);
                    completeEvent.put(watchedPercent, "watched_percent");
                    completeEvent.putInt(activity.bufferingCount, "rebuffers_total");
                    completeEvent.putLong("rebuffer_ms_total", activity.lastRetryTime);
                    completeEvent.putInt(activity.currentSpeedIndex, "stalls_total");
                    completeEvent.send();
                }
            } catch (Throwable ignore) {}
        }

        if (activity.loadingIndicator != null) {
            // The loading indicator is changed only while the controls container is hidden. With
            // the controls showing, it keeps its last visibility.
            boolean controlsVisible = activity.controlsContainer2 != null
                && activity.controlsContainer2.getVisibility() == View.VISIBLE;

            if (!controlsVisible) {
                if (playbackState == Player.STATE_BUFFERING) {
                    activity.loadingIndicator.setVisibility(View.VISIBLE);
                } else if (playbackState == Player.STATE_READY) {
                    activity.loadingIndicator.setVisibility(View.GONE);
                } else {
                    // In IDLE and ENDED the indicator stays visible while a retry is under way,
                    // which is while retryCount is above 0.
                    if (activity.retryCount > 0) {
                        activity.loadingIndicator.setVisibility(View.VISIBLE);
                    } else {
                        activity.loadingIndicator.setVisibility(View.GONE);
                    }
                }
            }
        }

        if (playbackState == Player.STATE_READY) {
            // Reaching READY counts as recovery, so the retry budgets shared with onPlayerError
            // and the ENDED/IDLE branches start over, as does qualityIndex.
            activity.retryCount = 0;
            activity.errorCount = 0;
            activity.qualityIndex = 0;
            activity.attachPlayerListeners();
            if (activity.retryHandler != null) {
                // Removing all callbacks drops any pending PlayerRetryTask and the 30 s task
                // posted when buffering started.
                activity.retryHandler.removeCallbacksAndMessages(null);
            }

            try {
                // isStalled makes the live stall monitor arm only once. It is set true here and
                // never cleared in this listener.
                if (activity.isStreaming && activity.isLiveStream() && !activity.isStalled) {
                    activity.isStalled = true;
                    if (activity.isStreaming && activity.isLiveStream()) {
                        if (activity.autoHideHandler == null) {
                            // The handler is created lazily on the main looper, so the monitor
                            // runs on the UI thread.
                            activity.autoHideHandler = new android.os.Handler(android.os.Looper.getMainLooper());
                        }
                        android.os.Handler schedulerHandler = activity.autoHideHandler;
                        if (schedulerHandler != null) {
                            // Any earlier progressTask is removed first so that only one monitor
                            // is pending.
                            if (activity.progressTask != null) {
                                try {
                                    schedulerHandler.removeCallbacks(activity.progressTask);
                                } catch (Exception ignore) {}
                            }
                        }
                        VideoPlaybackMonitor scheduledRunnable = new VideoPlaybackMonitor(activity, 2);
                        // The same runnable is kept as both progressTask and liveStallMonitor, so
                        // a later removal through progressTask also cancels it.
                        activity.progressTask = activity.liveStallMonitor = scheduledRunnable;
                        try {
                            activity.autoHideHandler.postDelayed(scheduledRunnable, 500L);
                        } catch (Exception ignore) {}
                    }
                }
            } catch (Exception e) {
                AppLog.logError(e, new StringBuilder("Failed to arm live stall monitor: "), "VideoPlayerActivity");
            }

            activity.hideStatusView();

            if (activity.durationText != null && activity.exoPlayer != null) {
                try {
                    long duration = activity.exoPlayer.getDuration();
                    activity.durationText.setText(VideoPlayerActivity.formatDuration(duration));
                } catch (Exception e) {
                    app.log.AppLog.logError(e,
                            new StringBuilder("Error updating duration: "), "VideoPlayerActivity");
                }
            }

            if (activity.savedPosition > 0 && activity.exoPlayer != null) {
                try {
                    long duration = activity.exoPlayer.getDuration();
                    // A saved position whose recorded duration doesn't match the loaded media, as
                    // judged by isNearSavedDuration, is discarded in memory and through
                    // clearPlaybackPosition, so playback starts from the beginning.
                    if (!activity.isNearSavedDuration(duration)) {
                        Log.w("VideoPlayerActivity", "Saved position invalid (duration mismatch), will start from beginning");
                        activity.savedPosition = 0;
                        activity.clearPlaybackPosition();
                    }
                } catch (Exception e) {
                    app.log.AppLog.logError(e,
                            new StringBuilder("Error validating saved position: "), "VideoPlayerActivity");
                }
            }

            // isNativeAdEnabled guards the first-READY work for each player. onPlayerError sets it
            // back to false before rebuilding, so this block runs again for the new player. The
            // IDLE branch also uses it to tell that playback had started.
            if (!activity.isNativeAdEnabled) {
                if (!activity.isAlive()) {
                    Log.d("VideoPlayerActivity", "Activity is finishing, skipping onVideoReady");
                } else {
                    activity.isNativeAdEnabled = true;
                    Log.d("VideoPlayerActivity", "Video is ready, ad shown: " + activity.adDismissed);

                    activity.hideLoadingIndicator();
                    activity.requestAudioFocus();

                    // Playback is resumed here only once adDismissed is true.
                    if (activity.adDismissed) {
                        activity.maybeResumePlayback();
                    }
                }
            }
        } else if (playbackState == Player.STATE_BUFFERING) {
            // A stream counts as live if the activity flagged it or the player reports the current
            // item as live.
            boolean isLiveStream = activity.isLive || (activity.exoPlayer != null && activity.exoPlayer.isCurrentMediaItemLive());

            if (activity.isStreaming && isLiveStream) {
                activity.attachPlayerListeners();
                // A fresh VideoPlayerTask runs after 30 s of buffering unless a READY first clears
                // retryHandler.
                activity.endCardController = new VideoPlayerTask(activity, 12);
                if (activity.retryHandler != null) {
                    activity.retryHandler.postDelayed(activity.endCardController, 30000);
                }
            }

            try {
                // Snaps right away when isBuffering2 is already set and the stream is at the live
                // edge, without waiting for the 30 s task.
                if (activity.isStreaming && activity.isLiveStream() && activity.isBuffering2 && activity.isLiveAtEdge()) {
                    VideoPlayerActivity.snapOnStall(activity, "ready_flag_immediate");
                }
            } catch (Exception e) {
                AppLog.logError(e, new StringBuilder("Immediate live stall snap failed: "), "VideoPlayerActivity");
            }
        } else if (playbackState == Player.STATE_ENDED) {
            activity.attachPlayerListeners();
            boolean isLiveStream = activity.isLive || (activity.exoPlayer != null && activity.exoPlayer.isCurrentMediaItemLive());

            // A live stream has no natural end, so ENDED is retried like a dropped connection.
            if (activity.isStreaming && isLiveStream) {
                Log.w("VideoPlayerActivity", "Live stream reached STATE_ENDED — treating as connection drop");
                if (activity.loadingIndicator != null) activity.loadingIndicator.setVisibility(View.VISIBLE);
                if (activity.retryCount < 5) {
                    // The delay grows with the number of retries made before this one
                    int previousRetries = activity.retryCount;
                    activity.retryCount++;
                    // Integer division makes the delay step every second retry: previousRetries 0,
                    // 1, 2, 3 and 4 give 2, 2, 3, 3 and 4 s.
                    final long delay = (2L + (long) (previousRetries / 2)) * 1000L;
                    Log.w("VideoPlayerActivity", "Live stream auto-retry " + activity.retryCount + "/5 in " + (delay / 1000) + "s");
                    if (activity.retryHandler != null) {
                        // Pending work is cleared before posting, so only the newest retry task is
                        // scheduled.
                        activity.retryHandler.removeCallbacksAndMessages(null);
                        final PlayerRetryTask retryRunnable = new PlayerRetryTask(this, 0);
                        activity.retryHandler.postDelayed(retryRunnable, delay);
                    }
                } else {
                    // After five attempts without a READY in between, the retry loop stops and an
                    // error is shown.
                    activity.showError(activity.getString(R.string.stream_error_retry));
                }
            } else {
                // For non-live content ENDED is a normal finish: the saved position is dropped,
                // any pause ad is cancelled and the end card may be offered.
                activity.clearPlaybackPosition();
                activity.cancelPauseAd();
                activity.showEndCardOverlayIfEligible();
            }
        } else if (playbackState == Player.STATE_IDLE) {
            activity.attachPlayerListeners();
            // Only a stream that had reached READY once (isNativeAdEnabled) and then went IDLE
            // with no player error is handled here. IDLE with an error is left to onPlayerError.
            if (activity.isStreaming && activity.isNativeAdEnabled) {
                if (activity.exoPlayer != null && activity.exoPlayer.getPlayerError() == null) {
                    Log.w("VideoPlayerActivity", "Player went IDLE silently (no error) — treating as failure");
                    if (activity.loadingIndicator != null) activity.loadingIndicator.setVisibility(View.VISIBLE);
                    if (activity.retryCount < 5) {
                        int previousRetries = activity.retryCount;
                        activity.retryCount++;
                        // Uses the same backoff and the same shared retryCount as the ENDED
                        // branch, so together they allow at most five attempts before an error is
                        // shown.
                        final long silentDelay = (2L + (long) (previousRetries / 2)) * 1000L;
                        Log.w("VideoPlayerActivity", "Silent fail auto-retry " + activity.retryCount + "/5 in " + (silentDelay / 1000) + "s");
                        if (activity.retryHandler != null) {
                            activity.retryHandler.removeCallbacksAndMessages(null);
                            final PlayerRetryTask silentRetry = new PlayerRetryTask(this, 1);
                            activity.retryHandler.postDelayed(silentRetry, silentDelay);
                        }
                    } else {
                        activity.showError(activity.getString(R.string.stream_error_retry));
                    }
                }
            }
        }
    }

    @Override // androidx.media3.common.Player.Listener
    public void onPlaybackSuppressionReasonChanged(int i) {
        Player.Listener.super.onPlaybackSuppressionReasonChanged(i);
    }

    @Override // androidx.media3.common.Player.Listener
    public void onPlayerError(PlaybackException error) {
        // Every later use of error in the logging is guarded against null.
        String errorMessage = error != null ? error.getMessage() : "Unknown error";
        Log.e("VideoPlayerActivity", "Player error: " + errorMessage, error);
        Log.d("VideoPlayerActivity", "RestartDiag: ERROR code=" + (error != null ? error.errorCode : 0)
            + " class=" + (error != null ? error.getClass().getSimpleName() : "?")
            + " autoRetry=" + activity.retryCount + " prepareRetry=" + activity.errorCount
            + " msg=" + errorMessage);
        try {
            // The analytics event is marked final only when no retry will follow. Code 1002
            // matches ERROR_CODE_BEHIND_LIVE_WINDOW, which rebuilds below, and a stream with
            // retryCount under 5 gets a retry. retryCount is read before the increment further
            // down.
            boolean retrying = (error != null && error.errorCode == 1002) || (activity.isStreaming && activity.retryCount < 5);
            DownloadAnalytics.logPlayerError(
                activity.sessionId,
                error != null ? error.getClass().getSimpleName() : "unknown",
                error != null ? error.errorCode : 0,
                errorMessage,
                activity.exoPlayer != null ? activity.exoPlayer.getCurrentPosition() : 0,
                activity.isStreaming,
                activity.isLive,
                !retrying,
                activity.retryCount,
                activity.videoUrl
            );
        } catch (Throwable ignore) {}
        try {
            if (activity.isAlive()) {
                // Container-parse failure on a local file: switch to the system MediaPlayer fallback
                if (!activity.isStreaming && !activity.fallbackInProgress
                    && activity.filePath != null && !activity.filePath.isEmpty()) {
                    // Only local playback gets the MediaPlayer fallback, once (fallbackInProgress)
                    // and only with a file path. Three direct error codes qualify, and so does any
                    // ParserException in the cause chain.
                    boolean containerError = false;
                    if (error != null) {
                        int code = error.errorCode;
                        if (code == PlaybackException.ERROR_CODE_PARSING_CONTAINER_UNSUPPORTED
                            || code == PlaybackException.ERROR_CODE_PARSING_CONTAINER_MALFORMED
                            || code == PlaybackException.ERROR_CODE_IO_READ_POSITION_OUT_OF_RANGE) {
                            containerError = true;
                        } else {
                            Throwable c = error.getCause();
                            int depth = 0;
                            // The cause chain is walked at most 8 levels deep, which also stops a
                            // cyclic chain from looping forever.
                            while (c != null && depth < 8) {
                                if (c instanceof androidx.media3.common.ParserException) {
                                    containerError = true;
                                    break;
                                }
                                c = c.getCause();
                                depth++;
                            }
                        }
                    }
                    if (containerError) {
                        Log.w("VideoPlayerActivity", "Container-parse failure on local file — switching to system MediaPlayer fallback");
                        // The error code is stored in lastSeekDirection before the fallback
                        // starts. The return then skips the retry and error paths.
                        activity.lastSeekDirection = error.errorCode;
                        VideoPlayerActivity.fallbackToTextureSurface(activity);
                        return;
                    }
                }

                // Local file missing — terminal, show explicit message
                if (!activity.isStreaming && error != null) {
                    int code = error.errorCode;
                    // A missing or unreadable local file can't be fixed by retrying, so a
                    // dedicated message is shown instead.
                    if (code == PlaybackException.ERROR_CODE_IO_FILE_NOT_FOUND
                        || code == PlaybackException.ERROR_CODE_IO_NO_PERMISSION) {
                        activity.showError(activity.getString(R.string.local_file_missing));
                        return;
                    }
                }

                // Behind-live-window always rebuilds from position 0. This uses no retryCount, so
                // it can repeat without limit.
                if (error.errorCode == PlaybackException.ERROR_CODE_BEHIND_LIVE_WINDOW) {
                    Log.w("VideoPlayerActivity", "Behind live window - auto-recovering to live edge");
                    if (activity.exoPlayer != null) {
                        try {
                            // The order matters: pending progress work is cancelled, the old
                            // player is stopped, released and nulled, and only then does
                            // initPlayer2 create a replacement.
                            activity.cancelPendingProgress();
                            activity.exoPlayer.stop();
                            activity.exoPlayer.release();
                            activity.exoPlayer = null;
                        } catch (Exception e) {
                            Log.e("VideoPlayerActivity", "Error releasing player for BLW recovery: " + e.getMessage());
                        }
                        activity.resumePosition = 0;
                        // Cleared so that the first-READY block in onPlaybackStateChanged runs
                        // again for the new player.
                        activity.isNativeAdEnabled = false;
                        activity.initPlayer2();
                        activity.reapplyQualitySelection();
                    }
                    return;
                }

                if (activity.loadingIndicator != null) activity.loadingIndicator.setVisibility(View.VISIBLE);
                // Escalation for streams: the first three errors call prepare(), and the fourth
                // rebuilds the player and resets errorCount. For example, errors 1 to 3 prepare,
                // error 4 rebuilds, error 5 prepares again at retryCount 5, and error 6 shows the
                // error. A READY resets both counters.
                if (activity.isStreaming && activity.retryCount < 5) {
                    activity.retryCount++;
                    Log.w("VideoPlayerActivity", "Auto-retry " + activity.retryCount + "/5 (error: " + errorMessage + ")");
                    if (activity.exoPlayer != null && activity.isAlive()) {
                        activity.errorCount++;
                        if (activity.errorCount <= 3) {
                            Log.d("VideoPlayerActivity", "Error retry: player.prepare() attempt " + activity.errorCount);
                            try {
                                // For live streams restartPlayback runs before prepare(), so the
                                // retry starts from restarted playback.
                                if (activity.isLiveStream()) {
                                    activity.restartPlayback();
                                }
                                activity.exoPlayer.prepare();
                            } catch (Exception e) {
                                Log.e("VideoPlayerActivity", "Error in prepare() retry: " + e.getMessage());
                            }
                        } else {
                            Log.d("VideoPlayerActivity", "Error retry: full recreate (prepare failed 3 times)");
                            // Reset so that the next error after a rebuild starts again with
                            // prepare() attempts.
                            activity.errorCount = 0;
                            try {
                                if (activity.isLiveStream()) {
                                    // Live streams restart at 0, while on-demand media keeps its
                                    // current position for the new player.
                                    activity.resumePosition = 0;
                                } else {
                                    try { activity.resumePosition = activity.exoPlayer.getCurrentPosition(); } catch (Exception x) {}
                                }
                                activity.cancelPendingProgress();
                                activity.exoPlayer.stop();
                                activity.exoPlayer.release();
                                activity.exoPlayer = null;
                            } catch (Exception e) {
                                Log.e("VideoPlayerActivity", "Error releasing player for retry: " + e.getMessage());
                            }
                            activity.isNativeAdEnabled = false;
                            activity.initPlayer2();
                            activity.reapplyQualitySelection();
                        }
                    }
                    // Returning keeps a retrying stream from also showing the error.
                    return;
                }
                // Reached by a stream whose five retries are used up, or by a local-file error not
                // handled above.
                activity.showError(errorMessage);
            }
        } catch (Exception e) {
            app.log.AppLog.logError(e, new StringBuilder("Error showing retry overlay: "),
                    "VideoPlayerActivity");
        }
    }

    /**
     * Error recovery happens only in onPlayerError. This change notification keeps its default.
     */
    @Override // androidx.media3.common.Player.Listener
    public void onPlayerErrorChanged(PlaybackException playbackException) {
        Player.Listener.super.onPlayerErrorChanged(playbackException);
    }

    @Override // androidx.media3.common.Player.Listener
    public void onPlayerStateChanged(boolean z, int i) {
        Player.Listener.super.onPlayerStateChanged(z, i);
    }

    @Override // androidx.media3.common.Player.Listener
    public void onPlaylistMetadataChanged(MediaMetadata mediaMetadata) {
        Player.Listener.super.onPlaylistMetadataChanged(mediaMetadata);
    }

    @Override // androidx.media3.common.Player.Listener
    public void onPositionDiscontinuity(Player.PositionInfo positionInfo, Player.PositionInfo positionInfo2, int i) {
        try {
            // Only seek-driven discontinuities reset live catch-up state. Period transitions and
            // other reasons are ignored.
            if (i != Player.DISCONTINUITY_REASON_SEEK && i != Player.DISCONTINUITY_REASON_SEEK_ADJUSTMENT) {
                return;
            }

            // lastSeekPosition is compared against elapsedRealtime, so it is used here as the time
            // of the last seek.
            long timeSinceSeek = android.os.SystemClock.elapsedRealtime() - activity.lastSeekPosition;
            // Within 1.5 s of that seek the catch-up fields are reset, but lastDriftSnapMs is not
            // stamped, so rebuffer-loop detection stays active.
            if (activity.lastSeekPosition > 0 && timeSinceSeek < 1500) {
                activity.resumePositionMs = -1;
                activity.bufferStartMs2 = 0;
                activity.isBuffering2 = false;
                activity.lastCatchUpMs = 0;
                activity.lastEmaSampleMs = 0;
                return;
            }
            activity.resumePositionMs = -1;
            activity.bufferStartMs2 = 0;
            activity.isBuffering2 = false;
            activity.lastCatchUpMs = 0;
            activity.lastEmaSampleMs = 0;
            // Any other seek stamps lastDriftSnapMs, which turns off loop counting in
            // onPlaybackStateChanged for the next 60 s.
            activity.lastDriftSnapMs = android.os.SystemClock.elapsedRealtime();
        } catch (Exception e) {
            AppLog.logError(e, new StringBuilder("onPositionDiscontinuity handler error: "), "VideoPlayerActivity");
        }
    }

    @Override // androidx.media3.common.Player.Listener
    public void onPositionDiscontinuity(int i) {
        Player.Listener.super.onPositionDiscontinuity(i);
    }

    @Override // androidx.media3.common.Player.Listener
    public void onRenderedFirstFrame() {
        Player.Listener.super.onRenderedFirstFrame();
    }

    @Override // androidx.media3.common.Player.Listener
    public void onRepeatModeChanged(int i) {
        Player.Listener.super.onRepeatModeChanged(i);
    }

    @Override // androidx.media3.common.Player.Listener
    public void onSeekBackIncrementChanged(long j) {
        Player.Listener.super.onSeekBackIncrementChanged(j);
    }

    @Override // androidx.media3.common.Player.Listener
    public void onSeekForwardIncrementChanged(long j) {
        Player.Listener.super.onSeekForwardIncrementChanged(j);
    }

    @Override // androidx.media3.common.Player.Listener
    public void onShuffleModeEnabledChanged(boolean z) {
        Player.Listener.super.onShuffleModeEnabledChanged(z);
    }

    @Override // androidx.media3.common.Player.Listener
    public void onSkipSilenceEnabledChanged(boolean z) {
        Player.Listener.super.onSkipSilenceEnabledChanged(z);
    }

    @Override // androidx.media3.common.Player.Listener
    public void onSurfaceSizeChanged(int i, int i2) {
        Player.Listener.super.onSurfaceSizeChanged(i, i2);
    }

    @Override // androidx.media3.common.Player.Listener
    public void onTimelineChanged(Timeline timeline, int i) {
        try {
            // A timeline update on a live stream that is still buffering means the window has
            // moved, so it triggers a stall snap tagged timeline_advance.
            if (activity.isAlive() && activity.exoPlayer != null && activity.isLiveStream()
                && activity.exoPlayer.getPlaybackState() == Player.STATE_BUFFERING) {
                VideoPlayerActivity.snapOnStall(activity, "timeline_advance");
            }
        } catch (Exception e) {
            AppLog.logError(e, new StringBuilder("onTimelineChanged handler error: "), "VideoPlayerActivity");
        }
    }

    @Override // androidx.media3.common.Player.Listener
    public void onTrackSelectionParametersChanged(TrackSelectionParameters trackSelectionParameters) {
        Player.Listener.super.onTrackSelectionParametersChanged(trackSelectionParameters);
    }

    /**
     * Track, video-size and volume changes need nothing from this listener, so they keep the
     * interface defaults.
     */
    @Override // androidx.media3.common.Player.Listener
    public void onTracksChanged(Tracks tracks) {
        Player.Listener.super.onTracksChanged(tracks);
    }

    @Override // androidx.media3.common.Player.Listener
    public void onVideoSizeChanged(VideoSize videoSize) {
        Player.Listener.super.onVideoSizeChanged(videoSize);
    }

    @Override // androidx.media3.common.Player.Listener
    public void onVolumeChanged(float f) {
        Player.Listener.super.onVolumeChanged(f);
    }
}

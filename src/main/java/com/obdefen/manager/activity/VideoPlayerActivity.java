/*
 * In onCreate the source comes from intent extras, or from a tdmvideo: URI that overrides them.
 * The interstitial flow starts alongside, and startSource either builds the ExoPlayer directly for
 * a file or starts redirect resolution for a URL. The player is prepared paused. Playback begins
 * only once the ad flow has ended and maybeResumePlayback either plays or offers the saved
 * position. Most public fields and methods are shared state that the app.action2 listeners read
 * and call. mainHandler, adHandler2, playbackHandler and bannerHandler are all the same
 * main-thread Handler. Positions are kept in "video_positions" under keys derived from the URL or
 * path.
 */
package com.obdefen.manager.activity;

import android.animation.ValueAnimator;
import android.app.Dialog;
import android.app.UiModeManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.Player;
import androidx.media3.datasource.DefaultDataSource;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.ui.AspectRatioFrameLayout;
import androidx.media3.ui.PlayerView;

import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdView;
import com.google.android.material.progressindicator.CircularProgressIndicator;
import com.obdefen.manager.R;
import com.obdefen.manager.dialog.DownloadEditor;
import com.obdefen.manager.player.DoubleTapRippleView;
import com.obdefen.manager.player.VerticalSlider;

import app.action2.AdLoadCountdown;
import app.action2.AudioFocusListener;
import app.action2.ErrorListener;
import app.action2.FallbackPreparedListener;
import app.action2.FfmpegRenderersFactory;
import app.action2.IconScaleListener;
import app.action2.InterstitialLoadCallback;
import app.action2.PermissionDialogListener;
import app.action2.PlaybackCompletionListener;
import app.action2.QualityLoadCallback;
import app.action2.ResumeCountdownTimer;
import app.action2.ResumePlaybackClickListener;
import app.action2.VideoControlListener;
import app.action2.VideoGestureListener;
import app.action2.VideoPlaybackMonitor;
import app.action2.VideoPlayerActionListener;
import app.action2.VideoPlayerAdListener;
import app.action2.VideoPlayerCallbacks;
import app.action2.VideoPlayerListener;
import app.action2.VideoPlayerTask;
import app.action2.VideoQualityLabel;
import app.action2.VideoScaleListener;
import app.action2.VideoSizeListener;
import app.action2.VideoSurfaceListener;
import app.ads.NativeAdHelper;
import app.ads2.CastController;
import app.base.BaseActivity;
import app.drawer.SeekBarHandler;
import app.player.PlayerControls;
import app.util.UrlResolveTask;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.UUID;

/**
 * Plays one video from a file path, a SAF URI or a URL (with user agent, referer and cookies).
 * ExoPlayer does the work; a local file it cannot parse falls back to MediaPlayer on a
 * TextureView. The listeners in app.action2 hold the event, gesture, retry and ad logic; this
 * class builds the player and views and does what they call.
 */
public class VideoPlayerActivity extends BaseActivity {

    /**
     * Log tag shared by the static helpers and the error logging in this class.
     */
    private static final String TAG = "VideoPlayerActivity";

    /** Index 3 is 1.0x. The other names are the same array. */
    public static final float[] playbackSpeeds = {0.25f, 0.5f, 0.75f, 1.0f, 1.25f, 1.5f, 1.75f, 2.0f};
    /**
     * speedIndex indexes this array, so the default 3 gives 1.0f in initPlayer2. updateLiveCatchUp
     * only changes speed while speedIndex is 3.
     */
    public static final float[] PLAYBACK_SPEEDS = playbackSpeeds, SPEED_VALUES = playbackSpeeds,
            FLOAT_VALUES = playbackSpeeds, speedSteps = playbackSpeeds;
    /** Resize modes cycled by VideoControlListener. */
    public static final int[] seekSteps = {AspectRatioFrameLayout.RESIZE_MODE_FIT,
            AspectRatioFrameLayout.RESIZE_MODE_FILL, AspectRatioFrameLayout.RESIZE_MODE_ZOOM};
    /** Set when the player closes; MainActivity then tries its app-open ad. */
    public static boolean activityFinished;

    /**
     * This is null before initPlayer2, after a release for a retry or for fallback, and after
     * onDestroy. Nearly every method checks for null before using it.
     */
    public ExoPlayer exoPlayer;
    /**
     * This is non-null only in fallback mode, between initMediaPlayer and releaseMediaPlayer.
     */
    public MediaPlayer mediaPlayer;
    public PlayerView playerView;
    public TextureView textureView;
    public ScaleGestureDetector scaleDetector;
    private GestureDetector gestureDetector;
    public AudioManager audioManager;
    /**
     * Created in onCreate with VideoPlayerCallbacks kind 1 as its player callbacks, then initCast
     * is called. It is released in onDestroy.
     */
    public CastController adController;
    /**
     * This is built only for local files in startSource. It stays null for URLs, or when its
     * constructor throws.
     */
    public PlayerControls adController2;

    public ImageView playPauseButton, castIcon, fullscreenIcon, brightnessIcon, backButton2;
    public TextView currentTimeText, currentTimeText2, durationText, statusText, adCountdownText;
    public SeekBar seekBar;
    /**
     * loadingView, loadingIndicator and bufferIndicator all point to the same loading_indicator
     * view, as assigned in bindViews.
     */
    public View loadingView, loadingIndicator, bufferIndicator, fullscreenButton, controlsContainer,
            controlsContainer2, controlsView, controllerOverlay, endCardContainer, adLoadingOverlay,
            streamControlButton, castButton, castRow, adPlaceholder;
    private ImageView muteButton;
    private TextView titleText, gestureIndicator, errorText;
    private View toolsPanel, sliderPanel, speedOverlay, pauseAdOverlay, bannerContainer;
    private VerticalSlider brightnessSlider, volumeSlider;
    private DoubleTapRippleView rippleView;
    public CircularProgressIndicator adProgressIndicator;
    public AdView bannerAdView;
    public Dialog dialog;
    /**
     * countdownTimer is the AdLoadCountdown started with the ad flow. countdownTimer2 is the
     * resume dialog's ResumeCountdownTimer, cancelled together with the dialog.
     */
    public CountDownTimer countdownTimer, countdownTimer2;

    public final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * These four names are aliases of handler. As a result, onDestroy's
     * handler.removeCallbacksAndMessages(null) clears everything posted through any of them.
     */
    public Handler mainHandler = handler, adHandler2 = handler, playbackHandler = handler, bannerHandler = handler;
    /**
     * retryHandler is kept separate so that hideStatusView can drop every pending retry without
     * touching the progress or auto-hide posts.
     */
    public Handler retryHandler = new Handler(Looper.getMainLooper());
    /**
     * liveStallHandler is the same Handler object as autoHideHandler.
     */
    public Handler autoHideHandler = new Handler(Looper.getMainLooper()), liveStallHandler = autoHideHandler;
    /**
     * VideoPlaybackMonitor kind 0 is posted by attachPlayerListeners and removed by
     * cancelPendingProgress and stopProgressUpdates.
     */
    public final Runnable progressUpdater = new VideoPlaybackMonitor(this, 0);
    public final Runnable autoHideRunnable = new VideoPlayerTask(this, 7);
    /**
     * pauseAdRunnable (task 9) runs 1.5 s after a pause. lockHintHide (task 6) hides the unlock
     * button 2.5 s after it appears.
     */
    private final Runnable pauseAdRunnable = new VideoPlayerTask(this, 9), lockHintHide = new VideoPlayerTask(this, 6);
    /**
     * The screenshot runnable clears hideOverlayRunnable when it runs. onDestroy removes it from
     * playerView if it is still set.
     */
    public Runnable hideOverlayRunnable, progressTask, liveStallMonitor, endCardController;

    /**
     * downloadNativeAd fills the download dialog, pauseAd the resume dialog, endCardAd the end
     * card and bannerAd the pause overlay. onDestroy destroys all four.
     */
    public NativeAd downloadNativeAd, pauseAd, endCardAd, bannerAd;
    public ArrayList<VideoQualityLabel> qualityOptions;
    /**
     * castTertiaryUrl holds the "cookies" extra. It is sent as the Cookie request header and as
     * the Cookies extra of a download. sessionId is a fresh random UUID on each onCreate.
     */
    public String videoUrl, videoTitle, referer, castTertiaryUrl, filePath, sessionId;
    /**
     * Holds the "control_mode" preference. The value "sliders" shows the slider panel, except on
     * TV.
     */
    public String seekSource = "swipe";
    private String userAgent;
    private boolean isSafUri;
    /**
     * Loaded next to savedPosition and compared by isNearSavedDuration.
     */
    private long savedDuration;
    private AudioFocusListener audioFocusListener;
    private Surface fallbackSurface;

    // Playback, retry and live-edge state; several names say less than the use (see the notes).
    public float brightness = -1f, brightnessLevel, panX, playbackSpeed = 1f, playbackSpeed2, gestureStartY,
            volumeLevel, currentVolume, adCounter, playbackRate = 1f;
    /**
     * An exponential moving average of the live offset in ms. A value of 0 or less means no sample
     * has been taken yet.
     */
    public double liveLatencyEma;
    /**
     * speedIndex 3 means 1.0x. adFailCount indexes seekSteps for the resize mode, so it must stay
     * between 0 and 2. lastKeyAction is the chosen quality index, where -1 means the master
     * playlist.
     */
    public int speedIndex = 3, adFailCount, lastKeyAction = -1, columnCount, maxVolume, errorCount, retryCount,
            qualityIndex, qualityIndex2, seekCount, bufferingCount, currentSpeedIndex, pendingSeekIndex = -1,
            bannerCloseCount, adShownCount = -1, lastSeekDirection;
    /**
     * resumePosition is where a rebuilt ExoPlayer seeks to. resumePositionMs uses -1 for "none".
     * savedPosition is read from the preferences and zeroed once it has been offered.
     */
    public long resumePosition, resumePositionMs = -1, savedPosition, bufferStartMs, bufferStartMs2,
            lastCatchUpMs, lastEmaSampleMs, lastDriftSnapMs, lastRebufferMs, lastRetryTime, lastPosition,
            lastSeekPosition, lastSnapMs, lastTapMs, adShownAt = -1, resumeOffset, sessionStartTime;
    /**
     * Holds elapsedRealtime of the latest rendered frame. It is written from ExoPlayer's
     * frame-metadata callback on the playback thread, which is why it is volatile.
     */
    public volatile long pendingSeekMs;
    /**
     * isNativeAdEnabled gates both position saving and maybeResumePlayback. bannerLoaded is set
     * once the resume dialog shows. isLocked marks that the banner load has started.
     * isLiveEdgeLocked marks the long-press 2x speed.
     */
    public boolean isActive, isStreaming, isLive, isTvLayout, controlsLocked, controlsAutoHide, isMuted, isFlippedX,
            isAdFinished, hasShownAd, isFullscreen, adDismissed, isShowingAd, endCardShown, isEndCardShown,
            isNativeAdEnabled, fallbackMode, fallbackReady, usingFallbackPlayer, fallbackInProgress, isPlayerReady,
            isPrepared, isBuffering, isBuffering2, isSeeking2, isStalled, isReleasing, isCatchingUp, isLiveEdgeLocked,
            isSeekPending, isVerticalSwipe, isHorizontalSwipe, hasBeenPaused, hasShownIntro, resumeAfterDialog,
            bannerLoaded, bannerPending, bannerClosed, isLocked, isBannerLoading, isEndCardLoading,
            isInterstitialShown, downloadAdRequested, isShowingCard, audioFocusGranted, ducked, isPausedByAd;

    // ---------------------------------------------------------------- static helpers

    public static String formatDuration(long ms) {
        // Negative values, including C.TIME_UNSET, are shown as 00:00.
        if (ms < 0 || ms == C.TIME_UNSET) ms = 0;
        long s = ms / 1000;
        // For example, 3725000 ms gives s = 3725, shown as "1:02:05", while 65000 ms shows as
        // "01:05".
        return s >= 3600 ? String.format(Locale.US, "%d:%02d:%02d", s / 3600, (s / 60) % 60, s % 60)
                : String.format(Locale.US, "%02d:%02d", s / 60, s % 60);
    }

    /**
     * The int is widened to long and formatted the same way.
     */
    public static String formatTime(int ms) {
        return formatDuration(ms);
    }

    /**
     * Maps ExoPlayer's state constants to names for logging. Any unknown value gives "NONE".
     */
    public static String playerStateName(int state) {
        switch (state) {
            case Player.STATE_IDLE: return "IDLE";
            case Player.STATE_BUFFERING: return "BUFFERING";
            case Player.STATE_READY: return "READY";
            case Player.STATE_ENDED: return "ENDED";
            default: return "NONE";
        }
    }

    /** delta is the finger's upward travel in px; a full-height swipe covers the whole range. */
    public static void adjustBrightness(VideoPlayerActivity a, float delta) {
        // -1 means the window still uses the system brightness. The first gesture therefore starts
        // from 0.5.
        if (a.brightness < 0) a.brightness = 0.5f;
        // The height is clamped to at least 1 to avoid division by zero before layout. For
        // example, a 1000 px view, brightness 0.5 and delta 200 give 0.7, and the result never
        // drops below 0.01.
        a.brightness = Math.max(0.01f, Math.min(1f, a.brightness + delta / Math.max(1, a.playerView.getHeight())));
        WindowManager.LayoutParams lp = a.getWindow().getAttributes();
        lp.screenBrightness = a.brightness;
        a.getWindow().setAttributes(lp);
        // Brightness is shown on the slider as a percentage from 0 to 100.
        if (a.brightnessSlider != null) a.brightnessSlider.setValue((int) (a.brightness * 100));
        a.showGestureIndicator((int) (a.brightness * 100), true);
    }

    public static void adjustVolume(VideoPlayerActivity a, float delta) {
        // Without an AudioManager maxVolume stays 0, and the gesture does nothing.
        if (a.maxVolume <= 0) return;
        // volumeLevel keeps the fractional steps between gestures. For example, maxVolume 15,
        // height 1000 and delta 100 add 1.5 steps.
        a.volumeLevel = Math.max(0f, Math.min(a.maxVolume, a.volumeLevel + delta * a.maxVolume / Math.max(1, a.playerView.getHeight())));
        a.currentVolume = Math.round(a.volumeLevel);
        a.setVolumeLevel(a.currentVolume, 0);
        // Raising the volume above zero also clears the mute state and its icon.
        if (a.currentVolume > 0 && a.isMuted) {
            a.isMuted = false;
            a.updateMuteIcon();
        }
        a.showGestureIndicator((int) (a.volumeLevel * 100 / a.maxVolume), false);
    }

    /** side 1 is the left (backward) half, 2 the right; repeated taps add up the seconds shown. */
    public static void showSeekRipple(VideoPlayerActivity a, int side, float x, float y) {
        final DoubleTapRippleView v = a.rippleView;
        if (v == null) return;
        // Tapping the other side, or tapping after the ripple has hidden, restarts the tap count.
        if (v.side != side || v.getVisibility() != View.VISIBLE) v.pendingTaps = 0;
        v.side = side;
        v.pendingTaps++;
        v.touchX = x;
        v.touchY = y;
        v.icon.setImageResource(side == 1 ? android.R.drawable.ic_media_rew : android.R.drawable.ic_media_ff);
        // Each tap counts as 10 s, so three taps on the same side show 30.
        v.label.setText(a.getString(R.string.seek_seconds, v.pendingTaps * 10));
        v.animate().cancel();
        v.setAlpha(1f);
        v.setVisibility(View.VISIBLE);
        if (v.rippleAnimator != null) v.rippleAnimator.cancel();
        // Over 400 ms the radius grows to 30% of the view width while rippleProgress falls from 1
        // to 0.
        v.rippleAnimator = ValueAnimator.ofFloat(0f, 1f).setDuration(400);
        v.rippleAnimator.addUpdateListener(an -> {
            float p = (Float) an.getAnimatedValue();
            v.rippleRadius = v.resolveWidth() * 0.3f * p;
            v.rippleProgress = 1f - p;
            v.invalidate();
        });
        v.rippleAnimator.start();
        // Any earlier hide is dropped, so the ripple stays for 700 ms after the last tap and then
        // fades over 200 ms.
        v.handler.removeCallbacksAndMessages(null);
        v.handler.postDelayed(() -> v.animate().alpha(0f).setDuration(200).withEndAction(() -> v.setVisibility(View.GONE)).start(), 700);
    }

    public static void animateSeekThumb(VideoPlayerActivity a, SeekBar seekBar, float from, float to) {
        // Without a thumb drawable there is nothing to scale.
        if (seekBar.getThumb() == null) return;
        ValueAnimator anim = ValueAnimator.ofFloat(from, to).setDuration(150);
        anim.addUpdateListener(new IconScaleListener(a, seekBar.getThumb(), seekBar));
        anim.start();
    }

    /** Loads the end-card ad once, in the last 30 s of an on-demand video. */
    public static void preloadEndCardAd(VideoPlayerActivity a, long pos, long dur) {
        // For example, with dur 600000 and pos 575000 there are 25000 ms left, which is within
        // 30000, so the ad loads. endCardAd and isEndCardLoading prevent a second request.
        if (a.isLive || dur <= 0 || dur - pos > 30000 || a.endCardAd != null || a.isEndCardLoading) return;
        a.isEndCardLoading = true;
        a.loadNativeAd(7, 1);
    }

    /** A pause that lasts 1.5 s brings up the pause ad, loaded on the first pause. */
    public static void schedulePauseAd(VideoPlayerActivity a) {
        if (!a.isAlive() || a.isLive || a.controlsLocked) return;
        // The flag is set on the first request, so later pauses do not request the ad again while
        // it stays set.
        if (a.bannerAd == null && !a.isInterstitialShown) {
            a.isInterstitialShown = true;
            a.loadNativeAd(3, 3);
        }
        // Reposting replaces the previous timer, so only a pause that lasts 1.5 s triggers the
        // overlay. cancelPauseAd removes it.
        a.handler.removeCallbacks(a.pauseAdRunnable);
        a.handler.postDelayed(a.pauseAdRunnable, 1500);
    }

    /** Local files ExoPlayer can't parse go to MediaPlayer on the TextureView. */
    public static void fallbackToTextureSurface(VideoPlayerActivity a) {
        // fallbackMode is what applyVideoTransform, togglePlayPause, seekBy, resumePlayback and
        // resetPlayerForRetry branch on.
        a.fallbackInProgress = a.fallbackMode = a.usingFallbackPlayer = true;
        if (a.exoPlayer != null) {
            try {
                // ExoPlayer's position is kept in resumePositionMs before the player is released.
                a.resumePositionMs = Math.max(0, a.exoPlayer.getCurrentPosition());
                a.cancelPendingProgress();
                a.exoPlayer.release();
            } catch (Exception e) {
                app.log.AppLog.logError(e, new StringBuilder("Fallback: release failed: "), TAG);
            }
            a.exoPlayer = null;
        }
        a.playerView.setVisibility(View.GONE);
        a.textureView.setVisibility(View.VISIBLE);
        // The listener handles a surface that becomes available later. If it is already available,
        // the MediaPlayer starts right away.
        a.textureView.setSurfaceTextureListener(new VideoSurfaceListener(a));
        if (a.textureView.isAvailable()) a.initMediaPlayer(a.textureView.getSurfaceTexture());
    }

    /**
     * Called when the live offset drifts too far. restartPlayback then seeks a live stream back to
     * its default position at the edge.
     */
    public static void snapOnDrift(VideoPlayerActivity a, long offsetMs) {
        Log.d(TAG, "LiveSnap: drift " + offsetMs + "ms behind the edge");
        a.lastSnapMs = SystemClock.elapsedRealtime();
        a.restartPlayback();
    }

    public static void snapOnStall(VideoPlayerActivity a, String reason) {
        // canSnapToLive limits snaps to one per 5 s and requires a live ExoPlayer.
        if (!a.canSnapToLive()) return;
        Log.d(TAG, "LiveSnap: stall (" + reason + ")");
        a.lastSnapMs = SystemClock.elapsedRealtime();
        // The catch-up timer and the buffering flag are reset, because the seek starts a fresh
        // playback segment.
        a.lastCatchUpMs = 0;
        a.isBuffering2 = false;
        a.restartPlayback();
    }

    /** Keeps an average of the live offset and plays at 1.05x while it is over 20 s. */
    public static void updateLiveCatchUp(VideoPlayerActivity a, long offsetMs, boolean stallRisk) {
        if (offsetMs < 0 || a.exoPlayer == null) return;
        // A new sample has weight 0.2. For example, an EMA of 30000 and an offset of 10000 give
        // 26000. The first sample is taken as it is.
        a.liveLatencyEma = a.liveLatencyEma <= 0 ? offsetMs : a.liveLatencyEma * 0.8 + offsetMs * 0.2;
        // Speed is only adjusted at the normal 1.0x step and never during the long-press 2x.
        if (a.speedIndex != 3 || a.isLiveEdgeLocked) return;
        boolean catchUp = !stallRisk && a.liveLatencyEma > 20000;
        // Catch-up starts above 20 s but stops only below 8 s or under stall risk. For example, an
        // EMA of 15000 while catching up keeps 1.05x.
        if (catchUp != a.isCatchingUp && (catchUp || a.liveLatencyEma < 8000 || stallRisk)) {
            a.isCatchingUp = catchUp;
            a.exoPlayer.setPlaybackSpeed(catchUp ? 1.05f : 1f);
        }
    }

    // ---------------------------------------------------------------- lifecycle

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView.
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        // Keeps the screen on and hides the status bar for the whole playback.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_video_player);

        videoUrl = getIntent().getStringExtra("video_url");
        filePath = getIntent().getStringExtra("video_path");
        videoTitle = getIntent().getStringExtra("video_title");
        isSafUri = getIntent().getBooleanExtra("is_saf_uri", false);
        userAgent = getIntent().getStringExtra("user_agent");
        referer = getIntent().getStringExtra("referer");
        castTertiaryUrl = getIntent().getStringExtra("cookies");
        Uri data = getIntent().getData();
        // A tdmvideo: URI replaces the video_url extra with its url parameter. Its title parameter
        // is used only when present.
        if (data != null && "tdmvideo".equals(data.getScheme())) {
            videoUrl = data.getQueryParameter("url");
            if (data.getQueryParameter("title") != null) videoTitle = data.getQueryParameter("title");
        }
        isStreaming = videoUrl != null && !videoUrl.isEmpty();
        // Either a URL or a file path is required. Without one the activity closes before any view
        // is bound.
        if (!isStreaming && (filePath == null || filePath.isEmpty())) {
            finish();
            return;
        }
        sessionId = UUID.randomUUID().toString();
        sessionStartTime = SystemClock.elapsedRealtime();
        // The TV layout hides the slider panel and makes player dialogs pause playback.
        isTvLayout = ((UiModeManager) getSystemService(UI_MODE_SERVICE)).getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION;
        SharedPreferences prefs = getSharedPreferences("player_settings", MODE_PRIVATE);
        seekSource = prefs.getString("control_mode", "swipe");
        isFullscreen = prefs.getBoolean("tools_collapsed", false);
        // The position and duration are read from the same key built by positionKey. A position
        // above 0 later leads to the resume dialog.
        savedPosition = getSharedPreferences("video_positions", MODE_PRIVATE).getLong(positionKey(), 0);
        savedDuration = getSharedPreferences("video_positions", MODE_PRIVATE).getLong("dur_" + positionKey(), 0);

        bindViews();
        audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        if (audioManager != null) {
            maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            currentVolume = volumeLevel = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        }
        // The cast controller is set up before the source starts, with VideoPlayerCallbacks kind 1
        // as its player callbacks.
        adController = new CastController(this);
        adController.player = new VideoPlayerCallbacks(this, 1);
        adController.initCast();
        updateSidePanelVisibility();
        updateToolsPanel();
        loadBannerAd();
        // Streams preload the download dialog's native ad (kinds 4 and 4).
        if (isStreaming) {
            downloadAdRequested = true;
            loadNativeAd(4, 4);
        }
        // When a position is saved, the native ad for the resume dialog is preloaded, with
        // isBannerLoading marking the request.
        if (savedPosition > 0) {
            isBannerLoading = true;
            loadNativeAd(6, 2);
        }
        // The ad flow starts before the source. Playback stays paused until onAdFlowFinished.
        startAdFlow();

        // This applies only to local, non-SAF files on API 33 and later that cannot be read
        // without READ_MEDIA_VIDEO. The dialog's buttons go to PermissionDialogListener.
        if (!isStreaming && !isSafUri && Build.VERSION.SDK_INT >= 33
                && checkSelfPermission(android.Manifest.permission.READ_MEDIA_VIDEO) != PackageManager.PERMISSION_GRANTED
                && !new File(filePath).canRead()) {
            new AlertDialog.Builder(this).setTitle(R.string.permission_required)
                    .setMessage(R.string.video_permission_explanation)
                    .setPositiveButton(R.string.grant_permission, new PermissionDialogListener(this, 0))
                    .setNegativeButton(R.string.canc, new PermissionDialogListener(this, 1))
                    .setCancelable(false).show();
        } else {
            startSource();
        }
    }

    private void bindViews() {
        playerView = findViewById(R.id.player_view);
        // The built-in controller is off. The activity's own overlay and the gesture layer replace
        // it.
        playerView.setUseController(false);
        textureView = findViewById(R.id.texture_view);
        adPlaceholder = findViewById(R.id.night_overlay);
        rippleView = findViewById(R.id.double_tap_ripple);
        // The one loading view is reached under three names.
        loadingView = loadingIndicator = bufferIndicator = findViewById(R.id.loading_indicator);
        gestureIndicator = findViewById(R.id.gesture_indicator);
        speedOverlay = findViewById(R.id.speed_overlay);
        controlsContainer = findViewById(R.id.controls_container);
        controllerOverlay = findViewById(R.id.center_controls);
        titleText = findViewById(R.id.txt_title);
        titleText.setText(videoTitle != null ? videoTitle : "");
        playPauseButton = findViewById(R.id.btn_play_pause);
        currentTimeText = findViewById(R.id.txt_current_time);
        durationText = findViewById(R.id.txt_duration);
        seekBar = findViewById(R.id.seek_bar);
        // The seek bar counts in thousandths of the duration. showSeekPreview uses the same 1000
        // scale.
        seekBar.setMax(1000);
        seekBar.setOnSeekBarChangeListener(new SeekBarHandler(this, 2));
        currentTimeText2 = findViewById(R.id.txt_seek_preview_time);
        backButton2 = findViewById(R.id.seek_preview);
        castButton = findViewById(R.id.btn_cast);
        castIcon = findViewById(R.id.img_cast);
        statusText = findViewById(R.id.txt_cast);
        castRow = findViewById(R.id.btn_quality);
        streamControlButton = findViewById(R.id.btn_download);
        fullscreenIcon = findViewById(R.id.btn_mirror);
        brightnessIcon = findViewById(R.id.btn_night);
        muteButton = findViewById(R.id.btn_mute);
        fullscreenButton = findViewById(R.id.btn_aspect);
        toolsPanel = findViewById(R.id.tools_panel);
        sliderPanel = findViewById(R.id.slider_panel);
        brightnessSlider = findViewById(R.id.brightness_slider);
        volumeSlider = findViewById(R.id.volume_slider);
        controlsView = findViewById(R.id.btn_unlock);
        controlsContainer2 = findViewById(R.id.error_overlay);
        errorText = findViewById(R.id.txt_error);
        endCardContainer = findViewById(R.id.end_card);
        pauseAdOverlay = findViewById(R.id.pause_ad_overlay);
        adLoadingOverlay = findViewById(R.id.ad_loading_overlay);
        adProgressIndicator = findViewById(R.id.ad_progress);
        adCountdownText = findViewById(R.id.txt_ad_countdown);
        bannerContainer = findViewById(R.id.banner_container);

        // The index of each id is the action VideoPlayerActionListener switches on. 15-18 and 22
        // are buttons of the player's dialogs, and 27 is reached through startDownload.
        int[] ids = {R.id.btn_back, R.id.btn_screenshot, R.id.btn_mirror, R.id.btn_rewind, R.id.btn_forward,
                R.id.btn_lock, R.id.btn_play_pause, R.id.btn_speed, R.id.btn_settings, R.id.btn_brightness,
                R.id.btn_volume, R.id.btn_mute, R.id.btn_rotate, R.id.btn_pip, R.id.btn_night, 0, 0, 0, 0,
                R.id.btn_retry, R.id.btn_replay, R.id.btn_close_end, 0, R.id.btn_pause_ad_play,
                R.id.btn_tools_toggle, R.id.btn_quality, R.id.btn_download, 0, R.id.btn_cast, R.id.btn_close_banner};
        // Zero entries are skipped but still take up an index, so each position keeps its action
        // number. For example, btn_play_pause at index 6 is action 6.
        for (int i = 0; i < ids.length; i++) {
            if (ids[i] != 0) findViewById(ids[i]).setOnClickListener(new VideoPlayerActionListener(this, i));
        }
        // The unlock button sends action 5, the same as btn_lock.
        controlsView.setOnClickListener(new VideoPlayerActionListener(this, 5));
        fullscreenButton.setOnClickListener(new VideoControlListener(this, 1));
        brightnessSlider.setOnValueChangeListener(new VideoPlayerCallbacks(this, 2));
        brightnessSlider.setOnDragStateListener(new VideoPlayerCallbacks(this, 2));
        volumeSlider.setOnValueChangeListener(new VideoPlayerCallbacks(this, 3));
        volumeSlider.setOnDragStateListener(new VideoPlayerCallbacks(this, 3));

        scaleDetector = new ScaleGestureDetector(this, new VideoScaleListener(this));
        gestureDetector = new GestureDetector(this, new VideoGestureListener(this));
        // Both detectors see every event. Returning true consumes the gesture, so the later events
        // of it keep arriving.
        findViewById(R.id.gesture_layer).setOnTouchListener((v, e) -> {
            scaleDetector.onTouchEvent(e);
            gestureDetector.onTouchEvent(e);
            int action = e.getActionMasked();
            if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && isLiveEdgeLocked) {
                // Releasing a long press ends the temporary 2x speed.
                isLiveEdgeLocked = false;
                // Releasing restores playbackRate, not playbackSpeeds[speedIndex].
                if (exoPlayer != null) exoPlayer.setPlaybackSpeed(playbackRate);
                setGestureOverlayVisible(false);
            }
            return true;
        });
    }

    private String positionKey() {
        // For example, a file gives "pos_/sdcard/a.mp4", and its duration is stored under
        // "dur_pos_/sdcard/a.mp4".
        return "pos_" + (isStreaming ? videoUrl : filePath);
    }

    /** Resolves a URL's redirects first; a file plays at once. */
    private void startSource() {
        if (!isStreaming) {
            try {
                // A failure here only loses the seek preview. initPlayer2 still runs.
                adController2 = new PlayerControls(this, isSafUri ? Uri.parse(filePath) : Uri.fromFile(new File(filePath)));
                isActive = true;
            } catch (Exception e) {
                app.log.AppLog.logError(e, new StringBuilder("Seek preview unavailable: "), TAG);
            }
            initPlayer2();
            return;
        }
        // Task 0 runs synchronously on the current thread before the resolver starts.
        new VideoPlayerTask(this, 0).run();
        // The HLS variant list loads on its own thread, in parallel with redirect resolution.
        if (isHlsStream()) downloadHlsStream();
        // The flag stays set until initPlayer2 clears it.
        isPausedByAd = true;
        // Redirects are resolved off the UI thread, and QualityLoadCallback receives the result.
        new Thread(new UrlResolveTask(videoUrl, new QualityLoadCallback(this))).start();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only request code 100 is handled. A denied request or an empty result closes the player.
        if (requestCode != 100) return;
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            startSource();
        } else {
            Toast.makeText(this, R.string.cannot_play_without_permission, Toast.LENGTH_LONG).show();
            finish();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        savePlaybackPosition();
        // The position is saved either way. In picture-in-picture playback keeps running.
        if (isInPictureInPictureMode()) return;
        if (exoPlayer != null) exoPlayer.pause();
        // isPlayingSafely returns false when the MediaPlayer is absent or not prepared.
        if (isPlayingSafely()) mediaPlayer.pause();
    }

    @Override
    public void onBackPressed() {
        // While the controls are locked, Back only shows the unlock hint.
        if (controlsLocked) {
            showControls();
            return;
        }
        activityFinished = true;
        super.onBackPressed();
    }

    @Override
    public void onDestroy() {
        activityFinished = true;
        savePlaybackPosition();
        // This also clears mainHandler, adHandler2, playbackHandler and bannerHandler, which are
        // the same object.
        handler.removeCallbacksAndMessages(null);
        if (autoHideHandler != null) autoHideHandler.removeCallbacksAndMessages(null);
        if (retryHandler != null) retryHandler.removeCallbacksAndMessages(null);
        liveStallMonitor = null;
        isReleasing = false;
        // Removes a screenshot runnable that has not run yet.
        if (playerView != null && hideOverlayRunnable != null) playerView.removeCallbacks(hideOverlayRunnable);
        cancelCountdownAndDialog();
        if (countdownTimer != null) countdownTimer.cancel();
        if (exoPlayer != null) {
            exoPlayer.release();
            exoPlayer = null;
        }
        // false: the position is not kept, since no surface will come back.
        releaseMediaPlayer(false);
        if (adController != null) adController.release();
        if (adController2 != null) adController2.release();
        if (audioManager != null) audioManager.abandonAudioFocus(audioFocusListener);
        if (bannerAdView != null) bannerAdView.destroy();
        // Every native ad that was loaded is destroyed.
        for (NativeAd ad : new NativeAd[]{downloadNativeAd, pauseAd, endCardAd, bannerAd}) if (ad != null) ad.destroy();
        super.onDestroy();
    }

    // ---------------------------------------------------------------- liveness and stream state

    public boolean isAlive() {
        return !isFinishing() && !isDestroyed();
    }

    public boolean isActivityAlive() {
        return isAlive();
    }

    public boolean isActive() {
        return isAlive();
    }

    public boolean isLiveStream() {
        try {
            // If the query throws, the isLive flag alone decides.
            return isLive || (exoPlayer != null && exoPlayer.isCurrentMediaItemLive());
        } catch (Exception e) {
            return isLive;
        }
    }

    /** Within 15 s of the live edge, or no offset known. */
    public boolean isLiveAtEdge() {
        long offset = exoPlayer != null ? exoPlayer.getCurrentLiveOffset() : C.TIME_UNSET;
        // For example, an offset of 12000 counts as at the edge, but 20000 does not.
        return offset == C.TIME_UNSET || offset <= 15000;
    }

    /** Snaps are at least 5 s apart. */
    public boolean canSnapToLive() {
        // lastSnapMs starts at 0, so the first snap is allowed as soon as a live player exists.
        return exoPlayer != null && isLiveStream() && SystemClock.elapsedRealtime() - lastSnapMs > 5000;
    }

    public boolean isHlsStream() {
        // This is a substring match, so ".m3u8" inside a query string also counts.
        return videoUrl != null && videoUrl.toLowerCase(Locale.ROOT).contains(".m3u8");
    }

    /** A saved position is kept only for media of the same length (within 2 s). */
    public boolean isNearSavedDuration(long duration) {
        // For example, a saved 120000 against 121500 is within 2000. A saved duration of 0 accepts
        // any length.
        return savedDuration <= 0 || Math.abs(duration - savedDuration) <= 2000;
    }

    // ---------------------------------------------------------------- player setup and recovery

    /** Builds the ExoPlayer for videoUrl or the file, paused until the ad flow lets it play. */
    public void initPlayer2() {
        if (!isAlive()) return;
        // Clears the flag that startSource set before resolving the URL.
        isPausedByAd = false;
        HashMap<String, String> headers = new HashMap<>();
        // Each header is added only when its value is non-empty.
        if (referer != null && !referer.isEmpty()) headers.put("Referer", referer);
        if (castTertiaryUrl != null && !castTertiaryUrl.isEmpty()) headers.put("Cookie", castTertiaryUrl);
        // A fixed user agent is used when the intent gives none. Redirects between http and https
        // are followed.
        DefaultHttpDataSource.Factory http = new DefaultHttpDataSource.Factory()
                .setUserAgent(userAgent != null && !userAgent.isEmpty() ? userAgent : "TDMPlayer/2.0.1")
                .setDefaultRequestProperties(headers)
                .setAllowCrossProtocolRedirects(true);
        // Extension renderers are enabled and ranked after the built-in ones, so they handle
        // formats the built-in decoders cannot.
        exoPlayer = new ExoPlayer.Builder(this, new FfmpegRenderersFactory(this)
                .setExtensionRendererMode(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_ON))
                .setMediaSourceFactory(new DefaultMediaSourceFactory(new DefaultDataSource.Factory(this, http)))
                .build();
        exoPlayer.addListener(new VideoPlayerListener(this));
        // Each rendered frame stamps pendingSeekMs with the current elapsedRealtime.
        exoPlayer.setVideoFrameMetadataListener((presentationTimeUs, releaseTimeNs, format, mediaFormat) ->
                pendingSeekMs = SystemClock.elapsedRealtime());
        playerView.setPlayer(exoPlayer);
        // adFailCount must be 0 to 2 here, or the array index throws.
        playerView.setResizeMode(seekSteps[adFailCount]);
        exoPlayer.setMediaItem(mediaItem(videoUrl));
        // resumePosition comes from resetPlayerForRetry. It is 0 for live streams, so no seek
        // happens.
        if (resumePosition > 0) exoPlayer.seekTo(resumePosition);
        exoPlayer.setPlaybackSpeed(playbackSpeeds[speedIndex]);
        // The player is prepared paused. maybeResumePlayback or the resume dialog starts playback
        // later.
        exoPlayer.setPlayWhenReady(false);
        exoPlayer.prepare();
        if (loadingIndicator != null) loadingIndicator.setVisibility(View.VISIBLE);
    }

    private MediaItem mediaItem(String url) {
        // Local media ignores the url argument and uses the file path or the SAF URI.
        if (!isStreaming) return MediaItem.fromUri(isSafUri ? Uri.parse(filePath) : Uri.fromFile(new File(filePath)));
        MediaItem.Builder b = new MediaItem.Builder().setUri(url);
        // Setting the HLS MIME type lets a playlist URL whose path doesn't end in .m3u8 still load
        // as HLS.
        if (url.toLowerCase(Locale.ROOT).contains(".m3u8")) b.setMimeType(MimeTypes.APPLICATION_M3U8);
        return b.build();
    }

    /** Live: jump to the edge. On demand: seek in place, which restarts the decoders. */
    public void restartPlayback() {
        if (exoPlayer == null) return;
        lastSeekPosition = SystemClock.elapsedRealtime();
        // Seeking to the current position of on-demand media flushes and reloads from the same
        // spot.
        if (isLiveStream()) exoPlayer.seekToDefaultPosition();
        else exoPlayer.seekTo(exoPlayer.getCurrentPosition());
    }

    /** The retry button and the freeze watchdog: a new player where the old one stopped. */
    public void resetPlayerForRetry() {
        hideStatusView();
        // The error counters restart from zero for the new player.
        retryCount = errorCount = 0;
        // Clearing isReleasing lets attachPlayerListeners post a new watchdog for the new player.
        isReleasing = false;
        // In fallback mode a new MediaPlayer is built, but only if the texture surface is
        // available.
        if (fallbackMode) {
            if (textureView.isAvailable()) initMediaPlayer(textureView.getSurfaceTexture());
            return;
        }
        if (exoPlayer != null) {
            // A live stream restarts from its default position, not from the old offset.
            resumePosition = isLiveStream() ? 0 : exoPlayer.getCurrentPosition();
            cancelPendingProgress();
            exoPlayer.release();
            exoPlayer = null;
        }
        // Position saving and maybeResumePlayback stay off until isNativeAdEnabled is set again.
        isNativeAdEnabled = false;
        initPlayer2();
        // The new player opens videoUrl, so a chosen variant has to be applied again.
        reapplyQualitySelection();
    }

    /** Switches to the chosen variant (lastKeyAction) or back to the master playlist (-1). */
    public void applyQualitySelection() {
        if (exoPlayer == null) return;
        String url = videoUrl;
        // An out-of-range or negative index falls back to the master videoUrl.
        if (lastKeyAction >= 0 && qualityOptions != null && lastKeyAction < qualityOptions.size()) {
            url = qualityOptions.get(lastKeyAction).url;
        }
        // Live streams pass TIME_UNSET and start at the default position. On-demand media keeps
        // its place.
        long pos = isLiveStream() ? C.TIME_UNSET : exoPlayer.getCurrentPosition();
        // The play or pause state is carried over across the media item switch.
        boolean play = exoPlayer.getPlayWhenReady();
        exoPlayer.setMediaItem(mediaItem(url), pos);
        exoPlayer.prepare();
        exoPlayer.setPlayWhenReady(play);
    }

    public void reapplyQualitySelection() {
        // -1 means the master playlist, which initPlayer2 already loaded.
        if (lastKeyAction >= 0) applyQualitySelection();
    }

    /** Keeps the progress loop and the frame-freeze watchdog running. */
    public void attachPlayerListeners() {
        // Removing before posting keeps exactly one progress loop running.
        adHandler2.removeCallbacks(progressUpdater);
        adHandler2.post(progressUpdater);
        // isReleasing serves here as a "watchdog posted" flag: at most one VideoPlaybackMonitor
        // kind 3 is posted per player, 2 s later, and only for streams.
        if (isStreaming && !isReleasing && playbackHandler != null) {
            isReleasing = true;
            playbackHandler.postDelayed(new VideoPlaybackMonitor(this, 3), 2000);
        }
    }

    public void cancelPendingProgress() {
        adHandler2.removeCallbacks(progressUpdater);
        // progressTask lives on autoHideHandler, not on adHandler2.
        if (autoHideHandler != null && progressTask != null) autoHideHandler.removeCallbacks(progressTask);
        isStalled = false;
    }

    /**
     * Resets the per-item counters and flags before a new item or a replay.
     */
    public void resetPlaybackState() {
        seekCount = 0;
        adShownAt = -1;
        resumePositionMs = -1;
        lastCatchUpMs = lastEmaSampleMs = 0;
        isBuffering = isBuffering2 = false;
        isEndCardShown = false;
    }

    /** Offers the saved position once, else plays. */
    public void maybeResumePlayback() {
        // The player must exist, isNativeAdEnabled must be set and adDismissed must be true, or
        // nothing happens.
        if (exoPlayer == null || !isNativeAdEnabled || !adDismissed) return;
        // savedPosition is zeroed before the dialog opens, so the offer is made only once.
        if (savedPosition > 0 && !bannerLoaded) {
            long pos = savedPosition;
            savedPosition = 0;
            showResumeDialog(pos);
            return;
        }
        // While bannerLoaded is set, playback waits for the dialog's choice.
        if (!bannerLoaded) {
            exoPlayer.setPlayWhenReady(true);
            exoPlayer.play();
            scheduleAutoHide();
        }
    }

    public void resumePlayback() {
        resumeAfterDialog = false;
        // In fallback mode the MediaPlayer resumes only once it is prepared.
        if (exoPlayer != null) exoPlayer.play();
        else if (fallbackMode && mediaPlayer != null && isPlayerReady) mediaPlayer.start();
    }

    public void startPlaybackIfActive() {
        // Task 1 is posted to the UI thread, so callers on other threads can use this method.
        if (isAlive()) runOnUiThread(new VideoPlayerTask(this, 1));
    }

    private void showResumeDialog(long pos) {
        // bannerLoaded marks the open dialog as the resume dialog. The populate methods use it to
        // choose which ad fills the slot.
        bannerLoaded = true;
        dialog = createPlayerListDialog();
        ((ImageView) dialog.findViewById(R.id.dialog_icon)).setImageResource(R.drawable.ic_play);
        ((TextView) dialog.findViewById(R.id.dialog_title)).setText(getString(R.string.resume_playback_title, formatDuration(pos)));
        LinearLayout container = dialog.findViewById(R.id.option_container);
        addOptionItem(container, getString(R.string.resume_playback_continue), true, new ResumePlaybackClickListener(this, pos));
        addOptionItem(container, getString(R.string.resume_playback_restart), false, new VideoControlListener(this, 0));
        TextView countdown = new TextView(this);
        countdown.setTextColor(0xB3FFFFFF);
        countdown.setPadding(dpToPx(16), dpToPx(8), dpToPx(16), dpToPx(8));
        container.addView(countdown);
        // The slot's close button sends action 22.
        addAdSlot(container, 22);
        dialog.setCancelable(false);
        dialog.show();
        // Fills the slot now if pauseAd has already loaded.
        populateResumeNativeAd();
        // The timer updates the countdown text. cancelCountdownAndDialog stops it.
        countdownTimer2 = new ResumeCountdownTimer(this, countdown).start();
    }

    // ---------------------------------------------------------------- ad flow

    private void startAdFlow() {
        // endCardShown stays true while the ad flow runs and is cleared in onAdFlowFinished.
        endCardShown = true;
        adLoadingOverlay.setVisibility(View.VISIBLE);
        // The countdown runs alongside the interstitial load.
        countdownTimer = new AdLoadCountdown(this).start();
        try {
            InterstitialAd.load(this, getString(R.string.ads_player_interstitial), new AdRequest.Builder().build(),
                    new InterstitialLoadCallback(this, 0));
        } catch (Exception e) {
            // If the load throws synchronously, the flow ends at once and adDismissed is set, so
            // maybeResumePlayback can play.
            proceedWithoutAd();
            adDismissed = true;
        }
    }

    public void onInterstitialFinished() {
        onAdFlowFinished();
    }

    public void proceedWithoutAd() {
        onAdFlowFinished();
    }

    /**
     * Both the interstitial and the no-ad paths end here. Task 2 runs on the UI thread, and audio
     * focus is requested.
     */
    public void onAdFlowFinished() {
        endCardShown = false;
        if (countdownTimer != null) countdownTimer.cancel();
        runOnUiThread(new VideoPlayerTask(this, 2));
        requestAudioFocus();
    }

    public void requestAudioFocus() {
        // Focus is asked for only until it has been granted once.
        if (audioManager == null || audioFocusGranted) return;
        if (audioFocusListener == null) audioFocusListener = new AudioFocusListener(this);
        // Uses the stream-based requestAudioFocus, and records focus only when the result is
        // GRANTED.
        audioFocusGranted = audioManager.requestAudioFocus(audioFocusListener, AudioManager.STREAM_MUSIC,
                AudioManager.AUDIOFOCUS_GAIN) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    /** kind and failKind pick the VideoPlayerCallbacks and VideoPlayerAdListener branches. */
    private void loadNativeAd(int kind, int failKind) {
        // A failed build or load is only logged. No retry is scheduled here.
        try {
            new AdLoader.Builder(this, getString(R.string.ads_player_native))
                    .forNativeAd(new VideoPlayerCallbacks(this, kind))
                    .withAdListener(new VideoPlayerAdListener(this, failKind))
                    .build()
                    .loadAd(new AdRequest.Builder().build());
        } catch (Exception e) {
            app.log.AppLog.logError(e, new StringBuilder("Native ad load failed: "), TAG);
        }
    }

    public void loadBannerAd() {
        // isLocked makes this a one-time load, and a layout without the banner container skips it.
        if (isLocked || bannerContainer == null) return;
        isLocked = true;
        // hideLoadingIndicator shows the banner only when bannerPending is true and bannerClosed
        // is false. Both start false here.
        bannerClosed = bannerPending = false;
        bannerAdView = new AdView(this);
        bannerAdView.setAdSize(AdSize.BANNER);
        bannerAdView.setAdUnitId(getString(R.string.ads_player_banner));
        bannerAdView.setAdListener(new VideoPlayerAdListener(this, 0));
        ViewGroup holder = findViewById(R.id.banner_ad_holder);
        holder.removeAllViews();
        holder.addView(bannerAdView);
        bannerAdView.loadAd(new AdRequest.Builder().build());
    }

    /** Shows the banner while one is loaded and not closed, and drops the spinner once playing. */
    public void hideLoadingIndicator() {
        // For example, a banner that has loaded but was not closed is shown. One that was closed
        // stays GONE.
        if (bannerContainer != null) bannerContainer.setVisibility(bannerPending && !bannerClosed ? View.VISIBLE : View.GONE);
        if (loadingIndicator != null && exoPlayer != null && exoPlayer.getPlaybackState() == Player.STATE_READY) {
            loadingIndicator.setVisibility(View.GONE);
        }
    }

    /** An empty native-ad slot in a dialog, closed by closeAction. */
    private void addAdSlot(LinearLayout container, int closeAction) {
        FrameLayout slot = new FrameLayout(this);
        // The fixed id lets the populate methods and dismissResumeAd find the slot in the dialog.
        slot.setId(R.id.native_ad_container);
        // The slot stays hidden until showNativeAd fills it.
        slot.setVisibility(View.GONE);
        container.addView(slot);
        ImageView close = new ImageView(this);
        close.setImageResource(android.R.drawable.ic_menu_close_clear_cancel);
        close.setOnClickListener(new VideoPlayerActionListener(this, closeAction));
        // The close button is added first and sits at the top end of the slot.
        slot.addView(close, new FrameLayout.LayoutParams(dpToPx(24), dpToPx(24), Gravity.END));
    }

    private void showNativeAd(ViewGroup slot, NativeAd ad) {
        if (slot == null || ad == null) return;
        View adView = LayoutInflater.from(this).inflate(R.layout.item_native_ad, slot, false);
        // The inflated root may be a NativeAdView or contain one. If neither, nothing is shown.
        NativeAdView nativeAdView = adView instanceof NativeAdView ? (NativeAdView) adView : adView.findViewById(R.id.native_ad_view);
        if (nativeAdView == null) return;
        NativeAdHelper.bindAdToView(ad, nativeAdView);
        // Inserting at index 0 draws the ad behind the close button.
        slot.addView(adView, 0);
        slot.setVisibility(View.VISIBLE);
    }

    public void populateDownloadNativeAd() {
        // Only the download dialog (bannerLoaded false) gets this ad.
        if (dialog != null && dialog.isShowing() && !bannerLoaded) showNativeAd(dialog.findViewById(R.id.native_ad_container), downloadNativeAd);
    }

    public void populateResumeNativeAd() {
        if (dialog != null && dialog.isShowing() && bannerLoaded) showNativeAd(dialog.findViewById(R.id.native_ad_container), pauseAd);
    }

    public void dismissResumeAd() {
        if (dialog != null && dialog.findViewById(R.id.native_ad_container) != null) {
            dialog.findViewById(R.id.native_ad_container).setVisibility(View.GONE);
        }
        // The ad is destroyed and dropped, so it is not shown again.
        if (pauseAd != null) pauseAd.destroy();
        pauseAd = null;
    }

    public void showPauseAdOverlayIfReady() {
        // The overlay appears only while paused and once bannerAd has loaded.
        if (!isAlive() || bannerAd == null || exoPlayer == null || exoPlayer.isPlaying()) return;
        ViewGroup slot = findViewById(R.id.pause_ad_container);
        // Views from an earlier ad are removed first.
        slot.removeAllViews();
        showNativeAd(slot, bannerAd);
        pauseAdOverlay.setVisibility(View.VISIBLE);
    }

    public void cancelPauseAd() {
        handler.removeCallbacks(pauseAdRunnable);
        if (pauseAdOverlay != null) pauseAdOverlay.setVisibility(View.GONE);
    }

    public void showEndCardOverlayIfEligible() {
        // Live streams never get an end card.
        if (!isAlive() || isLive || endCardContainer == null) return;
        ViewGroup slot = findViewById(R.id.end_card_ad);
        slot.removeAllViews();
        showNativeAd(slot, endCardAd);
        // The controls are hidden so they don't cover the end card.
        controlsContainer.setVisibility(View.GONE);
        endCardContainer.setAlpha(1f);
        endCardContainer.setVisibility(View.VISIBLE);
    }

    public void dismissEndCardOverlay() {
        runOnUiThread(new VideoPlayerTask(this, 5));
    }

    public void showDownloadAdDialog() {
        // The dialog is skipped while bannerLoaded is set.
        if (!isAlive() || bannerLoaded) return;
        // Any earlier dialog and countdown are closed first.
        cancelCountdownAndDialog();
        // Records whether playback was running, so that dismissDownloadAdDialog(true) can resume
        // it.
        resumeAfterDialog = exoPlayer != null && exoPlayer.isPlaying();
        if (resumeAfterDialog) exoPlayer.pause();
        dialog = createPlayerListDialog();
        ((ImageView) dialog.findViewById(R.id.dialog_icon)).setImageResource(android.R.drawable.ic_menu_save);
        ((TextView) dialog.findViewById(R.id.dialog_title)).setText(R.string.download_video);
        LinearLayout container = dialog.findViewById(R.id.option_container);
        addAdSlot(container, 15);
        addOptionItem(container, getString(R.string.download_video), true, new VideoPlayerActionListener(this, 17));
        addOptionItem(container, getString(R.string.canc), false, new VideoPlayerActionListener(this, 18));
        addOptionItem(container, getString(R.string.exit_player), false, new VideoPlayerActionListener(this, 16));
        dialog.show();
        // A ready ad fills the slot right away. Otherwise the ad is requested at most once.
        if (downloadNativeAd != null) populateDownloadNativeAd();
        else if (!downloadAdRequested) {
            downloadAdRequested = true;
            loadNativeAd(4, 4);
        }
    }

    /** resume: play again if the dialog paused playback. */
    public void dismissDownloadAdDialog(boolean resume) {
        cancelCountdownAndDialog();
        if (resume && resumeAfterDialog) resumePlayback();
    }

    // ---------------------------------------------------------------- controls

    public void showControls() {
        // While locked, only the unlock button shows, for 2.5 s, and the hide timer restarts on
        // every tap.
        if (controlsLocked) {
            controlsView.setVisibility(View.VISIBLE);
            handler.removeCallbacks(lockHintHide);
            handler.postDelayed(lockHintHide, 2500);
            return;
        }
        if (controlsContainer.getVisibility() == View.VISIBLE && controlsContainer.getAlpha() < 1f) {
            // Fading out: VideoPlayerTask 10 shows them again once hidden.
            isSeekPending = true;
            return;
        }
        // controlsAutoHide marks the controls as showing. hideOverlay clears it.
        controlsAutoHide = true;
        controlsContainer.setVisibility(View.VISIBLE);
        controllerOverlay.setVisibility(View.VISIBLE);
        scheduleAutoHide();
    }

    public void hideOverlay() {
        controlsAutoHide = false;
        // The pending auto-hide is dropped before task 4 hides the controls.
        mainHandler.removeCallbacks(autoHideRunnable);
        runOnUiThread(new VideoPlayerTask(this, 4));
    }

    public void hideStatusView() {
        if (controlsContainer2 != null) controlsContainer2.setVisibility(View.GONE);
        // Clearing retryHandler stops the periodic retries started by showError.
        if (retryHandler != null) retryHandler.removeCallbacksAndMessages(null);
    }

    /** The error overlay; while it shows, prepare() is retried every 15 s. */
    public void showError(String message) {
        if (!isAlive()) return;
        if (loadingIndicator != null) loadingIndicator.setVisibility(View.GONE);
        errorText.setText(message);
        controlsContainer2.setVisibility(View.VISIBLE);
        // Only streams retry. Each call posts one retry, 15 s later.
        if (isStreaming && retryHandler != null) retryHandler.postDelayed(new VideoPlaybackMonitor(this, 1), 15000);
    }

    public void scheduleAutoHide() {
        mainHandler.removeCallbacks(autoHideRunnable);
        // The controls hide after 4 s only while playing. Paused controls stay, and hasShownIntro
        // blocks the timer.
        if (!hasShownIntro && (exoPlayer != null ? exoPlayer.getPlayWhenReady() : isPlayingSafely())) {
            mainHandler.postDelayed(autoHideRunnable, 4000);
        }
    }

    public void toggleScreenLock() {
        controlsLocked = !controlsLocked;
        // The unlock hint is hidden in both directions.
        controlsView.setVisibility(View.GONE);
        if (controlsLocked) {
            hideOverlay();
            Toast.makeText(this, R.string.screen_locked, Toast.LENGTH_SHORT).show();
        } else {
            showControls();
        }
    }

    public void togglePlayPause() {
        if (fallbackMode) {
            if (mediaPlayer == null || !isPlayerReady) return;
            if (mediaPlayer.isPlaying()) mediaPlayer.pause();
            else mediaPlayer.start();
            playPauseButton.setImageResource(mediaPlayer.isPlaying() ? R.drawable.ic_pause : R.drawable.ic_play);
        } else if (exoPlayer != null) {
            if (exoPlayer.isPlaying()) exoPlayer.pause();
            else {
                // A finished video starts again from 0 instead of staying at the end.
                if (exoPlayer.getPlaybackState() == Player.STATE_ENDED) exoPlayer.seekTo(0);
                exoPlayer.play();
            }
        }
        // Any toggle shows the controls again and restarts the auto-hide timer.
        showControls();
    }

    public void seekForward() {
        seekBy(10000);
    }

    public void seekBackward() {
        seekBy(-10000);
    }

    private void seekBy(long delta) {
        if (fallbackMode) {
            // In fallback mode the target is clamped to [0, duration], and nothing happens before
            // the player is prepared.
            if (isPlayerReady) seekFallback(Math.max(0, Math.min(getSafeDuration(), getSafePosition() + delta)));
        } else if (exoPlayer != null) {
            long dur = exoPlayer.getDuration();
            long target = Math.max(0, exoPlayer.getCurrentPosition() + delta);
            // For example, position 5000 with delta -10000 gives 0. An unknown duration is not
            // positive, so no upper clamp applies.
            exoPlayer.seekTo(dur > 0 ? Math.min(dur, target) : target);
        }
        scheduleAutoHide();
    }

    public void seekFallback(long position) {
        // MediaPlayer takes int milliseconds, so the position is capped at Integer.MAX_VALUE.
        if (mediaPlayer != null && isPlayerReady) mediaPlayer.seekTo((int) Math.min(position, Integer.MAX_VALUE));
    }

    /** Moves the time label over the thumb while dragging. */
    public void showSeekPreview(SeekBar bar, int progress, long position) {
        if (currentTimeText2 == null) return;
        currentTimeText2.setText(formatDuration(position));
        currentTimeText2.setVisibility(View.VISIBLE);
        // For example, a bar at x 100 with paddings 20 and width 540 has a 500 px track. Progress
        // 500 puts the label's centre at 370.
        float x = bar.getX() + bar.getPaddingLeft() + (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight()) * progress / 1000f;
        currentTimeText2.setX(x - currentTimeText2.getWidth() / 2f);
        if (backButton2 != null) backButton2.setX(x - backButton2.getWidth() / 2f);
    }

    // ---------------------------------------------------------------- fallback MediaPlayer

    public void initMediaPlayer(SurfaceTexture surface) {
        // Any previous MediaPlayer and its Surface are released first.
        releaseMediaPlayer(false);
        try {
            mediaPlayer = new MediaPlayer();
            // This Surface wraps the texture and is released together with the player.
            fallbackSurface = new Surface(surface);
            mediaPlayer.setSurface(fallbackSurface);
            mediaPlayer.setDataSource(this, isSafUri ? Uri.parse(filePath) : Uri.fromFile(new File(filePath)));
            mediaPlayer.setOnPreparedListener(new FallbackPreparedListener(this));
            mediaPlayer.setOnErrorListener(new ErrorListener(this));
            mediaPlayer.setOnCompletionListener(new PlaybackCompletionListener(this));
            mediaPlayer.setOnVideoSizeChangedListener(new VideoSizeListener(this));
            if (loadingIndicator != null) loadingIndicator.setVisibility(View.VISIBLE);
            // Preparation runs asynchronously. FallbackPreparedListener continues from there, and
            // errors go to ErrorListener.
            mediaPlayer.prepareAsync();
        } catch (Exception e) {
            // Any setup exception counts as a corrupt local file.
            releaseMediaPlayer(false);
            showError(getString(R.string.local_file_corrupt));
        }
    }

    /** keepPosition saves where it was, for when the surface comes back. */
    public void releaseMediaPlayer(boolean keepPosition) {
        // Progress updates stop even when there is no player.
        stopProgressUpdates();
        if (mediaPlayer == null) return;
        try {
            // Only a prepared player has a valid position to keep.
            if (keepPosition && isPlayerReady) resumePositionMs = mediaPlayer.getCurrentPosition();
            // Errors from release are ignored, and the fields below are reset either way.
            mediaPlayer.release();
        } catch (Exception ignored) {
        }
        mediaPlayer = null;
        if (fallbackSurface != null) fallbackSurface.release();
        fallbackSurface = null;
        isPlayerReady = fallbackReady = false;
    }

    public void applyVideoSize(int width, int height) {
        if (width > 0 && height > 0) applyFallbackVideoTransform(width, height);
    }

    /** Fits the video into the TextureView keeping its aspect ratio. */
    public void applyFallbackVideoTransform(int width, int height) {
        float vw = textureView.getWidth(), vh = textureView.getHeight();
        if (vw <= 0 || vh <= 0 || width <= 0 || height <= 0) return;
        // For example, a 1000x500 view and 1920x1080 video give scale 0.463, so the matrix scales
        // x by 0.889 and y by 1.0 around the centre.
        float scale = Math.min(vw / width, vh / height);
        Matrix m = new Matrix();
        m.setScale(width * scale / vw, height * scale / vh, vw / 2f, vh / 2f);
        textureView.setTransform(m);
        // The user's zoom, pan and mirror are applied on top of the fitted size.
        applyVideoTransform();
    }

    /** Zoom (playbackSpeed), pan (panX, brightnessLevel) and mirror on the visible video view. */
    public void applyVideoTransform() {
        View v = fallbackMode ? textureView : playerView;
        if (v == null) return;
        // playbackSpeed serves as the zoom factor here. A negative x scale mirrors the image.
        v.setScaleX(playbackSpeed * (isFlippedX ? -1f : 1f));
        v.setScaleY(playbackSpeed);
        v.setTranslationX(panX);
        v.setTranslationY(brightnessLevel);
    }

    public void applySpeed(float speed) {
        // PlaybackParams needs API 23. Older devices keep the normal speed.
        if (mediaPlayer == null || Build.VERSION.SDK_INT < 23) return;
        boolean playing = mediaPlayer.isPlaying();
        mediaPlayer.setPlaybackParams(mediaPlayer.getPlaybackParams().setSpeed(speed));
        // Setting the params on a paused MediaPlayer starts it, so it is paused again to keep its
        // state.
        if (!playing) mediaPlayer.pause();
    }

    public void setFallbackSpeed(float speed) {
        if (mediaPlayer != null && isPlayerReady) applySpeed(speed);
    }

    public long getSafePosition() {
        try {
            // Returns 0 when there is no player, it isn't prepared, or it throws.
            return mediaPlayer != null && isPlayerReady ? mediaPlayer.getCurrentPosition() : 0;
        } catch (Exception e) {
            return 0;
        }
    }

    public long getSafeDuration() {
        try {
            return mediaPlayer != null && isPlayerReady ? mediaPlayer.getDuration() : 0;
        } catch (Exception e) {
            return 0;
        }
    }

    public boolean isPlayingSafely() {
        try {
            return mediaPlayer != null && isPlayerReady && mediaPlayer.isPlaying();
        } catch (Exception e) {
            return false;
        }
    }

    /** Called once the fallback player is prepared. */
    public void updateControls() {
        // fallbackReady becomes isPlayerReady, which the fallback methods check before touching
        // the player.
        isPlayerReady = fallbackReady;
        hideStatusView();
        showControls();
    }

    public void stopProgressUpdates() {
        handler.removeCallbacks(progressUpdater);
    }

    // ---------------------------------------------------------------- volume and gestures

    public void setVolumeLevel(float level, int flags) {
        if (audioManager == null) return;
        // The level is rounded to a whole volume step.
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, Math.round(level), flags);
        // The slider shows percent, so step 7 of 15 gives 46.
        if (volumeSlider != null && maxVolume > 0) volumeSlider.setValue((int) (level * 100 / maxVolume));
    }

    public void updateMuteIcon() {
        muteButton.setImageResource(isMuted ? R.drawable.ic_mute_on : R.drawable.ic_mute_off);
    }

    /** Shows the level briefly; brightness picks the label. */
    public void showGestureIndicator(int percent, boolean brightness) {
        gestureIndicator.setText(getString(brightness ? R.string.brightness : R.string.volume) + " " + percent + "%");
        gestureIndicator.animate().cancel();
        gestureIndicator.setAlpha(1f);
        gestureIndicator.setVisibility(View.VISIBLE);
        // The text fades after 800 ms over 300 ms. The cancel above restarts a fade that is still
        // running.
        gestureIndicator.animate().alpha(0f).setStartDelay(800).setDuration(300).start();
    }

    public void setGestureOverlayVisible(boolean visible) {
        speedOverlay.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    // ---------------------------------------------------------------- panels and dialogs

    public void updateSidePanelVisibility() {
        sliderPanel.setVisibility("sliders".equals(seekSource) && !isTvLayout ? View.VISIBLE : View.GONE);
        if (brightnessSlider != null) {
            // Falls back to the window value when the gesture brightness is -1. A negative window
            // value (the system default) shows as 50%.
            float b = brightness >= 0 ? brightness : getWindow().getAttributes().screenBrightness;
            brightnessSlider.setValue((int) ((b >= 0 ? b : 0.5f) * 100));
        }
        if (volumeSlider != null && maxVolume > 0) volumeSlider.setValue((int) (currentVolume * 100 / maxVolume));
    }

    public void updateToolsPanel() {
        toolsPanel.setVisibility(isFullscreen ? View.GONE : View.VISIBLE);
    }

    public void saveControlModePreference(String mode) {
        getSharedPreferences("player_settings", MODE_PRIVATE).edit().putString("control_mode", mode).apply();
    }

    /** A dark list dialog with a header (dialog_icon, dialog_title) and option_container. */
    public Dialog createPlayerListDialog() {
        Dialog d = new Dialog(this);
        // The title bar is removed before setContentView.
        d.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        int pad = dpToPx(16);
        root.setPadding(pad, pad, pad, pad);
        LinearLayout header = new LinearLayout(this);
        header.setGravity(Gravity.CENTER_VERTICAL);
        ImageView icon = new ImageView(this);
        // The header parts get fixed ids so callers can find them with findViewById.
        icon.setId(R.id.dialog_icon);
        icon.setColorFilter(Color.WHITE);
        header.addView(icon, new LinearLayout.LayoutParams(dpToPx(24), dpToPx(24)));
        TextView title = new TextView(this);
        title.setId(R.id.dialog_title);
        title.setTextColor(Color.WHITE);
        title.setTextSize(18);
        title.setPadding(pad, 0, 0, 0);
        header.addView(title);
        root.addView(header);
        ScrollView scroll = new ScrollView(this);
        LinearLayout container = new LinearLayout(this);
        container.setId(R.id.option_container);
        container.setOrientation(LinearLayout.VERTICAL);
        scroll.addView(container);
        root.addView(scroll);
        d.setContentView(root);
        if (d.getWindow() != null) {
            d.getWindow().setBackgroundDrawable(new ColorDrawable(0xE6000000));
            // The width is capped at 360 dp or the screen width, whichever is smaller.
            d.getWindow().setLayout(Math.min(getResources().getDisplayMetrics().widthPixels, dpToPx(360)),
                    ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        // This pause happens when the dialog is created, whether or not it is ever shown.
        if (isTvLayout && exoPlayer != null && exoPlayer.isPlaying()) {
            // On TV the dialog pauses; DismissListener resumes.
            resumeAfterDialog = true;
            exoPlayer.pause();
        }
        return d;
    }

    public void addOptionItem(LinearLayout container, String label, boolean selected, View.OnClickListener listener) {
        TextView item = new TextView(this);
        // The selected option gets a check mark and the accent colour.
        item.setText(selected ? "\u2713  " + label : label);
        item.setTextColor(selected ? 0xFF05B9D1 : Color.WHITE);
        item.setTextSize(16);
        item.setPadding(dpToPx(16), dpToPx(12), dpToPx(16), dpToPx(12));
        item.setFocusable(true);
        item.setClickable(true);
        item.setBackgroundResource(android.R.drawable.list_selector_background);
        item.setOnClickListener(listener);
        container.addView(item);
    }

    public void cancelCountdownAndDialog() {
        if (countdownTimer2 != null) countdownTimer2.cancel();
        countdownTimer2 = null;
        try {
            // dismiss can throw when the window is already gone. The dialog reference is cleared
            // anyway.
            if (dialog != null && dialog.isShowing()) dialog.dismiss();
        } catch (Exception ignored) {
        }
        dialog = null;
    }

    private void savePlaybackPosition() {
        if (exoPlayer == null || isLiveStream() || !isNativeAdEnabled) return;
        long pos = exoPlayer.getCurrentPosition(), dur = exoPlayer.getDuration();
        // For example, with dur 600000 only positions from 5000 to 590000 are saved. Outside that
        // range the earlier saved value is left as it is.
        if (pos < 5000 || dur <= 0 || dur - pos < 10000) return;
        getSharedPreferences("video_positions", MODE_PRIVATE).edit().putLong(positionKey(), pos)
                .putLong("dur_" + positionKey(), dur).apply();
    }

    public void clearPlaybackPosition() {
        // Removes both the position and its duration, so no resume is offered next time.
        getSharedPreferences("video_positions", MODE_PRIVATE).edit().remove(positionKey()).remove("dur_" + positionKey()).apply();
    }

    // ---------------------------------------------------------------- downloads and helpers

    /** Loads the HLS variant list; QualityLoadCallback shows the quality button. */
    public void downloadHlsStream() {
        if (isHlsStream()) {
            // Runs on a new thread with the URL, referer and cookies, and reports to
            // QualityLoadCallback.
            new Thread(new androidx.media3.exoplayer.audio.k_2(this, videoUrl, referer, castTertiaryUrl,
                    new QualityLoadCallback(this), 2)).start();
        }
    }

    /** The download-ad dialog's download button: HLS goes through the variant picker (action 27). */
    public void startDownload() {
        // The dialog closes and playback resumes before the download starts.
        dismissDownloadAdDialog(true);
        if (isHlsStream()) new VideoPlayerActionListener(this, 27).onClick(null);
        else startHlsDownload(videoUrl, videoTitle, null);
    }

    /** Hands the URL to the download editor, named after the title and the chosen variant. */
    public void startHlsDownload(String url, String name, String label) {
        Intent intent = new Intent(this, DownloadEditor.class);
        intent.setAction(Intent.ACTION_VIEW);
        intent.putExtra(Intent.EXTRA_TEXT, url);
        if (name != null && !name.isEmpty()) {
            // For example, the title "a/b: c" with label "720p" becomes "a_b_ c (720p)".
            String clean = name.replaceAll("[\\\\/:*?\"<>|]", "_").trim() + (label != null ? " (" + label + ")" : "");
            // A name that already ends in .mp4, in any case, is kept. Otherwise .mp4 is added.
            intent.putExtra("com.android.extra.filename", clean.toLowerCase(Locale.ROOT).endsWith(".mp4") ? clean : clean + ".mp4");
        }
        // The referer goes in the "BackUP" extra and the cookies in "Cookies".
        if (referer != null && !referer.isEmpty()) intent.putExtra("BackUP", referer);
        if (castTertiaryUrl != null && !castTertiaryUrl.isEmpty()) intent.putExtra("Cookies", castTertiaryUrl);
        startActivity(intent);
    }

    public String getLocalizedString(int resId, Object... args) {
        return getString(resId, args);
    }

    public int dpToPx(int dp) {
        // For example, 16 dp at density 2.75 gives 44 px.
        return Math.round(dp * getResources().getDisplayMetrics().density);
    }
}

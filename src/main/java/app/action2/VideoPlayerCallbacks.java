/*
 * Bridges a completion callback, slider and control events, and native ad loads into
 * VideoPlayerActivity state; kind selects the branch where a callback has more than one.
 * onComplete records whether the stream is live and posts a UI task that updates the stream
 * control button. Slider kind 2 sets screen brightness and any other kind sets volume, both from a
 * 0 to 100 percent value. Native ad kinds 4, 6 and 7 fill the download, resume and end card slots,
 * and any other kind fills bannerAd, each destroying the ad it held.
 */
package app.action2;

import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;

import app.player.ControlListener;
import app.player.DragStateListener;
import app.download2.CompletionListener;
import app.log.AppLog;

import com.google.android.gms.ads.nativead.NativeAd;
import com.obdefen.manager.activity.VideoPlayerActivity;

/**
 * Listener callbacks for VideoPlayerActivity; {@code kind} selects the behaviour.
 */
public final class VideoPlayerCallbacks implements
        CompletionListener,
        DragStateListener,
        ControlListener,
        NativeAd.OnNativeAdLoadedListener {

    public final int kind;
    public final VideoPlayerActivity activity;

    public VideoPlayerCallbacks(VideoPlayerActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public void onComplete(boolean live) {
        // isLive is stored before the liveness check, so it is kept even when the UI update is
        // skipped; VideoPlayerTask action 0 reads it on the UI thread.
        activity.isLive = live;
        Log.d("VideoPlayerActivity", "Stream is live: " + live);
        if (activity.isAlive()) {
            activity.runOnUiThread(new VideoPlayerTask(activity, 0));
        }
    }

    @Override
    public void onSliderProgressChanged(int sliderValue, boolean fromUser) {
        switch (kind) {
            case 2: {
                if (fromUser) {
                    // Clamped to 0..100, then mapped to a brightness fraction with a floor of
                    // 0.01, e.g. a value of 0 gives 0.01 and 55 gives 0.55.
                    int percent = Math.max(0, Math.min(100, sliderValue));
                    VideoPlayerActivity player = activity;
                    player.brightness = Math.max(0.01F, (float) percent / 100.0F);
                    try {
                        WindowManager.LayoutParams params = player.getWindow().getAttributes();
                        params.screenBrightness = activity.brightness;
                        activity.getWindow().setAttributes(params);
                    } catch (Throwable e) {
                        AppLog.logError("VideoPlayerActivity", new StringBuilder("applyBrightnessFromSlider: "), e);
                    }
                    // Indicator errors are ignored, and the brightness already set stays in
                    // effect.
                    try {
                        activity.showGestureIndicator(percent, true);
                    } catch (Throwable e) {
                    }
                }
                break;
            }
            default: {
                if (!fromUser) {
                    break;
                }

                VideoPlayerActivity player = activity;
                // Without an audio manager or a positive max volume there is no range to scale
                // into, so the change is dropped.
                if (player.audioManager == null || player.maxVolume <= 0) {
                    break;
                }
                int percent = Math.max(0, Math.min(100, sliderValue));
                // The percent scales to the device range and is rounded, e.g. 50 percent of a max
                // of 15 gives volumeLevel 7.5 and currentVolume 8.
                activity.volumeLevel = (float) percent / 100.0F * (float) activity.maxVolume;
                activity.currentVolume = Math.round(activity.volumeLevel);
                activity.setVolumeLevel(activity.currentVolume, 0);
                // Raising the volume above zero clears the mute flag and refreshes its icon;
                // lowering it to zero does not set mute.
                if (activity.currentVolume > 0 && activity.isMuted) {
                    activity.isMuted = false;

                    try {
                        activity.updateMuteIcon();
                    } catch (Throwable e) {
                    }
                }

                try {
                    activity.showGestureIndicator(percent, false);
                } catch (Throwable e) {
                }
            }
        }

    }

    public void setControlsVisible(boolean visible) {
        // The visibility change goes through runOnUiThread, so this may be called off the UI
        // thread.
        activity.runOnUiThread(new androidx.media3.exoplayer.audio.g_2(1, activity, visible));
    }

    public void onSliderDragStateChanged(boolean isDragging) {
        VideoPlayerActivity player = activity;

        try {
            // hasShownIntro mirrors the drag state: true while dragging, false after release.
            player.hasShownIntro = isDragging;
            if (isDragging) {
                // While dragging, the overlay is hidden, auto-hide is disabled and its pending
                // runnable removed, so the controls stay put mid-drag; on release showControls
                // brings them back.
                View overlay = player.controllerOverlay;
                if (overlay != null) {
                    overlay.setVisibility(8);
                }

                player.controlsAutoHide = false;
                Handler handler = player.mainHandler;
                if (handler != null) {
                    handler.removeCallbacks(player.autoHideRunnable);
                }
            } else {
                player.showControls();
            }
        } catch (Throwable e) {
            AppLog.logError("VideoPlayerActivity", new StringBuilder("onSliderDragStateChanged: "), e);
        }

    }

    @Override
    public void onNativeAdLoaded(NativeAd nativeAd) {
        switch (kind) {
            case 4: {
                VideoPlayerActivity player = activity;
                // The loading flag is cleared first, on both the alive and the destroyed path.
                player.downloadAdRequested = false;
                if (!player.isAlive()) {
                    // An ad arriving after the activity died is destroyed at once rather than
                    // stored.
                    try {
                        nativeAd.destroy();
                    } catch (Exception e) {
                    }
                } else {
                    // Any ad already in the slot is destroyed before it is replaced, so only the
                    // newest one is held.
                    if (player.downloadNativeAd != null) {
                        try {
                            player.downloadNativeAd.destroy();
                        } catch (Exception e) {
                        }
                    }

                    player.downloadNativeAd = nativeAd;
                    Log.d("VideoPlayerActivity", "[DOWNLOAD_AD] Native ad preloaded");
                    player.populateDownloadNativeAd();
                }
                break;
            }
            case 6: {
                VideoPlayerActivity player = activity;
                player.isBannerLoading = false;
                if (!player.isAlive()) {
                    try {
                        nativeAd.destroy();
                    } catch (Exception e) {
                    }
                } else {
                    if (player.pauseAd != null) {
                        try {
                            player.pauseAd.destroy();
                        } catch (Exception e) {
                        }
                    }

                    player.pauseAd = nativeAd;
                    Log.d("VideoPlayerActivity", "[RESUME_AD] Native ad preloaded");
                    player.populateResumeNativeAd();
                }
                break;
            }
            case 7: {
                VideoPlayerActivity player = activity;
                // The end card ad is only stored here; this branch populates no view with it.
                player.isEndCardLoading = false;
                if (!player.isAlive()) {
                    try {
                        nativeAd.destroy();
                    } catch (Exception e) {
                    }
                } else {
                    if (player.endCardAd != null) {
                        try {
                            player.endCardAd.destroy();
                        } catch (Exception e) {
                        }
                    }

                    player.endCardAd = nativeAd;
                    Log.d("VideoPlayerActivity", "[END_CARD] Native ad preloaded");
                }
                break;
            }
            default: {
                VideoPlayerActivity player = activity;
                // This branch clears isInterstitialShown as its loading flag and stores the ad in
                // bannerAd.
                player.isInterstitialShown = false;
                if (!player.isAlive()) {
                    try {
                        nativeAd.destroy();
                    } catch (Exception e) {
                    }
                } else {
                    if (player.bannerAd != null) {
                        try {
                            player.bannerAd.destroy();
                        } catch (Exception e) {
                        }
                    }

                    player.bannerAd = nativeAd;
                    Log.d("VideoPlayerActivity", "[PAUSE_AD] Native ad preloaded");
                }
                break;
            }
        }

    }
}

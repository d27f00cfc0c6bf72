/*
 * Deferred task that applies one stored boolean to one stored target, where the int kind decides
 * what the target is and how the flag is used. Kind 0 forwards the flag as a skip-silence change
 * to an audio dispatcher. Kind 1 tints a player's cast icon and status text, pausing playback when
 * the flag is set. Kind 2 reports an ad preload result once, kind 3 passes the flag to
 * loadBottomSheetAd, kind 4 scrolls a horizontal view to one end, and any other kind hands the
 * flag to a completion listener. run casts the target to the type its kind expects, so pairing a
 * kind with the wrong object throws ClassCastException when the task runs.
 */
package androidx.media3.exoplayer.audio;

import android.util.Log;
import android.widget.HorizontalScrollView;

import androidx.media3.common.Player;

import com.obdefen.manager.activity.VideoPlayerActivity;
import com.obdefen.manager.browser.BrowserActivity;

import app.ads.BottomSheetLoadListener;
import app.ads.NativeAdHelper;

import app.download2.CompletionListener;

public final class g_2 implements Runnable {
    public final int a;
    public final Object c;
    public final boolean b;

    public g_2(int kind, Object target, boolean flag) {
        this.a = kind;
        this.c = target;
        this.b = flag;
    }

    /**
     * Fixes kind 4, so the target must be the scroll view that case 4 casts to; the flag comes
     * first here, unlike the general constructor.
     */
    public g_2(boolean flag, HorizontalScrollView target) {
        this.a = 4;
        this.b = flag;
        this.c = target;
    }

    @Override
    public final void run() {
        int kind = this.a;
        boolean flag = this.b;
        Object target = this.c;
        switch (kind) {
            case 0:
                ((AudioRendererEventListener.EventDispatcher) target).skipSilenceEnabledChanged(flag);
                return;
            case 1:
                VideoPlayerActivity videoPlayerActivity = (VideoPlayerActivity) target;
                float[] speeds = VideoPlayerActivity.playbackSpeeds;
                try {
                    // Nothing changes unless the activity is alive and all three views exist, so a
                    // task that runs after teardown does nothing.
                    if (videoPlayerActivity.isAlive() && videoPlayerActivity.castButton != null && videoPlayerActivity.castIcon != null && videoPlayerActivity.statusText != null) {
                        if (flag) {
                            videoPlayerActivity.castIcon.setColorFilter(-11751600);
                            videoPlayerActivity.statusText.setTextColor(-11751600);
                            Player player = videoPlayerActivity.exoPlayer;
                            if (player != null && player.isPlaying()) {
                                videoPlayerActivity.exoPlayer.pause();
                            }
                        } else {
                            videoPlayerActivity.castIcon.setColorFilter(-1);
                            videoPlayerActivity.statusText.setTextColor(-1);
                        }
                    }
                    return;
                } catch (Exception e) {
                    androidx.media3.extractor.text.webvtt.a_2.q(e, new StringBuilder("Error updating cast button state: "), "VideoPlayerActivity");
                    return;
                }
            case 2:
                NativeAdHelper nativeAdHelper = (NativeAdHelper) target;
                // Clearing adsController after the report makes it one-shot: a later run for the
                // same helper finds null and neither logs nor calls onPreloaded again.
                if (nativeAdHelper.adsController != null) {
                    Log.d("NativeAdHelper", "[NATIVE_PRELOAD] Preload complete: ".concat(flag ? "SUCCESS" : "FAILED"));
                    nativeAdHelper.adsController.onPreloaded(flag);
                    nativeAdHelper.adsController = null;
                }
                return;
            case 3:
                ((BottomSheetLoadListener) target).owner.loadBottomSheetAd(flag);
                return;
            case 4:
                HorizontalScrollView horizontalScrollView = (HorizontalScrollView) target;
                BrowserActivity browserActivity = BrowserActivity.instance;
                if (flag) {
                    horizontalScrollView.fullScroll(66);
                } else {
                    horizontalScrollView.fullScroll(17);
                }
                return;
            default:
                CompletionListener completionListener = (CompletionListener) target;
                // A failing listener is logged rather than rethrown, so its exception does not
                // escape into the thread running this task.
                try {
                    completionListener.onComplete(flag);
                } catch (Exception e) {
                    Log.e("HlsDownloader", "Callback error", e);
                }
                return;
        }
    }
}

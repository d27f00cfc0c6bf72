/*
 * Routes interstitial ad lifecycle events back to the screen that requested the ad, and mode picks
 * the screen: 0 is the video player and any other value is the browser. The host is reached
 * through the load callback, which must be an InterstitialLoadCallback whose host matches the
 * mode, or the casts throw. For the player, showing sets isShowingAd. Either dismissal or a
 * failure to show clears it, marks the ad as dismissed and resumes playback while the activity is
 * alive. For the browser, both end events refresh the UI and open the pending URI.
 */
package app.action2;

import android.util.Log;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.obdefen.manager.activity.VideoPlayerActivity;
import com.obdefen.manager.browser.BrowserActivity;

/**
 * Full-screen interstitial callback; {@code mode} 0 serves VideoPlayerActivity, any other BrowserActivity.
 */
public final class FullScreenAdCallback extends FullScreenContentCallback {

    public final int mode;
    public final InterstitialAdLoadCallback adCallback;

    public FullScreenAdCallback(InterstitialAdLoadCallback adCallback, int mode) {
        super();
        this.mode = mode;
        this.adCallback = adCallback;
    }

    @Override
    public final void onAdDismissedFullScreenContent() {
        switch (mode) {
            case 0: {
                Log.d("VideoPlayerActivity", "Interstitial ad dismissed - starting video");
                // The flags are reset before the isAlive check, so they change even for a dead
                // activity; only the resume calls are guarded.
                VideoPlayerActivity host = (VideoPlayerActivity) ((InterstitialLoadCallback) adCallback).host;
                host.isShowingAd = false;
                host.adDismissed = true;
                if (host.isAlive()) {
                    ((VideoPlayerActivity) ((InterstitialLoadCallback) adCallback).host).onInterstitialFinished();
                    ((VideoPlayerActivity) ((InterstitialLoadCallback) adCallback).host).startPlaybackIfActive();
                }
                break;
            }
            default: {
                InterstitialLoadCallback loadCallback = (InterstitialLoadCallback) adCallback;
                ((BrowserActivity) loadCallback.host).updateUiSafely();
                ((BrowserActivity) loadCallback.host).openPendingUri();
                break;
            }
        }
    }

    @Override
    public final void onAdFailedToShowFullScreenContent(AdError adError) {
        switch (mode) {
            case 0: {
                Log.e("VideoPlayerActivity", "Interstitial ad failed to show: " + adError.getMessage());
                // A failure to show is handled exactly like a dismissal, so playback still starts
                // when the ad never appears.
                VideoPlayerActivity host = (VideoPlayerActivity) ((InterstitialLoadCallback) adCallback).host;
                host.isShowingAd = false;
                host.adDismissed = true;
                if (host.isAlive()) {
                    ((VideoPlayerActivity) ((InterstitialLoadCallback) adCallback).host).onInterstitialFinished();
                    ((VideoPlayerActivity) ((InterstitialLoadCallback) adCallback).host).startPlaybackIfActive();
                }
                break;
            }
            default: {
                // The browser UI is refreshed before the pending URI is opened, on both dismissal
                // and show failure.
                InterstitialLoadCallback loadCallback = (InterstitialLoadCallback) adCallback;
                ((BrowserActivity) loadCallback.host).updateUiSafely();
                ((BrowserActivity) loadCallback.host).openPendingUri();
                break;
            }
        }
    }

    @Override
    public final void onAdShowedFullScreenContent() {
        switch (mode) {
            case 0: {
                Log.d("VideoPlayerActivity", "Interstitial ad showed");
                ((VideoPlayerActivity) ((InterstitialLoadCallback) adCallback).host).isShowingAd = true;
                break;
            }
            // The browser needs no action when the ad appears.
            default: {
                break;
            }
        }
    }
}

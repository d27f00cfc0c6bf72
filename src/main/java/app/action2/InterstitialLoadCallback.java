/*
 * Receives the result of an interstitial ad load for either the video player (mode 0) or the
 * browser (any other mode), casting host to that activity. Both paths cancel the activity's
 * fallback timer first, so the timeout and the load result do not both proceed. On failure, each
 * activity resumes its normal flow: playback starts, or the pending URI opens. On success, the ad
 * is shown with a FullScreenAdCallback built in the same mode, unless the activity has gone away
 * or its own flag says the ad path already ended.
 */
package app.action2;

import android.os.CountDownTimer;
import android.util.Log;

import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.obdefen.manager.activity.VideoPlayerActivity;
import com.obdefen.manager.browser.BrowserActivity;

import app.base.BaseActivity;

public final class InterstitialLoadCallback extends InterstitialAdLoadCallback {

    /**
     * Must be a VideoPlayerActivity for mode 0 and a BrowserActivity otherwise, or the casts below
     * throw ClassCastException.
     */
    public final BaseActivity host;
    public final int mode;

    public InterstitialLoadCallback(BaseActivity baseActivity, int i) {
        this.mode = i;
        this.host = baseActivity;
    }

    public final void onAdFailedToLoad(LoadAdError loadAdError) {
        switch (mode) {
            case 0:
                Log.e("VideoPlayerActivity", "Interstitial ad failed to load: " + loadAdError.getMessage());
                VideoPlayerActivity activity = (VideoPlayerActivity) host;
                if (activity.countdownTimer != null) activity.countdownTimer.cancel();
                // adDismissed is set so that a later onAdLoaded or timeout treats the ad flow as
                // finished; the steps after it run only while the activity is alive.
                activity.endCardShown = false;
                activity.adDismissed = true;
                if (activity.isAlive()) {
                    activity.onAdFlowFinished();
                    activity.startPlaybackIfActive();
                }
                break;
            default:
                BrowserActivity browserActivity = (BrowserActivity) host;
                if (browserActivity.autoTimer != null) browserActivity.autoTimer.cancel();
                browserActivity.adShowing = false;
                browserActivity.updateUiSafely();
                browserActivity.openPendingUri();
                break;
        }
    }

    public final void onAdLoaded(InterstitialAd obj) {
        switch (mode) {
            case 0:
                InterstitialAd interstitialAd = (InterstitialAd) obj;
                Log.d("VideoPlayerActivity", "Interstitial ad loaded");
                VideoPlayerActivity activity = (VideoPlayerActivity) host;
                if (activity.countdownTimer != null) activity.countdownTimer.cancel();
                activity.endCardShown = false;
                // adDismissed already true means the timeout path has continued playback without
                // the ad, so a late ad is dropped rather than shown over the video.
                if (activity.adDismissed) {
                    Log.d("VideoPlayerActivity", "Timeout already fired, discarding late interstitial ad");
                } else if (!activity.isAlive()) {
                    Log.d("VideoPlayerActivity", "Activity destroyed, skipping ad show");
                    // Marking the flow as done keeps any later callback from trying to show an ad
                    // on the destroyed activity.
                    activity.adDismissed = true;
                } else {
                    interstitialAd.setFullScreenContentCallback(new FullScreenAdCallback(this, 0));
                    // isShowingAd is raised before show() so the activity knows an ad covers it
                    // from the moment it appears.
                    activity.isShowingAd = true;
                    interstitialAd.show(activity);
                }
                break;
            default:
                InterstitialAd browserAd = (InterstitialAd) obj;
                BrowserActivity browserActivity = (BrowserActivity) host;
                try {
                    if (browserActivity.autoTimer != null) browserActivity.autoTimer.cancel();
                    browserActivity.adShowing = false;
                    // adLoaded true means the browser has already moved on, so the ad is neither
                    // shown nor followed by any other action here.
                    if (!browserActivity.adLoaded) {
                        if (browserActivity.isFinishing() || browserActivity.isDestroyed()) {
                            browserActivity.updateUiSafely();
                        } else {
                            browserAd.setFullScreenContentCallback(new FullScreenAdCallback(this, 1));
                            browserAd.show(browserActivity);
                        }
                    }
                } catch (Exception e) {
                    // If setting up or showing the ad throws, the browser recovers as if the load
                    // had failed: UI refreshed and the pending URI opened.
                    browserActivity.adShowing = false;
                    browserActivity.updateUiSafely();
                    browserActivity.openPendingUri();
                }
                break;
        }
    }
}

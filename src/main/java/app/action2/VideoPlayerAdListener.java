/*
 * Receives ad load callbacks for the video player and records each outcome on the activity.
 * parameterType picks which flag changes: 0 for the banner, 1 for the end card, 2 for the resume
 * ad, 3 for the pause ad, and any other value for the download ad. Only mode 0 handles onAdLoaded;
 * other modes pass it to the base AdListener.
 */
package app.action2;

import android.util.Log;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.LoadAdError;
import com.obdefen.manager.activity.VideoPlayerActivity;

// ============================================================
//  AD LISTENER — a single class that dispatches on parameterType
// ============================================================
public final class VideoPlayerAdListener extends AdListener {

    private static final String TAG = "VideoPlayerActivity";

    public final VideoPlayerActivity activity;
    /**
     * Fixed at construction; it selects the branch in both callbacks.
     */
    public final int parameterType;

    public VideoPlayerAdListener(VideoPlayerActivity activity, int parameterType) {
        this.parameterType = parameterType;
        this.activity = activity;
    }

    @Override
    public void onAdLoaded() {
        switch (parameterType) {
            case 0:
                activity.bannerPending = true;
                // The loading indicator is hidden on banner success and on failure alike.
                activity.hideLoadingIndicator();
                Log.d(TAG, "Banner ad loaded successfully");
                break;
            default:
                super.onAdLoaded();
                break;
        }
    }

    @Override
    public void onAdFailedToLoad(LoadAdError error) {
        switch (parameterType) {
            case 0:
                // A failed banner load clears bannerPending, undoing the true set by a success in
                // this mode.
                activity.bannerPending = false;
                activity.hideLoadingIndicator();
                Log.e(TAG, "Banner ad failed to load: " + error.getMessage());
                break;
            case 1:
                activity.isEndCardLoading = false;
                Log.w(TAG, "[END_CARD] Native ad failed to load: " + error.getMessage());
                break;
            case 2:
                activity.isBannerLoading = false;
                Log.w(TAG, "[RESUME_AD] Native ad failed to load: " + error.getMessage());
                break;
            case 3:
                activity.isInterstitialShown = false;
                Log.w(TAG, "[PAUSE_AD] Native ad failed to load: " + error.getMessage());
                break;
            default:
                // Any parameterType other than 0 to 3 lands here and clears downloadAdRequested.
                activity.downloadAdRequested = false;
                Log.w(TAG, "[DOWNLOAD_AD] Native ad failed: " + error.getMessage());
                break;
        }
    }
}

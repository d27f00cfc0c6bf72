/*
 * Receives the outcome of loading stream quality options for a VideoPlayerActivity. On error it
 * clears the stored options and hides castRow. On success it stores the list, shows castRow only
 * when there is more than one option, and for HLS sources starts an asynchronous reachability
 * check whose result is handed to VideoPlayerCallbacks in mode 0; otherwise it marks the stream as
 * not live. Both callbacks return early once the activity is no longer alive, so no views are
 * touched after that.
 */
package app.action2;

import android.util.Log;
import android.view.View;

import app.download2.HlsDownloader;

import com.obdefen.manager.activity.VideoPlayerActivity;

import java.util.ArrayList;

public final class QualityLoadCallback {

    public final VideoPlayerActivity activity;

    public QualityLoadCallback(VideoPlayerActivity activity) {
        this.activity = activity;
    }

    public void onQualitiesError(String error) {
        float[] fArr = VideoPlayerActivity.playbackSpeeds;
        if (!activity.isAlive()) return;
        Log.e("VideoPlayerActivity", "Error loading qualities: ".concat(error));
        activity.qualityOptions = null;
        if (activity.castRow != null) activity.castRow.setVisibility(View.GONE);
    }

    public void onQualitiesLoaded(ArrayList qualities) {
        float[] fArr = VideoPlayerActivity.playbackSpeeds;
        if (!activity.isAlive()) return;

        // The list must not be null, because its size is read on the next line.
        activity.qualityOptions = qualities;
        int count = qualities.size();
        Log.d("VideoPlayerActivity", "Loaded " + count + " quality options");

        // Only show quality button if there are multiple qualities
        if (count > 1 && activity.castRow != null) {

            activity.castRow.setVisibility(View.VISIBLE);
            Log.d("VideoPlayerActivity", "Quality button shown — " + count + " qualities available");
        } else if (activity.castRow != null) {

            activity.castRow.setVisibility(View.GONE);
            Log.d("VideoPlayerActivity", "Quality button hidden — only " + count + " quality");
        }

        // Check whether the stream is live
        if (activity.videoUrl != null && activity.isHlsStream()) {
            try {
                // A new HlsDownloader is created just for this check. On this path isLive is not
                // set directly unless starting the check throws, in which case it falls back to
                // false.
                HlsDownloader tempDownloader = new HlsDownloader();
                tempDownloader.isReachableAsyncDetailed(
                    activity.videoUrl,
                    activity.referer,
                    activity.castTertiaryUrl,
                    new VideoPlayerCallbacks(activity, 0)
                );
            } catch (Exception e) {
                app.log.AppLog.logError(e, new StringBuilder("Error checking live stream: "), "VideoPlayerActivity");
                activity.isLive = false;
            }
        } else {
            // A missing URL or a stream that is not HLS is treated as not live.
            activity.isLive = false;
        }
    }
}

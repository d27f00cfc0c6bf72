/*
 * Counts down a fixed 15-second wait for an ad on a VideoPlayerActivity, updating a seconds label
 * and a circular progress ring every 50 ms. When the time runs out while the end card is still
 * flagged as shown, it clears that flag, marks the ad dismissed and continues without the ad. All
 * state it reads or changes lives on the activity passed to the constructor, apart from the last
 * second it displayed.
 */
package app.action2;

import android.os.CountDownTimer;
import android.util.Log;
import android.widget.TextView;

import com.google.android.material.progressindicator.CircularProgressIndicator;
import com.obdefen.manager.activity.VideoPlayerActivity;

public final class AdLoadCountdown extends CountDownTimer {

    public final VideoPlayerActivity activity;
    /**
     * Starts at -1 so the first tick always writes the label, because the ceiling of the remaining
     * seconds is never negative.
     */
    public int lastSecond = -1;

    public AdLoadCountdown(VideoPlayerActivity activity) {
        // Total length of 15000 ms, with onTick called about every 50 ms.
        super(15000, 50);
        this.activity = activity;
    }

    @Override
    public void onTick(long j) {
        VideoPlayerActivity activity2 = this.activity;
        double seconds = j / 1000.0;
        try {
            // Rounding up means 14001 ms left shows 15, and the label reads 1 rather than 0 during
            // the last second.
            int second = (int) Math.ceil(seconds);
            TextView countdownView = activity2.adCountdownText;
            // Only update the label when the displayed second changes
            if (countdownView != null && second != lastSecond) {
                lastSecond = second;
                countdownView.setText(String.valueOf(second));
            }
            CircularProgressIndicator progressIndicator = activity2.adProgressIndicator;
            if (progressIndicator != null) {
                // The long arithmetic turns the remaining time into a share of 15000 ms that
                // counts down from 100 toward 0, for example 7500 ms gives 7500 * 100 / 15000 =
                // 50.
                progressIndicator.setProgressCompat((int) (j * 100L / 15000L), true);
            }
        } catch (Exception unused) {
        }
    }

    @Override
    public void onFinish() {
        VideoPlayerActivity activity2 = this.activity;
        try {
            // Acts only if the end card is still flagged; if the flag was already cleared, the
            // timeout does nothing.
            if (activity2.endCardShown) {
                Log.d("VideoPlayerActivity", "Ad load timeout reached (15s) - proceeding without ad");
                activity2.endCardShown = false;
                activity2.adDismissed = true;
                activity2.proceedWithoutAd();
                activity2.startPlaybackIfActive();
            }
        } catch (Exception unused) {
        }
    }
}

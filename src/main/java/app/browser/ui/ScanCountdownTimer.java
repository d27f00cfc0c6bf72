/*
 * Fifteen-second CountDownTimer with one-second ticks that drives the activity's countdown label
 * and progress indicator, then clears adShowing, marks adLoaded and opens the pending URI at the
 * end. Exceptions in both callbacks are ignored.
 */
package app.browser.ui;

import android.os.CountDownTimer;

import com.obdefen.manager.browser.BrowserActivity;

/**
 * ScanCountdownTimer - 15 second countdown.
 * 
 * Updates the countdown text and progress every second.
 */
public final class ScanCountdownTimer extends CountDownTimer {
    
    public final BrowserActivity activity;
    
    public ScanCountdownTimer(BrowserActivity activity) {
        super(15000L, 1000L);
        this.activity = activity;
    }
    
    /**
     * Timer finished - leave the waiting state and open the pending item.
     */
    @Override
    public final void onFinish() {
        BrowserActivity activity = this.activity;
        try {
            // Acts only while adShowing is still set, so a finish after that state has already
            // ended does nothing.
            if (activity.adShowing) {
                activity.adLoaded = true;
                activity.adShowing = false;
                activity.updateUiSafely();
                activity.openPendingUri();
            }
        } catch (Exception e) {
        }
    }
    
    /**
     * Update countdown display on each tick.
     */
    @Override
    public final void onTick(long millisUntilFinished) {
        BrowserActivity activity = this.activity;
        double seconds = millisUntilFinished / 1000.0;
        try {
            // Rounds up so the label starts at 15 and shows 1 in the last second; e.g. 14,200 ms
            // left gives 15.
            int secondsLeft = (int) Math.ceil(seconds);
            
            if (activity.loadingCountdownView != null) {
                activity.loadingCountdownView.setText(String.valueOf(secondsLeft));
            }
            
            if (activity.loadingIndicator != null) {
                // Remaining share of 15,000 ms as 0 to 100; e.g. 7,500 ms gives 50. Multiplying
                // before dividing keeps integer precision.
                int progress = (int) ((millisUntilFinished * 100L) / 15000L);
                activity.loadingIndicator.setProgress(progress);
            }
        } catch (Exception e) {
        }
    }
}

/*
 * Receives the in-app review flow's result; success and failure both log and then call
 * DownloadUtils.markReviewShown with the activity. A review flow that fails to launch is therefore
 * recorded the same way as one that was shown.
 */
package app.util;

import android.app.Activity;
import android.util.Log;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.Task;

public final class InAppReviewListener implements OnCompleteListener, OnFailureListener {
    public final Activity activity;

    public InAppReviewListener(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onComplete(Task task) {
        Log.d("InAppReview", "In-app review flow completed");
        DownloadUtils.markReviewShown(activity);
    }

    @Override
    public void onFailure(Exception e) {
        // Only the exception message is logged; the stack trace is not.
        Log.e("InAppReview", "Error launching review flow: " + e.getMessage());
        DownloadUtils.markReviewShown(activity);
    }
}

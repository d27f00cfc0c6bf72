/*
 * Closes the rating dialog on any rating change and, for ratings above 3, opens the app's own Play
 * Store page through DownloadUtils, using MainActivity.instance as the context.
 */
package app.action2;

import android.content.Context;
import android.widget.RatingBar;

import app.download2.AppHelpers;
import app.util.DownloadUtils;

import com.obdefen.manager.activity.MainActivity;

public final class RatingChangeListener implements RatingBar.OnRatingBarChangeListener {
    @Override
    public final void onRatingChanged(RatingBar ratingBar, float n, boolean b) {
        AppHelpers.dismissDialog();
        // A rating of exactly 3.0 only closes the dialog, while 3.5 or more also opens the store.
        if (n > 3.0f) {
            Context context = MainActivity.instance;
            DownloadUtils.openInPlayStore(context, context.getPackageName());
        }
    }
}

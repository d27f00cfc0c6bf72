package androidx.media3.exoplayer.analytics;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.obdefen.manager.dialog.DownloadEditor;

import app.ads.DeferredTask;
import app.browser.MultiTypeHolder;
import app.dialog.HlsQualityDialog;
import app.download2.CompletionListener;
import app.download2.HlsDownloader;

/**
 * The app's two-value callbacks and holders (not a media3 class); kind picks the branch and the
 * types of b and c.
 * 13 review flow request done (ReviewManager, Activity); 15/16 download scanner holders read by
 * their users (BrowserActivity with its Tab / with the DownloadScannerDialog); 19 HLS playlist
 * duration for the stream chosen in the quality dialog (HlsQualityDialog, URL); 20 live check of
 * the quality dialog's stream (HlsQualityDialog, HlsDownloader).
 */
public final class b_2 implements OnCompleteListener, CompletionListener {
    public final int a;
    public final Object b;
    public final Object c;

    public b_2(int kind, Object b, Object c) {
        this.a = kind;
        this.b = b;
        this.c = c;
    }

    /** Kind 13: a review flow that was handed out is launched on the activity; its end is recorded. */
    @Override
    public final void onComplete(Task task) {
        if (task.isSuccessful()) {
            Log.d("InAppReview", "Review flow ready, launching");
            ((ReviewManager) this.b).launchReviewFlow((Activity) this.c, (ReviewInfo) task.getResult())
                    .addOnCompleteListener(new app.util.InAppReviewListener((Activity) this.c));
        } else {
            Log.d("InAppReview", "Review flow request failed");
        }
    }

    /**
     * Kind 20: a live stream gets the warning and no download; otherwise the variants are fetched
     * and listed by the dialog's MultiTypeHolder.
     */
    @Override
    public final void onComplete(boolean live) {
        HlsQualityDialog dialog = (HlsQualityDialog) this.b;
        if (live) {
            new DeferredTask(dialog, 11).run();
            return;
        }
        ((HlsDownloader) this.c).isReachableAsync(dialog.sourceUrl, dialog.referer, dialog.cookies,
                new MultiTypeHolder(dialog, 20));
    }

    /**
     * Kind 19: hands the chosen stream to the download editor as an HLS download, with the
     * dialog's headers and the playlist's duration (-1 when it could not be read), and closes the
     * dialog.
     */
    public final void b(long durationMs) {
        HlsQualityDialog dialog = (HlsQualityDialog) this.b;
        Activity activity = dialog.getActivity();
        if (activity == null) return;
        Intent intent = new Intent(activity, DownloadEditor.class);
        intent.setAction(Intent.ACTION_VIEW);
        intent.putExtra(Intent.EXTRA_TEXT, (String) this.c);
        intent.putExtra("com.android.extra.filename", dialog.fileName);
        intent.putExtra("com.android.extra.is_hls", true);
        intent.putExtra("com.android.extra.hls_referer", dialog.referer);
        intent.putExtra("com.android.extra.hls_cookies", dialog.cookies);
        intent.putExtra("com.android.extra.hls_duration", Math.max(durationMs, 0L));
        if (dialog.referer != null && !dialog.referer.isEmpty()) intent.putExtra("BackUP", dialog.referer);
        if (dialog.cookies != null && !dialog.cookies.isEmpty()) intent.putExtra("Cookies", dialog.cookies);
        activity.startActivity(intent);
        dialog.dismissAllowingStateLoss();
    }
}

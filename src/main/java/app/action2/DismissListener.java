package app.action2;

import android.content.DialogInterface;

import com.obdefen.manager.activity.VideoPlayerActivity;

/**
 * Behaviour depends on kind. Kinds 0 to 3 treat target as a VideoPlayerActivity and resume
 * playback on dismiss only if resumeAfterDialog is set. Other kinds do nothing.
 */
public final class DismissListener implements DialogInterface.OnDismissListener {
    public final int kind;
    public final Object target;

    /**
     * The type of target must match kind, because onDismiss casts it without checking.
     */
    public DismissListener(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onDismiss(DialogInterface dialog) {
        switch (kind) {
            case 0: {
                VideoPlayerActivity activity = (VideoPlayerActivity) target;
                if (activity.resumeAfterDialog) {
                    activity.resumePlayback();
                }
                break;
            }
            case 1: {
                VideoPlayerActivity activity = (VideoPlayerActivity) target;
                if (activity.resumeAfterDialog) {
                    activity.resumePlayback();
                }
                break;
            }
            case 2: {
                VideoPlayerActivity activity = (VideoPlayerActivity) target;
                if (activity.resumeAfterDialog) {
                    activity.resumePlayback();
                }
                break;
            }
            case 3: {
                VideoPlayerActivity activity = (VideoPlayerActivity) target;
                if (activity.resumeAfterDialog) {
                    activity.resumePlayback();
                }
                break;
            }
            // Kinds above 3 were the ad SDK's own dismiss handler, which no app code uses.
            default: break;
        }
    }
}

/*
 * Dismisses the dialog given at construction. Modes 0, 2 and any value above 3 simply dismiss it.
 * Mode 1 also swallows any exception from dismiss, and mode 3 additionally dismisses only when the
 * dialog is still showing.
 */
package app.action2;

import android.app.Dialog;
import android.view.View;

import com.obdefen.manager.activity.VideoPlayerActivity;

public final class DialogDismissClickListener implements android.view.View.OnClickListener {

    public final int mode;
    public final Dialog dialog;

    public DialogDismissClickListener(Dialog dialog, int n) {
        this.mode = n;
        this.dialog = dialog;
    }

    public final void onClick(View view) {
        Dialog dialog = this.dialog;
        switch (mode) {
            case 0:
                float[] speeds = VideoPlayerActivity.playbackSpeeds;
                dialog.dismiss();
                break;
            case 1:
                float[] speedValues = VideoPlayerActivity.playbackSpeeds;
                try {
                    dialog.dismiss();
                    break;
                } catch (Exception e) {
                    break;
                }
            case 2:
                dialog.dismiss();
                break;
            case 3:
                try {
                    // Checking isShowing avoids dismissing a dialog that has already been closed
                    // elsewhere.
                    if (dialog.isShowing()) {
                        dialog.dismiss();
                    }
                    break;
                } catch (Exception e) {
                    break;
                }
            default:
                dialog.dismiss();
                break;
        }
    }
}

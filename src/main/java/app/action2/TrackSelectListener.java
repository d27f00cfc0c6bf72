/*
 * Click handler for one entry of a quality list dialog. If the tapped index differs from the
 * activity's stored selection, it records the index and calls applyQualitySelection. It then
 * dismisses the dialog in either case, so tapping the current entry just closes it.
 */
package app.action2;

import android.app.Dialog;
import android.view.View;

import com.obdefen.manager.activity.VideoPlayerActivity;

import java.util.ArrayList;

public final class TrackSelectListener implements View.OnClickListener {
    public final VideoPlayerActivity activity;
    public final int index;
    public final ArrayList items;
    public final Dialog dialog;

    public TrackSelectListener(VideoPlayerActivity activity, int index, ArrayList items, Dialog dialog) {
        this.activity = activity;
        this.index = index;
        this.items = items;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View v) {
        VideoPlayerActivity activity = this.activity;
        if (activity.lastKeyAction != index) {
            activity.lastKeyAction = index;
            // items must hold VideoQualityLabel objects and index must be in range, otherwise this
            // throws before the dialog is dismissed.
            String selectedUrl = ((VideoQualityLabel) items.get(index)).url;
            activity.applyQualitySelection();
        }
        dialog.dismiss();
    }
}

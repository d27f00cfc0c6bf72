/*
 * Click handler for one option row in a picker dialog of VideoPlayerActivity; each row gets its
 * own instance holding the value array, its index and the shared labels. Mode 0 reads value as
 * float brightness levels, and any other mode reads it as int volume levels. Both modes toast the
 * chosen label and dismiss the dialog.
 */
package app.action2;

import android.app.Dialog;
import android.view.View;
import android.widget.Toast;

import com.obdefen.manager.activity.VideoPlayerActivity;

public final class PickerOptionClickListener implements View.OnClickListener {
    public final int mode;
    public final VideoPlayerActivity activity;
    public final Object value;
    public final int index;
    public final String[] labels;
    public final Dialog dialog;
    public PickerOptionClickListener(VideoPlayerActivity activity, Object value, int index, String[] labels, Dialog dialog, int mode) {
        this.mode = mode; this.activity = activity;
        this.value = value; this.index = index;
        this.labels = labels; this.dialog = dialog;
    }
    @Override public void onClick(View v) {
        switch (mode) {
            case 0: {
        VideoPlayerActivity a = this.activity;
        float[] brValues = (float[]) this.value;
        int idx = this.index;
        String[] labels = this.labels;
        Dialog dialog = this.dialog;
        a.brightness = brValues[idx];
        // Brightness is set through the window's layout params, so it affects only this activity's
        // window. setAttributes is needed for the changed params to be applied.
        android.view.WindowManager.LayoutParams lp  = a.getWindow().getAttributes();
        lp.screenBrightness = a.brightness;
        a.getWindow().setAttributes(lp);
        Toast.makeText(a, labels[idx], Toast.LENGTH_SHORT).show();
        dialog.dismiss();
                break;
            }
            default: {
        VideoPlayerActivity a = this.activity;
        int[] volValues = (int[]) this.value;
        int idx = this.index;
        String[] labels = this.labels;
        Dialog dialog = this.dialog;
        // Both volume fields take the picked level before setVolumeLevel runs, and picking a level
        // also unmutes the player.
        a.currentVolume = a.volumeLevel = volValues[idx];
        a.setVolumeLevel(a.currentVolume, 0);
        if (a.isMuted) { a.isMuted = false; a.updateMuteIcon(); }
        Toast.makeText(a, labels[idx], Toast.LENGTH_SHORT).show();
        dialog.dismiss();
                break;
            }
        }
    }
}

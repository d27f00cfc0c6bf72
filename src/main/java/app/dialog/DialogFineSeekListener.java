/*
 * Updates the shared static thread count or speed level in DialogFine as a seek bar moves, then
 * shows the new value in that dialog's label. The mode set at construction picks which value: 0
 * for threads, any other value for speed.
 */
package app.dialog;

import android.widget.SeekBar;
import android.widget.TextView;

import com.obdefen.manager.dialog.DialogFine;

import app.util.AppUtils;

public final class DialogFineSeekListener implements SeekBar.OnSeekBarChangeListener {
public final int mode;
public final DialogFine dialog;

public DialogFineSeekListener(DialogFine dialog, int i) {
    this.mode = i;
    this.dialog = dialog;
}

private final void handleBarFour(SeekBar seekBar) {
}

private final void handleBarOne(SeekBar seekBar) {
}

private final void handleBarThree(SeekBar seekBar) {
}

private final void handleBarTwo(SeekBar seekBar) {
}

@Override // android.widget.SeekBar.OnSeekBarChangeListener
public final void onProgressChanged(SeekBar seekBar, int i, boolean z) {
    switch(this.mode) {
        case 0:
            // Progress 0 maps to 1 thread, so the count never reaches 0.
            DialogFine.threads = i + 1;
            DialogFine dialogFine = this.dialog;
            dialogFine.threadsText.setText(" " + DialogFine.threads);
            return;
        default:
            // Offset by 48, so progress 0 gives level 48; at progress 913 the level reaches 961
            // and the label reads MAX instead of a formatted speed.
            DialogFine.speed = i + 48;
            TextView textView = this.dialog.speedText;
            StringBuilder builder = new StringBuilder(" ");
            builder.append(DialogFine.speed == 961 ? "MAX" : AppUtils.formatSpeedFromLevel(DialogFine.speed));
            textView.setText(builder.toString());
            return;
    }
}

@Override // android.widget.SeekBar.OnSeekBarChangeListener
public final void onStartTrackingTouch(SeekBar seekBar) {
    switch(this.mode) {
    }
}

@Override // android.widget.SeekBar.OnSeekBarChangeListener
public final void onStopTrackingTouch(SeekBar seekBar) {
    switch(this.mode) {
    }
}
}

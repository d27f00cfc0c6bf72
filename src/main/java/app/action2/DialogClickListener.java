/*
 * Routes the player's dialog buttons by the mode fixed at construction. The click's which argument
 * matters only for the speed list, where it is the chosen row.
 */
package app.action2;

import android.Manifest;
import android.content.DialogInterface;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.obdefen.manager.R;
import com.obdefen.manager.activity.AudioPlayerActivity;

/**
 * Dialog buttons of AudioPlayerActivity. Mode 0 asks for READ_MEDIA_AUDIO (request code 100), mode
 * 1 applies the chosen playback speed, and any other mode declines the permission and closes the
 * player.
 */
public final class DialogClickListener implements DialogInterface.OnClickListener {
    public final AudioPlayerActivity activity;
    public final int mode;

    public DialogClickListener(AudioPlayerActivity activity, int mode) {
        this.activity = activity;
        this.mode = mode;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        AudioPlayerActivity act = this.activity;
        switch (mode) {
            case 0:
                ActivityCompat.requestPermissions(act, new String[]{Manifest.permission.READ_MEDIA_AUDIO}, 100);
                return;
            case 1:
                // Here which is the clicked row. Button codes are negative, and any index past
                // speedOptions is ignored, which leaves the dialog open. speedLabels is read at
                // the same index, so both arrays must be the same length.
                if (which < 0 || which >= act.speedOptions.length) return;
                // The index is stored even when no player exists, and the label changes only if
                // its view exists.
                act.speedIndex = which;
                if (act.player != null) act.player.setPlaybackSpeed(act.speedOptions[which]);
                if (act.speedText != null) act.speedText.setText(act.speedLabels[which]);
                dialog.dismiss();
                return;
            default:
                dialog.dismiss();
                Toast.makeText(act, R.string.cannot_play_without_permission, Toast.LENGTH_LONG).show();
                act.finish();
        }
    }
}

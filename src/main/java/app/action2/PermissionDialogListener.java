/*
 * Handles the two buttons of the video-permission dialog in VideoPlayerActivity. Mode 0 requests
 * READ_MEDIA_VIDEO with request code 100, whose answer comes back through the activity's
 * onRequestPermissionsResult. Any other mode shows a long toast and finishes the activity.
 */
package app.action2;

import android.content.DialogInterface;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import com.obdefen.manager.R;
import com.obdefen.manager.activity.VideoPlayerActivity;

public final class PermissionDialogListener implements DialogInterface.OnClickListener {
    public final int mode;
    public final VideoPlayerActivity activity;
    public PermissionDialogListener(VideoPlayerActivity activity, int mode) {
        this.mode = mode; this.activity = activity;
    }
    @Override public void onClick(DialogInterface d, int which) {
        switch (mode) {
            case 0: { VideoPlayerActivity a = this.activity; ActivityCompat.requestPermissions(a, new String[]{android.Manifest.permission.READ_MEDIA_VIDEO}, 100); break; }
            default: { VideoPlayerActivity a = this.activity; Toast.makeText(a, R.string.cannot_play_without_permission, Toast.LENGTH_LONG).show(); a.finish(); break; }
        }
    }
}

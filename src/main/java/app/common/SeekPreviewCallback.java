package app.common;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.SeekBar;

import com.obdefen.manager.activity.VideoPlayerActivity;

import app.callback.AdLoadCallback;

/**
 * Shows a seek-preview frame in the player's preview image (backButton2), over the dragged
 * thumb, while the seek bar is still being dragged.
 */
public final class SeekPreviewCallback implements AdLoadCallback {
    public final VideoPlayerActivity owner;
    public final SeekBar seekBar;
    public final int progress;

    public SeekPreviewCallback(VideoPlayerActivity owner, SeekBar seekBar, int progress) {
        this.owner = owner;
        this.seekBar = seekBar;
        this.progress = progress;
    }

    @Override
    public void onFrame(Bitmap bitmap) {
        // isEndCardShown is the drag flag of SeekBarHandler: a frame that comes after the drag
        // ended is not shown.
        if (owner.backButton2 == null || !owner.isAlive() || !owner.isEndCardShown) {
            return;
        }
        owner.backButton2.setImageBitmap(bitmap);
        owner.backButton2.setVisibility(View.VISIBLE);
        float x = seekBar.getX() + seekBar.getPaddingLeft()
                + (seekBar.getWidth() - seekBar.getPaddingLeft() - seekBar.getPaddingRight()) * progress / (float) seekBar.getMax();
        owner.backButton2.setX(x - owner.backButton2.getWidth() / 2f);
    }

    @Override
    public void onFailure() {
        if (owner.backButton2 != null) {
            owner.backButton2.setVisibility(View.GONE);
        }
    }
}

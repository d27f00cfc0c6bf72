/*
 * Each branch builds a 150 ms scale animation that returns to 1 when focus is lost. Only type 2,
 * type 5 and unmatched values also set elevation.
 */
package app.drawer;

import android.view.View;

import com.obdefen.manager.activity.VideoPlayerActivity;
import com.obdefen.manager.dialog.DownloadEditor;

import app.dialog.IndexedFlag;

/**
 * Scales a view up while it has focus. The type selects the scale factor
 * and whether the view's elevation is raised as well.
 */
public final class ScaleFocusListener implements View.OnFocusChangeListener {
    public final int type;

    public ScaleFocusListener(int type) {
        this.type = type;
    }

    @Override
    public final void onFocusChange(View v, boolean hasFocus) {
        // Factors: 0, 3, 4 and 6 use 1.05; 1 and 8 use 1.15; 7 and 9 use 1.08; 2 uses 1.1 and 5
        // uses 1.08, both with elevation. Any other value uses 1.05 with elevation.
        switch (this.type) {
            case 0:
            case 3:
            case 4:
            case 6:
                // A new animate() call on the same view replaces the running scale animation, so
                // rapid focus changes end at the latest target.
                v.animate()
                    .scaleX(hasFocus ? 1.05f : 1f)
                    .scaleY(hasFocus ? 1.05f : 1f)
                    .setDuration(150)
                    .start();
                break;
            case 1:
            case 8:
                v.animate()
                    .scaleX(hasFocus ? 1.15f : 1f)
                    .scaleY(hasFocus ? 1.15f : 1f)
                    .setDuration(150)
                    .start();
                break;
            case 2: {
                float[] speedSteps = VideoPlayerActivity.speedSteps;
                v.animate()
                    .scaleX(hasFocus ? 1.1f : 1f)
                    .scaleY(hasFocus ? 1.1f : 1f)
                    .setDuration(150)
                    .start();
                // Elevation jumps to 8 at once rather than animating. Losing focus sets it to 0,
                // which replaces any elevation the view had before.
                v.setElevation(hasFocus ? 8f : 0f);
                break;
            }
            case 5: {
                IndexedFlag indexedFlag = DownloadEditor.defaultCallback;
                v.animate()
                    .scaleX(hasFocus ? 1.08f : 1f)
                    .scaleY(hasFocus ? 1.08f : 1f)
                    .setDuration(150)
                    .start();
                v.setElevation(hasFocus ? 8f : 0f);
                break;
            }
            case 7:
            case 9:
                v.animate()
                    .scaleX(hasFocus ? 1.08f : 1f)
                    .scaleY(hasFocus ? 1.08f : 1f)
                    .setDuration(150)
                    .start();
                break;
            default:
                v.animate()
                    .scaleX(hasFocus ? 1.05f : 1f)
                    .scaleY(hasFocus ? 1.05f : 1f)
                    .setDuration(150)
                    .start();
                v.setElevation(hasFocus ? 8f : 0f);
                break;
        }
    }
}

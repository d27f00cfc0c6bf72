/*
 * Dispatches seek bar events by type: 0 drives the drawer's settings bars with a DrawerMenu owner,
 * 1 seeks an AudioPlayerActivity, and 2 scrubs a VideoPlayerActivity on a 0 to 1000 scale. Any
 * other value writes a percentage into a TextView owner. The owner must match the type, or the
 * casts throw ClassCastException. For types 0 and 2 the start and stop callbacks form a pair:
 * start holds the drawer open or removes the pending auto-hide, and stop saves the setting or
 * performs the seek and then undoes what start did.
 */
package app.drawer;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.media3.exoplayer.audio.h_2;

import com.obdefen.manager.R;
import com.obdefen.manager.activity.AudioPlayerActivity;
import com.obdefen.manager.activity.VideoPlayerActivity;
import com.obdefen.manager.setting.SettingsPref;

import java.util.concurrent.RejectedExecutionException;

import app.common.SeekPreviewCallback;
import app.download2.DownloadQuery;
import app.player.PlayerControls;
import app.util.AppUtils;

public final class SeekBarHandler implements SeekBar.OnSeekBarChangeListener {
    /**
     * Picks the branch in all three callbacks. Types other than 0 and 2 ignore the start and stop
     * of tracking.
     */
    public final int type;
    public final Object owner;

    public SeekBarHandler(Object owner, int type) {
        this.type = type;
        this.owner = owner;
    }

    @Override
    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        switch (this.type) {
            case 0:
                ((DrawerMenu) this.owner).updateSeekLabel(seekBar, progress);
                break;
            case 1:
                // Progress is passed straight to seekTo as the position. Only user drags seek, so
                // progress set by code does not feed back into the player.
                if (fromUser && ((AudioPlayerActivity) this.owner).player != null) {
                    ((AudioPlayerActivity) this.owner).player.seekTo((long) progress);
                    break;
                }
                break;
            case 2:
                if (fromUser) {
                    // In fallback mode the duration comes from getSafeDuration, otherwise from
                    // ExoPlayer. With no player it is 0, which skips the label and the preview.
                    long totalDuration = ((VideoPlayerActivity) this.owner).fallbackMode 
                            ? ((VideoPlayerActivity) this.owner).getSafeDuration() 
                            : (((VideoPlayerActivity) this.owner).exoPlayer != null ? ((VideoPlayerActivity) this.owner).exoPlayer.getDuration() : 0L);
                    if (totalDuration > 0) {
                        // Progress is on a 0 to 1000 scale: with a 120000 ms duration, progress
                        // 250 gives 30000 ms. Dragging only updates the time label and the
                        // preview; the real seek waits for onStopTrackingTouch.
                        long newPosition = (totalDuration * progress) / 1000L;
                        if (((VideoPlayerActivity) this.owner).currentTimeText != null) {
                            ((VideoPlayerActivity) this.owner).currentTimeText.setText(VideoPlayerActivity.formatDuration(newPosition));
                        }
                        ((VideoPlayerActivity) this.owner).showSeekPreview(seekBar, progress, newPosition);
                        
                        VideoPlayerActivity activity = (VideoPlayerActivity) this.owner;
                        PlayerControls controller = activity.adController2;
                        if (controller != null && activity.isActive && activity.backButton2 != null) {
                            SeekPreviewCallback callback = new SeekPreviewCallback(activity, seekBar, progress);
                            if (!controller.released && controller.retriever != null) {
                                // Preview frames are cached per whole second.
                                long time = (newPosition / 1000L) * 1000L;
                                // For example, 30750 ms rounds down to 30000. The requested time
                                // is recorded before the frame is looked up.
                                controller.pendingTimeMs = time;
                                Bitmap cachedBitmap = (Bitmap) controller.thumbnailCache.get(time);
                                // A cached frame that is not recycled is delivered at once.
                                // Otherwise extraction is queued on the controller's executor.
                                if (cachedBitmap != null && !cachedBitmap.isRecycled()) {
                                    callback.onFrame(cachedBitmap);
                                } else {
                                    try {
                                        controller.executor.execute(new h_2(controller, time, callback, newPosition));
                                    } catch (RejectedExecutionException e) {
                                        // A rejected task, such as one sent after the executor has
                                        // shut down, hides the preview view instead of failing the
                                        // drag.
                                        VideoPlayerActivity outerClass = (VideoPlayerActivity) callback.owner;
                                        if (outerClass.backButton2 != null) {
                                            outerClass.backButton2.setVisibility(View.GONE);
                                        }
                                    }
                                }
                            } else {
                                // A released controller, or one without a retriever, cannot supply
                                // frames, so the preview view is hidden.
                                if (activity.backButton2 != null) {
                                    activity.backButton2.setVisibility(View.GONE);
                                }
                            }
                        }
                    }
                }
                break;
            default:
                StringBuilder sb = new StringBuilder();
                // The label starts at 50%: progress 0 shows "50%" and progress 150 shows "200%".
                sb.append(50 + progress);
                sb.append("%");
                ((TextView) this.owner).setText(sb.toString());
                break;
        }
    }

    @Override
    public final void onStartTrackingTouch(SeekBar seekBar) {
        switch (this.type) {
            case 0:
                ((DrawerMenu) this.owner).setDrawerOpen(true);
                break;
            case 2:
                VideoPlayerActivity activity = (VideoPlayerActivity) this.owner;
                // The pending auto-hide runnable is removed so it cannot fire during the drag.
                // onStopTrackingTouch clears isEndCardShown and calls scheduleAutoHide again.
                activity.isEndCardShown = true;
                activity.mainHandler.removeCallbacks(activity.autoHideRunnable);
                // Enlarges the thumb from 1.0 to 1.5, and the stop handler animates the reverse.
                VideoPlayerActivity.animateSeekThumb(activity, seekBar, 1.0f, 1.5f);
                if (activity.currentTimeText != null) {
                    activity.currentTimeText.setVisibility(View.INVISIBLE);
                }
                break;
        }
    }

    @Override
    public final void onStopTrackingTouch(SeekBar seekBar) {
        switch (this.type) {
            case 0: {
                DrawerMenu menu = (DrawerMenu) this.owner;
                int id = seekBar.getId();
                if (id == R.id.seekbar_loads) {
                    // Progress is zero-based, so the lowest position stores 1 load and never 0.
                    int loads = seekBar.getProgress() + 1;
                    String key;
                    if (SettingsPref.useProfiles) {
                        if (AppUtils.isMobileNetwork()) {
                            SettingsPref.loads3G = loads;
                            key = "DOWN_LOADS_3G";
                        } else {
                            SettingsPref.loadsWf = loads;
                            key = "DOWN_LOADS_WF";
                        }
                    } else {
                        SettingsPref.loads3GWf = loads;
                        key = "DOWN_LOADS_3GWF";
                    }
                    android.preference.PreferenceManager.getDefaultSharedPreferences(AppUtils.appContext).edit().putInt(key, loads).apply();
                    // Only a change in loads notifies DownloadQuery. Thread and speed changes are
                    // only stored.
                    DownloadQuery.onSettingChanged();
                } else if (id == R.id.seekbar_threads) {
                    int threads = seekBar.getProgress() + 1;
                    String key;
                    if (SettingsPref.useProfiles) {
                        if (AppUtils.isMobileNetwork()) {
                            SettingsPref.threads3G = threads;
                            key = "DOWN_THREADS_3G";
                        } else {
                            SettingsPref.threadsWf = threads;
                            key = "DOWN_THREADS_WF";
                        }
                    } else {
                        SettingsPref.threads3GWf = threads;
                        key = "DOWN_THREADS_3GWF";
                    }
                    android.preference.PreferenceManager.getDefaultSharedPreferences(AppUtils.appContext).edit().putInt(key, threads).apply();
                } else if (id == R.id.seekbar_speed) {
                    // Offset by 48, so progress 0 stores 48 and progress 100 stores 148.
                    int speed = seekBar.getProgress() + 48;
                    boolean speedLimited = speed != 961;
                    SharedPreferences.Editor edit = android.preference.PreferenceManager.getDefaultSharedPreferences(AppUtils.appContext).edit();
                    String key;
                    if (SettingsPref.useProfiles) {
                        if (AppUtils.isMobileNetwork()) {
                            SettingsPref.speed3G = speed;
                            // Speed keys start with an underscore, unlike the loads and threads
                            // keys.
                            key = "_DOWN_SPEED_3G";
                        } else {
                            SettingsPref.speedWf = speed;
                            key = "_DOWN_SPEED_WF";
                        }
                    } else {
                        SettingsPref.speed3GWf = speed;
                        key = "_DOWN_SPEED_3GWF";
                    }
                    edit.putInt(key, speed);
                    edit.apply();
                }
                // Runs for every bar id, including unrecognised ones, so the drawer is released
                // after each drag.
                menu.setDrawerOpen(false);
                break;
            }
            case 2:
                VideoPlayerActivity activity = (VideoPlayerActivity) this.owner;
                activity.isEndCardShown = false;
                
                if (activity.fallbackMode) {
                    long totalDuration = activity.getSafeDuration();
                    // A duration of 0 or less, such as an unknown length, skips the seek and
                    // leaves the player where it was.
                    if (totalDuration > 0) {
                        long newPosition = (totalDuration * seekBar.getProgress()) / 1000L;
                        activity.seekFallback(newPosition);
                    }
                } else if (activity.exoPlayer != null) {
                    long totalDuration = activity.exoPlayer.getDuration();
                    if (totalDuration > 0) {
                        long newPosition = (totalDuration * seekBar.getProgress()) / 1000L;
                        activity.exoPlayer.seekTo(newPosition);
                    }
                }
                VideoPlayerActivity.animateSeekThumb(activity, seekBar, 1.5f, 1.0f);
                
                // The preview time label and the preview view are hidden and the normal time label
                // is shown again, which reverses what the drag showed and hid.
                if (activity.currentTimeText2 != null) {
                    activity.currentTimeText2.setVisibility(View.GONE);
                }
                if (activity.backButton2 != null) {
                    activity.backButton2.setVisibility(View.GONE);
                }
                if (activity.currentTimeText != null) {
                    activity.currentTimeText.setVisibility(View.VISIBLE);
                }
                // Called last, after the seek and the view resets, to reschedule the auto-hide
                // that onStartTrackingTouch removed.
                activity.scheduleAutoHide();
                break;
        }
    }
}

/*
 * Handles the audio player screen's control buttons: one listener class serves every button, and
 * the constructor's mode picks the action. Modes 0 to 5 cover back, play/pause, rewind,
 * fast-forward, repeat and the speed picker. Any other mode hands the remote stream to
 * DownloadEditor. Each action reads and writes fields on the owning AudioPlayerActivity directly,
 * so player, repeatButton, speedLabels and speedIndex must be set up on the activity before a
 * click arrives.
 */
package app.action2;

import android.content.Intent;
import android.view.View;
import android.widget.Toast;

import androidx.media3.common.Player;

import com.obdefen.manager.R;
import com.obdefen.manager.activity.AudioPlayerActivity;
import com.obdefen.manager.dialog.DownloadEditor;

import androidx.appcompat.app.AlertDialog;

/**
 * Click listener for AudioPlayerActivity control buttons.
 */
public final class AudioControlClickListener implements android.view.View.OnClickListener {

    /**
     * Selects the action in onClick; values 0 to 5 are named cases and every other value falls
     * through to the download branch.
     */
    public final int mode;
    public final AudioPlayerActivity activity;

    public AudioControlClickListener(AudioPlayerActivity activity, int i) {
        this.mode = i;
        this.activity = activity;
    }

    public final void onClick(View view) {
        AudioPlayerActivity act = activity;
        switch (mode) {
            case 0:
                act.onBackPressed();
                break;
            case 1:
                if (act.player != null) {
                    if (act.player.isPlaying()) {
                        act.player.pause();
                    } else {
                        act.player.play();
                    }
                }
                break;
            case 2:
                if (act.player != null) {
                    // Rewinds 10 seconds, clamped at the start; at position 4000 ms, max(0, 4000 -
                    // 10000) gives 0.
                    act.player.seekTo(Math.max(0, act.player.getCurrentPosition() - 10000));
                }
                break;
            case 3:
                if (act.player != null) {
                    long duration = act.player.getDuration();
                    // Only a known positive duration allows a forward seek, so the target can be
                    // clamped; at 55000 ms of 60000 ms, min(60000, 65000) seeks to 60000.
                    if (duration > 0 && duration != Long.MIN_VALUE) {
                        act.player.seekTo(Math.min(duration, act.player.getCurrentPosition() + 10000));
                    }
                }
                break;
            case 4:
                // The activity's flag is the source of truth: it is flipped first, and the player
                // mode, button icon, button alpha and toast are all derived from the new value.
                act.repeatEnabled = !act.repeatEnabled;
                if (act.player != null) {
                    act.player.setRepeatMode(act.repeatEnabled ? Player.REPEAT_MODE_ONE : Player.REPEAT_MODE_OFF);
                }
                if (act.repeatButton != null) {
                    act.repeatButton.setImageResource(act.repeatEnabled ? R.drawable.ic_repeat_one : R.drawable.ic_repeat);
                    act.repeatButton.setAlpha(act.repeatEnabled ? 1.0f : 0.5f);
                }
                Toast.makeText(act, act.repeatEnabled ? R.string.repeat_on : R.string.repeat_off, Toast.LENGTH_SHORT).show();
                break;
            case 5:
                // Building a dialog on a finishing or destroyed activity would fail, so the click
                // is dropped in that state.
                if (act.isFinishing() || act.isDestroyed()) return;
                AlertDialog.Builder builder = new AlertDialog.Builder(act);
                builder.setTitle(R.string.playback_speed);
                // The current speedIndex preselects the matching label, and DialogClickListener
                // mode 1 receives the choice.
                builder.setSingleChoiceItems(act.speedLabels, act.speedIndex, new DialogClickListener(act, 1));
                builder.show();
                break;
            default:
                // Start download in DownloadEditor
                if (act.isRemote && act.audioUrl != null && !act.audioUrl.isEmpty()) {
                    try {
                        // ACTION_VIEW with the URL in EXTRA_TEXT is what DownloadEditor receives
                        // as the download source.
                        Intent downloadIntent = new Intent(act, DownloadEditor.class);
                        downloadIntent.setAction(Intent.ACTION_VIEW);
                        downloadIntent.putExtra(Intent.EXTRA_TEXT, act.audioUrl);
                        
                        // Build filename from title and URL extension
                        String fileName = null;
                        if (act.audioTitle != null && !act.audioTitle.isEmpty()) {
                            // Determine extension
                            String extension = ".wma";
                            // The URL is lowercased so the extension checks ignore case. The first
                            // substring match wins, and the match can fall anywhere in the URL,
                            // not just at the end. A URL matching none of the listed types gets
                            // ".mp3", unless it contains ".wma", which keeps the ".wma" default.
                            // For example, ".../Track.OGG?x=1" gives ".ogg".
                            String lowerUrl = act.audioUrl.toLowerCase();
                            if (lowerUrl.contains(".m4a")) extension = ".m4a";
                            else if (lowerUrl.contains(".wav")) extension = ".wav";
                            else if (lowerUrl.contains(".flac")) extension = ".flac";
                            else if (lowerUrl.contains(".ogg")) extension = ".ogg";
                            else if (lowerUrl.contains(".aac")) extension = ".aac";
                            else if (!lowerUrl.contains(".wma")) extension = ".mp3";
                            
                            // Clean title for filename
                            String cleanTitle = act.audioTitle.replaceAll("[\\\\/:*?\"<>|]", "_").trim();
                            // The check compares the lowercased title, so a title already ending
                            // in the extension in any case is not suffixed twice. For example,
                            // "Song.MP3" with ".mp3" stays "Song.MP3", while "A/B: C" becomes
                            // "A_B_ C.mp3".
                            if (!cleanTitle.toLowerCase().endsWith(extension)) {
                                cleanTitle += extension;
                            }
                            fileName = cleanTitle;
                            downloadIntent.putExtra("com.android.extra.filename", fileName);
                        }
                        
                        // Add backup URL if available
                        if (act.referer != null && !act.referer.isEmpty()) {
                            downloadIntent.putExtra("BackUP", act.referer);
                        }
                        
                        // Add cookies if available
                        if (act.cookies != null && !act.cookies.isEmpty()) {
                            downloadIntent.putExtra("Cookies", act.cookies);
                        }
                        
                        act.startActivity(downloadIntent);
                    } catch (Exception e) {
                        // Any failure while building or starting the intent is logged and shown
                        // with the same toast as the not-remote case.
                        app.log.AppLog.logError(e, new StringBuilder("Error starting download: "), "AudioPlayerActivity");
                        Toast.makeText(act, R.string.download_not_available, Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(act, R.string.download_not_available, Toast.LENGTH_SHORT).show();
                }
                break;
                
        }
    }
}

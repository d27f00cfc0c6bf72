package app.action;

import com.obdefen.manager.activity.AudioPlayerActivity;
import com.obdefen.manager.activity.WebActivity;
import com.obdefen.manager.browser.BrowserActivity;
import com.obdefen.manager.service.DownloadService;

/**
 * A task posted to run later; kind picks the job and the type that target must have.
 */
public final class DelayedTask implements Runnable {
    public final Object target;
    public final int kind;

    public DelayedTask(Object target, int kind) {
        this.target = target;
        this.kind = kind;
    }

    @Override
    public void run() {
        switch (kind) {
            case 6: {
                // The foreground-time check of the download service, repeated every minute while
                // the service is in the foreground and no restart has begun.
                DownloadService service = (DownloadService) target;
                DownloadService.checkForegroundTimeout(service);
                if (DownloadService.foreground && !DownloadService.restarting && service.handler != null) {
                    service.handler.postDelayed(this, 60000);
                }
                return;
            }
            case 18: {
                // The audio player's progress: time label and seek bar every 500 ms while playing.
                AudioPlayerActivity activity = (AudioPlayerActivity) target;
                if (activity.player == null || activity.isFinishing()) return;
                long position = activity.player.getCurrentPosition();
                if (activity.seekBar != null) activity.seekBar.setProgress((int) position);
                if (activity.currentTimeView != null) {
                    activity.currentTimeView.setText(AudioPlayerActivity.formatTime(activity, position));
                }
                if (activity.player.isPlaying()) activity.handler.postDelayed(this, 500);
                return;
            }
            case 19:
                // The web screen's Exit menu item, run once the menu has closed.
                ((WebActivity) target).finish();
                return;
            case 20: {
                // The download scanner's look at a page that has just finished loading in the
                // browser: badge and scan results for the current tab.
                BrowserActivity activity = (BrowserActivity) target;
                if (activity.isActive()) activity.refreshThumbnails();
                return;
            }
            default:
                return;
        }
    }
}

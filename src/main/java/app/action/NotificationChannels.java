package app.action;

import android.app.NotificationChannel;
import android.app.NotificationManager;

import com.obdefen.manager.service.DownloadService;
import com.obdefen.manager.setting.SettingsPref;

/**
 * The notification channels of the download service (API 26 and up): the quiet service channel
 * "downloads_channel" and the start, success and error channels, whose ids carry the chosen sound
 * as DownloadService.channelId builds them.
 */
public final class NotificationChannels {

    /** Called before each channel is built; the channels need no shared set-up. */
    public static void prepare() {
    }

    public static NotificationChannel create(String id, String name) {
        return new NotificationChannel(id, name, NotificationManager.IMPORTANCE_DEFAULT);
    }

    /** Vibration is done by the app itself (vibrate settings), so the channels do not vibrate. */
    public static void applyDefaults(NotificationChannel channel) {
        channel.enableLights(false);
        channel.enableVibration(false);
    }

    public static NotificationChannel findServiceChannel(NotificationManager nm) {
        return nm.getNotificationChannel("downloads_channel");
    }

    public static NotificationChannel createServiceChannel(String name) {
        return new NotificationChannel("downloads_channel", name, NotificationManager.IMPORTANCE_LOW);
    }

    public static void configureServiceChannel(NotificationChannel channel) {
        channel.setSound(null, null);
    }

    public static NotificationChannel createStartChannel(String name) {
        return create(DownloadService.channelId("download_start",
                SettingsPref.soundsEnabled ? SettingsPref.soundAddPath : null), name);
    }

    public static NotificationChannel createSuccessChannel(String name) {
        return create(DownloadService.channelId("download_success",
                SettingsPref.soundsEnabled ? SettingsPref.soundSuccessPath : null), name);
    }

    public static NotificationChannel createErrorChannel(String name) {
        return create(DownloadService.channelId("download_error",
                SettingsPref.soundsEnabled ? SettingsPref.soundErrorPath : null), name);
    }
}

/*
 * Static one-line wrappers over Android notification channel and receiver calls. Each channel
 * helper builds or looks up a channel by a fixed id string, and each receiver helper passes flag 4
 * to registerReceiver.
 */
package app.download;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.google.android.gms.cast.CastRemoteDisplayLocalService;

import java.time.Instant;

public abstract class NotificationChannelHelper {
    public static NotificationChannel getAvailabilityChannel(NotificationManager nm) {
        // NotificationManager returns null when no channel with this id has been created.
        return nm.getNotificationChannel("com.google.android.gms.availability");
    }

    public static NotificationChannel createMediaChannel(String name) {
        return new NotificationChannel("cast_media_notification", name, 2);
    }

    public static Instant epochMinInstant() {
        // One millisecond before the Unix epoch, so isAfterEpoch returns false for it.
        return Instant.ofEpochMilli(-1);
    }

    public static NotificationChannel createAvailabilityChannel(String name) {
        return new NotificationChannel("com.google.android.gms.availability", name, 4);
    }

    public static NotificationChannel createOfflineChannel(int importance) {
        return new NotificationChannel("offline_notification_channel", "AdMob Offline Notifications", importance);
    }

    public static NotificationChannel getOfflineChannel(NotificationManager nm) {
        return nm.getNotificationChannel("offline_notification_channel");
    }

    public static NotificationChannel createRemoteDisplayChannel(String name) {
        return new NotificationChannel("cast_remote_display_local_service", name, 2);
    }

    public static Intent registerStickyFilter(Context ctx, IntentFilter filter) {
        // With a null receiver, registerReceiver registers nothing and returns the current sticky
        // broadcast matching the filter, or null.
        return ctx.registerReceiver(null, filter, 4);
    }

    public static void hideBadge(NotificationChannel ch) {
        // Like most channel settings, this only counts if set before the channel is registered
        // with the manager.
        ch.setShowBadge(false);
    }

    public static void registerReceiverCompat(Context ctx, BroadcastReceiver receiver, IntentFilter filter) {
        ctx.registerReceiver(receiver, filter, 4);
    }

    public static void registerServiceReceiver(CastRemoteDisplayLocalService svc, BroadcastReceiver receiver, IntentFilter filter) {
        svc.registerReceiver(receiver, filter, 4);
    }

    public static boolean isAfterEpoch(Instant inst) {
        // The comparison is strict, so Instant.EPOCH itself gives false.
        return inst.isAfter(Instant.EPOCH);
    }
}

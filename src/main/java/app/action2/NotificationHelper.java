/*
 * Static wrappers around platform calls. Most are marked @RequiresApi for Android O, so callers
 * must check Build.VERSION before using them. They cover receiver registration with flags,
 * notification channel setup, JobInfo battery and storage constraints, and WebView autofill and
 * Safe Browsing settings. The class is abstract and has only static members, so it cannot be
 * instantiated directly.
 */
package app.action2;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;

public abstract class NotificationHelper {

    public static void registerReceiverCompat(@NonNull Context context,
                                       @NonNull android.content.BroadcastReceiver receiver,
                                       @NonNull IntentFilter filter,
                                       Handler handler,
                                       int flags) {
        // A null broadcast permission means senders need no permission to reach the receiver. The
        // handler picks the thread that onReceive runs on, with null meaning the main thread, and
        // flags carries options such as exported or not-exported.
        context.registerReceiver(receiver, filter, null, handler, flags);
    }


    @RequiresApi(Build.VERSION_CODES.O)
    public static void setChannelDescription(NotificationChannel channel) {
        channel.setDescription("Firebase push notifications");
    }

    @RequiresApi(Build.VERSION_CODES.O)
    public static void setBatteryNotLowRequired(JobInfo.Builder builder, boolean required) {
        builder.setRequiresBatteryNotLow(required);
    }

    @RequiresApi(Build.VERSION_CODES.O)
    public static void setStorageNotLowRequired(JobInfo.Builder builder, boolean required) {
        builder.setRequiresStorageNotLow(required);
    }

    @RequiresApi(Build.VERSION_CODES.O)
    public static NotificationChannel createDefaultChannel() {
        // Creates the channel with high importance, which lets its notifications appear as
        // heads-up. The id must match the one used when posting, and the channel takes effect only
        // after it is registered with NotificationManager.createNotificationChannel.
        return new NotificationChannel(
                "fcm_notifications",
                "General Notifications",
                NotificationManager.IMPORTANCE_HIGH
        );
    }

    @RequiresApi(Build.VERSION_CODES.O)
    public static void enableChannelVibration(NotificationChannel channel) {
        channel.enableVibration(true);
    }

    @RequiresApi(Build.VERSION_CODES.O)
    public static void showChannelBadge(NotificationChannel channel) {
        channel.setShowBadge(true);
    }

    @RequiresApi(Build.VERSION_CODES.O)
    public static void setAutofillExcluded(WebView wv) {
        wv.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS);
    }

    @RequiresApi(Build.VERSION_CODES.O)
    public static void enableSafeBrowsing(WebSettings settings) {
        settings.setSafeBrowsingEnabled(true);
    }
}

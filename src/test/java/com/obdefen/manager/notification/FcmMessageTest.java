package com.obdefen.manager.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;
import android.service.notification.StatusBarNotification;

import androidx.core.app.NotificationCompat;

import com.obdefen.manager.activity.MainActivity;
import com.obdefen.manager.activity.SplashActivity;
import com.obdefen.manager.testing.TestSupport;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** J25: an FCM data message becomes a notification whose tap opens the deep link, the link or the app. */
@RunWith(RobolectricTestRunner.class)
public class FcmMessageTest {

    private static Notification deliver(Application app, Bundle data) {
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        manager.cancelAll();
        // The messaging service is started with the message's data, as Firebase starts it.
        Robolectric.buildService(FCMService.class, new Intent("com.google.firebase.MESSAGING_EVENT").putExtras(data))
                .create().startCommand(0, 1);
        StatusBarNotification[] posted = manager.getActiveNotifications();
        if (posted.length == 0) return null;
        assertEquals(1, posted.length);
        assertTrue(posted[0].getId() >= 5000 && posted[0].getId() < 6000);
        return posted[0].getNotification();
    }

    private static Bundle message(String title, String body, String link, String deepLink) {
        Bundle data = new Bundle();
        if (title != null) data.putString("title", title);
        if (body != null) data.putString("body", body);
        if (link != null) data.putString("link", link);
        if (deepLink != null) data.putString("deep_link", deepLink);
        return data;
    }

    @Test
    public void messagePostsNotificationThatOpensTheDeepLink() {
        Application app = TestSupport.playInstalledApp();
        Notification n = deliver(app, message("Sale", "Half price today", "https://example.org/a", "tdmvideo://play?id=7"));
        assertNotNull(n);
        assertEquals("fcm_notifications", n.getChannelId());
        assertNotNull(app.getSystemService(NotificationManager.class).getNotificationChannel("fcm_notifications"));
        assertEquals("Sale", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Half price today", n.extras.getString(Notification.EXTRA_TEXT));
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(Intent.ACTION_VIEW, tap.getAction());
        assertEquals("tdmvideo://play?id=7", tap.getDataString());
        assertEquals(app.getPackageName(), tap.getPackage());
    }

    @Test
    public void tapTargetsFallBackAndMainActivityOpensForwardedLinks() {
        Application app = TestSupport.playInstalledApp();
        // No deep link: the plain link, not pinned to the package; a long body gets the big-text style.
        String longBody = "A body longer than forty characters, shown expanded";
        Notification n = deliver(app, message("T", longBody, " https://example.org/b ", "  "));
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals("https://example.org/b", tap.getDataString());
        assertNull(tap.getPackage());
        assertEquals(longBody, n.extras.getCharSequence(NotificationCompat.EXTRA_BIG_TEXT).toString());
        // No link at all: the app's main screen.
        tap = shadowOf(deliver(app, message("T", "b", null, null)).contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        // Title only: shown with an empty text; neither title nor body: nothing is shown.
        assertEquals("", deliver(app, message("Only title", null, null, null)).extras.getString(Notification.EXTRA_TEXT, ""));
        assertNull(deliver(app, message(null, null, "https://example.org/c", null)));

        // A message that reached the system tray opens the launcher with its data: the splash hands it on and
        // MainActivity opens the deep link inside the app (or else the link).
        Intent launch = new Intent(app, SplashActivity.class).putExtras(message("T", "b", "https://example.org/d", "tdmvideo://x"));
        Robolectric.buildActivity(SplashActivity.class, launch).setup();
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
        Intent main = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        Robolectric.buildActivity(MainActivity.class, main).setup();
        assertEquals(app.getPackageName(), started(app, "tdmvideo://x").getPackage());

        Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class).putExtra("link", "https://example.org/e")).setup();
        assertNull(started(app, "https://example.org/e").getPackage());
    }

    private static Intent started(Application app, String data) {
        Intent next;
        do {
            next = shadowOf(app).getNextStartedActivity();
        } while (next != null && !data.equals(next.getDataString()));
        assertNotNull(data, next);
        return next;
    }
}

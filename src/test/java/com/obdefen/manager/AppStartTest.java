/*
 * Checks app start-up: App.onCreate's installer check opens the blocked screen when no store
 * installed the app and starts nothing once the Play store is set as installer, and the splash
 * screen then hands over to the main screen with its drawer layout shown.
 */
package com.obdefen.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.obdefen.manager.activity.BlockedActivity;
import com.obdefen.manager.activity.MainActivity;
import com.obdefen.manager.activity.SplashActivity;

import java.util.concurrent.TimeUnit;

import app.installer.InstallerHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void launcherGoesFromSplashToMainBehindTheInstallerCheck() {
        Application app = RuntimeEnvironment.getApplication();
        // The manifest's application class is what Robolectric created.
        assertTrue(app instanceof App);
        // Installed by no store: App.onCreate's installer check opened the blocked screen.
        Intent blocked = shadowOf(app).getNextStartedActivity();
        // The blocked screen was the first activity started.
        assertEquals(BlockedActivity.class.getName(), blocked.getComponent().getClassName());

        // Installed by Google Play, the check lets the app run.
        shadowOf(app.getPackageManager()).setInstallSourceInfo(app.getPackageName(), null, "com.android.vending");
        // Re-runs the installer check now that the install source is set.
        InstallerHelper.start(app);
        // Nothing was started, so the app may continue.
        assertNull(shadowOf(app).getNextStartedActivity());

        Robolectric.buildActivity(SplashActivity.class).setup();
        // Four seconds of main-looper time lets the splash screen's delayed start of MainActivity
        // run.
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
        Intent main = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        // Builds the main screen from the intent the splash screen sent.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, main).setup().get();
        assertTrue(activity.findViewById(R.id.drawer_layout).isShown());
    }
}

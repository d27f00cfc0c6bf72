/*
 * Checks the dialogs MainActivity shows while it starts. On a first run these are the welcome
 * setup and then What's New. Later runs bring the Telegram promo, battery prompt, rate dialog,
 * in-app review and Play update, each gated by counters and flags in preferences. launch sets up a
 * new activity, advances the main looper 1.5 s so delayed start-up steps run, and returns only the
 * dialogs shown since. Tests seed counters by writing preferences before a launch, and each launch
 * advances them, so the order of launches within a test matters.
 */
package com.obdefen.manager.activity;

import static com.obdefen.manager.activity.MainScreenTest.fresh;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.google.android.play.core.appupdate.testing.FakeAppUpdateManager;
import com.google.android.play.core.review.testing.FakeReviewManager;
import com.obdefen.manager.R;

import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;

import app.update.UpdateClient;
import app.util.DownloadUtils;
import app.util.UpdateController;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** J6 first run and the prompts MainActivity shows as it starts. */
@RunWith(RobolectricTestRunner.class)
public class FirstRunTest {

    /**
     * Clears AppCompat's kept activities and the static queue so later tests do not see these
     * activities.
     */
    @After
    public void forget() {
        MainScreenTest.forgetActivities();
    }

    /** Starts MainActivity and runs its delayed start-up steps; returns the dialogs it showed. */
    static java.util.List<Dialog> launch(ActivityController<MainActivity>[] holder) {
        // ShadowDialog keeps every dialog shown in the run, so the count taken here marks where
        // this launch's dialogs begin.
        int before = ShadowDialog.getShownDialogs().size();
        holder[0] = Robolectric.buildActivity(MainActivity.class).setup();
        // 1500 ms of test clock covers the delayed start-up steps; only the main looper is
        // advanced.
        ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
        java.util.List<Dialog> shown = ShadowDialog.getShownDialogs();
        // Copies the range, because subList is a view of a list that later dialogs would extend.
        return new java.util.ArrayList<>(shown.subList(before, shown.size()));
    }

    /**
     * Depth-first search for the first TextView whose text equals the given string; returns null
     * if there is none.
     */
    static View text(View root, String text) {
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) return root;
        if (root instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = text(group.getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    @Test
    public void welcomeSetsLanguageAndThemeOnceThenWhatsNewOnce() {
        Application app = fresh();
        // fresh marks welcome and What's New as seen. Clearing both stores undoes that, so this
        // launch is a first run.
        app.getSharedPreferences("welcome_prefs", 0).edit().clear().commit();
        app.getSharedPreferences("whats_new_pref", 0).edit().clear().commit();
        // A one-element array lets launch hand back each new controller while it returns the
        // dialogs.
        ActivityController<MainActivity>[] main = new ActivityController[1];
        java.util.List<Dialog> shown = launch(main);
        MainActivity first = main[0].get();
        // Only the welcome dialog shows; What's New comes later, on the recreated screen.
        assertEquals(1, shown.size());
        Dialog welcome = shown.get(0);
        View next = welcome.findViewById(R.id.btnNext);

        // Next does nothing until a language is picked.
        next.performClick();
        assertEquals(View.VISIBLE, welcome.findViewById(R.id.languageContainer).getVisibility());
        welcome.findViewById(R.id.cardArabic).performClick();
        next.performClick();
        // After a second of test clock, Arabic is saved, the theme step is visible, and Next is
        // left unclickable.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals("ar", DownloadUtils.getSelectedLanguage(app));
        assertEquals(View.VISIBLE, welcome.findViewById(R.id.themeContainer).getVisibility());
        assertFalse(next.isClickable());

        // Done with the dark theme: saved, and MainActivity comes back with it.
        welcome.findViewById(R.id.cardDark).performClick();
        next.performClick();
        // 1500 ms lets the dialog close and the activity be recreated with the dark theme.
        ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
        assertFalse(welcome.isShowing());
        assertEquals("1", PreferenceManager.getDefaultSharedPreferences(app).getString("COLR_THEM", null));
        // welcome_setup_version 1 marks the setup as done, so later launches skip it.
        assertEquals(1, app.getSharedPreferences("welcome_prefs", 0).getInt("welcome_setup_version", 0));
        assertNotSame(first, main[0].get());

        // The recreated screen shows What's New, once.
        Dialog whatsNew = ShadowDialog.getLatestDialog();
        assertNotSame(welcome, whatsNew);
        assertNotNull(whatsNew.findViewById(R.id.btn_ok));
        // On its transparent window the dialog has its own background, under a heading that says what it is.
        ViewGroup whatsNewRoot = (ViewGroup) whatsNew.findViewById(R.id.btn_ok).getParent();
        assertNotNull(whatsNewRoot.getBackground());
        assertEquals(app.getString(R.string.whats_new_title), ((TextView) whatsNewRoot.getChildAt(0)).getText().toString());
        whatsNew.findViewById(R.id.btn_ok).performClick();
        assertFalse(whatsNew.isShowing());
        // OK records 2.0.1 as the last version shown, so the next launch shows no dialog at all.
        assertEquals("2.0.1", app.getSharedPreferences("whats_new_pref", 0).getString("last_version_shown", null));
        assertTrue(launch(main).isEmpty());
    }

    @SuppressWarnings("unchecked")
    @Test
    public void promptsFollowTheirCountsAndOptOuts() throws Exception {
        Application app = fresh();
        ActivityController<MainActivity>[] main = new ActivityController[1];
        SharedPreferences promo = app.getSharedPreferences("telegram_subscribe_pref", Context.MODE_PRIVATE);
        // Starting at 3, the first launch counts 4 and shows nothing. The second counts 5 and
        // shows the promo, setting its flag. The third shows nothing, and the count stays at 5.
        promo.edit().putInt("app_open_count", 3).commit();

        // Telegram promo on the fifth open, then never again.
        assertTrue(launch(main).isEmpty());
        assertEquals(1, launch(main).size());
        assertTrue(promo.getBoolean("telegram_dialog_shown", false));
        assertTrue(launch(main).isEmpty());
        assertEquals(5, promo.getInt("app_open_count", 0));

        // Battery prompt in power save without an exemption; "don't show again" and Later end it.
        shadowOf(app.getSystemService(PowerManager.class)).setIsPowerSaveMode(true);
        java.util.List<Dialog> shown = launch(main);
        assertEquals(1, shown.size());
        View battery = shown.get(0).getWindow().getDecorView();
        text(battery, app.getString(R.string.battery_optimization_open_settings)).performClick();
        assertEquals(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                shadowOf(main[0].get()).getNextStartedActivity().getAction());
        // Opening settings does not end the prompt, and it shows again. Checking "don't show
        // again" and then pressing Later ends it for good.
        shown = launch(main);
        battery = shown.get(0).getWindow().getDecorView();
        ((CheckBox) text(battery, app.getString(R.string.dont_show_again))).setChecked(true);
        text(battery, app.getString(R.string.later)).performClick();
        assertFalse(shown.get(0).isShowing());
        assertTrue(launch(main).isEmpty());

        // The rate dialog at the eighth launch count, once.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // At 8 the launch shows the rate dialog and counts to 9. At 9 the next launch shows
        // nothing.
        prefs.edit().putInt("RATE_APP1", 8).commit();
        shown = launch(main);
        assertEquals(1, shown.size());
        assertNotNull(shown.get(0).findViewById(R.id.rate_bar));
        assertEquals(9, prefs.getInt("RATE_APP1", 0));
        assertTrue(launch(main).isEmpty());

        // In-app review from the fifth launch: once Play has run the flow, not again for 30 days.
        SharedPreferences review = app.getSharedPreferences("InAppReviewPrefs", Context.MODE_PRIVATE);
        // From 4 the launch counts to 5, the count that allows the review flow.
        review.edit().putInt("app_launch_count", 4).commit();
        launch(main);
        assertEquals(5, review.getInt("app_launch_count", 0));
        FakeReviewManager play = new FakeReviewManager(app);
        // Hands the fake's review request to b_2's onComplete along with the activity; once idled,
        // review_flow_shown is set.
        new androidx.media3.exoplayer.analytics.b_2(13, play, main[0].get()).onComplete(play.requestReviewFlow());
        ShadowLooper.idleMainLooper();
        assertTrue(review.getBoolean("review_flow_shown", false));
        // With review_flow_shown set, the launch counts from 6 to 7 and the count is not reset.
        review.edit().putInt("app_launch_count", 6).commit();
        launch(main);
        assertEquals(7, review.getInt("app_launch_count", 0));
        // A last review 31 days back makes the next launch reset app_launch_count to 0.
        review.edit().putLong("last_review_time", System.currentTimeMillis() - 31L * 24 * 3600 * 1000).commit();
        launch(main);
        assertEquals(0, review.getInt("app_launch_count", -1));

        // Play update: checked for a Play install only; an available update runs as a flexible one and
        // is installed once downloaded.
        UpdateController update = main[0].get().updateManager;
        // fresh installs the app as from Play, so the controller has an update client.
        assertNotNull(update.updateClient);
        FakeAppUpdateManager fake = new FakeAppUpdateManager(app);
        // The client's manager field is swapped for FakeAppUpdateManager so each update step can
        // be scripted.
        Field manager = UpdateClient.class.getField("manager");
        manager.setAccessible(true);
        manager.set(update.updateClient, fake);
        fake.setUpdateAvailable(2);
        update.updateClient.requestUpdateInfo()
                .addOnSuccessListener(new androidx.media3.common.j_2(update, "FLEXIBLE", 0, 2));
        ShadowLooper.idleMainLooper();
        assertTrue(fake.isConfirmationDialogVisible());
        assertTrue(update.updatePending);
        // Accepting, downloading and completing, then idling, brings up the install splash screen.
        fake.userAcceptsUpdate();
        fake.downloadStarts();
        fake.downloadCompletes();
        ShadowLooper.idleMainLooper();
        assertTrue(fake.isInstallSplashScreenVisible());
        // With another installer recorded, a new UpdateController gets no update client.
        shadowOf(app.getPackageManager()).setInstallSourceInfo(app.getPackageName(), null, "com.example.store");
        assertNull(new UpdateController(main[0].get()).updateClient);
    }
}

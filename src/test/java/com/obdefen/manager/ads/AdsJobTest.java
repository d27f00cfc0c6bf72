package com.obdefen.manager.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.ads.control.AdManager;
import com.ads.control.AppOpenAdShow;
import com.ads.control.InterstitialAdShow;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.obdefen.manager.App;
import com.obdefen.manager.R;
import com.obdefen.manager.activity.AudioPlayerActivity;
import com.obdefen.manager.activity.MainActivity;
import com.obdefen.manager.activity.SplashActivity;
import com.obdefen.manager.browser.BrowserActivity;
import com.obdefen.manager.dialog.DownloadEditor;
import com.obdefen.manager.testing.TestSupport;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

import app.ads.BrowserNativeAdManager;
import app.dialog.FileActionSheet;
import app.ads.NativeAdHelper;
import app.download2.DownloadQuery;
import app.download2.DownloadTask;

/** J26: ads through the AdMob stand-in, as the app places them: splash preloads, list natives, banner, app-open. */
@RunWith(RobolectricTestRunner.class)
// The ad code's clock (System.currentTimeMillis) follows the looper's clock, so cooldowns pass as the test idles.
@Config(instrumentedPackages = {"com.ads.control", "app.ads"})
public class AdsJobTest {

    private Application app;

    @Before
    public void setUp() throws Exception {
        // The ad singletons live as long as the process: each test starts a fresh process's worth of them.
        ReflectionHelpers.setStaticField(AdManager.class, "instance", null);
        NativeAdHelper.instance = null;
        BrowserNativeAdManager.instance = null;
        // The looper's clock starts near 0; a device's wall clock is far past every cooldown's "never shown" 0.
        ShadowSystemClock.advanceBy(Duration.ofHours(2));
        app = TestSupport.playInstalledApp();
        // A later launch than the first after install (that one shows no app-open ad), as App.onCreate builds it.
        App.appOpenAdShow = new AppOpenAdShow(app);
        ArrayList<DownloadTask> tasks = new ArrayList<>();
        for (int i = 0; i < 12; i++) {
            DownloadTask task = new DownloadTask();
            task.setUrlAndName("http://127.0.0.1:9/f" + i + ".bin", "f" + i + ".bin");
            task.filePath = app.getFilesDir() + "/f" + i + ".bin";
            Files.write(Paths.get(task.filePath), new byte[10]);
            task.size = 10;
            task.status = 2;
            tasks.add(task);
        }
        DownloadQuery.addItems(tasks);
    }

    @After
    public void tearDown() {
        MobileAds.setFailLoadsForTest(false);
        DownloadQuery.items.clear();
    }

    private static void idle(long ms) {
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
    }

    /** The launcher's splash, then MainActivity as the splash starts it, after {@code waitMs} (within 200 ms). */
    private ActivityController<MainActivity> launch(long waitMs) {
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        if (waitMs > 0) {
            idle(waitMs - 100);
            assertNull("the splash still waits", shadowOf(app).peekNextStartedActivity());
        }
        idle(200);
        Intent main = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, main).setup();
        splash.pause().stop().destroy();
        idle(10_000);
        return controller;
    }

    private static ListView finishedList() {
        MainActivity.refreshAdapters();
        idle(100);
        // The list is filled off the main thread: wait for it (real time, bounded).
        for (int i = 0; i < 100 && MainActivity.fragments[1].adapter.items.isEmpty(); i++) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            idle(100);
        }
        ListView list = MainActivity.fragments[1].listView;
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(6000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 6000);
        return list;
    }

    private static boolean isAdRow(ListView list, int position) {
        return showsAd(list.getAdapter().getView(position, null, list));
    }

    private static boolean showsAd(View view) {
        View ad = view.findViewById(R.id.native_ad_view);
        return ad != null && "Sample ad".contentEquals(((TextView) ad.findViewById(R.id.ad_headline)).getText());
    }

    /** Taps the first row of the Finished page, as the user does: the file's action sheet. */
    private static View openSheet(MainActivity main, ListView list) {
        MainActivity.pager.setCurrentItem(1);
        idle(100);
        list.performItemClick(null, 0, 0);
        idle(100);
        FileActionSheet sheet = (FileActionSheet) main.getSupportFragmentManager().findFragmentByTag("FileActionBottomSheet");
        View view = sheet.getView();
        sheet.dismiss();
        idle(100);
        return view;
    }

    @Test
    public void splashWaitsForPreloadsThenListBannerAndAppOpenAdsShow() {
        // AdMob's initialisation and the critical native preload answer at once: the splash moves on well before 3 s.
        ActivityController<MainActivity> main = launch(0);
        AdManager ads = AdManager.getInstance(app);
        assertTrue(ads.isAdMobInitialized());

        // Finished page: 12 tasks and native ads at positions 5 and 10.
        ListView list = finishedList();
        assertEquals(14, list.getAdapter().getCount());
        assertTrue(isAdRow(list, 5));
        assertTrue(isAdRow(list, 10));
        assertFalse(isAdRow(list, 6));
        Set<Object> shown = new HashSet<>();
        for (int i = 0; i < 14; i++) if (i != 5 && i != 10) shown.add(list.getAdapter().getItem(i));
        assertEquals(new HashSet<Object>(DownloadQuery.items), shown);
        // The file sheet of a finished task shows a native ad too.
        assertTrue(showsAd(openSheet(main.get(), list)));
        // The banner through AdmobHelp.
        ViewGroup banner = main.get().findViewById(R.id.adLayout);
        assertTrue(banner.getChildAt(0) instanceof AdView);
        assertEquals("Sample ad", ((TextView) ((ViewGroup) banner.getChildAt(0)).getChildAt(0)).getText().toString());

        // The audio player shows a native ad; back from it, the main screen shows the app-open ad (and the
        // full-screen cooldown starts).
        assertTrue(ads.canShowFullScreenAd());
        main.pause();
        ActivityController<AudioPlayerActivity> player = Robolectric.buildActivity(AudioPlayerActivity.class,
                new Intent(app, AudioPlayerActivity.class).putExtra("audio_url", "http://127.0.0.1:9/a.mp3")).setup();
        assertTrue(showsAd(player.get().findViewById(R.id.native_ad_container)));
        player.get().onBackPressed();
        player.pause();
        main.resume();
        player.stop().destroy();
        idle(1000);
        assertFalse("an app-open ad was shown", ads.canShowFullScreenAd());

        // Back from the background, once the cooldowns are over: the app-open ad again.
        idle(61_000);
        assertTrue(ads.canShowFullScreenAd());
        main.pause().stop();
        assertFalse(App.isAppInForeground);
        main.start().resume();
        assertTrue(App.isAppInForeground);
        assertFalse("a return to the app overlays nothing", ads.isAppOverlay());
        idle(1000);
        assertFalse("an app-open ad was shown", ads.canShowFullScreenAd());

        // The browser's home page shows its own native ad slot.
        assertTrue(homeHasAd());
    }

    /** Opens the browser on its home page, and leaves it; tells whether the home native ad is shown there. */
    private boolean homeHasAd() {
        ActivityController<BrowserActivity> browser = Robolectric.buildActivity(BrowserActivity.class, new Intent(app, BrowserActivity.class)).setup().visible();
        idle(1000);
        ViewGroup home = browser.get().homeView.findViewById(R.id.home_content_layout);
        assertTrue(home.isShown());
        boolean shown = home.findViewWithTag("home_native_ad") != null;
        browser.pause().stop();
        return shown;
    }

    @Test
    public void capsExclusionsAndFailedLoadsLeaveScreensWorking() {
        MobileAds.setFailLoadsForTest(true);
        // No ad loads: the splash moves on at its 3 s timeout, the list shows every task and no ad row, no banner.
        ActivityController<MainActivity> main = launch(3000);
        ListView list = finishedList();
        assertEquals(12, list.getAdapter().getCount());
        assertFalse(isAdRow(list, 5));
        assertEquals(0, ((ViewGroup) openSheet(main.get(), list).findViewById(R.id.native_ad_container)).getChildCount());
        ViewGroup banner = main.get().findViewById(R.id.adLayout);
        assertEquals(0, ((ViewGroup) banner.getChildAt(0)).getChildCount());
        assertFalse(homeHasAd());

        // Ads come back; returning to the app through an excluded screen (the editor) shows none.
        MobileAds.setFailLoadsForTest(false);
        App.appOpenAdShow.loadAd();
        idle(100);
        assertTrue(App.appOpenAdShow.isAdLoaded());
        main.pause().stop();
        ActivityController<DownloadEditor> editor = Robolectric.buildActivity(DownloadEditor.class,
                new Intent(app, DownloadEditor.class).setAction(Intent.ACTION_SEND).setType("text/plain")
                        .putExtra(Intent.EXTRA_TEXT, "http://127.0.0.1:9/x.bin")).setup();
        idle(1000);
        AdManager ads = AdManager.getInstance(app);
        // The share from another app overlays it: no full-screen ad has been shown.
        assertTrue(ads.isAppOverlay());
        assertEquals("no app-open ad over the editor", 0L, (long) ReflectionHelpers.getField(ads, "lastFullScreenAdTime"));
        editor.pause().stop().destroy();
        // Back to the main screen: the app-open ad shows there.
        main.start().resume();
        idle(1000);
        assertFalse(ads.isAppOverlay());
        assertTrue("an app-open ad was shown", (long) ReflectionHelpers.getField(ads, "lastFullScreenAdTime") > 0);

        // Full-screen cooldown: 30 s after any full-screen ad ends.
        ads.onFullScreenAdStarted();
        assertFalse(ads.canShowFullScreenAd());
        ads.onFullScreenAdEnded();
        idle(29_000);
        assertFalse(ads.canShowFullScreenAd());
        idle(1_000);
        assertTrue(ads.canShowFullScreenAd());
        // Interstitials: 60 s apart, at most 4 in the hourly window that started with the manager.
        for (int i = 0; i < 4; i++) {
            assertTrue(ads.canShowInterstitial());
            ads.onInterstitialShown();
            assertFalse(ads.canShowInterstitial());
            idle(60_000);
        }
        assertFalse("hourly cap reached", ads.canShowInterstitial());
        idle(60 * 60_000 - 4 * 60_000);
        assertTrue("a new hour", ads.canShowInterstitial());
        // The interstitial stays off by its own code: nothing is loaded, a show closes at once.
        boolean[] closed = {false};
        boolean[] preloaded = {true};
        InterstitialAdShow.getInstance().preloadAd(main.get(), ok -> preloaded[0] = ok);
        InterstitialAdShow.getInstance().showAd(main.get(), () -> closed[0] = true);
        idle(100);
        assertFalse(preloaded[0]);
        assertTrue(closed[0]);
    }
}

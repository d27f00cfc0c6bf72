package com.obdefen.manager.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.PowerManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.SearchView;
import androidx.viewpager.widget.ViewPager;

import com.obdefen.manager.R;
import com.obdefen.manager.dialog.DownloadEditor;
import com.obdefen.manager.service.DownloadService;
import com.obdefen.manager.setting.SettingsPref;
import com.obdefen.manager.testing.TestSupport;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import app.ads.NativeAdHelper;
import app.download2.AppHelpers;
import app.download2.DatabaseWriteThread;
import app.download2.DownloadQuery;
import app.download2.DownloadTask;
import app.drawer.NavItem;
import app.favorites.FavoriteListManager;
import app.util.AppUtils;
import base.AppBootstrap;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** J2 main list and J3 selection, from MainActivity as the splash screen starts it. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    @After
    public void forget() {
        MainScreenTest.forgetActivities();
    }

    /**
     * The app as Play installed it, past its first run, with the static state that an earlier test in this
     * JVM may have left (the app's helpers keep their context and lists in static fields) set back.
     */
    static Application fresh() {
        Application app = TestSupport.playInstalledApp();
        forgetActivities();
        AppUtils.appContext = app;
        AppHelpers.sqliteHelper = null;
        NativeAdHelper.instance = null;
        FavoriteListManager.instance = null;
        DownloadService.serviceIntent = null;
        DownloadService.running = false;
        DownloadQuery.clear();
        MainActivity.selectedItems.clear();
        MainActivity.listAdapter = null;
        MainActivity.actionMode = null;
        SettingsPref.refreshAll();
        shadowOf(app.getSystemService(PowerManager.class)).setIsPowerSaveMode(false);
        app.getSharedPreferences("welcome_prefs", 0).edit().putInt("welcome_setup_version", 1).commit();
        app.getSharedPreferences("whats_new_pref", 0).edit().putString("last_version_shown", "2.0.1").commit();
        return app;
    }

    /**
     * AppCompat keeps the activities of earlier tests in this JVM and would recreate them on a theme
     * change; the queue is static too. Called before and after each test.
     */
    static void forgetActivities() {
        try {
            Field delegates = AppCompatDelegate.class.getDeclaredField("sActivityDelegates");
            delegates.setAccessible(true);
            ((Collection<?>) delegates.get(null)).clear();
            Field nightMode = AppCompatDelegate.class.getDeclaredField("sDefaultNightMode");
            nightMode.setAccessible(true);
            nightMode.setInt(null, AppCompatDelegate.MODE_NIGHT_UNSPECIFIED);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        DownloadQuery.clear();
    }

    static DownloadTask task(String name, int status, long size) {
        DownloadTask t = new DownloadTask();
        t.setUrlAndName("http://127.0.0.1/" + name, name);
        t.status = status;
        t.size = size;
        t.priority = t.taskId;
        return t;
    }

    /** Stores the tasks as the app does: in DownloadQuery's queue and as rows of its database. */
    static List<DownloadTask> store(DownloadTask... tasks) {
        ArrayList<DownloadTask> list = new ArrayList<>(Arrays.asList(tasks));
        DownloadQuery.addItems(list);
        new DatabaseWriteThread(list, 3).run();
        return list;
    }

    static ActivityController<MainActivity> start() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        waitFor(() -> MainActivity.listAdapter != null && MainActivity.fragments[1] != null
                && MainActivity.fragments[1].adapter != null && MainActivity.queueBadge.getText().length() > 0);
        return controller;
    }

    static void waitFor(BooleanSupplier done) {
        for (int i = 0; i < 200; i++) {
            // Background threads run on real time, the main looper on the test's clock.
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            if (done.getAsBoolean()) return;
        }
        fail("timed out");
    }

    /** The next activity of the given class that the app starts, waiting for it. */
    static Intent started(Application app, Class<?> type) {
        Intent[] found = new Intent[1];
        waitFor(() -> {
            for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null; ) {
                if (next.getComponent() != null && type.getName().equals(next.getComponent().getClassName())) found[0] = next;
            }
            return found[0] != null;
        });
        return found[0];
    }

    static List<String> names(int page) {
        ArrayList<String> names = new ArrayList<>();
        for (Object t : MainActivity.fragments[page].adapter.items) names.add(((DownloadTask) t).fileName);
        return names;
    }

    static View child(ViewGroup group, int tagKey, Object tag) {
        for (int i = 0; i < group.getChildCount(); i++) {
            if (tag.equals(group.getChildAt(i).getTag(tagKey))) return group.getChildAt(i);
        }
        return null;
    }

    static AlertDialog latestAlert() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void queueAndFinishedListStoredTasksByTypeSortAndNameWithAdRowsAndBadges() {
        Application app = fresh();
        store(task("a1.apk", 0, 500), task("v1.mp4", 0, 900), task("v2.mp4", 3, 100), task("m1.mp3", 0, 300),
                task("d1.pdf", 0, 200), task("z1.zip", 0, 800), task("o1.qqq", 0, 700),
                task("f1.zip", 2, 10), task("f2.txt", 4, 20));
        // A new process: the saved links come back before anything else has read the settings.
        SettingsPref.extensionLists.clear();
        DownloadQuery.clear();
        AppBootstrap.init(app);
        MainActivity activity = start().get();
        waitFor(() -> MainActivity.fragments[0].adapter.items.size() == 7 && MainActivity.fragments[1].adapter.items.size() == 2);

        // Queue in stored order, with the stand-in's native ad in the sixth row.
        TransferListAdapter queue = MainActivity.fragments[0].adapter;
        assertEquals(Arrays.asList("a1.apk", "v1.mp4", "v2.mp4", "m1.mp3", "d1.pdf", "z1.zip", "o1.qqq"), names(0));
        assertEquals(Arrays.asList("f1.zip", "f2.txt"), names(1));
        waitFor(() -> !NativeAdHelper.getInstance(app).ads.isEmpty());
        assertEquals(8, queue.getCount());
        assertEquals(1, queue.getItemViewType(5));
        assertNull(queue.getItem(5));
        assertEquals("o1.qqq", ((DownloadTask) queue.getItem(7)).fileName);
        View adRow = queue.getView(5, null, MainActivity.fragments[0].listView);
        assertNotNull(adRow.findViewById(R.id.native_ad_view));
        assertTrue(((TextView) adRow.findViewById(R.id.ad_headline)).getText().length() > 0);

        // Bottom bar badges count both pages.
        waitFor(() -> "7".contentEquals(MainActivity.queueBadge.getText()));
        assertEquals("2", MainActivity.finishedBadge.getText().toString());
        for (NavItem item : MainActivity.bottomNav.navTabs) {
            if (item.resId == R.id.action_que) assertEquals(7, item.state);
            if (item.resId == R.id.action_fin) assertEquals(2, item.state);
        }

        // The Documents chip (8) keeps only documents on the queue page, and titles the list.
        ViewGroup chips = activity.findViewById(R.id.types_container);
        child(chips, R.id.type_id_tag, 8).performClick();
        waitFor(() -> names(0).equals(List.of("d1.pdf")));
        assertEquals(activity.getString(R.string.documents), MainActivity.subtitleView.getText().toString());

        // Finished keeps its own type (all); back on the queue the Documents filter is still set.
        activity.finishedButton.performClick();
        waitFor(() -> MainActivity.fullFlag == 1 && MainActivity.typeFilter == 7);
        waitFor(() -> names(1).size() == 2);
        activity.queueButton.performClick();
        waitFor(() -> MainActivity.fullFlag == 0 && MainActivity.typeFilter == 8);

        // Video chip, then the sort popup's "size, largest first".
        child(chips, R.id.type_id_tag, 4).performClick();
        waitFor(() -> names(0).equals(List.of("v1.mp4", "v2.mp4")));
        child(chips, R.id.type_id_tag, 7).performClick();
        activity.findViewById(R.id.btn_filter_sort).performClick();
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        ((LinearLayout) popup.getContentView()).getChildAt(2).performClick();
        waitFor(() -> names(0).equals(List.of("v1.mp4", "z1.zip", "o1.qqq", "a1.apk", "m1.mp3", "d1.pdf", "v2.mp4")));
        assertEquals(2, MainActivity.filterBar.queueSort);
        assertEquals(4, MainActivity.filterBar.finishedSort);

        // Search by name.
        waitFor(() -> MainActivity.searchItem != null && MainActivity.searchItem.isVisible());
        MainActivity.searchItem.expandActionView();
        ((SearchView) MainActivity.searchItem.getActionView()).setQuery("MP", false);
        waitFor(() -> names(0).equals(List.of("v1.mp4", "m1.mp3", "v2.mp4")));
    }

    @Test
    public void theSixSortOrders() {
        Application app = fresh();
        store(task("b.zip", 0, 3), task("a.zip", 0, 1), task("c.zip", 0, 2));
        MainActivity activity = start().get();
        List<List<String>> orders = List.of(List.of("a.zip", "b.zip", "c.zip"), List.of("c.zip", "b.zip", "a.zip"),
                List.of("b.zip", "c.zip", "a.zip"), List.of("a.zip", "c.zip", "b.zip"),
                List.of("b.zip", "a.zip", "c.zip"), List.of("c.zip", "a.zip", "b.zip"));
        for (int sort = 0; sort < 6; sort++) {
            activity.findViewById(R.id.btn_filter_sort).performClick();
            ((LinearLayout) shadowOf(app).getLatestPopupWindow().getContentView()).getChildAt(sort).performClick();
            List<String> expected = orders.get(sort);
            waitFor(() -> names(0).equals(expected));
        }
    }

    @Test
    public void selectionRemovesRestartsEditsAndMovesWithTheOrderSavedAndReloaded() {
        Application app = fresh();
        List<DownloadTask> tasks = store(task("a.zip", 0, 1), task("b.zip", 0, 2), task("c.zip", 0, 3), task("d.zip", 0, 4));
        ActivityController<MainActivity> controller = start();
        MainActivity activity = controller.get();
        waitFor(() -> names(0).size() == 4);
        MainActivity.PageFragment page = MainActivity.fragments[0];

        // Long press on "b" selects it; move up puts it first, and the order saved when the screen
        // is left comes back on the next start.
        page.listView.getOnItemLongClickListener().onItemLongClick(page.listView, null, 1, 0);
        assertEquals(List.of(tasks.get(1)), MainActivity.selectedItems);
        assertNotNull(MainActivity.actionMode);
        activity.findViewById(R.id.contex_up).performClick();
        waitFor(() -> names(0).equals(List.of("b.zip", "a.zip", "c.zip", "d.zip")));
        controller.pause();
        AppHelpers.loadLinks();
        controller.resume();
        ArrayList<String> reloaded = new ArrayList<>();
        for (DownloadTask t : DownloadQuery.snapshot()) reloaded.add(t.fileName);
        assertEquals(List.of("b.zip", "a.zip", "c.zip", "d.zip"), reloaded);
        MainActivity.refreshAdapters();

        // Newest first (sort 5) lists in reverse, so "down" still moves the row down on screen.
        activity.findViewById(R.id.btn_filter_sort).performClick();
        ((LinearLayout) shadowOf(app).getLatestPopupWindow().getContentView()).getChildAt(5).performClick();
        waitFor(() -> names(0).equals(List.of("d.zip", "c.zip", "a.zip", "b.zip")));
        MainActivity.selectedItems.add(DownloadQuery.findByUrl("http://127.0.0.1/c.zip"));
        activity.findViewById(R.id.contex_down).performClick();
        waitFor(() -> names(0).equals(List.of("d.zip", "a.zip", "c.zip", "b.zip")));
        MainActivity.clearSelection();

        // Edit opens the first item's editor; a waiting task refuses with the "forbidden" toast.
        MainActivity.selectedItems.clear();
        MainActivity.selectedItems.add(DownloadQuery.findByUrl("http://127.0.0.1/a.zip"));
        activity.findViewById(R.id.contex_edit).performClick();
        Intent editor = started(app, DownloadEditor.class);
        assertEquals(DownloadQuery.indexOfItem(DownloadQuery.findByUrl("http://127.0.0.1/a.zip")), editor.getIntExtra("pos", -2));
        assertTrue(MainActivity.selectedItems.isEmpty());
        DownloadTask waiting = DownloadQuery.findByUrl("http://127.0.0.1/c.zip");
        waiting.status = 3;
        MainActivity.selectedItems.add(waiting);
        activity.findViewById(R.id.contex_edit).performClick();
        waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).endsWith(": " + activity.getString(R.string.forbidden)));

        // Select all from the list menu, then remove through its dialog.
        activity.findViewById(R.id.action_list).performClick();
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        ((LinearLayout) popup.getContentView()).getChildAt(3).performClick();
        assertEquals(4, MainActivity.selectedItems.size());
        MainActivity.selectedItems.remove(DownloadQuery.findByUrl("http://127.0.0.1/c.zip"));
        MainActivity.selectedItems.remove(DownloadQuery.findByUrl("http://127.0.0.1/d.zip"));
        activity.findViewById(R.id.contex_remove).performClick();
        latestAlert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> names(0).equals(List.of("d.zip", "c.zip")));

        // Restart resets the chosen task through its dialog.
        DownloadTask d = DownloadQuery.findByUrl("http://127.0.0.1/d.zip");
        d.downloaded = 4;
        MainActivity.selectedItems.add(d);
        activity.findViewById(R.id.contex_anew).performClick();
        latestAlert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> d.downloaded == 0);
        assertFalse(activity.isFinishing());
    }

    @Test
    public void downloadLinkIsHandedToTheEditor() {
        Application app = fresh();
        // "Open Finished" from a download's notification, on a cold start, shows the Finished page.
        ActivityController<MainActivity> opened = Robolectric.buildActivity(MainActivity.class,
                shadowOf(AppUtils.getLauncherPendingIntent()).getSavedIntent()).setup();
        waitFor(() -> MainActivity.fragments[1] != null);
        assertEquals(1, MainActivity.fullFlag);
        assertEquals(1, ((ViewPager) opened.get().findViewById(R.id.pager)).getCurrentItem());
        opened.pause().stop().destroy();

        Uri link = Uri.parse("tdm://download?url=http%3A%2F%2F127.0.0.1%2Ff.apk&app_name=F");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_VIEW, link)).setup().get();
        assertEquals(link, started(app, DownloadEditor.class).getData());
        // Read once: the link is not handed on again when the activity resumes.
        assertNull(activity.getIntent().getData());
    }
}

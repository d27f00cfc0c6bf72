package com.obdefen.manager.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import com.obdefen.manager.R;
import com.obdefen.manager.dialog.DialogBook;
import com.obdefen.manager.dialog.DownloadEditor;
import com.obdefen.manager.testing.TestSupport;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import app.download2.LineRecord;
import app.download2.TaskRegistry;

/** J24: WebActivity opened by a shared link; its pages of bookmarks and history; an item opens its page, and is edited from the selection. */
@RunWith(RobolectricTestRunner.class)
public class WebListsTest {

    @After
    public void tearDown() {
        TaskRegistry.clear();
        WebActivity.selectedItems.clear();
    }

    private static void waitFor(BooleanSupplier done) {
        for (int i = 0; !done.getAsBoolean(); i++) {
            assertTrue("timed out", i < 200);
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The names the list page shows, once its adapter has loaded them. */
    private static List<String> names(int page) {
        ListView list = WebActivity.pageFragments[page].listView;
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            shown.add(((TextView) row.findViewById(R.id.book_name)).getText().toString());
        }
        return shown;
    }

    @Test
    public void bookmarksAndHistoryPagesOpenAndEditTheirItems() {
        Application app = TestSupport.playInstalledApp();
        new LineRecord(0, "https://example.org/a", "Alpha");
        new LineRecord(1, "https://example.org/h", "Visited");
        new LineRecord(0, "https://example.org/b", "Beta");

        // Launched by name with only the "url" extra, it opens that address.
        Robolectric.buildActivity(WebActivity.class, new Intent(app, WebActivity.class).putExtra("url", "https://example.org/named")).setup();
        assertEquals("https://example.org/named", shadowOf(WebActivity.webView).getLastLoadedUrl());
        // A link shared from another app: the chooser offers this screen under its own label, and it loads the link.
        Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "Read https://example.org/start");
        List<String> offered = new ArrayList<>();
        for (ResolveInfo info : app.getPackageManager().queryIntentActivities(share, 0)) {
            offered.add(info.activityInfo.name + "=" + info.loadLabel(app.getPackageManager()));
        }
        assertTrue(offered.toString(), offered.contains(WebActivity.class.getName() + "=" + app.getString(R.string.web_activity_label)));
        assertTrue(offered.toString(), offered.contains(DownloadEditor.class.getName() + "=" + app.getString(R.string.app_name)));
        ActivityController<WebActivity> controller = Robolectric.buildActivity(WebActivity.class, share.setClass(app, WebActivity.class)).setup();
        WebActivity web = controller.get();
        assertEquals("https://example.org/start", shadowOf(WebActivity.webView).getLastLoadedUrl());
        // The address bar is the action bar's view, with home as up; a URL typed there and Enter loads it.
        ActionBar bar = web.getSupportActionBar();
        int shown = ActionBar.DISPLAY_SHOW_CUSTOM | ActionBar.DISPLAY_HOME_AS_UP;
        assertEquals(shown, bar.getDisplayOptions() & shown);
        assertTrue(web.searchBarView.isAttachedToWindow());
        // On a loaded page the address field takes at least half of the bar.
        assertTrue(web.searchBarView.findViewById(R.id.linkEdit).getWidth() * 2 >= ((View) web.searchBarView.getParent()).getWidth());
        WebActivity.searchEdit.setText("https://example.org/typed");
        WebActivity.searchEdit.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        assertEquals("https://example.org/typed", shadowOf(WebActivity.webView).getLastLoadedUrl());
        // The bookmarks menu leaves the page for the lists; the history menu turns to its page.
        shadowOf(web).clickMenuItem(R.id.menu_book);
        assertEquals(View.VISIBLE, WebActivity.viewPager.getVisibility());
        waitFor(() -> WebActivity.pagerAdapterRef != null && WebActivity.pageFragments[1] != null);
        waitFor(() -> names(0).size() == 2);
        // Newest first.
        assertEquals(List.of("Beta", "Alpha"), names(0));
        assertEquals(List.of("Visited"), names(1));
        // The bar's history and bookmark rows turn the pages.
        assertTrue(web.historyRow.isShown());
        web.historyRow.performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(1, WebActivity.currentTab);
        web.bookmarkRow.performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(0, WebActivity.currentTab);
        shadowOf(web).clickMenuItem(R.id.menu_his);
        ShadowLooper.idleMainLooper();
        assertEquals(1, WebActivity.currentTab);
        WebActivity.viewPager.setCurrentItem(0);
        ShadowLooper.idleMainLooper();

        // A second long press on the only selected item deselects it and ends the selection.
        ListView list = WebActivity.pageFragments[0].listView;
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        assertTrue(WebActivity.selectedItems.isEmpty());
        // A long press selects an item; "edit" opens the bookmark dialog, which saves a new name.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        assertEquals(View.VISIBLE, WebActivity.contextMenuLayout.getVisibility());
        assertEquals("Beta", WebActivity.selectedItems.get(0).source);
        web.findViewById(R.id.contex_edit).performClick();
        // (The history menu, on the lists, had also asked for the main screen.)
        Intent[] edit = new Intent[1];
        waitFor(() -> (edit[0] = shadowOf(app).getNextStartedActivity()) != null
                && DialogBook.class.getName().equals(edit[0].getComponent().getClassName()));
        DialogBook dialog = Robolectric.buildActivity(DialogBook.class, edit[0]).setup().get();
        assertEquals("https://example.org/b", ((EditText) dialog.findViewById(R.id.book_link)).getText().toString());
        ((EditText) dialog.findViewById(R.id.book_name)).setText("Beta docs");
        dialog.confirmButton.performClick();
        assertTrue(dialog.isFinishing());
        waitFor(() -> names(0).contains("Beta docs"));

        // A tap on a bookmark opens its page in the browser view.
        list.performItemClick(null, 1, 1);
        assertEquals("https://example.org/a", shadowOf(WebActivity.webView).getLastLoadedUrl());
        assertEquals(View.GONE, WebActivity.viewPager.getVisibility());
        assertNotNull(WebActivity.webView);
        controller.pause().stop().destroy();
    }
}

/*
 * Tests the favourite lists bar on the Finished page in one scenario: creating a list, filtering
 * by it, removing an item, renaming and deleting. The helpers find a dialog's first EditText,
 * confirm the newest dialog and idle the main looper, and read the chips, which are the children
 * of favorites_container that carry a type_id_tag. Three finished tasks are stored through
 * MainScreenTest before the activity starts. The list store is the FavoriteListManager singleton,
 * whose items and saved preferences the test checks directly.
 */
package com.obdefen.manager.activity;

import static com.obdefen.manager.activity.MainScreenTest.fresh;
import static com.obdefen.manager.activity.MainScreenTest.latestAlert;
import static com.obdefen.manager.activity.MainScreenTest.names;
import static com.obdefen.manager.activity.MainScreenTest.start;
import static com.obdefen.manager.activity.MainScreenTest.store;
import static com.obdefen.manager.activity.MainScreenTest.task;
import static com.obdefen.manager.activity.MainScreenTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.obdefen.manager.R;

import java.util.ArrayList;
import java.util.List;

import app.download2.DownloadTask;
import app.favorites.FavoriteEntry;
import app.favorites.FavoriteListManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** J4 favourite lists: the bar under the filter chips on the Finished page. */
@RunWith(RobolectricTestRunner.class)
public class FavouriteListsTest {

    /**
     * Clears AppCompat's kept activities and the static queue so the next test starts clean.
     */
    @After
    public void forget() {
        MainScreenTest.forgetActivities();
    }

    static EditText field(AlertDialog dialog) {
        return find(dialog.getWindow().getDecorView());
    }

    /**
     * Searches depth first and returns the first EditText found, or null when the tree has none.
     */
    static EditText find(View view) {
        if (view instanceof EditText) return (EditText) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = find(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * Confirms the newest dialog, then runs the posted work so chips and lists are up to date
     * before the next assertion.
     */
    static void ok() {
        latestAlert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    /**
     * Children without a type_id_tag are skipped, so the result holds only the chips' texts, each
     * as "Title (count)".
     */
    static List<String> chips(MainActivity activity) {
        ArrayList<String> texts = new ArrayList<>();
        ViewGroup bar = activity.findViewById(R.id.favorites_container);
        for (int i = 0; i < bar.getChildCount(); i++) {
            if (bar.getChildAt(i).getTag(R.id.type_id_tag) != null) texts.add(((TextView) bar.getChildAt(i)).getText().toString());
        }
        return texts;
    }

    /**
     * Returns the chip whose type_id_tag equals the list id, or null if none matches.
     */
    static View chip(MainActivity activity, String id) {
        ViewGroup bar = activity.findViewById(R.id.favorites_container);
        for (int i = 0; i < bar.getChildCount(); i++) {
            if (id.equals(bar.getChildAt(i).getTag(R.id.type_id_tag))) return bar.getChildAt(i);
        }
        return null;
    }

    @Test
    public void listsAreCreatedFilterFinishedAndAreRenamedEmptiedAndDeleted() {
        fresh();
        // Status 2 places the tasks on the Finished page here; their sizes are 1, 2 and 3.
        DownloadTask f1 = task("f1.zip", 2, 1), f2 = task("f2.zip", 2, 2), f3 = task("f3.zip", 2, 3);
        store(f1, f2, f3);
        MainActivity activity = start().get();
        activity.finishedButton.performClick();
        // Waits until page 1 is the active page and lists all three tasks.
        waitFor(() -> MainActivity.fullFlag == 1 && names(1).size() == 3);
        activity.findViewById(R.id.btn_favorites).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.favorites_scroll_view).getVisibility());
        FavoriteListManager store = FavoriteListManager.getInstance(activity);

        // A blank name is refused; a named list gets its chip.
        activity.findViewById(R.id.btn_add_list).performClick();
        field(latestAlert()).setText("   ");
        ok();
        // A name of spaces is refused, so only the default list at index 0 remains.
        assertEquals(1, store.items.size());
        activity.findViewById(R.id.btn_add_list).performClick();
        field(latestAlert()).setText("Work");
        ok();
        // The new list takes index 1, after the default list.
        FavoriteEntry work = store.items.get(1);
        assertEquals(List.of(activity.getString(R.string.favorites) + " (0)", "Work (0)"), chips(activity));

        // Two finished downloads in the list: its chip filters Finished down to them.
        ArrayList<Integer> ids = new ArrayList<>(List.of(f1.taskId, f3.taskId));
        store.saveItems(work.id, ids);
        // The ids are written straight to the store, so the bar is rebuilt by hand to show Work's
        // new count.
        activity.favoritesBar.rebuildChips();
        chip(activity, work.id).performClick();
        waitFor(() -> names(1).equals(List.of("f1.zip", "f3.zip")));

        // A long press on a row offers "remove from list" instead of selecting it.
        MainActivity.PageFragment finished = MainActivity.fragments[1];
        // In the filtered list [f1.zip, f3.zip], position 1 is f3. With a list filter on, the long
        // press opens a remove dialog, which ok confirms.
        finished.listView.getOnItemLongClickListener().onItemLongClick(finished.listView, null, 1, 0);
        ok();
        // Only f1's id is left in Work. The selection stays empty, and the chip count drops to 1.
        assertEquals(List.of(f1.taskId), store.loadItems(work.id));
        assertTrue(MainActivity.selectedItems.isEmpty());
        waitFor(() -> names(1).equals(List.of("f1.zip")));
        assertTrue(chips(activity).contains("Work (1)"));

        // A second tap clears the filter.
        chip(activity, work.id).performClick();
        // Tapping the active chip again brings back all three finished tasks.
        waitFor(() -> names(1).size() == 3);

        // Rename through the chip's menu; the default list goes straight to its rename dialog.
        chip(activity, work.id).performLongClick();
        // Item 0 of a list chip's menu is rename; item 1, used further down, is delete.
        shadowOf(latestAlert()).clickOnItem(0);
        ShadowLooper.idleMainLooper();
        field(latestAlert()).setText("Jobs");
        ok();
        // The default list has no menu: its long press opens the rename dialog directly.
        chip(activity, FavoriteListManager.DEFAULT_ID).performLongClick();
        field(latestAlert()).setText("Best");
        ok();
        // The default list holds no items, and Jobs still holds f1.
        assertEquals(List.of("Best (0)", "Jobs (1)"), chips(activity));

        // Delete, confirmed: the list, its saved items and its chip go.
        chip(activity, work.id).performLongClick();
        shadowOf(latestAlert()).clickOnItem(1);
        ShadowLooper.idleMainLooper();
        // The first confirmation answers the delete item's question; without it the list would
        // stay.
        ok();
        assertNull(store.findList(work.id));
        // The list's saved items, stored under list_items_ plus its id, are removed along with it.
        assertFalse(store.prefs.contains("list_items_" + work.id));
        assertEquals(List.of("Best (0)"), chips(activity));
        // Dropping the singleton makes getInstance load again from preferences, which shows the
        // default list's new title was saved.
        FavoriteListManager.instance = null;
        assertEquals("Best", FavoriteListManager.getInstance(activity).items.get(0).title);
    }
}

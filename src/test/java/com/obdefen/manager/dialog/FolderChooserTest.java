/*
 * Robolectric tests that drive the folder chooser the way a user reaches it: a shared link opens
 * DownloadEditor, its site button starts DialogSite, and DialogSite's list button starts
 * DialogPath, each next screen being built from the intent the previous click started, as returned
 * by nextStarted. The chooser's outcome is read from static fields (DialogPath.currentPath,
 * DialogSite.savePath) and from the shared TaskRegistry, where recent folders are records of kind
 * 2. These statics and SiteRules outlive a single test, so openChooser resets them first and
 * tearDown clears the registry and rules afterwards.
 */
package com.obdefen.manager.dialog;

import static com.obdefen.manager.dialog.FileActionSheetTest.nextStarted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.obdefen.manager.R;
import com.obdefen.manager.setting.SettingsPref;
import com.obdefen.manager.service.DownloadJobSupport;

import java.io.File;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import app.download2.LineRecord;
import app.download2.SiteRules;
import app.download2.TaskRegistry;
import app.util.AppUtils;

/** J13: the folder chooser DialogPath (file system, SAF tree, recent folders) and DialogFolder, reached from DownloadEditor's site button. */
@RunWith(RobolectricTestRunner.class)
public class FolderChooserTest {

    private Application app;
    private File root;
    /**
     * Kept after openChooser returns so a test can pause and resume DialogSite to see the chosen
     * folder, and can open the chooser again from it.
     */
    private ActivityController<DialogSite> site;

    @After
    public void tearDown() {
        // TaskRegistry and SiteRules are static, so without this a test's recent folders and rules
        // would leak into the next test.
        TaskRegistry.clear();
        SiteRules.rules.clear();
    }

    /** DownloadEditor for a shared link → its site button → DialogSite → its folder list button → DialogPath. */
    private ActivityController<DialogPath> openChooser() {
        app = DownloadJobSupport.freshApp();
        SiteRules.rules.clear();
        TaskRegistry.clear();
        // The download root gets a music subfolder so the chooser's first listing has a row to tap
        // and a level to go down into.
        root = new File(app.getFilesDir(), "dl");
        new File(root, "music").mkdirs();
        // The chooser opens at this folder, which is why the first assertion expects currentPath
        // to equal root.
        SettingsPref.downloadDirs = root.getPath();
        SettingsPref.removeFlag = false;
        SettingsPref.catalogingEnabled = false;
        Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, "http://127.0.0.1:9/files/song.mp3").setClass(app, DownloadEditor.class);
        DownloadEditor editor = Robolectric.buildActivity(DownloadEditor.class, share).setup().get();
        editor.findViewById(R.id.edit_site).performClick();
        // nextStarted yields the intent the site button just started; building DialogSite from it
        // stands in for the system launching it.
        site = Robolectric.buildActivity(DialogSite.class, nextStarted(app)).setup();
        site.get().findViewById(R.id.site_path_list).performClick();
        return Robolectric.buildActivity(DialogPath.class, nextStarted(app)).setup();
    }

    /**
     * Each row is built from the adapter with a null convert view and matched on its folder_item1
     * text; the first match is clicked, and no match fails the test with the missing name.
     */
    private static void tapRow(DialogPath path, String name) {
        ListView dirs = path.findViewById(R.id.path_dirs);
        for (int i = 0; i < dirs.getAdapter().getCount(); i++) {
            View row = dirs.getAdapter().getView(i, null, dirs);
            if (name.equals(((TextView) row.findViewById(R.id.folder_item1)).getText().toString())) {
                dirs.performItemClick(row, i, i);
                return;
            }
        }
        throw new AssertionError("no row " + name);
    }

    @Test
    public void siteFolderIsChosenOnTheFileSystemWithANewFolder() {
        ActivityController<DialogPath> chooser = openChooser();
        DialogPath path = chooser.get();
        assertEquals(root.getPath(), DialogPath.currentPath);
        tapRow(path, "music");
        assertEquals(new File(root, "music").getPath(), DialogPath.currentPath);

        // path_adds opens DialogFolder, which creates the new folder under the chooser's current
        // path, here root/music.
        path.findViewById(R.id.path_adds).performClick();
        DialogFolder folder = Robolectric.buildActivity(DialogFolder.class, nextStarted(app)).setup().get();
        // folder_canc is the button that creates the folder: it stays disabled until a name is
        // typed.
        Button ok = folder.findViewById(R.id.folder_canc);
        assertFalse(ok.isEnabled());
        ((EditText) folder.findViewById(R.id.folder_name)).setText("live");
        assertTrue(ok.isEnabled());
        ok.performClick();
        assertTrue(folder.isFinishing());
        // Pausing and resuming the chooser makes it pick up the folder DialogFolder has just made.
        chooser.pause().resume();
        File live = new File(root, "music/live");
        assertTrue(live.isDirectory());

        // path_canc is the confirming button here: it finishes the chooser, hands the path to
        // DialogSite and keeps it as a kind-2 recent folder.
        path.findViewById(R.id.path_canc).performClick();
        assertTrue(path.isFinishing());
        assertEquals(live.getPath(), DialogSite.savePath);
        assertNotNull("kept as a recent folder", TaskRegistry.find(2, live.getPath()));
        // DialogSite shows the new savePath in its edit field only after it resumes.
        site.pause().resume();
        assertEquals(live.getPath(), ((EditText) site.get().findViewById(R.id.site_path_edit)).getText().toString());

        // The recent folders list offers it the next time.
        site.get().findViewById(R.id.site_path_list).performClick();
        DialogPath again = Robolectric.buildActivity(DialogPath.class, nextStarted(app)).setup().get();
        // A reopened chooser starts at the folder chosen last, not at the download root.
        assertEquals(live.getPath(), DialogPath.currentPath);
        tapRow(again, "..");
        assertEquals(new File(root, "music").getPath(), DialogPath.currentPath);
        // path_list shows an AlertDialog of folders; its items hold the download root as well as
        // the recent folder, and clicking one jumps straight to it.
        again.findViewById(R.id.path_list).performClick();
        AlertDialog list = ShadowAlertDialog.getLatestAlertDialog();
        java.util.List<Object> items = new java.util.ArrayList<>();
        for (int i = 0; i < list.getListView().getAdapter().getCount(); i++) items.add(list.getListView().getAdapter().getItem(i));
        assertTrue(items.contains(root.getPath()));
        shadowOf(list).clickOnItem(items.indexOf(live.getPath()));
        assertEquals(live.getPath(), DialogPath.currentPath);
    }

    @Test
    public void safTreeIsPickedAndKeptWithItsGrant() {
        DialogPath path = openChooser().get();
        // The SAF button asks for a document tree with request code 1002; the result is then fed
        // back through receiveResult.
        path.findViewById(R.id.path_saf_picker).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(path).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, pick.intent.getAction());
        assertEquals(1002, pick.requestCode);

        Uri tree = DocumentsContract.buildTreeDocumentUri("com.android.externalstorage.documents", "primary:Movies");
        // The result carries read, write and persistable grant flags, and the chooser keeps the
        // grant persisted for the tree.
        shadowOf(path).receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().setData(tree).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                        | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION));
        // Once a tree is chosen the label shows only its last segment ("Movies" for
        // primary:Movies), the folder list is hidden and path_cats is disabled.
        assertEquals("Movies", ((TextView) path.findViewById(R.id.path_path)).getText().toString());
        assertEquals(View.GONE, path.findViewById(R.id.path_dirs).getVisibility());
        assertFalse(path.findViewById(R.id.path_cats).isEnabled());
        assertEquals(tree, app.getContentResolver().getPersistedUriPermissions().get(0).getUri());

        path.findViewById(R.id.path_canc).performClick();
        // A tree is handed to DialogSite as "SAF:" followed by the tree URI, and it is not stored
        // among the recent folders.
        assertEquals("SAF:" + tree, DialogSite.savePath);
        assertTrue("a tree is no recent folder", TaskRegistry.filterByKind(2).isEmpty());
    }

    @Test
    public void recentFoldersKeep32AndNeverDropOtherLines() {
        DialogPath path = openChooser().get();
        // Cleared after openChooser so the seeded records below are the only ones in the registry.
        TaskRegistry.clear();
        // Adds /old/32 first and /old/0 last: 33 folder records, plus one kind-0 bookmark that
        // must survive trimming.
        for (int i = 32; i >= 0; i--) {
            LineRecord folder = new LineRecord();
            folder.lineNumber = 2;
            folder.text = "/old/" + i;
            folder.source = "";
            TaskRegistry.add(folder);
        }
        LineRecord bookmark = new LineRecord();
        bookmark.lineNumber = 0;
        bookmark.text = "http://127.0.0.1:9/";
        bookmark.source = "Home";
        TaskRegistry.add(bookmark);

        tapRow(path, "music");
        path.findViewById(R.id.path_canc).performClick();
        // Trace: 33 seeded folders plus the chosen music folder make 34; /old/32, the first one
        // added, is dropped, leaving 33 kind-2 records, while the kind-0 bookmark stays.
        assertEquals(33, TaskRegistry.filterByKind(2).size());
        assertTrue(TaskRegistry.items.contains(bookmark));
        assertNull("the oldest folder goes", TaskRegistry.find(2, "/old/32"));
        assertNotNull(TaskRegistry.find(2, "/old/31"));
        assertNotNull(TaskRegistry.find(2, new File(root, "music").getPath()));

        // Cancel leaves the site's folder as it was.
        site.get().findViewById(R.id.site_path_list).performClick();
        DialogPath again = Robolectric.buildActivity(DialogPath.class, nextStarted(app)).setup().get();
        tapRow(again, "..");
        // path_okay closes the chooser without handing its path on, so savePath keeps the music
        // folder chosen before, even though the chooser has moved up to root.
        again.findViewById(R.id.path_okay).performClick();
        assertTrue(again.isFinishing());
        assertEquals(new File(root, "music").getPath(), DialogSite.savePath);
    }
}

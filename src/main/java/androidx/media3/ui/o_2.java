/*
 * Each click runs the branch chosen by kind and casts first and second to the types that branch
 * expects, so a kind built with other argument types throws ClassCastException. Every branch acts
 * at once and then refreshes the UI that shows the changed data. Favourites branches rebuild
 * MainActivity's favourite chips, browser settings branches save and reapply, and the story branch
 * reloads the list.
 */
package androidx.media3.ui;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.speech.tts.TextToSpeech;
import android.widget.EditText;
import android.widget.SeekBar;

import com.obdefen.manager.activity.MainActivity;
import com.obdefen.manager.browser.BrowserActivity;

import java.util.ArrayList;
import java.util.Locale;

import app.browser.ui.Story;
import app.browser.ui.Tab;
import app.data.StoryStore;
import app.dialog.FileActionSheet;
import app.download2.DownloadTask;
import app.favorites.FavoriteEntry;
import app.favorites.FavoriteListManager;

/**
 * The app's dialog button and item listeners that take two values (not a media3 class); kind picks
 * the branch and the types of first and second.
 * 1 new favourites list from the drawer (MainActivity, name field); 2 remove a download from the
 * shown list (FavoriteListManager, DownloadTask); 3 text-to-speech language (BrowserActivity,
 * locales); 4 browser text size (BrowserActivity, SeekBar); 5 scanner disclaimer accepted
 * (BrowserActivity, follow-up Runnable); 6 remove a story (BrowserActivity, Story); 7 new
 * favourites list holding the sheet's download (FileActionSheet, name field).
 */
public final class o_2 implements DialogInterface.OnClickListener {
    public final int kind;
    public final Object first;
    public final Object second;

    public o_2(int kind, Object first, Object second) {
        this.kind = kind;
        this.first = first;
        this.second = second;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (kind) {
            case 1: {
                MainActivity activity = (MainActivity) first;
                String name = ((EditText) second).getText().toString();
                // Chips are rebuilt only when createList returns an entry and the activity has a
                // favourites bar. A null result leaves the UI unchanged.
                if (FavoriteListManager.getInstance(activity).createList(name) != null
                        && activity.favoritesBar != null) {
                    activity.favoritesBar.rebuildChips();
                }
                return;
            }
            case 2: {
                FavoriteListManager manager = (FavoriteListManager) first;
                // The item is removed by the task's id together with the static
                // MainActivity.pendingUrl, so the result depends on that shared value at click
                // time.
                manager.removeItem(((DownloadTask) second).taskId, MainActivity.pendingUrl);
                MainActivity.refreshAdapters();
                // The static instance can be null when no MainActivity is alive. In that case the
                // data is still changed but no chips are rebuilt.
                MainActivity activity = MainActivity.instance;
                if (activity != null && activity.favoritesBar != null) {
                    activity.favoritesBar.rebuildChips();
                }
                return;
            }
            case 3: {
                BrowserActivity activity = (BrowserActivity) first;
                TextToSpeech tts = activity.textToSpeech;
                if (tts != null) {
                    // which is the index of the tapped item and is used to index the locale list,
                    // so the list must be in the same order as the dialog's items.
                    tts.setLanguage((Locale) ((ArrayList) second).get(which));
                }
                return;
            }
            case 4: {
                // Progress 0..200 is 50%..250%, as the dialog set it up.
                BrowserActivity activity = (BrowserActivity) first;
                // Example: progress 100 gives 150 percent, and progress 0 gives 50 percent.
                activity.textSizePercent = ((SeekBar) second).getProgress() + 50;
                activity.saveSettings();
                activity.updateZoomLabel();
                // The manager's c field holds the current tab, so only that tab's WebView gets the
                // new zoom here.
                Tab currentTab = (Tab) activity.tabManager.c;
                if (currentTab != null && currentTab.webView != null) {
                    currentTab.webView.getSettings().setTextZoom(activity.textSizePercent);
                }
                return;
            }
            case 5: {
                BrowserActivity activity = (BrowserActivity) first;
                SharedPreferences prefs = activity.prefs;
                // Without prefs the acceptance is not stored, yet the follow-up action still runs.
                if (prefs != null) prefs.edit().putBoolean("download_scanner_disclaimer_shown", true).apply();
                ((Runnable) second).run();
                return;
            }
            case 6: {
                BrowserActivity activity = (BrowserActivity) first;
                Story story = (Story) second;
                StoryStore store = activity.dataStore;
                // Without a data store the dialog closes and nothing is removed.
                if (store == null) return;
                // Matched by link, as the shown list is rebuilt from the saved ones.
                ((ArrayList<Story>) store.stories).removeIf(s -> s == story || s.url.equals(story.url));
                ((ArrayList<Story>) store.scheduler).removeIf(s -> s == story || s.url.equals(story.url));
                // The lists are saved before the shown list is reloaded, so the reload reads the
                // shortened data.
                store.saveUserStories();
                activity.closing = false;
                activity.loadStories();
                return;
            }
            default: {
                FileActionSheet sheet = (FileActionSheet) first;
                String name = ((EditText) second).getText().toString();
                FavoriteListManager manager = FavoriteListManager.getInstance(sheet.requireContext());
                FavoriteEntry entry = manager.createList(name);
                // A null entry or a sheet with no file ends here, and a list created just before
                // stays empty.
                if (entry == null || sheet.file == null) return;
                // The new list's items are loaded, the sheet file's task id is appended, and the
                // whole list is written back.
                ArrayList ids = manager.loadItems(entry.id);
                ids.add(Integer.valueOf(sheet.file.taskId));
                manager.saveItems(entry.id, ids);
                MainActivity activity = MainActivity.instance;
                if (activity != null && activity.favoritesBar != null) {
                    activity.favoritesBar.rebuildChips();
                }
                return;
            }
        }
    }
}

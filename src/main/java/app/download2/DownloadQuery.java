/*
 * Keeps the app's download tasks in one static list and offers lookup, filtering, ordering and
 * queue control over it. Direct access to items happens under a lock on the list itself, while
 * most readers take a snapshot copy and scan it without the lock, so a scan may miss changes made
 * meanwhile. filter and sortList choose and order the tasks that startNext, onSettingChanged and
 * startQueued try to start, and moveUp and moveDown reorder by rewriting task priority.
 * stopMatching and deleteItems reset each task and hand the batch to a DatabaseWriteThread with
 * code 4, startWorker hands its batch to a LinkDeleteThread, and deleteItems then refreshes the
 * main screen through refreshUi.
 */
package app.download2;

import android.util.Log;

import androidx.recyclerview.widget.p_2;
import app.favorites.FavoriteEntry;
import app.favorites.FavoriteListManager;
import app.preference.RecordComparator;
import app.util.AppUtils;
import com.obdefen.manager.activity.MainActivity;
import com.obdefen.manager.setting.SettingsPref;

import java.util.ArrayList;
import java.util.Collections;

public abstract class DownloadQuery {
    /**
     * Shared task list; every method here that touches it directly synchronizes on it, and other
     * code touching it needs the same lock.
     */
    public static final ArrayList<DownloadTask> items = new ArrayList<>();
    /**
     * Last download limit seen by onSettingChanged; -1 means none yet, so the first call only
     * records the limit.
     */
    public static int cachedMode = -1;

    // Sort order comes from the "filter_queue_sort" preference.
    public static void sortList(ArrayList list) {
        // Lists of zero or one task are left alone and the preference is not read.
        if (list.size() > 1) {
            int sortMode;
            // Without an app context the default mode 4 is used, the same value the preference
            // falls back to.
            if (AppUtils.appContext == null) {
                sortMode = 4;
            } else {
                sortMode = AppUtils.appContext.getSharedPreferences(AppUtils.appContext.getPackageName() + "_preferences", 0).getInt("filter_queue_sort", 4);
            }

            // Each mode from 0 to 5 picks one p_2 variant, 16 to 21; any other stored value leaves
            // the list in its current order.
            if (sortMode == 0) {
                Collections.sort(list, new p_2(16));
            } else if (sortMode == 1) {
                Collections.sort(list, new p_2(17));
            } else if (sortMode == 2) {
                Collections.sort(list, new p_2(18));
            } else if (sortMode == 3) {
                Collections.sort(list, new p_2(19));
            } else if (sortMode == 4) {
                Collections.sort(list, new p_2(20));
            } else if (sortMode == 5) {
                Collections.sort(list, new p_2(21));
            }
        }

    }

    /**
     * Counts over a snapshot, so a task changing status during the scan may or may not be counted.
     */
    public static int countByStatus(int status) {
        ArrayList list = snapshot();
        int size = list.size();
        int count = 0;

        for (int i = 0; i < size; ++i) {
            DownloadTask task = (DownloadTask) list.get(i);
            if (task != null && status == task.status) {
                ++count;
            }
        }

        return count;
    }

    public static DownloadTask findByKey(String key) {
        // A null key gives null; otherwise the first task whose filePath equals key exactly, case
        // included, is returned, with the lock held for the whole scan.
        if (key == null) {
            return null;
        } else {
            synchronized (items) {
                int size = items.size();

                for (int i = 0; i < size; ++i) {
                    DownloadTask task = (DownloadTask) items.get(i);
                    if (task != null && key.equals(task.filePath)) {
                        return task;
                    }
                }

                return null;
            }
        }
    }

    public static DownloadTask findByUrl(String url) {
        // Scans under the lock and returns the first task whose url equals the argument exactly.
        synchronized (items) {
            for (Object obj : items) {
                DownloadTask task = (DownloadTask) obj;
                if (task != null && url.equals(task.url)) return task;
            }
            return null;
        }
    }

    public static String[] getTitles() {
        // Titles come out in list order, one per non-null task; a task with a null fileName adds a
        // null entry.
        ArrayList titles = new ArrayList();
        ArrayList list = snapshot();
        int size = list.size();

        DownloadTask task;
        for (int i = 0; i < size; ++i) {
            task = (DownloadTask) list.get(i);
            if (task != null) {
                titles.add(task.fileName);
            }
        }

        return (String[]) titles.toArray(new String[titles.size()]);
    }

    public static int indexOfItem(DownloadTask task) {
        synchronized (items) {
            return items.indexOf(task);
        }
    }

    public static int count() {
        synchronized (items) {
            return items.size();
        }
    }

    public static DownloadTask findByName(String name) {
        // Compares name to task.url, not fileName, ignoring case; the first match in list order
        // wins.
        ArrayList list = snapshot();
        int size = list.size();

        DownloadTask task;
        for (int i = 0; i < size; ++i) {
            task = (DownloadTask) list.get(i);
            if (task != null && name.compareToIgnoreCase(task.url) == 0) {
                return task;
            }
        }

        return null;
    }

    public static DownloadTask findByTitle(String title) {
        // Same scan as findByName but against fileName, ignoring case, so "Movie.MP4" finds a task
        // named "movie.mp4".
        ArrayList list = snapshot();
        int size = list.size();

        DownloadTask task;
        for (int i = 0; i < size; ++i) {
            task = (DownloadTask) list.get(i);
            if (task != null && title.compareToIgnoreCase(task.fileName) == 0) {
                return task;
            }
        }

        return null;
    }

    public static void remove(DownloadTask task) {
        synchronized (items) {
            items.remove(task);
        }
    }

    public static void addItems(ArrayList list) {
        synchronized (items) {
            // With addLinksAction 0 the batch goes to the front, keeping its own order; any other
            // value appends it.
            if (SettingsPref.addLinksAction == 0) {
                items.addAll(0, list);
            } else {
                items.addAll(list);
            }

        }
    }

    public static void resumePending() {
        // Group 0 with category 7 takes every task whose status is not 2 or 4, in list order.
        ArrayList list = filter(0, 7, null);
        int size = list.size();

        DownloadTask task;
        for (int i = 0; i < size; ++i) {
            task = (DownloadTask) list.get(i);
            if (task != null && task.wasDownloading) {
                // The flag is cleared before the start attempt, so a task that fails here is not
                // retried by a later call.
                task.wasDownloading = false;

                try {
                    task.tryStartDownload();
                } catch (Throwable e) {
                    StringBuilder message = new StringBuilder();
                    // Failures are logged and the loop moves on, so one bad task does not stop the
                    // rest.
                    Log.w("Links", message.append("Auto-resume failed for ").append(task.fileName != null ? task.fileName : "?").append(": ").toString() + e.getMessage());
                }
            }
        }

    }

    public static void clear() {
        synchronized (items) {
            items.clear();
        }
    }

    public static ArrayList<DownloadTask> snapshot() {
        synchronized (items) {
            // Shallow copy taken under the lock; callers iterate it freely but share the same task
            // objects.
            return new ArrayList<>(items);
        }
    }

    // group: -1 any, 0 excludes status 2 and 4, 1 only status 2 and 4; category 7 matches all and
    // 8 (the Documents chip) matches the documents category 7.
    public static ArrayList<DownloadTask> filter(int group, int category, String query) {
        ArrayList<DownloadTask> result = new ArrayList<>();
        ArrayList list = snapshot();
        int size = list.size();

        for (int i = 0; i < size; ++i) {
            DownloadTask task = (DownloadTask) list.get(i);
            // The query is tested against the lowercased fileName without lowercasing the query,
            // so callers pass it in lowercase. Example: group 0 with category 8 keeps a task of
            // category 7 and status 1, and drops one with status 4.
            if (task != null && (category == 7 || task.category == (category == 8 ? 7 : category)) && (group == -1 || group == 0 && task.status != 2 && task.status != 4 || group == 1 && (task.status == 2 || task.status == 4)) && (query == null || task.fileName.toLowerCase().contains(query))) {
                result.add(task);
            }
        }

        return result;
    }

    public static void startNext() {
        // Candidates are all tasks not in status 2 or 4, ordered by the queue sort preference.
        ArrayList list = filter(0, 7, null);
        sortList(list);
        int size = list.size();

        DownloadTask task;
        for (int i = 0; i < size; ++i) {
            task = (DownloadTask) list.get(i);
            // Only the first status-3 task whose tryStartDownload returns true is started; a task
            // returning false is skipped and the next one is tried.
            if (task != null && task.status == 3 && task.tryStartDownload()) {
                break;
            }
        }

    }

    // Starts or re-queues tasks when the limit from the settings changes.
    public static void onSettingChanged() {
        // Example: the limit goes from 2 to 4 with one status-1 task and some status-3 tasks, so
        // status-3 tasks start in sort order until four are in status 1. From 4 to 1 with three in
        // status 1, status-1 tasks from the end of the sort order are set back to 3 until one
        // remains.
        int limit = SettingsPref.currentLoads();
        if (cachedMode == -1) {
            cachedMode = limit;
        } else if (cachedMode != limit) {
            cachedMode = limit;
            int running = countByStatus(1);
            // If fewer are in status 1 than allowed but none are in status 3, the else branch
            // runs, and it acts only when the count exceeds the limit.
            if (running < cachedMode && countByStatus(3) != 0) {
                ArrayList queued = filter(0, 7, null);
                sortList(queued);
                int size = queued.size();

                for (int i = 0; i < size; ++i) {
                    DownloadTask task = (DownloadTask) queued.get(i);
                    if (task != null && task.status == 3) {
                        // Status 1 is recounted on each pass so that starts made earlier in this
                        // loop count toward the limit.
                        if (countByStatus(1) >= cachedMode) {
                            break;
                        }

                        task.tryStartDownload();
                    }
                }

            } else {
                if (running > cachedMode) {
                    ArrayList active = filter(0, 7, null);
                    sortList(active);
                    // Reversed so tasks at the end of the preferred order are demoted first.
                    Collections.reverse(active);
                    int size = active.size();

                    for (int i = 0; i < size; ++i) {
                        DownloadTask task = (DownloadTask) active.get(i);
                        if (task != null && task.status == 1) {
                            if (countByStatus(1) <= cachedMode) {
                                break;
                            }

                            // Only the status field changes here; no other call is made on the
                            // task.
                            task.status = 3;
                        }
                    }
                }

            }
        }
    }

    public static void startQueued(int category) {
        // Every status-0 task in the category is started in sort order; countByStatus and the
        // limit are not checked here.
        ArrayList list = filter(0, category, null);
        sortList(list);
        int size = list.size();

        for (int i = 0; i < size; ++i) {
            DownloadTask task = (DownloadTask) list.get(i);
            if (task != null && task.status == 0) {
                task.tryStartDownload();
            }
        }

    }

    public static ArrayList<DownloadTask> getByStatus(int status) {
        // Returns tasks with exactly this status, in list order, taken from a snapshot.
        ArrayList<DownloadTask> result = new ArrayList<>();
        ArrayList list = snapshot();
        int size = list.size();

        for (int i = 0; i < size; ++i) {
            DownloadTask task = (DownloadTask) list.get(i);
            if (task != null && task.status == status) {
                result.add(task);
            }
        }

        return result;
    }

    /**
     * Status 1 and 3 are reset to 0 in the given category; 7 means all categories, 8 documents.
     */
    public static void resetPaused(int category) {
        ArrayList list = snapshot();
        int size = list.size();

        for (int i = 0; i < size; ++i) {
            DownloadTask task = (DownloadTask) list.get(i);
            if (task != null && (category == 7 || (category == 8 ? 7 : category) == task.category) && (task.status == 1 || task.status == 3)) {
                task.status = 0;
            }
        }

    }

    public static void moveDown(int categoryFilter, int statusFilter, ArrayList orderedSelected, boolean moveToEnd) {
        // filter takes the same lock again inside snapshot, which Java monitors allow; its first
        // two parameters are group and category, in that order.
        synchronized (items) {
            ArrayList filtered = filter(categoryFilter, statusFilter, null);
            Collections.sort(filtered, new RecordComparator(10));
            if (!filtered.isEmpty()) {
                if (!moveToEnd) {
                    // Each selected task, in RecordComparator(11) order, swaps priority and slot
                    // with the task after it unless that one is also selected; updating filtered
                    // keeps later swaps working on the new order.
                    ArrayList selected = new ArrayList(orderedSelected);
                    Collections.sort(selected, new RecordComparator(11));
                    int selectedCount = selected.size();

                    for (int i = 0; i < selectedCount; ++i) {
                        DownloadTask currentItem = (DownloadTask) selected.get(i);
                        int currentIndex = filtered.indexOf(currentItem);
                        // The last task, and any task absent from the filtered list, stays where
                        // it is.
                        if (currentIndex >= 0 && currentIndex < filtered.size() - 1) {
                            DownloadTask nextItem = (DownloadTask) filtered.get(currentIndex + 1);
                            if (!orderedSelected.contains(nextItem)) {
                                int tmp = currentItem.priority;
                                currentItem.priority = nextItem.priority;
                                nextItem.priority = tmp;
                                filtered.set(currentIndex, nextItem);
                                filtered.set(currentIndex + 1, currentItem);
                            }
                        }
                    }
                } else {
                    // Example: if the last filtered task has priority 10 and two tasks are
                    // selected, they get 11 and 12 in RecordComparator(12) order.
                    int topPriority = ((DownloadTask) filtered.get(filtered.size() - 1)).priority;
                    ArrayList orderedCopy = new ArrayList(orderedSelected);
                    Collections.sort(orderedCopy, new RecordComparator(12));
                    int orderedCount = orderedCopy.size();

                    for (int j = 0; j < orderedCount; ++j) {
                        DownloadTask task = (DownloadTask) orderedCopy.get(j);
                        ++topPriority;
                        task.priority = topPriority;
                    }
                }

            }
        }
    }

    public static void moveUp(int categoryFilter, int statusFilter, ArrayList orderedSelected, boolean moveToTop) {
        synchronized (items) {
            ArrayList filtered = filter(categoryFilter, statusFilter, null);
            Collections.sort(filtered, new RecordComparator(13));
            // With nothing in the filtered set, selected tasks keep their priorities.
            if (filtered.isEmpty()) {
                return;
            }

            if (!moveToTop) {
                // Mirror of moveDown: each selected task swaps with the one before it unless that
                // neighbour is selected too, so a selected block keeps its inner order.
                ArrayList selected = new ArrayList(orderedSelected);
                Collections.sort(selected, new RecordComparator(14));
                int selectedCount = selected.size();

                for (int i = 0; i < selectedCount; ++i) {
                    DownloadTask currentItem = (DownloadTask) selected.get(i);
                    int currentIndex = filtered.indexOf(currentItem);
                    // Index 0 cannot move up, and -1 means the task is outside the filtered set.
                    if (currentIndex > 0) {
                        DownloadTask previousItem = (DownloadTask) filtered.get(currentIndex - 1);
                        if (!orderedSelected.contains(previousItem)) {
                            int tmp = currentItem.priority;
                            currentItem.priority = previousItem.priority;
                            previousItem.priority = tmp;
                            filtered.set(currentIndex, previousItem);
                            filtered.set(currentIndex - 1, currentItem);
                        }
                    }
                }
            } else {
                DownloadTask firstItem = (DownloadTask) filtered.get(0);
                // Example: a first priority of 5 and three selected tasks give 4, 3 and 2 in
                // RecordComparator(15) order.
                int bottomPriority = firstItem.priority;
                ArrayList orderedCopy = new ArrayList(orderedSelected);
                Collections.sort(orderedCopy, new RecordComparator(15));
                int orderedCount = orderedCopy.size();

                for (int j = 0; j < orderedCount; ++j) {
                    DownloadTask task = (DownloadTask) orderedCopy.get(j);
                    --bottomPriority;
                    task.priority = bottomPriority;
                }
            }

        }
    }

    public static void refreshUi() {
        try {
            MainActivity activity = MainActivity.instance;
            // No refresh is posted when the activity is absent, finishing or destroyed.
            if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
                return;
            }

            // Posted with runOnUiThread so callers on worker threads can use this method; any
            // exception is dropped.
            activity.runOnUiThread(new ActivityActionTask(activity, 5));
        } catch (Exception e) {
        }
    }

    public static void startWorker(ArrayList orderedSelected, boolean recursive) {
        if (orderedSelected.size() != 0) {
            // Sorted in place by natural order, so the elements must be Comparable.
            Collections.sort(orderedSelected);
            // The thread gets a clone, so clearing the caller's list below does not change the
            // batch it works on.
            ArrayList itemdelete = (ArrayList) orderedSelected.clone();
            ArrayList itemdelete2 = new ArrayList();
            (new LinkDeleteThread(itemdelete, itemdelete2, recursive)).start();
            orderedSelected.clear();
        }
    }

    public static void stopMatching(int categoryFilter, int statusFilter, int selectedStatus) {
        ArrayList touchedItems = new ArrayList();
        // Arguments go to filter in its group, category order; selectedStatus -1 matches every
        // status.
        ArrayList matchingItems = filter(categoryFilter, statusFilter, null);
        int matchingCount = matchingItems.size();

        for (int i = 0; i < matchingCount; ++i) {
            DownloadTask task = (DownloadTask) matchingItems.get(i);
            if (task != null && (selectedStatus == -1 || task.status == selectedStatus)) {
                // Each match is reset, and the whole batch is written by one DatabaseWriteThread
                // with code 4, started even when nothing matched.
                task.resetState();
                touchedItems.add(task);
            }
        }

        (new DatabaseWriteThread(touchedItems, 4)).start();
    }

    public static void refreshAll() {
        // Calls cancelDownload on every task in the list, whatever its status.
        ArrayList list = snapshot();
        int size = list.size();

        for (int i = 0; i < size; ++i) {
            DownloadTask task = (DownloadTask) list.get(i);
            if (task != null) {
                task.cancelDownload();
            }
        }

    }

    /**
     * Each task's id is removed from every favourites list.
     * Exceptions there are ignored so that resetState() and the write still happen.
     */
    public static void deleteItems(ArrayList list) {
        // An empty list is a no-op: no write is started and the screen is not refreshed.
        if (list.size() != 0) {
            // The clone is what the write thread receives, since the caller's list is cleared
            // afterwards.
            ArrayList itemdelete = (ArrayList) list.clone();
            int count = itemdelete.size();

            for (int i = 0; i < count; ++i) {
                DownloadTask task = (DownloadTask) itemdelete.get(i);

                try {
                    FavoriteListManager fm = FavoriteListManager.getInstance(AppUtils.appContext);
                    int lid = task.taskId;
                    ArrayList flist = (ArrayList) fm.items;
                    int size = flist.size();

                    for (int c = 0; c < size; ++c) {
                        FavoriteEntry fe = (FavoriteEntry) flist.get(c);
                        fm.removeItem(lid, fe.id);
                    }
                } catch (Exception e) {
                }

                task.resetState();
            }

            (new DatabaseWriteThread(itemdelete, 4)).start();
            // Cleared only after the write thread has its own copy; the main screen is then
            // refreshed.
            list.clear();
            refreshUi();
        }
    }
}

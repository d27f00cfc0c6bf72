package androidx.recyclerview.widget;

import java.util.Comparator;

import app.browser.ui.TabInfo;
import app.download2.DownloadTask;

/**
 * The app's comparators (not a RecyclerView class); kind picks the order.
 * Downloads, in the order of the sort menu (4..9 for the shown lists, 16..21 for the queue): name
 * A to Z, name Z to A, largest first, smallest first, queue order, reversed queue order.
 * History entries (TabInfo: tabId is the last visit time, progress the visit count, parentTabId
 * the pin position): 10/14 most visited, 11/13 most recent, 12 pinned sites by pin position, then
 * most visited.
 */
public final class p_2 implements Comparator {
    public final int kind;

    public p_2(int kind) {
        this.kind = kind;
    }

    @Override
    public final int compare(Object obj, Object obj2) {
        switch (kind) {
            case 4:
            case 16:
                return compareNames((DownloadTask) obj, (DownloadTask) obj2);
            case 5:
            case 17:
                return compareNames((DownloadTask) obj2, (DownloadTask) obj);
            case 6:
            case 18:
                return Long.compare(((DownloadTask) obj2).size, ((DownloadTask) obj).size);
            case 7:
            case 19:
                return Long.compare(((DownloadTask) obj).size, ((DownloadTask) obj2).size);
            case 8:
            case 20:
                return Integer.compare(((DownloadTask) obj).priority, ((DownloadTask) obj2).priority);
            case 9:
            case 21:
                return Integer.compare(((DownloadTask) obj2).priority, ((DownloadTask) obj).priority);
            case 11:
            case 13:
                return Long.compare(((TabInfo) obj2).tabId, ((TabInfo) obj).tabId);
            case 12: {
                int position = ((TabInfo) obj).parentTabId;
                int position2 = ((TabInfo) obj2).parentTabId;
                if (position >= 0 || position2 >= 0) {
                    if (position < 0) return 1;
                    if (position2 < 0) return -1;
                    if (position != position2) return Integer.compare(position, position2);
                }
                return mostVisited((TabInfo) obj, (TabInfo) obj2);
            }
            default:
                return mostVisited((TabInfo) obj, (TabInfo) obj2);
        }
    }

    private static int compareNames(DownloadTask task, DownloadTask task2) {
        String name = task.fileName == null ? "" : task.fileName;
        String name2 = task2.fileName == null ? "" : task2.fileName;
        return name.compareToIgnoreCase(name2);
    }

    private static int mostVisited(TabInfo item, TabInfo item2) {
        int byCount = Integer.compare(item2.progress, item.progress);
        return byCount != 0 ? byCount : Long.compare(item2.tabId, item.tabId);
    }
}

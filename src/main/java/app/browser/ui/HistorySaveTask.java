/*
 * Turns a list of TabInfo entries into a JSON array of objects and stores the array's text as one
 * string in the browser_history SharedPreferences file. Both branches write url, title,
 * lastVisitTime, visitCount and an optional favicon. The pinned branch also writes isManuallyAdded
 * and pinnedPosition. Any failure while building the array is printed and nothing is written, so
 * the stored value stays as it was.
 */
package app.browser.ui;

import android.graphics.Bitmap;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Serialises a list of TabInfo to JSON in the "browser_history" preferences. Mode 0 writes
 * pinned_sites and other modes write history_items.
 */
public final class HistorySaveTask implements Runnable {
    public final int mode;
    public final HistoryManager history;
    /**
     * The constructor keeps the reference it was given, so the list is read only when the task
     * runs.
     */
    public final ArrayList items;

    public HistorySaveTask(HistoryManager history, ArrayList items, int i) {
        this.mode = i;
        this.history = history;
        this.items = items;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                HistoryManager history = this.history;
                ArrayList items = this.items;
                try {
                    JSONArray jSONArray = new JSONArray();
                    int size = items.size();
                    int i = 0;
                    while (i < size) {
                        Object next = items.get(i);
                        i++;
                        // Every element is cast to TabInfo. Any other type aborts the whole
                        // save through the catch below.
                        TabInfo historyItem = (TabInfo) next;
                        JSONObject jSONObject = new JSONObject();
                        jSONObject.put("url", historyItem.url);
                        jSONObject.put("title", historyItem.title);
                        // TabInfo fields go under history key names: tabId becomes lastVisitTime
                        // and progress becomes visitCount. Below, isIncognito becomes
                        // isManuallyAdded and parentTabId becomes pinnedPosition. Any loader has
                        // to read them back with the same mapping.
                        jSONObject.put("lastVisitTime", historyItem.tabId);
                        jSONObject.put("visitCount", historyItem.progress);
                        jSONObject.put("isManuallyAdded", historyItem.isIncognito);
                        jSONObject.put("pinnedPosition", historyItem.parentTabId);
                        Bitmap bitmap = historyItem.favicon;
                        // The favicon key is left out when there is no bitmap or encoding returns
                        // null, so readers must treat it as optional.
                        if (bitmap != null) {
                            String encodeFavicon = HistoryManager.encodeFavicon(bitmap);
                            if (encodeFavicon != null) {
                                jSONObject.put("favicon", encodeFavicon);
                            }
                        }
                        jSONArray.put(jSONObject);
                    }
                    // The whole array replaces the previous value in one put. apply() updates the
                    // in-memory preferences at once and writes to disk asynchronously.
                    history.context.getSharedPreferences("browser_history", 0).edit().putString("pinned_sites", jSONArray.toString()).apply();
                    return;
                } catch (Throwable th) {
                    th.printStackTrace();
                    return;
                }


            default:
                HistoryManager history2 = this.history;
                ArrayList items2 = this.items;
                try {
                    JSONArray jSONArray2 = new JSONArray();
                    int size2 = items2.size();
                    int i2 = 0;
                    while (i2 < size2) {
                        Object next2 = items2.get(i2);
                        i2++;
                        // The same cast rule as in the pinned branch applies, and a non-TabInfo
                        // element aborts this save too.
                        TabInfo historyItem2 = (TabInfo) next2;
                        JSONObject jSONObject2 = new JSONObject();
                        // History entries carry only four fields plus the optional favicon; no
                        // isManuallyAdded or pinnedPosition keys are written here.
                        jSONObject2.put("url", historyItem2.url);
                        jSONObject2.put("title", historyItem2.title);
                        jSONObject2.put("lastVisitTime", historyItem2.tabId);
                        jSONObject2.put("visitCount", historyItem2.progress);
                        Bitmap bitmap2 = historyItem2.favicon;
                        if (bitmap2 != null) {
                            String encodeFavicon2 = HistoryManager.encodeFavicon(bitmap2);
                            if (encodeFavicon2 != null) {
                                jSONObject2.put("favicon", encodeFavicon2);
                            }
                        }
                        jSONArray2.put(jSONObject2);
                    }
                    // Stored under history_items, separately from pinned_sites, so the two saves
                    // never overwrite each other.
                    history2.context.getSharedPreferences("browser_history", 0).edit().putString("history_items", jSONArray2.toString()).apply();
                    return;
                } catch (Throwable th2) {
                    th2.printStackTrace();
                    return;
                }
        }
    }
}

/*
 * Keeps browsing history in a map keyed by URL and a short list of pinned sites, both loaded from
 * the browser_history SharedPreferences when constructed and written back by HistorySaveTask jobs
 * on one shared background thread. recordVisit is the main entry: it updates or creates the visit
 * entry, debounces a history save through a main-thread handler, applies the optional retention
 * limits, and then either refreshes the matching pinned entry or rebuilds the automatically picked
 * pinned entries from the sorted history. Pinned entries are manual or automatic, told apart by
 * TabInfo.isIncognito, and addOrUpdateSite caps each kind at eight. A blacklist keeps URLs from
 * being picked automatically. Nothing here synchronizes the collections; only the list handed to
 * each save is a copy.
 */
package app.browser.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.analytics.TelemetryThreadFactory;
import app.base.BaseActivity;
import app.log.AppLog;

public final class HistoryManager {
   /**
    * One worker thread shared by every HistoryManager, so saves run off the caller's thread and in
    * the order they were submitted.
    */
   public static final ExecutorService executor = Executors.newSingleThreadExecutor(new TelemetryThreadFactory(1));
   /**
    * Visit entries keyed by the exact URL string; a URL appears at most once, and a later
    * duplicate overwrites the earlier entry.
    */
   public final HashMap historyItems;
   /**
    * Pinned entries in insertion order; isIncognito set means added manually, clear means picked
    * from history. Most methods match entries by exact URL, recordVisit alone by normalizeUrl.
    */
   public final ArrayList pinnedSites;
   public final Context context;
   /**
    * Bound to the main looper, so the debounced saves run on the main thread.
    */
   public final Handler handler = new Handler(Looper.getMainLooper());
   /**
    * Posted with a 750 ms delay by recordVisit; each post first removes the pending one, so a
    * burst of visits gives a single run.
    */
   public final DeferredCall saveHistoryTask = new DeferredCall(this, 0);
   /**
    * Debounced the same way, but only when recordVisit changes a pinned entry's favicon.
    */
   public final DeferredCall savePinnedTask = new DeferredCall(this, 1);
   /**
    * URLs never picked automatically for pinning; a manual add through addOrUpdateSite takes a URL
    * back out.
    */
   public HashSet blacklistedUrls;

   public HistoryManager(BaseActivity context) {
      this.context = context.getApplicationContext();
      this.historyItems = new HashMap();
      this.pinnedSites = new ArrayList();
      this.blacklistedUrls = new HashSet();
      // All three stores share the browser_history preferences file; a missing key leaves the
      // matching collection empty.
      android.content.SharedPreferences prefs = this.context.getSharedPreferences("browser_history", 0);
      String historyJson = prefs.getString("history_items", (String)null);
      if (historyJson != null) {
         try {
            JSONArray historyArray = new JSONArray(historyJson);
            this.historyItems.clear();

            // A JSONException ends the loop, but the entries put before the bad one stay loaded.
            for(int i = 0; i < historyArray.length(); ++i) {
               JSONObject obj = historyArray.getJSONObject(i);
               Bitmap favicon = null;
               if (obj.has("favicon") && !obj.isNull("favicon")) {
                  String faviconBase64 = obj.getString("favicon");

                  try {
                     // Flag 0 is Base64.DEFAULT. A bad favicon only costs the icon: the catch
                     // leaves it null and the entry is still added.
                     byte[] faviconBytes = Base64.decode(faviconBase64, 0);
                     favicon = BitmapFactory.decodeByteArray(faviconBytes, 0, faviconBytes.length);
                  } catch (Exception decodeError) {
                     decodeError.printStackTrace();
                  }
               }

               String url = obj.getString("url");
               String title = obj.getString("title");
               long lastVisitTime = obj.getLong("lastVisitTime");
               int visitCount = obj.getInt("visitCount");
               this.historyItems.put(url, new TabInfo(url, title, lastVisitTime, visitCount, favicon));
            }
         } catch (JSONException parseError) {
            parseError.printStackTrace();
         }
      }

      String sitesJson = prefs.getString("pinned_sites", (String)null);
      if (sitesJson != null) {
         try {
            JSONArray sitesArray = new JSONArray(sitesJson);
            this.pinnedSites.clear();

            for(int i = 0; i < sitesArray.length(); ++i) {
               JSONObject obj = sitesArray.getJSONObject(i);
               Bitmap favicon = null;
               if (obj.has("favicon") && !obj.isNull("favicon")) {
                  String faviconBase64 = obj.getString("favicon");

                  try {
                     byte[] faviconBytes = Base64.decode(faviconBase64, 0);
                     favicon = BitmapFactory.decodeByteArray(faviconBytes, 0, faviconBytes.length);
                  } catch (Exception decodeError) {
                     decodeError.printStackTrace();
                  }

                  // 3 is Log.DEBUG; the message is built only when that level is enabled for the
                  // tag.
                  if (Log.isLoggable("HistoryManager", 3)) {
                     String loadedUrl = obj.getString("url");
                     Log.d("HistoryManager", "Loaded favicon for: " + loadedUrl + ", result: " + (favicon != null ? "success" : "failed"));
                  }
               }

               // Saved entries without these keys load as automatic entries with position -1.
               boolean isManuallyAdded = obj.optBoolean("isManuallyAdded", false);
               int pinnedPosition = obj.optInt("pinnedPosition", -1);
               String url = obj.getString("url");
               String title = obj.getString("title");
               long lastVisitTime = obj.getLong("lastVisitTime");
               int visitCount = obj.getInt("visitCount");
               this.pinnedSites.add(new TabInfo(url, title, lastVisitTime, visitCount, favicon, isManuallyAdded, pinnedPosition));
            }
         } catch (JSONException parseError) {
            parseError.printStackTrace();
         }
      }

      SharedPreferences settingsPrefs = this.context.getSharedPreferences("browser_history", 0);

      try {
         // getStringSet throws ClassCastException when the key holds another type; the bad value
         // is then removed and an empty set used instead.
         Set blacklistedSet = settingsPrefs.getStringSet("blacklisted_urls", (Set)null);
         if (blacklistedSet != null) {
            // Copied because the set returned by SharedPreferences must not be modified, and this
            // one is edited later.
            this.blacklistedUrls = new HashSet(blacklistedSet);
            return;
         }
      } catch (ClassCastException wrongType) {
         settingsPrefs.edit().remove("blacklisted_urls").apply();
      }

      this.blacklistedUrls = new HashSet();
   }

   /**
    * Returns Base64 text (DEFAULT flags, so it may contain line breaks) of the icon as PNG, or
    * null when compression fails or favicon is null, since that exception is caught too. Quality
    * 80 has no effect because PNG is lossless.
    */
   public static String encodeFavicon(Bitmap favicon) {
      try {
         ByteArrayOutputStream baos = new ByteArrayOutputStream();
         favicon.compress(Bitmap.CompressFormat.PNG, 80, baos);
         byte[] faviconBytes = baos.toByteArray();
         return Base64.encodeToString(faviconBytes, 0);
      } catch (Exception encodeError) {
         encodeError.printStackTrace();
         return null;
      }
   }

   // Strips scheme, "www." and a trailing slash so equivalent URLs compare equal
   public static String normalizeUrl(String url) {
      if (url != null && !url.isEmpty()) {
         url = url.replaceFirst("^https?://", "");
         url = url.replaceFirst("^www\\.", "");
         if (url.endsWith("/")) {
            url = url.substring(0, url.length() - 1);
         }

         return url.toLowerCase();
      } else {
         return url;
      }
   }

   /**
    * The kind cap is checked before the search for an existing entry, so once eight entries of the
    * requested kind exist the call returns without touching even a matching entry.
    */
   public final void addOrUpdateSite(String url, String title, Bitmap favicon, boolean isManuallyAdded) {
      // A manual add lifts the URL from the blacklist and saves the set at once.
      if (isManuallyAdded && this.blacklistedUrls.contains(url)) {
         this.blacklistedUrls.remove(url);
         this.context.getSharedPreferences("browser_history", 0).edit().putStringSet("blacklisted_urls", this.blacklistedUrls).apply();
      }

      int manualCount = 0;
      int historyCount = 0;
      Iterator counterIterator = this.pinnedSites.iterator();

      while(counterIterator.hasNext()) {
         TabInfo site = (TabInfo)counterIterator.next();
         if (site.isIncognito) {
            ++manualCount;
         } else {
            ++historyCount;
         }
      }

      // Example: with 8 manual and 3 automatic entries, a manual add returns here while an
      // automatic one continues.
      if (isManuallyAdded && manualCount >= 8 || !isManuallyAdded && historyCount >= 8) {
         return;
      }

      for(Object existing : this.pinnedSites) {
         TabInfo existingSite = (TabInfo)existing;
         // Exact string match, so the http and https forms of one site are separate entries here.
         // On a match the entry takes the requested kind and keeps its old favicon when none is
         // given.
         if (existingSite.url.equals(url)) {
            existingSite.title = title != null && !title.isEmpty() ? title : url;
            if (favicon != null) {
               existingSite.favicon = favicon;
            }

            existingSite.isIncognito = isManuallyAdded;
            this.persistPinnedSites();
            return;
         }
      }

      // A new entry starts with the current time, a count of 1 and position -1; a null or empty
      // title falls back to the URL.
      this.pinnedSites.add(new TabInfo(url, title != null && !title.isEmpty() ? title : url, System.currentTimeMillis(), 1, favicon, isManuallyAdded, -1));
      this.persistPinnedSites();
   }

   public final void recordVisit(String url, String title, Bitmap favicon) {
      // Null, empty and about:blank URLs are ignored entirely: no entry, no save, no retention
      // trim.
      if (url != null && !url.isEmpty() && !url.equals("about:blank")) {
         boolean titleUpdated;
         // Starts true so a newly created entry counts as changed; only the existing-entry branch
         // can clear it.
         boolean faviconUpdated = true;
         TabInfo item = (TabInfo)this.historyItems.get(url);
         if (item != null) {
            String effectiveTitle = title != null && !title.isEmpty() ? title : url;

            if (!effectiveTitle.equals(item.title)) {
               item.title = effectiveTitle;
               titleUpdated = true;
            } else {
               titleUpdated = false;
            }

            // tabId holds the last visit time in milliseconds and progress the visit count;
            // trimOlderThanDays compares against tabId.
            item.tabId = System.currentTimeMillis();
            ++item.progress;
            // Compared by reference, so an equal but newly decoded bitmap still counts as an
            // update.
            if (favicon != null && favicon != item.favicon) {
               item.favicon = favicon;
               if (Log.isLoggable("HistoryManager", 3)) {
                  Log.d("HistoryManager", "Updated history favicon for: " + url);
               }
            } else {
               faviconUpdated = false;
            }
         } else {
            String effectiveTitle = title;
            if (title == null || title.isEmpty()) {
               effectiveTitle = url;
            }

            item = new TabInfo(url, effectiveTitle, System.currentTimeMillis(), 1, favicon);
            this.historyItems.put(url, item);
            titleUpdated = true;
         }

         // Restarting the delay on every visit makes the save run 750 ms after the last visit of a
         // burst.
         this.handler.removeCallbacks(this.saveHistoryTask);
         this.handler.postDelayed(this.saveHistoryTask, 750L);
         // Retention settings come from browser_settings: off by default, any type other than days
         // is read as a count, and the value defaults to 30. Either trim saves at once when it
         // removes anything.
         SharedPreferences settingsPrefs = this.context.getSharedPreferences("browser_settings", 0);
         if (settingsPrefs.getBoolean("history_retention_enabled", false)) {
            String retentionType = settingsPrefs.getString("history_retention_type", "days");
            int retentionValue = settingsPrefs.getInt("history_retention_value", 30);
            if ("days".equals(retentionType)) {
               this.trimOlderThanDays(retentionValue);
            } else {
               this.trimToCount(retentionValue);
            }
         }

         // Pinned entries are revisited only when the title or favicon changed; a repeat visit
         // with the same title and the same bitmap object skips all of this.
         if ((faviconUpdated || titleUpdated) && !this.blacklistedUrls.contains(url)) {
            boolean foundExistingPinned = false;
            String normalizedUrl = normalizeUrl(url);
            Iterator pinnedIterator = this.pinnedSites.iterator();

            while(pinnedIterator.hasNext()) {
               TabInfo pinnedItem = (TabInfo)pinnedIterator.next();
               if (normalizeUrl(pinnedItem.url).equals(normalizedUrl)) {
                  pinnedItem.url = url;
                  pinnedItem.title = item.title;
                  pinnedItem.progress = item.progress;
                  pinnedItem.tabId = item.tabId;
                  foundExistingPinned = true;
                  if (item.favicon != null && item.favicon != pinnedItem.favicon) {
                     pinnedItem.favicon = item.favicon;
                     if (Log.isLoggable("HistoryManager", 3)) {
                        Log.d("HistoryManager", "Updated pinned site favicon for: " + url);
                     }

                     // Only a favicon change schedules a pinned save here; title, count and time
                     // are copied into the entry without one.
                     this.handler.removeCallbacks(this.savePinnedTask);
                     this.handler.postDelayed(this.savePinnedTask, 750L);
                  }
                  break;
               }
            }

            // No pinned match: the automatic entries are rebuilt from the non-blacklisted history
            // sorted with p_2(10).
            if (!foundExistingPinned) {
               ArrayList allItems = new ArrayList(this.historyItems.values());
               ArrayList nonBlacklistedItems = new ArrayList();
               Iterator itemIterator = allItems.iterator();

               while(itemIterator.hasNext()) {
                  TabInfo historyItem = (TabInfo)itemIterator.next();
                  String itemUrl = historyItem.url;
                  if (!this.blacklistedUrls.contains(itemUrl)) {
                     nonBlacklistedItems.add(historyItem);
                  }
               }

               Collections.sort(nonBlacklistedItems, new androidx.recyclerview.widget.p_2(10));
               // At most 8 automatic entries, fewer when the non-blacklisted history is shorter; 5
               // items give 5.
               int maxHistorySizeNeeded = Math.min(8, nonBlacklistedItems.size());
               HashSet newTopHistoryUrls = new HashSet();

               for(int i = 0; i < maxHistorySizeNeeded; ++i) {
                  newTopHistoryUrls.add(((TabInfo)nonBlacklistedItems.get(i)).url);
               }

               ArrayList pinnedToRemove = new ArrayList();
               Iterator pinIterator = this.pinnedSites.iterator();

               while(pinIterator.hasNext()) {
                  TabInfo pinnedHistoryItem = (TabInfo)pinIterator.next();
                  // Manual entries stay whatever their rank; automatic ones outside the new top
                  // set are dropped.
                  if (!pinnedHistoryItem.isIncognito && !newTopHistoryUrls.contains(pinnedHistoryItem.url)) {
                     pinnedToRemove.add(pinnedHistoryItem);
                  }
               }

               this.pinnedSites.removeAll(pinnedToRemove);

               for(int i = 0; i < maxHistorySizeNeeded; ++i) {
                  TabInfo topItem = (TabInfo)nonBlacklistedItems.get(i);
                  boolean alreadyExists = false;
                  Iterator checkIterator = this.pinnedSites.iterator();

                  while(checkIterator.hasNext()) {
                     TabInfo pinnedHistoryItem = (TabInfo)checkIterator.next();
                     // A manual entry with the same URL also counts as present, so no automatic
                     // duplicate is added beside it.
                     if (pinnedHistoryItem.url.equals(topItem.url)) {
                        alreadyExists = true;
                        break;
                     }
                  }

                  if (!alreadyExists) {
                     this.pinnedSites.add(new TabInfo(topItem.url, topItem.title, topItem.tabId, topItem.progress, topItem.favicon, false, -1));
                  }
               }

               // Saved at once rather than debounced, even when nothing was removed or added.
               this.persistPinnedSites();
            }

         }
      }
   }

   /**
    * Tops automatic pinned entries up to eight from the non-blacklisted history sorted with
    * p_2(13). Example: 5 automatic entries give a need of 3, so the first 3 sorted items are
    * examined; any already pinned are skipped without looking further, so fewer than 3 may be
    * added. Each add goes through addOrUpdateSite, which applies the cap and saves once per added
    * site.
    */
   public final void fillRecentSites() {
      int autoAddedCount = 0;
      Iterator sitesIterator = this.pinnedSites.iterator();

      while(sitesIterator.hasNext()) {
         TabInfo site = (TabInfo)sitesIterator.next();
         if (!site.isIncognito) {
            ++autoAddedCount;
         }
      }

      int numRecentSitesNeeded = 8 - autoAddedCount;
      if (numRecentSitesNeeded > 0) {
         ArrayList allHistoryItems = new ArrayList(this.historyItems.values());
         ArrayList nonBlacklistedItems = new ArrayList();
         Iterator itemIterator = allHistoryItems.iterator();

         while(itemIterator.hasNext()) {
            TabInfo item = (TabInfo)itemIterator.next();
            String url = item.url;
            if (!this.blacklistedUrls.contains(url)) {
               nonBlacklistedItems.add(item);
            }
         }

         Collections.sort(nonBlacklistedItems, new androidx.recyclerview.widget.p_2(13));
         int maxHistorySizeNeeded = Math.min(numRecentSitesNeeded, nonBlacklistedItems.size());

         for(int i = 0; i < maxHistorySizeNeeded; ++i) {
            TabInfo historyItem = (TabInfo)nonBlacklistedItems.get(i);
            boolean alreadyExists = false;
            Iterator checkIterator = this.pinnedSites.iterator();

            while(checkIterator.hasNext()) {
               TabInfo pinnedHistoryItem = (TabInfo)checkIterator.next();
               if (pinnedHistoryItem.url.equals(historyItem.url)) {
                  alreadyExists = true;
                  break;
               }
            }

            if (!alreadyExists) {
               this.addOrUpdateSite(historyItem.url, historyItem.title, historyItem.favicon, false);
            }
         }
      }

   }

   /**
    * Returns a new list, so callers may reorder it without touching the map, though its elements
    * are the same entry objects the map holds. Order comes from p_2(11).
    */
   public final ArrayList getHistoryByRecency() {
      ArrayList historyList = new ArrayList(this.historyItems.values());
      Collections.sort(historyList, new androidx.recyclerview.widget.p_2(11));
      return historyList;
   }

   /**
    * query must be non-null. Matches case-insensitively as a substring of URL or title, sorts the
    * matches with p_2(14) and returns at most the first three; an empty query gives an empty list.
    */
   public final List search(String query) {
      ArrayList results = null;
      if (query.isEmpty()) {
         results = new ArrayList();
      } else {
         String lowerQuery = query.toLowerCase();
         ArrayList searchResults = new ArrayList();
         Iterator itemsIterator = this.historyItems.values().iterator();

         while(true) {
            TabInfo item = null;
            do {
               if (!itemsIterator.hasNext()) {
                  Collections.sort(searchResults, new androidx.recyclerview.widget.p_2(14));
                  results = searchResults;
                  break;
               }

               item = (TabInfo)itemsIterator.next();
            } while(!item.url.toLowerCase().contains(lowerQuery) && !item.title.toLowerCase().contains(lowerQuery));

            // True only after the inner loop ran out of items and assigned the sorted matches to
            // results; this is the single exit of the outer loop.
            if (!itemsIterator.hasNext() && results != null && results == searchResults) {
               break;
            }

            searchResults.add(item);
         }
      }

      // The result is a subList view backed by the list built above.
      return results.subList(0, Math.min(3, results.size()));
   }

   /**
    * Removes every entry whose URL matches exactly, not through normalizeUrl, and does not
    * blacklist the URL. The save is queued even when nothing matched.
    */
   public final void removePinnedSite(String url) {
      Iterator iterator = this.pinnedSites.iterator();

      while(iterator.hasNext()) {
         TabInfo item = (TabInfo)iterator.next();
         if (item.url.equals(url)) {
            iterator.remove();
         }
      }

      this.persistPinnedSites();
   }

   public final void persistHistory() {
      // Caps the map at 500 by keeping the first 500 entries of getHistoryByRecency; 520 entries
      // lose the last 20 in that order. The cap applies to the live map, not only to the save.
      if (this.historyItems.size() > 500) {
         ArrayList allItems = this.getHistoryByRecency();
         this.historyItems.clear();

         for(int i = 0; i < Math.min(500, allItems.size()); ++i) {
            TabInfo item = (TabInfo)allItems.get(i);
            this.historyItems.put(item.url, item);
         }
      }

      // The list is copied so the background save does not see later changes to the map. The
      // TabInfo objects themselves are shared.
      ArrayList historyToSave = new ArrayList(this.historyItems.values());
      HistorySaveTask saveTask = new HistorySaveTask(this, historyToSave, 1);
      executor.execute(saveTask);
   }

   public final void persistPinnedSites() {
      // Copied so later edits to pinnedSites do not change what the queued save writes.
      ArrayList sitesToSave = new ArrayList(this.pinnedSites);
      HistorySaveTask saveTask = new HistorySaveTask(this, sitesToSave, 0);
      executor.execute(saveTask);
   }

   public final void trimToCount(int keepItems) {
      // Zero or negative counts do nothing.
      if (keepItems > 0) {
         ArrayList allItems = this.getHistoryByRecency();
         if (allItems.size() > keepItems) {
            // Example: 40 entries with keepItems 30 give itemsToRemove 10; the first 30 in sorted
            // order go back into the cleared map.
            int itemsToRemove = allItems.size() - keepItems;
            this.historyItems.clear();

            for(int i = 0; i < keepItems && i < allItems.size(); ++i) {
               TabInfo item = (TabInfo)allItems.get(i);
               this.historyItems.put(item.url, item);
            }

            // Saved at once rather than through the debounce handler.
            this.persistHistory();
            AppLog.appendAndLog(new StringBuilder("Trimmed ").append(itemsToRemove).append(" history items to keep only ").append(keepItems), " most recent", "HistoryManager");
         }
      }
   }

   public final void trimOlderThanDays(int days) {
      if (days > 0) {
         // Long arithmetic avoids int overflow: 30 days is 30 × 86,400,000 = 2,592,000,000 ms,
         // beyond Integer.MAX_VALUE.
         long cutoffTime = System.currentTimeMillis() - (long)days * 24L * 60L * 60L * 1000L;
         // Keys are gathered first and removed afterwards, since removing from the map while
         // iterating its entrySet would throw ConcurrentModificationException.
         ArrayList keysToRemove = new ArrayList();
         Iterator iterator = this.historyItems.entrySet().iterator();

         while(iterator.hasNext()) {
            Map.Entry entry = (Map.Entry)iterator.next();
            // tabId carries the last visit time that recordVisit sets.
            if (((TabInfo)entry.getValue()).tabId < cutoffTime) {
               keysToRemove.add((String)entry.getKey());
            }
         }

         int removedCount = 0;
         Iterator it = keysToRemove.iterator();

         while(it.hasNext()) {
            String key = (String)it.next();
            this.historyItems.remove(key);
            ++removedCount;
         }

         // Nothing removed means no save and no log line.
         if (removedCount > 0) {
            this.persistHistory();
            AppLog.appendAndLog(new StringBuilder("Trimmed ").append(removedCount).append(" history items older than ").append(days), " days", "HistoryManager");
         }
      }
   }
}

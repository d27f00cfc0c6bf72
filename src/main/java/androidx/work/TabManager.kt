/*
 * Keeps a browser's list of open tabs and its current tab, and handles opening, switching,
 * closing, evicting and saving tabs, passing each change on to the host BrowserActivity. The tab
 * methods cast b to the tab list, c to the current tab and d to the host activity, so b must hold
 * an ArrayList before any of them runs. A null d skips every UI step. n writes tabs as a JSON
 * array into the "browser_tabs" preferences and m reads them back; l filters URLs in both
 * directions. k reuses the same fields as a counter array, a last-state array and a result array,
 * under a lock.
 */
package androidx.work

import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Log
import android.widget.Toast
import app.browser.ui.BrowserUiTask
import app.browser.ui.Tab
import com.obdefen.manager.R
import com.obdefen.manager.browser.BrowserActivity
import org.json.JSONArray
import org.json.JSONObject
import java.util.ArrayList
import java.util.Locale

class TabManager {

    @JvmField
    var b: Any? = null

    @JvmField
    var c: Any? = null

    /**
     * The tab methods use this as a one-shot memory-warning flag that they set but never clear. k
     * reads it as a pending-change flag and resets it.
     */
    @JvmField
    var a = false

    @JvmField
    var d: Any? = null

    // Leaves all fields unset
    constructor(kind: Int)

    /**
     * Opens a tab unless 15 already exist; at the limit it shows a toast and returns null without
     * touching the list. On success the new tab becomes current, and the host refreshes its tab
     * UI, shows the tab and toasts the tab's title. For example, with 14 tabs the 15th is added
     * and the next call returns null.
     */
    fun a(url: String?, incognito: Boolean): Tab? {
        // Check tab limit before adding
        val tabs = b as ArrayList<Tab>
        if (tabs.size >= 15) {
            Log.d("TabManager", "Tab limit reached (15), rejecting new tab")
            // Notify user via Toast
            val ctx = d as BrowserActivity?
            ctx?.let {
                Toast.makeText(
                    it,
                    it.getString(R.string.browser_tab_limit_reached, 15),
                    Toast.LENGTH_LONG
                ).show()
            }
            return null
        }

        val tab = Tab(url, incognito)
        tabs.add(tab)
        c = tab

        Log.d("TabManager", "Added new tab: ${tab.tabId}, total tabs: ${tabs.size}")

        // Show memory warning at threshold
        if (tabs.size >= 10 && !a) {
            // Because the flag stays true, the warning appears once: falling below 10 and growing
            // back to 10 does not show it again.
            a = true
            val ctx = d as BrowserActivity?
            ctx?.let {
                Toast.makeText(
                    it,
                    it.getString(R.string.browser_memory_warning, tabs.size),
                    Toast.LENGTH_LONG
                ).show()
            }
        }

        // Update UI if BrowserActivity
        val activity = d as BrowserActivity?
        activity?.let { hostActivity ->
            hostActivity.updateTabUi()
            hostActivity.showTab(tab)

            // Show toast with null safety
            if (!hostActivity.destroyedFlag) {
                // Errors while building the toast are swallowed so that the tab is still returned,
                // and a null title becomes an empty string.
                try {
                    val title = tab.getDisplayTitle()
                    val message = hostActivity.getString(R.string.browser_tab_added, title ?: "")
                    Toast.makeText(
                        hostActivity,
                        message,
                        Toast.LENGTH_SHORT
                    ).show()
                } catch (e: Exception) {
                    // Ignore if unable to show toast
                }
            }
        }

        return tab
    }

    fun d(): Boolean {
        // Uses the same bound as a(): 14 tabs gives true and 15 gives false.
        return (b as ArrayList<Tab?>).size < 15
    }

    /**
     * Destroys every tab, then empties the list and clears the current tab; the loop walks the
     * snapshot made by toList rather than the live list. The host activity is not notified.
     */
    fun f() {
        val tabs = b as ArrayList<Tab?>
        // Cleanup all tabs before clearing
        tabs.toList().forEach { it?.destroy() }
        tabs.clear()
        c = null
        Log.d("TabManager", "Closed all tabs")
    }

    /**
     * Frees a slot by closing, through h, the tab with the smallest lastAccessTime that is not the
     * current tab. Because the comparison is strict, the earlier of two tied tabs wins. If only
     * the current tab exists, the first entry is closed instead, and that may be the current tab.
     */
    fun g() {
        val tabs = b as ArrayList<Tab?>
        // Find tab with oldest access time (not current)
        var oldestTab: Tab? = null
        // Starting at MAX_VALUE makes any real access time beat it.
        var oldestTime = Long.MAX_VALUE

        tabs.forEach { tab ->
            if (tab != null && tab !== c) {
                if (tab.lastAccessTime < oldestTime) {
                    oldestTime = tab.lastAccessTime
                    oldestTab = tab
                }
            }
        }

        oldestTab?.let {
            Log.d("TabManager", "Closing oldest tab to make room: ${it.tabId}")
            h(it.tabId)
        } ?: run {
            // If no suitable tab found, close the first one
            if (tabs.isNotEmpty()) {
                tabs[0]?.let {
                    Log.d("TabManager", "Closing first tab: ${it.tabId}")
                    h(it.tabId)
                }
            }
        }
    }

    /**
     * Removes the first tab whose id matches. If that tab was current, the tab found by passing
     * its pendingUrl to j takes over, and otherwise the last remaining tab does. The host then
     * records a visit, starts a background task, refreshes the UI and shows the home page once no
     * tabs remain. The removed tab is destroyed only after its url, title and favicon have been
     * read.
     */
    fun h(tabId: String?) {
        if (tabId == null) return
        var tabToRemove: Tab? = null
        for (tabList in b as ArrayList<Tab?>) {
            if (tabList != null && tabId == tabList.tabId) {
                tabToRemove = tabList
                break
            }
        }

        tabToRemove?.let { tab ->
            (b as ArrayList<Tab?>).remove(tab)
            Log.d("TabManager", "Closed tab: $tabId, remaining tabs: ${(b as ArrayList<Tab?>).size}")

            // If we closed the current tab, select appropriate tab to activate
            val currentTab = c as Tab?
            if (currentTab != null && currentTab.tabId == tabId) {
                if ((b as ArrayList<Tab?>).isNotEmpty()) {
                    // Look up the tab the closed one was opened from
                    val pendingUrl = tab.pendingUrl
                    // j compares against tab ids, so a parent is found only when pendingUrl holds
                    // a tab's id.
                    val parentTab = if (!pendingUrl.isNullOrEmpty()) {
                        j(pendingUrl)
                    } else null

                    if (parentTab != null) {
                        // Switch to parent tab
                        c = parentTab
                        Log.d("TabManager", "Returning to parent tab: $pendingUrl")
                    } else {
                        // Fallback to last tab
                        c = (b as ArrayList<Tab?>).last()
                    }

                    // Update UI
                    val parent = d as BrowserActivity?
                    parent?.applyTabState(c as Tab?)
                } else {
                    // Closing the last tab leaves no current tab.
                    c = null
                }
            }

            (d as BrowserActivity?)?.let { hostActivity ->
                val url = tab.url
                // A visit is recorded only for a non-empty URL that is not about:blank, from a tab
                // that is not incognito, and only while the activity is not destroyed.
                if (!url.isNullOrEmpty() && url != "about:blank" && !tab.isIncognito) {
                    if (!hostActivity.destroyedFlag) {
                        val bitmap = tab.favicon
                        val hasBitmap = bitmap != null
                        Log.d("BrowserActivity", "Tab removed: ${tab.url}, favicon: ${if (hasBitmap) "exists" else "null"}")
                        hostActivity.bookmarkStore.recordVisit(tab.url, tab.title, bitmap)
                    }
                }

                // Runs the task on a new thread so the closing call does not wait for it.
                Thread(BrowserUiTask(hostActivity, 4)).start()
                hostActivity.updateTabUi()

                // If no more tabs, show home page
                if (hostActivity.tabManager.let { manager ->
                        val tabsField = manager.b as ArrayList<Tab?>
                        tabsField.size == 0
                    }) {
                    hostActivity.showHomePage()
                    hostActivity.urlEditText.setText("")
                }
            }

            // Release the closed tab's resources once its data has been used
            tab.destroy()
        }
    }

    fun i(): ArrayList<Tab> {
        // Returns a new list, so callers can add to or remove from it without changing b; the Tab
        // objects themselves are shared.
        return ArrayList(b as ArrayList<Tab>)
    }

    /**
     * Linear search that returns the first tab with this id, or null for a null id or no match.
     */
    fun j(tabId: String?): Tab? {
        if (tabId == null) return null
        for (tab in b as ArrayList<Tab?>) {
            if (tab != null && tabId == tab.tabId) {
                return tab
            }
        }
        return null
    }

    /**
     * Returns the change state of each entry since the last call
     * (1 = became active, 2 = became inactive, 0 = unchanged),
     * or `null` if nothing changed.
     */
    fun k(): IntArray? {
        synchronized(this) {
            if (a) {
                val counts = b as LongArray
                for (i in counts.indices) {
                    // An entry counts as active when its counter is above zero, and that state is
                    // compared with the one stored in c. For example, a counter of 3 with a stored
                    // false gives 1, and a counter of 0 with a stored true gives 2.
                    val started = counts[i] > 0L
                    if (started != (c as BooleanArray)[i]) {
                        (d as IntArray)[i] = if (started) 1 else 2
                    } else {
                        (d as IntArray)[i] = 0
                    }
                    (c as BooleanArray)[i] = started
                }
                // Clearing the flag makes later calls return null until a is set again.
                a = false
                // A clone is returned because d is reused and overwritten on every changed call.
                return (d as IntArray).clone()
            } else {
                return null
            }
        }
    }

    /**
     * Restore saved tabs from SharedPreferences
     * Skips tabs with invalid URLs
     */
    fun m(activity: BrowserActivity) {
        // Restored tabs are appended to whatever b already holds; the list is not cleared first.
        val tabs = b as ArrayList<Tab?>

        try {
            val prefs = activity.getSharedPreferences("browser_tabs", Context.MODE_PRIVATE)
            // The "[]" default turns missing data into zero tabs.
            val tabsData = prefs.getString("tabs_data", "[]")
            val currentTabId = prefs.getString("current_tab_id", "")

            val jsonArray = JSONArray(tabsData)
            for (i in 0 until jsonArray.length()) {
                val jsonObject = jsonArray.getJSONObject(i)

                // getString throws when "url" is absent; the catch at the end then stops the
                // restore, and tabs added before that stay in the list.
                val url = jsonObject.getString("url")

                // Validate URL before restoring
                if (url != null && !l(url)) {
                    Log.d("TabManager", "Skipping invalid URL during restore: $url")
                    continue
                }

                val tab = Tab(
                    url,
                    false
                )
                // The saved id replaces the new tab's own, so current_tab_id still matches it.
                tab.tabId = (jsonObject.getString("id"))
                tab.title = (jsonObject.optString("title", ""))
                tab.scrollY = (jsonObject.optInt("scrollY", 0))

                tabs.add(tab)
            }

            // Find current tab
            if (currentTabId!!.isNotEmpty()) {
                for (tab in tabs) {
                    if (tab != null && currentTabId == tab.tabId) {
                        c = tab
                        break
                    }
                }
            }

            // If no current tab found, use first tab
            if (c as Tab? == null && tabs.isNotEmpty()) {
                // Only runs when no current tab is set. For example, if the saved current tab was
                // incognito and therefore not saved, the first restored tab becomes current.
                c = tabs[0]
            }

            Log.d("TabManager", "Restored ${tabs.size} tabs from storage")
        } catch (e: Exception) {
            Log.e("TabManager", "Error restoring tabs", e)
        }
    }

    /**
     * Saves every non-null, non-incognito tab whose URL passes l, together with the current tab's
     * id, replacing the previous "tabs_data".
     */
    fun n(context: Context) {
        try {
            val prefs = context.getSharedPreferences("browser_tabs", Context.MODE_PRIVATE)
            val jsonArray = JSONArray()

            for (tab in b as ArrayList<Tab?>) {
                if (tab == null) continue

                // Skip incognito tabs - they should not be saved
                if (tab.isIncognito) {
                    continue
                }

                val url = tab.url
                // Skip invalid URLs
                if (url != null && !l(url)) {
                    Log.d("TabManager", "Skipping invalid URL for save: $url")
                    continue
                }

                val jsonObject = JSONObject()
                jsonObject.put("id", tab.tabId)
                // A null URL is stored as "", which l accepts on restore.
                jsonObject.put("url", url ?: "")
                jsonObject.put("title", tab.title)
                jsonObject.put("scrollY", tab.scrollY)
                jsonObject.put("createdAt", tab.creationTime)
                jsonObject.put("lastAccessedAt", tab.lastAccessTime)

                jsonArray.put(jsonObject)
            }

            val currentTab = c as Tab?
            val currentTabId = if (currentTab != null) currentTab.tabId else ""
            // apply() writes in the background, so this returns before the data reaches disk.
            prefs.edit()
                .putString("tabs_data", jsonArray.toString())
                .putString("current_tab_id", currentTabId)
                .apply()

            Log.d("TabManager", "Saved ${jsonArray.length()} tabs to storage")
        } catch (e: Exception) {
            Log.e("TabManager", "Error saving tabs", e)
        }
    }

    /**
     * Makes the tab with this id current, stamps its lastAccessTime (which g uses to pick the tab
     * to evict), and hands it to the host. An unknown id does nothing.
     */
    fun o(tabId: String?) {
        if (tabId == null) return
        var selectedTab: Tab? = null
        for (tabList in b as ArrayList<Tab?>) {
            if (tabList != null && tabId == tabList.tabId) {
                selectedTab = tabList
                break
            }
        }

        selectedTab?.let { tab ->
            // Update current tab
            c = tab
            tab.lastAccessTime = System.currentTimeMillis()

            Log.d("TabManager", "Switched to tab: $tabId")

            // Update UI through parent activity
            val parent = d as BrowserActivity?
            parent?.applyTabState(tab)
        }
    }

    companion object {
        /**
         * Clear all saved tabs data
         */
        @JvmStatic
        fun e(context: Context) {
            // Removes every key in "browser_tabs", including the current tab id.
            context.getSharedPreferences("browser_tabs", Context.MODE_PRIVATE)
                .edit()
                .clear()
                .apply()
            Log.d("TabManager", "Cleared saved tabs data")
        }

        /**
         * Validate URL before saving/restoring
         * Blocks dangerous and unknown schemes
         */
        @JvmStatic
        fun l(url: String): Boolean {
            if (url.isEmpty()) return true // Empty is valid

            val lowerUrl = url.lowercase(Locale.getDefault())
            return when {
                // Block dangerous schemes
                lowerUrl.startsWith("javascript:") -> false
                lowerUrl.startsWith("data:") -> false
                lowerUrl.startsWith("intent://") -> false
                // Allow standard web schemes
                lowerUrl.startsWith("http://") -> true
                lowerUrl.startsWith("https://") -> true
                lowerUrl == "about:blank" -> true
                lowerUrl.startsWith("file://") -> true
                // Default deny unknown schemes
                else -> false
            }
        }
    }
}

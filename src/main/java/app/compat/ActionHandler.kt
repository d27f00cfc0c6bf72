/*
 * Routes Android UI callbacks to two screens and adds a set of static helpers, choosing each
 * callback's behaviour from the kind value given at construction. For action mode, kind 6 works on
 * the download list in MainActivity and every other kind works on the list in WebActivity. Both
 * branches read and write the selection kept in static fields of those activities. Creating the
 * mode inflates and tints the context menu, item clicks reorder, invert, select, edit or remove
 * the selection and then refresh, and destroying the mode clears the selection and restores the
 * UI. Swipe-refresh callbacks reload WebActivity's web view. The View helpers reach newer or
 * private View members and record each successful or failed lookup in companion flags that every
 * instance shares.
 */
package app.compat

import android.content.Intent
import android.content.res.Configuration
import android.graphics.Matrix
import android.graphics.Path
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.text.TextUtils
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View

import androidx.appcompat.view.ActionMode
import androidx.appcompat.view.menu.MenuBuilder
import androidx.appcompat.view.menu.MenuPresenter
import androidx.preference.EditTextPreference
import androidx.preference.ListPreference
import androidx.preference.Preference
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.google.android.gms.ads.nativead.NativeAd
import com.obdefen.manager.R
import com.obdefen.manager.activity.MainActivity
import com.obdefen.manager.activity.WebActivity
import com.obdefen.manager.dialog.DialogBook
import com.obdefen.manager.setting.SettingsPref

import app.drawer.NavItem
import app.drawer.PillNavRunnable
import app.action.AdCompletedNotifier
import app.action2.UiStyleTask
import app.ads.NativeAdCallback
import app.util.AppUtils
import app.download2.AppHelpers
import app.download2.DownloadTask
import app.download2.DownloadQuery
import app.download2.LineRecord
import app.download2.TaskRegistry

import java.lang.reflect.Field
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Method
import java.util.Arrays
import java.util.Collections

import okio.ByteString

/**
 * kind is the only per-instance state, and every multi-branch callback switches on it. Value 6
 * drives the action-mode and menu callbacks, 14 the ad log text, 26 the preference summary and 28
 * the clock source. Any other value takes the else branch of each callback, so an instance only
 * behaves meaningfully in the callbacks its kind was chosen for.
 */
class ActionHandler(@JvmField val kind: Int) : MenuPresenter.Callback,
    ActionMode.Callback, SwipeRefreshLayout.OnRefreshListener,
    SwipeRefreshLayout.OnChildScrollUpCallback, NativeAdCallback {

    /**
     * Kind 6 undoes what onCreateActionMode set up: it clears the selection, hides the context bar
     * and animates the bottom nav back to its tabs. actionMode is nulled before refreshAdapters
     * runs.
     */
    override fun onDestroyActionMode(mode: ActionMode) {
        when (kind) {
            6 -> {
                MainActivity.selectedItems.clear()
                MainActivity.contextMenu?.visibility = View.GONE
                val nav = MainActivity.bottomNav
                if (nav != null) {
                    val tabs: List<NavItem> = nav.navTabs
                    // indicatorSuppressed is set true in onCreateActionMode and reset here, so the
                    // restore animation runs only once per selection session even if this callback
                    // repeats.
                    if (nav.indicatorSuppressed) {
                        nav.indicatorSuppressed = false
                        // The offset is 20 density-scaled pixels, e.g. 40 px at density 2. The nav
                        // container slides down by this offset as it fades out, and the tabs start
                        // this far above their rest position.
                        val cfg = nav.density * 20f
                        nav.animateIndicator = false
                        nav.invalidate()
                        nav.navContainer.animate().alpha(0f).translationY(cfg)
                            .setDuration(200L)
                            .withEndAction(PillNavRunnable(nav, 2))
                            .start()
                        // Every tab container is placed at alpha 0 and -cfg before any tab
                        // animation starts, so all tabs fade in from the same starting state.
                        for (item in tabs) {
                            val cv = item.container
                            if (cv != null) {
                                cv.visibility = View.VISIBLE
                                cv.alpha = 0f
                                cv.translationY = -cfg
                            }
                        }
                        // The tabs fade in after a 50 ms delay, overlapping the container's 200 ms
                        // fade-out.
                        for (item in tabs) {
                            val cv = item.container
                            if (cv != null) {
                                cv.animate().alpha(1f).translationY(0f)
                                    .setDuration(200L)
                                    .setStartDelay(50L)
                                    .withEndAction(PillNavRunnable(nav, 3))
                                    .start()
                            }
                        }
                    }
                }
                MainActivity.actionMode = null
                MainActivity.refreshAdapters()
                return
            }

            else -> {
                // Any other kind resets WebActivity instead: it clears the selection, hides the
                // context layout and drops bookmarkManager before the list redraws.
                WebActivity.selectedItems.clear()
                WebActivity.contextMenuLayout?.visibility = View.GONE
                WebActivity.bookmarkManager = null
                WebActivity.refreshList()
                return
            }
        }
    }

    override fun onOpenSubMenu(menu: MenuBuilder): Boolean = false

    override fun onCloseMenu(menu: MenuBuilder, closing: Boolean) {
    }

    /**
     * Reloads the web view if one is set and does nothing otherwise.
     */
    override fun onRefresh() {
        val v = WebActivity.webView
        if (v != null) v.reload()
    }

    /**
     * Both branches return false, telling ActionMode the menu was not changed; the only effect is
     * resetting a counter and a ready or reload flag.
     */
    override fun onPrepareActionMode(mode: ActionMode, edit: Menu): Boolean {
        when (kind) {
            6 -> {
                // The counter and isReloading are touched only when a list adapter exists.
                MainActivity.listAdapter?.let {
                    it.refreshCounter = 54
                    MainActivity.isReloading = false
                }
                return false
            }

            else -> {
                WebActivity.pagerAdapterRef.scrollCounter = 36
                WebActivity.ready = false
                return false
            }
        }
    }

    /**
     * The menu is inflated fresh each time a mode is created, so items removed below are back for
     * the next selection session.
     */
    override fun onCreateActionMode(mode: ActionMode, menu: Menu): Boolean {
        when (kind) {
            6 -> {
                mode.menuInflater.inflate(R.menu.context, menu)
                // The tint is passed as a raw color int: theme mode 1 selects -1 and every other
                // mode selects -0xaaaaab, for all four icons.
                val iconColor = if (SettingsPref.resolveThemeMode(MainActivity.instance) == 1) -1 else -0xaaaaab
                MainActivity.tintMenuIcon(iconColor, menu.findItem(R.id.menu_theend))
                MainActivity.tintMenuIcon(iconColor, menu.findItem(R.id.menu_begin))
                MainActivity.tintMenuIcon(iconColor, menu.findItem(R.id.menu_invert))
                MainActivity.tintMenuIcon(iconColor, menu.findItem(R.id.menu_select))

                // Reordering is only offered for the manual sort modes without an active filter
                val fb = MainActivity.filterBar
                // Reordering is allowed only when the active tab's sort value is 4 or 5 (tab 0
                // reads queueSort, any other tab finishedSort), no selectedKey is set and no
                // download is pending. For example, tab 0 with queueSort 5 and nothing pending
                // gives true, while queueSort 3 gives false. A null filterBar gives false.
                val showPriority = if (fb != null) {
                    val p = if (fb.tab == 0) fb.queueSort else fb.finishedSort
                    (p == 4 || p == 5) && MainActivity.selectedKey == null && !MainActivity.hasPendingDownload
                } else false
                val nav = MainActivity.bottomNav
                if (nav != null) {
                    val fb2 = MainActivity.filterBar
                    // The same condition is evaluated again for the nav's up and down items, so
                    // they show exactly when the menu keeps its move items.
                    val showItems = if (fb2 != null) {
                        val p2 = if (fb2.tab == 0) fb2.queueSort else fb2.finishedSort
                        (p2 == 4 || p2 == 5) && MainActivity.selectedKey == null && !MainActivity.hasPendingDownload
                    } else false
                    nav.setItemVisibility(R.id.contex_down, showItems)
                    nav.setItemVisibility(R.id.contex_up, showItems)
                    // Switches the nav into selection mode once per session: the tabs fade out
                    // upward while the container fades in from below, the reverse of
                    // onDestroyActionMode.
                    if (!nav.indicatorSuppressed) {
                        nav.indicatorSuppressed = true
                        val cfg = nav.density * 20f
                        for (item in nav.navTabs) {
                            val cv = item.container
                            if (cv != null) {
                                cv.animate().alpha(0f).translationY(-cfg)
                                    .setDuration(200L)
                                    .withEndAction(AdCompletedNotifier(item, 23))
                                    .start()
                            }
                        }
                        nav.navContainer.visibility = View.VISIBLE
                        nav.navContainer.alpha = 0f
                        nav.navContainer.translationY = cfg
                        nav.navContainer.animate().alpha(1f).translationY(0f)
                            .setDuration(200L)
                            .setStartDelay(50L)
                            .start()
                        nav.invalidate()
                    }
                }
                MainActivity.contextMenu?.visibility = View.GONE
                // isWideLayout is nullable, so the styling task is posted only when it is true and
                // an instance exists; it runs 50 ms later on the main looper with the same icon
                // color.
                if (MainActivity.isWideLayout != null &&
                    MainActivity.isWideLayout!! && MainActivity.instance != null) {
                    Handler(Looper.getMainLooper()).postDelayed(UiStyleTask(iconColor, 0), 50L)
                }
                // Without a manual sort the four move items are removed from this menu instance.
                if (!showPriority) {
                    menu.removeItem(R.id.menu_down)
                    menu.removeItem(R.id.menu_up)
                    menu.removeItem(R.id.menu_theend)
                    menu.removeItem(R.id.menu_begin)
                }
                return true
            }

            else -> {
                // The web branch tints the same four icons from color resources, using one
                // resource for theme mode 0 and another for every other mode.
                mode.menuInflater.inflate(R.menu.context, menu)
                WebActivity.tintMenuIcon(WebActivity.instance, menu.findItem(R.id.menu_theend),
                    if (SettingsPref.resolveThemeMode(WebActivity.instance) == 0) R.color.colorTint_Light_gery else R.color.colorTint_Dark)
                WebActivity.tintMenuIcon(WebActivity.instance, menu.findItem(R.id.menu_begin),
                    if (SettingsPref.resolveThemeMode(WebActivity.instance) == 0) R.color.colorTint_Light_gery else R.color.colorTint_Dark)
                WebActivity.tintMenuIcon(WebActivity.instance, menu.findItem(R.id.menu_invert),
                    if (SettingsPref.resolveThemeMode(WebActivity.instance) == 0) R.color.colorTint_Light_gery else R.color.colorTint_Dark)
                WebActivity.tintMenuIcon(WebActivity.instance, menu.findItem(R.id.menu_select),
                    if (SettingsPref.resolveThemeMode(WebActivity.instance) == 0) R.color.colorTint_Light_gery else R.color.colorTint_Dark)
                WebActivity.refreshClearIcon.visibility = View.GONE
                if (WebActivity.contextMenuLayout != null) {
                    // Landscape hides the context layout and portrait shows it with the animation;
                    // any other orientation value leaves its visibility unchanged.
                    val orientation = WebActivity.instance.resources.configuration.orientation
                    if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                        WebActivity.contextMenuLayout.visibility = View.GONE
                    } else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                        WebActivity.contextMenuLayout.visibility = View.VISIBLE
                        WebActivity.contextMenuLayout.startAnimation(WebActivity.contextAnimation)
                    }
                } else {
                    WebActivity.refreshClearIcon.visibility = View.GONE
                }
                return true
            }
        }
    }

    /**
     * Every item in the kind 6 branch ends in refreshAdapters and returns false.
     */
    override fun onActionItemClicked(mode: ActionMode, item: MenuItem): Boolean {
        when (kind) {
            6 -> {
                // In sort mode 5 each move item calls the opposite DownloadQuery direction, as the
                // existing comment says; every move is followed by saveLinks on the same
                // selection.
                if (item.itemId == R.id.menu_anew) AppHelpers.showDialog(4) else if (item.itemId == R.id.menu_theend) {
                    // In sortMode 5, every move item calls the opposite DownloadQuery direction. The
                    // theend and begin items pass true, while single-step down and up pass false.
                    if (MainActivity.sortMode == 5) DownloadQuery.moveUp(MainActivity.fullFlag, MainActivity.typeFilter, MainActivity.selectedItems, true)
                    else DownloadQuery.moveDown(MainActivity.fullFlag, MainActivity.typeFilter, MainActivity.selectedItems, true)
                    AppHelpers.saveLinks(MainActivity.selectedItems)
                } else if (item.itemId == R.id.menu_begin) {
                    if (MainActivity.sortMode == 5) DownloadQuery.moveDown(MainActivity.fullFlag, MainActivity.typeFilter, MainActivity.selectedItems, true)
                    else DownloadQuery.moveUp(MainActivity.fullFlag, MainActivity.typeFilter, MainActivity.selectedItems, true)
                    AppHelpers.saveLinks(MainActivity.selectedItems)
                } else if (item.itemId == R.id.menu_invert) {
                    // Invert takes the full filtered list and removes each selected task, so the
                    // new selection is the complement; e.g. 10 tasks with 3 selected leaves 7. An
                    // empty complement clears the selection; otherwise the title becomes "7 / 10
                    // ", which is selected count over adapter size.
                    val fullFlag = MainActivity.fullFlag
                    val typeFilter = MainActivity.typeFilter
                    val temp = MainActivity.selectedItems
                    MainActivity.selectedItems = run {
                        // With a null third argument the filter returns a list that is then
                        // changed in place.
                        val remaining = DownloadQuery.filter(fullFlag, typeFilter, null)
                        val tempLen = temp.size
                        var i2 = 0
                        while (i2 < tempLen) {
                            remaining.remove(temp[i2] as DownloadTask?)
                            i2++
                        }
                        remaining
                    }
                    if (MainActivity.selectedItems.isEmpty()) MainActivity.clearSelection()
                    else if (MainActivity.actionMode != null && MainActivity.listAdapter != null) MainActivity.actionMode.setTitle(MainActivity.selectedItems.size.toString() + " / " + MainActivity.listAdapter.items.size + " ")
                } else if (item.itemId == R.id.menu_select) {
                    // Select all replaces the selection with the same full filtered list and
                    // updates the title the same way, here giving equal counts when the adapter
                    // shows that list.
                    MainActivity.selectedItems = DownloadQuery.filter(MainActivity.fullFlag, MainActivity.typeFilter, null)
                    if (MainActivity.actionMode != null && MainActivity.listAdapter != null) MainActivity.actionMode.setTitle(MainActivity.selectedItems.size.toString() + " / " + MainActivity.listAdapter.items.size + " ")
                } else if (item.itemId == R.id.menu_remove) AppHelpers.showDialog(3)
                else if (item.itemId == R.id.menu_edit) {
                    // Edit acts on the first selected task only. If openEditor returns false the
                    // forbidden status is shown, and the selection is cleared in either case.
                    if (!MainActivity.selectedItems.isEmpty() && !(MainActivity.selectedItems[0] as DownloadTask).openEditor()) AppUtils.showStatusRes(R.string.forbidden)
                    MainActivity.clearSelection()
                } else if (item.itemId == R.id.menu_down) {
                    if (MainActivity.sortMode == 5) DownloadQuery.moveUp(MainActivity.fullFlag, MainActivity.typeFilter, MainActivity.selectedItems, false)
                    else DownloadQuery.moveDown(MainActivity.fullFlag, MainActivity.typeFilter, MainActivity.selectedItems, false)
                    AppHelpers.saveLinks(MainActivity.selectedItems)
                } else if (item.itemId == R.id.menu_up) {
                    if (MainActivity.sortMode == 5) DownloadQuery.moveDown(MainActivity.fullFlag, MainActivity.typeFilter, MainActivity.selectedItems, false)
                    else DownloadQuery.moveUp(MainActivity.fullFlag, MainActivity.typeFilter, MainActivity.selectedItems, false)
                    AppHelpers.saveLinks(MainActivity.selectedItems)
                }
                MainActivity.refreshAdapters()
                return false
            }

            else -> {
                // Web list moves go through TaskRegistry for the current tab; unlike kind 6, the
                // direction is never swapped by sort mode and no save call follows.
                if (item.itemId == R.id.menu_theend) TaskRegistry.moveDown(WebActivity.currentTab, WebActivity.selectedItems, true)
                else if (item.itemId == R.id.menu_begin) TaskRegistry.moveUp(WebActivity.currentTab, WebActivity.selectedItems, true)
                else if (item.itemId == R.id.menu_invert) {
                    val activeTab: Int = WebActivity.currentTab
                    val lines = WebActivity.selectedItems
                    // filterByKind's result is cast to ArrayList and changed in place, dropping
                    // every selected line to form the complement.
                    val result = TaskRegistry.filterByKind(activeTab) as ArrayList<LineRecord>
                    for (each in lines) {
                        result.remove(each as LineRecord?)
                    }
                    WebActivity.selectedItems = result
                    if (result.size == 0) WebActivity.clearSelection()
                } else if (item.itemId == R.id.menu_select) WebActivity.selectedItems = TaskRegistry.filterByKind(WebActivity.currentTab) as ArrayList<LineRecord>
                else if (item.itemId == R.id.menu_remove) {
                    // Remove deletes from the registry, then clears the selection and redraws
                    // before the message is sent; notifyPopups is passed through with the message.
                    TaskRegistry.removeItems(WebActivity.selectedItems)
                    WebActivity.clearSelection()
                    WebActivity.refreshList()
                    AppUtils.sendMessage(AppUtils.getStringSafe(R.string.removed), SettingsPref.notifyPopups)
                } else if (item.itemId == R.id.menu_edit) {
                    if (WebActivity.selectedItems.size != 0) {
                        val intent = Intent(AppUtils.appContext, DialogBook::class.java)
                        // The dialog receives the first selected line's registry index under the
                        // "pos" extra; with no selection nothing opens, but the selection is still
                        // cleared.
                        intent.putExtra("pos", TaskRegistry.indexOf(WebActivity.selectedItems[0] as LineRecord))
                        AppUtils.startIntentThread(intent)
                    }
                    WebActivity.clearSelection()
                } else if (item.itemId == R.id.menu_down) TaskRegistry.moveDown(WebActivity.currentTab, WebActivity.selectedItems, false)
                else if (item.itemId == R.id.menu_up) TaskRegistry.moveUp(WebActivity.currentTab, WebActivity.selectedItems, false)
                WebActivity.refreshList()
                return false
            }
        }
    }

    /**
     * Returning true blocks the pull gesture, so refresh is possible only at the top of the page:
     * scrollY 0 allows it and scrollY 120 blocks it. A missing web view also allows it, and
     * onRefresh then does nothing.
     */
    override fun canChildScrollUp(parent: SwipeRefreshLayout, child: View?): Boolean {
        val v: View? = WebActivity.webView
        return v != null && v.scrollY > 0
    }

    /**
     * Only the log text differs by kind: 14 names the download scanner ad and any other kind the
     * browser item ad.
     */
    override fun onAdFailed() {
        when (kind) {
            14 -> {
                Log.d("BrowserActivity", "[ADS] Download Scanner ad failed to load")
                return
            }

            else -> {
                Log.d("BrowserActivity", "[ADS] Browser Item ad failed to load")
                return
            }
        }
    }

    override fun onAdLoaded(ad: NativeAd) {
        when (kind) {
            14 -> {
                Log.d("BrowserActivity", "[ADS] Download Scanner ad loaded")
                return
            }

            else -> {
                Log.d("BrowserActivity", "[ADS] Browser Item ad loaded")
                return
            }
        }
    }

    /**
     * Kind 28 counts milliseconds since boot, which wall-clock changes do not affect; other kinds
     * return wall-clock time, so values from the two kinds cannot be compared.
     */
    fun currentTime(): Long = when (kind) {
        28 -> SystemClock.elapsedRealtime()
        else -> System.currentTimeMillis()
    }

    /**
     * The first NoSuchMethodError turns off the shared flag, after which every instance reads
     * plain alpha directly.
     */
    fun getTransitionAlpha(view: View): Float {
        if (sUseAlphaApi) {
            try {
                return view.transitionAlpha
            } catch (ex: NoSuchMethodError) {
                sUseAlphaApi = false
            }
        }
        return view.alpha
    }

    fun setViewFlags(view: View?, flags: Int) {
        // The private field lookup is tried once; the fetched flag is set even on failure so the
        // lookup is not retried, and a null field makes later calls do nothing.
        if (!sViewFlagsFetched) {
            try {
                sViewFlagsField = View::class.java.getDeclaredField("mViewFlags")
                sViewFlagsField!!.isAccessible = true
            } catch (ex: NoSuchFieldException) {
                Log.i("ViewUtilsApi19", "fetchViewFlagsField: ")
            }
            sViewFlagsFetched = true
        }
        if (sViewFlagsField != null) {
            try {
                // Mask 12 clears the bits with values 4 and 8, then flags is OR'd in unmasked;
                // e.g. stored 0x1C with flags 4 gives 0x10 or 4, which is 0x14. An
                // IllegalAccessException leaves the view unchanged.
                val value = sViewFlagsField!!.getInt(view)
                // Replace the visibility bits, keep all other flags
                sViewFlagsField!!.setInt(view, flags or (value and 12.inv()))
            } catch (ex: IllegalAccessException) {
            }
        }
    }

    fun setFrameCompat(view: View?, left: Int, top: Int, right: Int, bottom: Int) {
        // Uses the same look-up-once pattern as setViewFlags for the private setFrame method; the
        // method is found at most once and a failed lookup is never retried.
        if (!sSetFrameFetched) {
            try {
                sSetFrameMethod = View::class.java.getDeclaredMethod("setFrame", Int::class.javaPrimitiveType, Int::class.javaPrimitiveType, Int::class.javaPrimitiveType, Int::class.javaPrimitiveType)
                sSetFrameMethod!!.isAccessible = true
            } catch (ex: NoSuchMethodException) {
                Log.i("ViewUtilsApi19", "Failed to retrieve setFrame method", ex)
            }
            sSetFrameFetched = true
        }
        if (sSetFrameMethod != null) {
            try {
                sSetFrameMethod!!.invoke(view, left, top, right, bottom)
            } catch (ex: IllegalAccessException) {
            } catch (ex: InvocationTargetException) {
                // A failure inside setFrame is rethrown as a RuntimeException carrying the
                // original cause, while access errors are swallowed.
                throw RuntimeException(ex.cause)
            }
        }
    }

    /**
     * Kind 26 casts to EditTextPreference and any other kind to ListPreference, so a mismatched
     * preference throws ClassCastException. Null or empty text or entry shows the not_set string
     * instead.
     */
    fun summary(pref: Preference): CharSequence? = when (kind) {
        26 -> {
            val editPref = pref as EditTextPreference
            if (TextUtils.isEmpty(editPref.text)) editPref.context.getString(R.string.not_set) else editPref.text
        }

        else -> {
            val listPref = pref as ListPreference
            if (TextUtils.isEmpty(listPref.entry)) listPref.context.getString(R.string.not_set) else listPref.entry
        }
    }

    fun setTransitionAlpha(view: View, alpha: Float) {
        // Shares sUseAlphaApi with the getter, so a failure in either one switches both to plain
        // alpha.
        if (sUseAlphaApi) {
            try {
                view.transitionAlpha = alpha
                return
            } catch (ex: NoSuchMethodError) {
                sUseAlphaApi = false
            }
        }
        view.alpha = alpha
    }

    fun transformMatrixToLocal(view: View, matrix: Matrix) {
        // After the first NoSuchMethodError the flag stays false, and this call and every later
        // one return with the matrix unchanged; there is no fallback.
        if (sTransformToLocal) {
            try {
                view.transformMatrixToLocal(matrix)
                return
            } catch (ex: NoSuchMethodError) {
                sTransformToLocal = false
                return
            }
        }
    }

    fun transformMatrixToGlobal(view: View, matrix: Matrix) {
        if (sTransformToGlobal) {
            try {
                view.transformMatrixToGlobal(matrix)
                return
            } catch (ex: NoSuchMethodError) {
                sTransformToGlobal = false
                return
            }
        }
    }

    /**
     * These flags and cached reflection handles belong to the class, not an instance, so one
     * lookup or failure applies to every ActionHandler.
     */
    companion object {
        @JvmField var sTransformToLocal: Boolean = true
        @JvmField var sTransformToGlobal: Boolean = true
        @JvmField var sUseAlphaApi: Boolean = true
        @JvmField var sViewFlagsFetched = false
        @JvmField var sViewFlagsField: Field? = null
        @JvmField var sSetFrameFetched = false
        @JvmField var sSetFrameMethod: Method? = null

        @JvmField var sSecondInstance: ActionHandler? = null
        @JvmField var sFirstInstance: ActionHandler? = null

        @JvmStatic
        fun decodeBase64(base64: String): ByteString? {
            var out: ByteArray
            // Ignore trailing padding and whitespace
            var limit2: Int = base64.length
            while (limit2 > 0) {
                val c = base64[limit2 - 1]
                if (c != '=' && c != '\n' && c != '\r' && c != ' ' && c != '\t') {
                    break
                }
                limit2--
            }
            // The buffer holds 6 bits per trimmed character, e.g. 8 characters give 8*6/8 = 6
            // bytes; embedded whitespace makes it larger than the output and is trimmed at the
            // end.
            val out2 = ByteArray((limit2 * 6L / 8L)
                .toInt())
            var outCount = 0
            var inCount = 0
            var word = 0
            var limit3 = limit2
            var pos = 0
            while (pos < limit3) {
                val bits: Int
                val letter: Char = base64[pos]
                // Mapping: 'A'..'Z' gives 0..25; 'a'..'z' gives 26..51 ('a' is 97, minus 71 is
                // 26); '0'..'9' gives 52..61 ('0' is 48, plus 4 is 52); '+' or '-' gives 62; '/'
                // or '_' gives 63.
                if (letter in 'A'..'Z') {
                    bits = letter.code - 65
                } else {
                    if (letter in 'a'..'z') {
                        bits = letter.code - 71
                    } else {
                        if (letter in '0'..'9') {
                            bits = letter.code + 4
                        } else if (letter == '+' || letter == '-') {
                            bits = 62
                        } else {
                            if (letter != '/' && letter != '_') {
                                if (!(letter == '\n' || letter == '\r' || letter == ' ')) {
                                    if (letter != '\t') {
                                        return null
                                    }
                                }
                                pos++
                                continue
                            } else {
                                bits = 63
                            }
                        }
                    }
                }
                // Each character shifts 6 bits into word. After every fourth character the low 24
                // bits are written as three bytes, high byte first, and toByte keeps only the low
                // 8 bits of each shift, so older bits never leak in.
                word = word shl 6 or bits
                inCount++
                if (inCount % 4 == 0) {
                    val outCount2: Int = outCount + 1
                    out2[outCount] = (word shr 16).toByte()
                    val outCount3: Int = outCount2 + 1
                    out2[outCount2] = (word shr 8).toByte()
                    outCount = outCount3 + 1
                    out2[outCount3] = word.toByte()
                }
                pos++
            }
            // A leftover group of 2 characters is 12 bits, shifted left 12 so bits 16..23 form one
            // byte. A group of 3 is 18 bits, shifted left 6 to give two bytes. A group of 1 cannot
            // fill a byte, so null is returned.
            val leftover: Int = inCount % 4
            if (leftover == 1) {
                return null
            }
            var out3: ByteArray
            if (leftover == 2) {
                out2[outCount] = (word shl 12 shr 16).toByte()
                outCount++
                out3 = out2
            } else {
                if (leftover == 3) {
                    val word2 = word shl 6
                    val outCount4: Int = outCount + 1
                    out2[outCount] = (word2 shr 16).toByte()
                    outCount = outCount4 + 1
                    out2[outCount4] = (word2 shr 8).toByte()
                }
                out3 = out2
            }
            // Copies only when the buffer has spare room, e.g. "ab  cd" has length 6 and allocates
            // 4 bytes but its 4 letters yield 3.
            if (outCount != out3.size) {
                out = out3.copyOf(outCount)
            } else {
                out = out3
            }
            return ByteString.of(*out)
        }

        @JvmStatic
        fun encodeUtf8(text: String): ByteString {
            // Non-ASCII characters become 2 to 4 bytes each in UTF-8, e.g. 'é' becomes two bytes,
            // so the result size can exceed the text length.
            val bytes = text.toByteArray(Charsets.UTF_8)
            val byteString = ByteString.of(*bytes)
            return byteString
        }

        @JvmStatic
        fun linePath(x1: Float, y1: Float, x2: Float, y2: Float): Path {
            // Returns a new Path holding a single straight segment from (x1, y1) to (x2, y2).
            return Path().apply {
                    moveTo(x1, y1)
                    lineTo(x2, y2)
            }
        }

        @JvmStatic
        fun ofBytes(data: ByteArray): ByteString {
            val empty: ByteString = ByteString.EMPTY
            val endIndex: Int = data.size
            // Copies the whole array before wrapping it, so later writes to data do not change the
            // returned ByteString.
            val arrCopy = data.copyOfRange(0, endIndex)
            return ByteString.of(*arrCopy)
        }

    }
}

package app.core

import android.animation.ValueAnimator
import android.database.Cursor
import android.view.View

import androidx.cardview.widget.CardView
import androidx.emoji2.text.m_2
import androidx.recyclerview.widget.p0_2
import androidx.recyclerview.widget.q1_2
import androidx.recyclerview.widget.r0_2
import androidx.work.impl.WorkDatabase_Impl

import com.obdefen.manager.activity.VideoPlayerActivity
import com.obdefen.manager.browser.BrowserActivity

import anim.FadeCallback
import animation.FadeListener
import cache.CacheEntry
import cache.ParametrizedCache
import collect.CollectionUtils
import db.Database
import db.SqlQuery
import events.ResultListener
import fn.BinaryFunction
import handlers.ModeHandler
import mapping.ClassMapping
import observers.ModeObserver
import outcome.Outcome
import player.ErrorTask
import state.ModeState
import support.PlaybackListener
import support.ResultUtils
import tokens.StartToken
import types.ClassRef
import webui.BrowserPanel
import webui.ListCallback
import webui.PanelUpdate

import java.io.Serializable
import java.util.ArrayList
import java.util.LinkedHashMap
import java.util.concurrent.ConcurrentHashMap

/**
 * The two untyped slots hold different types depending on which constructor built the holder. Each
 * method casts them to the types its own constructor stores, so calling it on a holder built
 * another way throws ClassCastException.
 */
class JsonStateHolder : ResultListener, ParametrizedCache, PlaybackListener, ListCallback {

    @JvmField
    var primary: Any? = null

    @JvmField
    var secondary: Any? = null

    /**
     * Mode 11 stores a lock object and an insertion-ordered map, which is the layout the token
     * methods need. Mode 12 and every other value build a ModeState with an observer or handler
     * over it.
     */
    constructor(mode: Int) {
        when (mode) {
            11 -> {
                primary = Any()
                secondary = LinkedHashMap<Any, Any>()
            }
            12 -> {
                primary = ModeState(1)
                secondary = ModeObserver(primary as ModeState)
            }

            else -> {
                primary = ModeState(0)
                secondary = ModeHandler(primary as ModeState, 17)
            }
        }
    }

    constructor(target: Any?) {
        secondary = target
    }

    constructor(target: Any?, value: Serializable?) {
        secondary = target
        primary = value
    }

    constructor(first: Any?, second: Any?) {
        primary = first
        secondary = second
    }

    /**
     * The animator runs from 1 to 0 when reversed, otherwise from 0 to 1.
     */
    constructor(reversed: Boolean) {
        primary = if (reversed) ValueAnimator.ofFloat(1f, 0f) else ValueAnimator.ofFloat(0f, 1f)
    }

    constructor()

    constructor(compute: BinaryFunction) {
        this.primary = compute
        this.secondary = ConcurrentHashMap<Any, Any>()
    }

    constructor(callback: p0_2) {
        this.primary = callback
        val flags = q1_2()
        // No bound check is selected until a search sets one.
        flags.a = 0
        this.secondary = flags
    }

    // Computes the result once per class and argument list and caches it, failures included.
    override fun invokeCached(type: ClassRef, list: ArrayList<Any?>): Any? {
        val cache = secondary as ConcurrentHashMap<Any, Any>
        val javaClass = ClassMapping.toJavaClass(type)
        var entry = cache[javaClass]
        if (entry == null) {
            entry = CacheEntry()
            // When threads race, putIfAbsent keeps a single entry per class and the losing thread
            // adopts the stored one.
            val existing = cache.putIfAbsent(javaClass, entry)
            if (existing != null) {
                entry = existing
            }
        }
        val entries: ConcurrentHashMap<Any, Any> = (entry as CacheEntry).entries
        // The list is a hash key, so changing its contents after the call makes later lookups
        // miss.
        var cached: Any? = entries[list]
        if (cached == null) {
            val computed = try {
                (primary as BinaryFunction).invoke(type, list)
            } catch (th: Throwable) {
                ResultUtils.createFailure(th)
            }
            // ConcurrentHashMap rejects null values, so the wrapper lets a null result be cached
            // instead of looking like a miss.
            cached = Outcome(computed)
            // If another thread stored a result first, that one is returned, so every caller sees
            // the same value.
            val existing = entries.putIfAbsent(list, cached)
            if (existing != null) {
                cached = existing
            }
        }
        return (cached as Outcome).value
    }

    override fun onError(s1: String) {
        val activity = secondary as VideoPlayerActivity
        VideoPlayerActivity.FLOAT_VALUES
        // The error is posted only while the activity is active, and it runs on the UI thread.
        if (activity.isActive()) activity.runOnUiThread(ErrorTask(0, this, s1))
    }

    /**
     * Publishes the list held in primary to the browser panel on the UI thread.
     */
    override fun onError2(s1: String) {
        val task = secondary as BrowserTask
        (task.activity as BrowserActivity).items = primary as ArrayList<*>
        (task.activity as BrowserActivity).runOnUiThread(
            PanelUpdate(
                this,
                task.panel as BrowserPanel,
                0
            )
        )
    }

    override fun onMessage(s1: String) {
        val activity = secondary as VideoPlayerActivity
        VideoPlayerActivity.FLOAT_VALUES
        if (activity.isActive()) activity.runOnUiThread(m_2(this, s1, primary as String, 17))
    }

    override fun onPartsReady(list: ArrayList<*>) {
        val activity = secondary as VideoPlayerActivity
        VideoPlayerActivity.FLOAT_VALUES
        if (activity.isActive()) {
            activity.runOnUiThread(m_2(this, list, primary as String, 16))
        }
    }

    override fun onScanComplete(list: List<Any?>?) {
        // A null list is shown as an empty one.
        val task = secondary as BrowserTask
        (task.activity as BrowserActivity).items = if (list == null) ArrayList<Any>() else list
        (task.activity as BrowserActivity).runOnUiThread(
            PanelUpdate(
                this,
                task.panel as BrowserPanel,
                1
            )
        )
    }

    fun getAnimator(): ValueAnimator? {
        val animator: ValueAnimator? = primary as ValueAnimator?
        if (secondary as FadeCallback? != null) {
            animator?.addListener(FadeListener(this, 3))
        }
        return animator;
    }

    fun getOrCreate(key: WorkKey): StartToken {
        var token: Any? = null
        // This needs the mode 11 layout, because a null primary throws here. The lock makes
        // concurrent callers for one key share one token.
        synchronized(primary!!) {
            val tokens = secondary as LinkedHashMap<Any?, Any?>
            token = tokens[key]
            if (token == null) {
                token = StartToken(key)
                tokens[key] = token
            }
        }
        return token as StartToken
    }

    fun remove2(key: WorkKey): StartToken? {
        synchronized(primary!!) { return (this.secondary as LinkedHashMap<Any?, Any?>).remove(key) as StartToken? }
    }

    fun containsKey2(key: WorkKey): Boolean {
        synchronized(primary!!) { return (this.secondary as LinkedHashMap<Any?, Any?>).containsKey(key) }
    }

    // Removes every entry whose key belongs to the given work spec and returns the removed values.
    fun getTagsByWorkSpecIdLocked(workSpecId: String): List<*> {
        synchronized(primary!!) {
            val tokens = secondary as LinkedHashMap<Any?, Any?>
            val matches = LinkedHashMap<Any?, Any?>()
            for (entry in tokens.entries) {
                if ((entry.key as WorkKey).workSpecId == workSpecId) {
                    matches.put(entry.key, entry.value)
                }
            }
            // Keys are removed after the scan because removing them during iteration would throw
            // ConcurrentModificationException.
            for (element in matches.keys) {
                (secondary as LinkedHashMap<Any?, Any?>).remove(element as WorkKey)
            }
            return CollectionUtils.toList(matches.values)
        }
    }

    /**
     * Scans from fromIndex toward toIndex, excluding toIndex, in either direction, and equal
     * indices give null. A child passing preferredFlags is returned at once. Otherwise the last
     * child passing acceptableFlags is returned, or null if none does. A zero flag set skips its
     * test.
     */
    fun findChildView(fromIndex: Int, toIndex: Int, preferredFlags: Int, acceptableFlags: Int): View? {
        val flags = secondary as q1_2
        val callback = primary as p0_2
        var view: View? = null
        val start = callback.d()
        val end = callback.c()
        val step = if (toIndex > fromIndex) 1 else -1
        var index = fromIndex
        while (index != toIndex) {
            val child: View = when (callback.a) {
                0 -> (callback.b as r0_2).u(index)
                else -> (callback.b as r0_2).u(index)
            }
            val childStart = callback.b(child)
            val childEnd = callback.a(child)
            // The check reads these four bounds, so they are reloaded for every child.
            flags.b = start
            flags.c = end
            flags.d = childStart
            flags.e = childEnd
            if (preferredFlags != 0) {
                flags.a = preferredFlags
                if (flags.a()) {
                    return child
                }
            }
            if (acceptableFlags != 0) {
                flags.a = acceptableFlags
                if (flags.a()) {
                    view = child
                }
            }
            index += step
        }
        return view
    }

    /**
     * Runs the same bound check as the search, for one view with a fixed flag set.
     */
    fun isPartiallyVisible(view: View): Boolean {
        val flags = secondary as q1_2
        val callback = primary as p0_2
        val start = callback.d()
        val end = callback.c()
        val childStart = callback.b(view)
        val childEnd = callback.a(view)
        flags.b = start
        flags.c = end
        flags.d = childStart
        flags.e = childEnd
        // Fixed combination of bound flags checked against the parent's bounds.
        flags.a = 24579
        return flags.a()
    }

    /**
     * Stores the requested padding in d and applies it enlarged by the insets in c. For example,
     * padding 4 with an inset of 2 applies 6.
     */
    fun setCardPadding(left: Int, top: Int, right: Int, bottom: Int) {
        (this.secondary as CardView).d.set(left, top, right, bottom)
        val rect = (this.secondary as CardView).c

        val left2 = left + (rect.left)
        val top2 = top + (rect.top)
        val right2 = right + (rect.right)
        val bottom2 = bottom + (rect.bottom)
        CardView.a(this.secondary as CardView, left2, top2, right2, bottom2)
    }

    fun getTagsByWorkSpecId(str: String?): ArrayList<String?>? {
        val database: Database = primary as WorkDatabase_Impl
        val query: SqlQuery = SqlQuery.acquire(1, "SELECT DISTINCT tag FROM worktag WHERE work_spec_id=?")
        // A null id binds SQL NULL, and comparing with = to NULL matches no rows.
        if (str == null) {
            query.bindNull(1)
        } else {
            query.bindString(1, str)
        }
        database.checkAccess()
        val cursor: Cursor = database.query(query)
        var arrayList: ArrayList<String?>? = null
        try {
            arrayList = ArrayList(cursor.getCount())
            while (cursor.moveToNext()) {
                // A null tag column becomes a null entry.
                arrayList.add(if (cursor.isNull(0)) null else cursor.getString(0))
            }
        } finally {
            // The cursor and the query are released even if reading fails.
            cursor.close()
            query.release()
        }
        return arrayList
    }
}

package app.core

import android.content.Context
import android.graphics.Rect
import android.os.Handler
import android.util.Log
import android.util.SparseIntArray
import android.view.View
import android.webkit.CookieManager
import androidx.emoji2.text.j_2
import androidx.emoji2.text.m_2
import androidx.viewpager.widget.ViewPager
import androidx.work.impl.WorkDatabase
import app.ads2.CastController
import app.browser.MultiTypeHolder
import app.browser.ui.DetectedMedia
import app.browser.ui.IframeScanListener
import app.browser.ui.MediaCallback
import app.browser.ui.MediaUrlUtils
import app.browser.ui.ScanCallback
import app.cache.CacheEntry
import app.cache.ClassCache
import app.cache.ParametrizedCache
import app.callbacks.CompletionListener
import app.context.ContextHolder
import app.db.QueryStatement
import app.db.RoomDb
import app.di.BlocklistListener
import app.download2.AbstractEncoder
import app.favorites.FavoriteListManager
import app.fonts.FontLoadResult
import app.functions.PairFunction
import app.insets.InsetsHelper
import app.insets.InsetsListener
import app.insets.InsetsSnapshot
import app.installer.PostedAction
import app.installer.SqlUtil
import app.reflect.SourceBase
import app.result.Outcome
import app.review.ReviewService
import app.solver.GoalRow
import app.solver.GoalVariable
import app.solver.StringHelpers
import app.tasks.TaskService
import backend.BackendRegistry
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import com.obdefen.manager.R
import java.util.ArrayList
import java.util.HashSet
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.min

class TaggedHolder(
    val tag: Int,
    var first: Any?,
    var second: Any?
) : InsetsListener, OnCompleteListener<Any?>, ParametrizedCache, BlocklistListener, MediaCallback, ScanCallback {

    constructor(second: Any?, first: Any?, tag: Int, flag: Boolean) : this(tag, first, second)
    constructor(db: WorkDatabase) : this(0, db, ActionHandler(db, 1, false))
    constructor(row: GoalRow) : this(12, null, row)
    constructor(compute: PairFunction) : this(5, compute, ClassCache())
    constructor(pager: ViewPager) : this(2, Rect(), pager)
    /**
     * Kind 6 leaves both fields null. Every other kind gets two SparseIntArrays.
     */
    constructor(kind: Int) : this(kind, null, null) {
        when (kind) {
            6 -> {
            }
            else -> {
                first = SparseIntArray()
                second = SparseIntArray()
            }
        }
    }

    private fun removeCompletedTask(task: Task<*>?) {
        val service = first as TaskService
        val source = second as TaskCompletionSource<*>
        synchronized(service.lock) { service.pendingTasks.remove(source) }
    }

    override fun getOrInvoke(type: SourceBase?, args: ArrayList<*>): Any? {
        val delegate = (second as ClassCache).get(SqlUtil.classOf(type)) as CacheEntry
        val r = delegate.results as ConcurrentHashMap<Any?, Any?>
        var g = r[args]
        if (g == null) {
            val s = try {
                (first as PairFunction).invoke(type, args)
            } catch (e: Throwable) {
                AbstractEncoder.failure(e)
            }
            g = Outcome(s)
            // When two callers miss at once, both compute, but only the first stored Outcome is
            // kept and returned to both. A thrown failure is wrapped and cached too, so it is not
            // retried for the same arguments.
            g = (r.putIfAbsent(args, g) ?: g)
        }
        return (g as Outcome).value
    }

    override fun onError2(msg: String?) {
        (first as ScanCallback).onError2(msg)
    }

    fun getLongPreference(key: String): Long? {
        val d = first as RoomDb
        val s = QueryStatement.obtain(1, "SELECT long_value FROM Preference where `key`=?")
        s.bindString(1, key)
        d.assertNotMainThread()
        val c = d.query(s)
        try {
            // Returns null when no row matches or the stored value is NULL.
            return if (c.moveToFirst() && !c.isNull(0)) c.getLong(0) else null
        } finally {
            // The cursor is closed and the statement released even if reading fails.
            c.close()
            s.release()
        }
    }

    fun saveEntity(entity: Preference?) {
        val d = first as RoomDb
        d.assertNotMainThread()
        // The insert is committed only if it returns normally. If it throws, the transaction ends
        // without being marked successful.
        d.beginTransaction()
        try {
            (second as ActionHandler).insert(entity)
            d.setTransactionSuccessful()
        } finally {
            d.endTransaction()
        }
    }

    override fun applyInsetsToChildren(v: View, savedInsets: InsetsSnapshot): InsetsSnapshot {
        val store = second as ViewPager
        val barInsets = InsetsHelper.applyInsets(v, savedInsets)
        // Consumed insets are returned as-is, without dispatching to the pager's children.
        if (barInsets.impl.isConsumed()) return barInsets
        val acc = first as Rect
        acc.left = barInsets.leftInset()
        acc.top = barInsets.topInset()
        acc.right = barInsets.rightInset()
        acc.bottom = barInsets.bottomInset()
        // Each side ends at the smallest inset any child left. For example, a bar top of 48 with
        // children returning 48 and 0 gives 0.
        for (idx in 0 until store.childCount) {
            val r = InsetsHelper.dispatchInsets(store.getChildAt(idx), barInsets)
            acc.left = min(r.leftInset(), acc.left)
            acc.top = min(r.topInset(), acc.top)
            acc.right = min(r.rightInset(), acc.right)
            acc.bottom = min(r.bottomInset(), acc.bottom)
        }
        return barInsets.replaceInsets(acc.left, acc.top, acc.right, acc.bottom)
    }

    fun clearSparseArray() {
        (first as SparseIntArray).clear()
    }

    override fun get(): Any {
        return BackendRegistry((first as ContextHolder).value as Context, (second as MultiTypeHolder).get() as FavoriteListManager)
    }

    override fun showCastFailure(msg: String) {
        val c = second as CastController
        // Nothing is logged or shown once the controller is destroyed or its activity is going
        // away.
        if (c.destroyed || c.activity.isFinishing || c.activity.isDestroyed) return
        MultiTypeHolder.logWarn(arrayOf<Any?>(msg))
        c.stopResolver()
        c.showToast(c.activity.getString(R.string.cast_failed))
    }

    override fun onScanComplete(media: List<*>?) {
        val videos = ArrayList<DetectedMedia>()
        val others = ArrayList<DetectedMedia>()
        val processed = HashSet<String?>()
        // A null scan still reports an empty list, so the caller always gets a completion.
        if (media == null) {
            (first as ScanCallback).onScanComplete(ArrayList<DetectedMedia>())
            return
        }
        for (item in media as List<DetectedMedia?>) {
            if (item == null) continue
            if ("iframe" == item.label) {
                if (MediaUrlUtils.isAdHost(item.url)) continue
                videos.add(item)
                item.url?.let { processed.add(it) }
            } else others.add(item)
        }
        val store = second as MutableList<String?>?
        if (store != null) {
            for (u in store) {
                // Cached URLs are skipped if they are ad hosts or already came from this scan, so
                // no URL is scanned twice.
                if (u == null || MediaUrlUtils.isAdHost(u) || processed.contains(u)) continue
                processed.add(u)
                videos.add(DetectedMedia(u, "iframe"))
                Log.d("DownloadScanner", "Re-scanning cached iframe: $u")
            }
        }
        val cb = first as ScanCallback
        if (cb is IframeScanListener) {
            cb.addIframeUrls(ArrayList(processed))
        }
        if (videos.isEmpty()) {
            (first as ScanCallback).onScanComplete(others)
            return
        }
        // This single-slot array is a counter shared with every per-frame callback. The combined
        // result is sent once it reaches zero, so each frame must decrement it exactly once.
        val remaining = intArrayOf(videos.size)
        // The non-iframe items are seeded here, so they appear in the final combined report.
        val allResults = ArrayList(others)
        for (frame in videos) {
            if (frame == null || frame.url == null) {
                // A frame without a URL counts as finished at once, under the same lock the
                // callbacks use for the counter.
                synchronized(allResults) { if (--remaining[0] == 0) (first as ScanCallback).onScanComplete(allResults) }
                continue
            }
            // This stays empty if the cookie lookup throws. getCookie may also return null.
            var cookie: String? = ""
            try {
                cookie = CookieManager.getInstance().getCookie(frame.url)
                cookie?.takeIf { it.isNotEmpty() }?.let {
                    Log.d("DownloadScanner", "Got cookies for iframe (${it.length} chars)")
                }
            } catch (e: Exception) {
                androidx.media3.extractor.text.webvtt.a_2.q(e, StringBuilder("Error getting cookies: "), "DownloadScanner")
            }
            val u = frame.url
            val cb = FavoriteListManager(this, allResults, remaining)
            // Each frame is scanned on its own thread. An empty URL goes through the same callback
            // with no results, so the counter still drops.
            if (u != null && u.isNotEmpty()) Thread(m_2(u, cookie, cb, 28)).start()
            else cb.onScanComplete(ArrayList<DetectedMedia>())
        }
    }

    fun onTypefaceLoaded(r: FontLoadResult) {
        val h = second as Handler
        val l = first as CompletionListener
        val code = r.status
        // Status 0 posts the typeface. Any other status posts the code. Both run on the handler's
        // thread.
        if (code == 0) h.post(PostedAction(10, l, r.typeface)) else h.post(j_2(code, 3, l))
    }

    override fun onComplete(task: Task<Any?>) {
        when {
            // Tag 3 holds a TaskService. Every other tag is treated as holding a ReviewService.
            tag == 3 -> removeCompletedTask(task)
            else -> {
                val service = first as ReviewService
                val source = second as TaskCompletionSource<*>
                synchronized(service.lock) { service.pendingTasks.remove(source) }
            }
        }
    }

    override fun toString(): String {
        // Only tag 12 has a custom format: nine weights, then the variable itself.
        if (tag != 12) return super.toString()
        var str = "[ "
        if (first as GoalVariable? != null) {
            for (i in 0..8) {
                str = StringHelpers.startBuilder(str).append((first as GoalVariable).weights[i]).append(" ").toString()
            }
        }
        return StringHelpers.joinBuilder(str, "] ").append(first as GoalVariable?).toString()
    }

    companion object {
        // Walks the entries in steps, counting a chunk each time the counter reaches or passes chunkSize.
        @JvmStatic
        fun countGroups(entries: Int, chunkSize: Int): Int {
            var chunks = 0
            var counter = 0
            var remaining = entries
            var count = 0
            while (count < remaining) {
                counter++
                if (counter == chunkSize) {
                    chunks++
                    counter = 0
                } else if (counter > chunkSize) {
                    chunks++
                    counter = 1
                }
                count++
            }
            // For a chunkSize of 1 or more, the counter always ends below chunkSize, so this
            // returns entries / chunkSize rounded down. For example, 5 entries in chunks of 2
            // gives 2. A trailing partial chunk is not counted.
            val extra = counter + 1
            return if (extra > chunkSize) (chunks + 1) else chunks
        }
    }
}

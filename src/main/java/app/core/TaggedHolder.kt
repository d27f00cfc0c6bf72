package app.core

import android.graphics.Rect
import android.util.Log
import android.util.SparseIntArray
import android.view.View
import android.webkit.CookieManager
import androidx.core.view.OnApplyWindowInsetsListener
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.emoji2.text.m_2
import androidx.viewpager.widget.ViewPager
import app.ads2.CastController
import app.browser.MultiTypeHolder
import app.browser.ui.DetectedMedia
import app.browser.ui.IframeScanListener
import app.browser.ui.MediaCallback
import app.browser.ui.MediaUrlUtils
import app.browser.ui.ScanCallback
import com.obdefen.manager.R
import java.util.ArrayList
import java.util.HashSet
import kotlin.math.min

/**
 * Holds a kind number plus two untyped slots, tag and owner, whose expected types depend on which
 * callback is used: a Rect and ViewPager for insets, a ScanCallback and a list of URL strings for
 * scans, a CastController in owner for cast failures, and a SparseIntArray in tag for
 * clearSparseArray. A cast throws ClassCastException if a slot holds another type.
 */
class TaggedHolder(
    @JvmField val kind: Int,
    @JvmField var tag: Any?,
    @JvmField var owner: Any?
) : OnApplyWindowInsetsListener, MediaCallback, ScanCallback {

    constructor(owner: Any?, tag: Any?, kind: Int, flag: Boolean) : this(kind, tag, owner)
    /**
     * Uses kind 2 with a fresh Rect that onApplyWindowInsets overwrites on each pass, so one
     * holder should serve one pager.
     */
    constructor(pager: ViewPager) : this(2, Rect(), pager)
    /**
     * For any kind other than 6, both slots get their own SparseIntArray; kind 6 leaves both null.
     */
    constructor(kind: Int) : this(kind, null, null) {
        when (kind) {
            6 -> {
            }
            else -> {
                tag = SparseIntArray()
                owner = SparseIntArray()
            }
        }
    }

    /**
     * Forwards the error unchanged, so tag must already hold a ScanCallback.
     */
    override fun onError2(msg: String?) {
        (tag as ScanCallback).onError2(msg)
    }

    /**
     * The result is the pager's own insets shrunk per side to the smallest value any child
     * returned. For example, with a top inset of 24, if one child returns top 0 and another
     * returns 24, the pager reports top 0.
     */
    override fun onApplyWindowInsets(v: View, savedInsets: WindowInsetsCompat): WindowInsetsCompat {
        val store = owner as ViewPager
        val barInsets = ViewCompat.onApplyWindowInsets(v, savedInsets)
        // Once insets are consumed, no child gets them and the Rect is left as it was.
        if (barInsets.isConsumed) return barInsets
        val acc = tag as Rect
        acc.left = barInsets.systemWindowInsetLeft
        acc.top = barInsets.systemWindowInsetTop
        acc.right = barInsets.systemWindowInsetRight
        acc.bottom = barInsets.systemWindowInsetBottom
        // Every child receives the same insets, so one child consuming them does not hide them
        // from its siblings.
        for (idx in 0 until store.childCount) {
            val r = ViewCompat.dispatchApplyWindowInsets(store.getChildAt(idx), barInsets)
            acc.left = min(r.systemWindowInsetLeft, acc.left)
            acc.top = min(r.systemWindowInsetTop, acc.top)
            acc.right = min(r.systemWindowInsetRight, acc.right)
            acc.bottom = min(r.systemWindowInsetBottom, acc.bottom)
        }
        return barInsets.replaceSystemWindowInsets(acc.left, acc.top, acc.right, acc.bottom)
    }

    fun clearSparseArray() {
        (tag as SparseIntArray).clear()
    }

    override fun showCastFailure(msg: String) {
        val c = owner as CastController
        // Skips logging and the toast when the controller or its activity is already shutting
        // down.
        if (c.destroyed || c.activity.isFinishing || c.activity.isDestroyed) return
        MultiTypeHolder.logWarn(arrayOf<Any?>(msg))
        // Stops the resolver before showing the failure message.
        c.stopResolver()
        c.showToast(c.activity.getString(R.string.cast_failed))
    }

    override fun onScanComplete(media: List<*>?) {
        val videos = ArrayList<DetectedMedia>()
        val others = ArrayList<DetectedMedia>()
        val processed = HashSet<String?>()
        // A null list still completes the callback, with an empty list, so the caller is never
        // left waiting.
        if (media == null) {
            (tag as ScanCallback).onScanComplete(ArrayList<DetectedMedia>())
            return
        }
        for (item in media as List<DetectedMedia?>) {
            if (item == null) continue
            // Iframe entries on ad hosts are dropped. The rest are queued for a nested scan, and
            // their URLs are recorded so cached URLs that repeat them are skipped.
            if ("iframe" == item.label) {
                if (MediaUrlUtils.isAdHost(item.url)) continue
                videos.add(item)
                item.url?.let { processed.add(it) }
            } else others.add(item)
        }
        // Cached iframe URLs in owner are queued too, except null, ad-host or already-seen ones,
        // so each URL is scanned at most once.
        val store = owner as MutableList<String?>?
        if (store != null) {
            for (u in store) {
                if (u == null || MediaUrlUtils.isAdHost(u) || processed.contains(u)) continue
                processed.add(u)
                videos.add(DetectedMedia(u, "iframe"))
                Log.d("DownloadScanner", "Re-scanning cached iframe: $u")
            }
        }
        val cb = tag as ScanCallback
        if (cb is IframeScanListener) {
            cb.addIframeUrls(ArrayList(processed))
        }
        // With no iframes to follow, only the non-iframe entries are reported.
        if (videos.isEmpty()) {
            (tag as ScanCallback).onScanComplete(others)
            return
        }
        // The pending count starts at the number of queued frames and is shared with each
        // FrameScanCollector along with allResults. A decrement to zero here reports the merged
        // list.
        val remaining = intArrayOf(videos.size)
        val allResults = ArrayList(others)
        for (frame in videos) {
            if (frame == null || frame.url == null) {
                // A frame without a URL counts as finished at once, so it still lowers the pending
                // count.
                synchronized(allResults) { if (--remaining[0] == 0) (tag as ScanCallback).onScanComplete(allResults) }
                continue
            }
            // If the cookie lookup throws, the frame is still scanned, with the cookie left as it
            // was before the failed lookup.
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
            val cb = FrameScanCollector(this, allResults, remaining)
            // Each frame with a URL is scanned on its own thread. An empty URL goes straight to
            // the collector with no results.
            if (u != null && u.isNotEmpty()) Thread(m_2(u, cookie, cb, 28)).start()
            else cb.onScanComplete(ArrayList<DetectedMedia>())
        }
    }

    companion object {
        // Walks the entries in steps, counting a chunk each time the counter reaches or passes chunkSize.
        @JvmStatic
        fun countGroups(entries: Int, chunkSize: Int): Int {
            // For example, 5 entries with chunkSize 2 step the counter 1, 2, 1, 2, 1, giving 2
            // chunks. The final check on counter + 1 adds none here.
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
            val extra = counter + 1
            return if (extra > chunkSize) (chunks + 1) else chunks
        }
    }
}

/*
 * Wraps an integer kind and an untyped target, and each method casts target to the type it needs,
 * so a method works only on a holder built with the matching target. Built from a Context, it
 * keeps bookmarks as one JSON array string in private preferences, and the bookmark methods read
 * and rewrite that whole array on every call. Other targets turn the holder into a listener: it
 * fills in the blocklist dialog's result, shares a search filter through MainActivity.selectedKey,
 * moves HLS dialog callbacks onto the UI thread, and loads the current media into the cast player
 * when a session starts. The remaining constructors build a main-looper handler, a view-based
 * helper or an array of thread workers.
 */
package app.browser

import android.content.ComponentName
import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.view.inputmethod.InputMethodManager
import androidx.core.content.ContextCompat
import androidx.core.os.HandlerCompat
import androidx.core.view.MenuItemCompat
import androidx.appcompat.widget.SearchView
import androidx.fragment.app.Fragment
import androidx.media3.cast.SessionAvailabilityListener
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import app.action2.TaskRunnable
import app.ads.DeferredTask
import app.ads2.CastController
import app.ads2.CastRouteHelper
import app.ads2.VideoProxyServer
import app.adblock.FinishActionModeTask
import app.browser.ui.SiteEntry
import app.dialog.BlocklistDialogClickListener
import app.dialog.BlocklistUpdateDialog
import app.dialog.HlsQualityDialog
import app.download2.HlsDownloadCallback
import app.insets.ImeHideHelper
import app.pool.Pools
import io.reactivex.internal.schedulers.NewThreadWorker
import com.obdefen.manager.R
import com.obdefen.manager.activity.MainActivity
import java.lang.reflect.InvocationTargetException
import java.text.NumberFormat
import java.util.Locale
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.util.concurrent.ThreadFactory

/**
 * Holds a single value whose meaning depends on [kind].
 */
open class MultiTypeHolder : SessionAvailabilityListener, HlsDownloadCallback, SearchView.OnQueryTextListener,
    MenuItemCompat.OnActionExpandListener {
    /**
     * Selects the constructor's branch, and toString checks it. The other methods go by the
     * runtime type of target instead.
     */
    @JvmField
    val kind: Int
    /**
     * Untyped payload. Each method casts it to its own expected type, so a holder whose target has
     * another type throws ClassCastException there.
     */
    @JvmField
    var target: Any? = null

    /**
     * Sets only kind. The flag is not used, and target stays null.
     */
    constructor(kind: Int, flag: Boolean) {
        this.kind = kind
    }

    /**
     * Takes any target as is. For example, the View holder below uses this to build a kind 9
     * holder around the view.
     */
    constructor(target: Any?, kind: Int) {
        this.kind = kind
        this.target = target
    }

    /**
     * Kind 24 gets a main-looper Handler, and any other kind an empty ThreadLocal.
     */
    constructor(kind: Int) {
        this.kind = kind
        // Any kind other than 24, including the ones passed to other constructors, gets a new
        // empty ThreadLocal.
        when (kind) {
            24 -> {
                val mainLooper = Looper.getMainLooper()
                val handler: Handler
                // From API 28, HandlerCompat builds the asynchronous main-thread handler directly.
                if (Build.VERSION.SDK_INT >= 28) {
                    handler = HandlerCompat.createAsync(mainLooper)
                } else {
                    // Below 28, the hidden Handler(Looper, Callback, boolean async) constructor is
                    // called reflectively with async set to true.
                    handler = try {
                        Handler::class.java
                            .getDeclaredConstructor(
                                Looper::class.java,
                                Handler.Callback::class.java,
                                Boolean::class.javaPrimitiveType,
                            )
                            .newInstance(mainLooper, null, true)
                    } catch (e: IllegalAccessException) {
                        // If the hidden constructor cannot be found, accessed or instantiated,
                        // this falls back to an ordinary synchronous main-looper Handler.
                        Log.w("HandlerCompat", "Unable to invoke Handler(Looper, Callback, boolean) constructor", e)
                        Handler(mainLooper)
                    } catch (e: InstantiationException) {
                        Log.w("HandlerCompat", "Unable to invoke Handler(Looper, Callback, boolean) constructor", e)
                        Handler(mainLooper)
                    } catch (e: NoSuchMethodException) {
                        Log.w("HandlerCompat", "Unable to invoke Handler(Looper, Callback, boolean) constructor", e)
                        Handler(mainLooper)
                    } catch (e: InvocationTargetException) {
                        // If the constructor itself threw, that exception is unwrapped.
                        // RuntimeException and Error are rethrown as they are, and any checked
                        // cause is wrapped in a RuntimeException.
                        val cause = e.cause
                        if (cause is RuntimeException) {
                            throw cause
                        }
                        if (cause is Error) {
                            throw cause
                        }
                        throw RuntimeException(cause)
                    }
                }
                target = handler
            }
            else -> target = ThreadLocal<Any>()
        }
    }

    /**
     * Kind 12 is the bookmark store. loadBookmarks, saveBookmarks, hasBookmark and removeBookmark
     * all require this constructor, because they cast target to SharedPreferences.
     */
    constructor(context: Context) {
        kind = 12
        target = context.getSharedPreferences(
            "browser_bookmarks", Context.MODE_PRIVATE,
        )
    }

    constructor(c: View) {
        kind = 10
        // Kind 10 with a view. On API 30 and above the target is an ImeHideHelper with the view
        // assigned. Below 30 it is a kind 9 holder around the view, whose hideKeyboard casts its
        // own target back to View.
        target = if (Build.VERSION.SDK_INT >= 30) {
            ImeHideHelper(c, 9).also { helper ->
                helper.view = c
            }
        } else {
            MultiTypeHolder(c, 9)
        }
    }

    constructor(count: Int, factory: ThreadFactory) {
        kind = 14
        // Kind 14 builds one NewThreadWorker per slot, each from the same factory. A count of 0
        // gives an empty array, and a negative count throws.
        target = Array(count) { NewThreadWorker(factory) }
    }

    /**
     * Asks the InputMethodManager to hide the soft keyboard for the target view's window. A null
     * target does nothing.
     */
    open fun hideKeyboard() {
        val view = target as View?
        if (view != null) {
            (view.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager)
                .hideSoftInputFromWindow(view.windowToken, 0)
        }
    }

    fun loadBookmarks(): ArrayList<SiteEntry> {
        val sp = target as SharedPreferences
        // A missing key falls back to "[]", so a fresh store parses to an empty list.
        val s = sp.getString("bookmarks", "[]")
        val list = ArrayList<SiteEntry>()
        // If a parse error occurs, the entries added before it are still returned, so a corrupt
        // element cuts off the rest of the list.
        try {
            val array = JSONArray(s)
            var index = 0
            while (index < array.length()) {
                val obj = array.getJSONObject(index)
                val site =
                    SiteEntry()
                // Missing url or title become empty strings and a missing timestamp becomes 0.
                // Favicon alone falls back to null, which matches saveBookmarks leaving that key
                // out when it has no value.
                site.url = obj.optString("url", "")
                site.title = obj.optString("title", "")
                site.lastVisited = obj.optLong("timestamp", 0L)
                site.faviconUrl = obj.optString("favicon", null)
                list.add(site)
                index++
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        return list
    }

    /**
     * Replaces the stored array with exactly the given list, in order. apply() writes to disk
     * asynchronously, but a later read in the same process already sees the new value.
     */
    fun saveBookmarks(list: ArrayList<SiteEntry>) {
        val sp = target as SharedPreferences
        val array = JSONArray()
        for (site in list) {
            // An entry whose JSON building fails is skipped, and the rest are still saved.
            try {
                val obj = JSONObject()
                obj.put("url", site.url)
                obj.put("title", site.title)
                obj.put("timestamp", site.lastVisited)
                if (site.faviconUrl != null) {
                    obj.put("favicon", site.faviconUrl)
                }
                array.put(obj)
            } catch (e: JSONException) {
                e.printStackTrace()
            }
        }
        sp.edit().putString("bookmarks", array.toString()).apply()
    }

    fun hasBookmark(url: String?): Boolean {
        if (url == null) return false
        val bookmarks =
            loadBookmarks()
        for (site in bookmarks) {
            if (site.url == url) return true
        }
        return false
    }

    /**
     * Deletes every entry with this exact URL, duplicates included. It rewrites the store even
     * when nothing matched. A null URL returns before storage is touched.
     */
    fun removeBookmark(url: String?) {
        if (url == null) return
        val bookmarks =
            loadBookmarks()
        val iterator = bookmarks.iterator()
        while (iterator.hasNext()) {
            if (iterator.next().url == url) {
                iterator.remove()
            }
        }
        saveBookmarks(bookmarks)
    }

    /**
     * Requires a BlocklistUpdateDialog target; the status carries the count in mode, the message in
     * view and success in finished. The in-progress flag is cleared first, even when
     * already dismissed. A requested cancel or the message "cancelled" shows the cancelled state,
     * a failed result the error state, otherwise the success count.
     */
    fun updateBlocklistStatus(result: FinishActionModeTask) {
        val dialog = target as BlocklistUpdateDialog
        // Clearing the flag before the dismissed check means a dismissed dialog is still marked as
        // no longer downloading.
        dialog.downloading.set(false)
        val dismissed = dialog.dismissed
        if (dismissed.get()) return
        val message = result.view as String?
        if (!dialog.cancelled.get() && "cancelled" != message) {
            if (!result.finished) {
                // Dismissal and the context are checked again before any view is touched, because
                // the views may not be usable once the dialog is dismissed or detached.
                if (!dialog.dismissed.get() && dialog.context != null) {
                    try {
                        dialog.iconView.visibility = View.VISIBLE
                        dialog.iconView.setImageResource(R.drawable.ic_error_x)
                        dialog.iconView.setColorFilter(ContextCompat.getColor(dialog.context!!, R.color.red))
                        dialog.titleView.setText(R.string.blocklist_error_title)
                        val string = dialog.context!!.getString(R.string.blocklist_error_message)
                        // For example, the message "timeout" is shown under the error text after a
                        // blank line. A null or empty message shows only the error text.
                        val text = if (message != null && message.isNotEmpty()) string + "\n\n" + message else string
                        dialog.messageView.text = text
                        dialog.progressBar.visibility = View.GONE
                        dialog.progressText.visibility = View.GONE
                        dialog.positiveButton.visibility = View.VISIBLE
                        dialog.positiveButton.setText(R.string.try_again)
                        dialog.positiveButton.isEnabled = true
                        dialog.positiveButton.setOnClickListener(BlocklistDialogClickListener(dialog, 5, 0.toByte()))
                        dialog.negativeButton.setText(R.string.later)
                        dialog.negativeButton.isEnabled = true
                        dialog.negativeButton.visibility = View.VISIBLE
                        dialog.negativeButton.setOnClickListener(BlocklistDialogClickListener(dialog, 6, 0.toByte()))
                        dialog.setCancelable(true)
                    } catch (e: Exception) {
                        // Failures while updating the views are ignored.
                    }
                }
                return
            }
            // On success, result.mode holds the number of entries loaded.
            val count = result.mode
            if (!dismissed.get() && dialog.context != null) {
                try {
                    dialog.iconView.visibility = View.VISIBLE
                    dialog.iconView.setImageResource(R.drawable.ic_check_circle)
                    dialog.iconView.setColorFilter(ContextCompat.getColor(dialog.context!!, R.color.green))
                    dialog.titleView.setText(R.string.blocklist_success_title)
                    // Groups digits for the default locale; for example, 12345 becomes "12,345" in
                    // English locales. If formatting fails, the plain digits are shown.
                    val formatted = try {
                        NumberFormat.getInstance(Locale.getDefault()).format(count.toLong())
                    } catch (e: Exception) {
                        count.toString()
                    }
                    val string = dialog.context!!.getString(R.string.blocklist_success_message, formatted)
                    dialog.messageView.text = string
                    dialog.progressBar.visibility = View.GONE
                    dialog.progressText.visibility = View.GONE
                    dialog.positiveButton.visibility = View.VISIBLE
                    dialog.positiveButton.setText(R.string.ok)
                    dialog.positiveButton.isEnabled = true
                    // Unlike the other buttons, the OK listener is given the loaded count.
                    dialog.positiveButton.setOnClickListener(BlocklistDialogClickListener(dialog, count))
                    dialog.negativeButton.visibility = View.GONE
                    dialog.setCancelable(true)
                } catch (e: Exception) {
                    // Failures while updating the views are ignored.
                }
            }
        } else if (!dismissed.get() && dialog.context != null) {
            try {
                dialog.iconView.visibility = View.VISIBLE
                dialog.iconView.setImageResource(R.drawable.ic_warning_triangle)
                dialog.iconView.setColorFilter(ContextCompat.getColor(dialog.context!!, R.color.orange))
                dialog.titleView.setText(R.string.blocklist_cancelled_title)
                dialog.messageView.setText(R.string.blocklist_cancelled_message)
                dialog.progressBar.visibility = View.GONE
                dialog.progressText.visibility = View.GONE
                dialog.positiveButton.visibility = View.VISIBLE
                dialog.positiveButton.setText(R.string.try_again)
                dialog.positiveButton.isEnabled = true
                dialog.positiveButton.setOnClickListener(BlocklistDialogClickListener(dialog, 3, 0.toByte()))
                dialog.negativeButton.setText(R.string.later)
                dialog.negativeButton.isEnabled = true
                dialog.negativeButton.visibility = View.VISIBLE
                dialog.negativeButton.setOnClickListener(BlocklistDialogClickListener(dialog, 4, 0.toByte()))
                dialog.setCancelable(true)
            } catch (e: Exception) {
                // Failures while updating the views are ignored.
            }
        }
    }

    companion object {
        // Each of these forwards the call once per registered holder.
        @JvmStatic
        fun logEvent(vararg args: Any?) {
            for (holder in Pools.poolArray) {
                logEvent(*args)
            }
        }

        @JvmStatic
        fun logTrace(vararg args: Any?) {
            for (holder in Pools.poolArray) {
                logTrace(*args)
            }
        }

        @JvmStatic
        fun logInfo(vararg args: Any?) {
            for (holder in Pools.poolArray) {
                logInfo(*args)
            }
        }

        @JvmStatic
        fun logError(vararg args: Any?) {
            for (holder in Pools.poolArray) {
                logError(*args)
            }
        }

        @JvmStatic
        fun logWarn(vararg args: Any?) {
            for (holder in Pools.poolArray) {
                logWarn(*args)
            }
        }

        @JvmStatic
        fun log(vararg args: Any?) {
            for (holder in Pools.poolArray) {
                log(*args)
            }
        }
    }

    /**
     * Kind 2, the download list's search box: while a search is open (selectedKey set), the typed
     * text, lower-cased, filters the lists.
     */
    override fun onQueryTextChange(newText: String): Boolean {
        if (MainActivity.selectedKey != null) {
            MainActivity.selectedKey = newText.lowercase()
            MainActivity.refreshAdapters()
        }
        return true
    }

    /**
     * Returning false leaves submit handling to the SearchView. Filtering already happens in
     * onQueryTextChange.
     */
    override fun onQueryTextSubmit(query: String): Boolean = false

    /**
     * Kind 3, the search item: opening it hides the "more" item (target) and starts an empty
     * filter; closing it shows the item again and drops the filter.
     */
    override fun onMenuItemActionExpand(item: MenuItem): Boolean {
        (target as MenuItem?)?.isVisible = false
        // An empty key rather than null is what lets onQueryTextChange start filtering. The
        // adapters are not refreshed at this point.
        MainActivity.selectedKey = ""
        return true
    }

    override fun onMenuItemActionCollapse(item: MenuItem): Boolean {
        (target as MenuItem?)?.isVisible = true
        // Setting the key back to null stops onQueryTextChange from filtering. The refresh then
        // redraws the lists without a filter.
        MainActivity.selectedKey = null
        MainActivity.refreshAdapters()
        return true
    }

    override fun onPartsReady(list: ArrayList<*>?) {
        // The target must be an HlsQualityDialog. If the fragment is not attached, requireActivity
        // would throw, so nothing is done.
        val activity: Fragment = target as HlsQualityDialog
        if (!activity.isAdded()) return
        // runOnUiThread runs the task at once when already on the UI thread and posts it
        // otherwise, so the dialog is only changed on the main thread.
        activity.requireActivity().runOnUiThread(TaskRunnable(22, this, list))
    }

    override fun onError(msg: String?) {
        val activity: Fragment = target as HlsQualityDialog
        if (!activity.isAdded()) return
        activity.requireActivity().runOnUiThread(TaskRunnable(21, this, msg))
    }

    override fun onMessage(message: String?) {
        val context = target as HlsQualityDialog
        if (!context.isAdded()) return
        // The flag is set on the calling thread before the UI task is posted.
        context.qualityChosen = true
        context.requireActivity().runOnUiThread(DeferredTask(this, 12))
    }

    /**
     * The target must be a CastRouteHelper whose logger's target is a CastController. It returns
     * early if the logger is null, the helper is disposed, or the controller or its activity is
     * destroyed or finishing.
     */
    override fun onCastSessionAvailable() {
        logEvent()
        val castHelper = target as CastRouteHelper
        val cb = castHelper.logger ?: return
        if (castHelper.disposed) return
        var deviceName: String? = (target as CastRouteHelper).castDeviceName
        // The name "Chromecast" is used in the connected toast when the route gives no device
        // name.
        if (deviceName == null) deviceName = "Chromecast"
        if ((cb.target as CastController).destroyed) return
        if ((cb.target as CastController).activity.isFinishing) return
        if ((cb.target as CastController).activity.isDestroyed) return
        if ((cb.target as CastController).player != null) (cb.target as CastController).player!!.setControlsVisible(
            true
        )

        (cb.target as CastController).showToast(
            (cb.target as CastController).activity.getString(
                R.string.cast_connected,
                deviceName
            )
        )
        var url = (cb.target as CastController).mediaUrl
        // With no current media URL, only the controls and the toast are updated.
        if (url == null) return
        var mimeType: String? = null
        if ((cb.target as CastController).resolveUrlOnPlay) {
            val urlLower = url.lowercase(Locale.getDefault())
            if (urlLower.contains("m3u8")) mimeType = "application/x-mpegURL"
            else if (urlLower.contains(".mpd")) mimeType = "application/dash+xml"
            try {
                (cb.target as CastController).stopResolver()
                val proxy = VideoProxyServer((cb.target as CastController).activity)
                (cb.target as CastController).resolver = proxy
                proxy.videoUrl = (cb.target as CastController).mediaUrl
                proxy.cachedLength = -1L
                proxy.forcedMimeType = null
                val hdrsMap = (cb.target as CastController).buildHeaders()
                // The proxy gets its own HashMap copy of the controller's headers.
                val hdrs = HashMap(hdrsMap)
                proxy.extraHeaders = hdrs
                proxy.startServer()
                // From here on, the cast player is given the local proxy's stream URL instead of
                // the original one.
                url = proxy.buildStreamUrl()
                if (url == null) {
                    (cb.target as CastController).stopResolver()
                    (cb.target as CastController).showToast(
                        (cb.target as CastController).activity.getString(
                            R.string.cast_not_available
                        )
                    )
                    return
                }
            } catch (e: Exception) {
                // If starting the proxy fails or it gives no URL, the resolver is stopped and an
                // unavailable toast is shown. Nothing is sent to the cast player.
                logError()
                (cb.target as CastController).stopResolver()
                (cb.target as CastController).showToast(
                    (cb.target as CastController).activity.getString(
                        R.string.cast_not_available
                    )
                )
                return
            }
        }
        val routeHelper = (cb.target as CastController).castState
        val title = (cb.target as CastController).mediaTitle
        // Casting has to be enabled and not disposed, and a cast player must exist, or the media
        // is not loaded.
        if (!routeHelper.castEnabled || routeHelper.disposed) return
        val castPlayer = routeHelper.castPlayer ?: return
        try {
            val metadata = MediaMetadata.Builder().setTitle(title ?: "").build()
            val item = MediaItem.Builder().setUri(url).setMediaMetadata(metadata)
            // When no type was guessed before, it is inferred from the final URL. This check is
            // case-sensitive, and a URL that matches neither pattern is sent without a MIME type.
            if (mimeType != null) {
                item.setMimeType(mimeType)
            } else if (url.contains(".m3u8") || url.contains("m3u8")) {
                item.setMimeType("application/x-mpegURL")
            } else if (url.contains(".mpd")) {
                item.setMimeType("application/dash+xml")
            }
            // Replaces whatever the cast player was playing, then prepares it and starts playback.
            castPlayer.setMediaItem(item.build())
            castPlayer.prepare()
            castPlayer.play()
            logEvent(url)
        } catch (e: Exception) {
            logTrace()
        }
    }

    /**
     * Uses the same early-return checks as onCastSessionAvailable, then hides the player controls
     * and shows a disconnected toast. The resolver is left as it is.
     */
    override fun onCastSessionUnavailable() {
        logEvent()
        val castHelper = target as CastRouteHelper
        val cb = castHelper.logger ?: return
        if (castHelper.disposed) return
        if ((cb.target as CastController).destroyed) return
        if ((cb.target as CastController).activity.isFinishing) return
        if ((cb.target as CastController).activity.isDestroyed) return
        if ((cb.target as CastController).player != null) (cb.target as CastController).player!!.setControlsVisible(
            false
        )
        (cb.target as CastController).showToast(
            (cb.target as CastController).activity.getString(
                R.string.cast_disconnected
            )
        )
    }

    /**
     * Only kind 23 has custom text, and it expects a ComponentName target.
     */
    override fun toString(): String {
        if (kind == 23) return "ProviderMetadata{ componentName=" + (target as ComponentName).flattenToShortString() + " }"
        return super.toString()
    }
}

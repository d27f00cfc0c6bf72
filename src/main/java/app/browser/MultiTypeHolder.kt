package app.browser

import android.content.ClipData
import android.content.ClipDescription
import android.content.ComponentName
import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.ContentInfo
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.webkit.WebView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.SavedStateHandlesVM
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.CreationExtras
import androidx.lifecycle.viewmodel.ViewModelInitializer
import androidx.media3.cast.SessionAvailabilityListener
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import app.accessibility.ApiLevel26Helper
import app.accessibility.LegacyHelper
import app.accessibility.ViewHolderItem
import app.action2.TaskRunnable
import app.ads.DeferredTask
import app.ads2.CastController
import app.ads2.CastRouteHelper
import app.ads2.VideoProxyServer
import app.blocklist.BlocklistResult
import app.browser.ui.SiteEntry
import app.clip.UriClipHolder
import app.clipboard.ClipboardListener
import app.compat.ActionHandler
import app.context.ContextHolder
import app.core.ConstraintFlags
import app.dialog.BlocklistDialogClickListener
import app.dialog.BlocklistUpdateDialog
import app.dialog.HlsQualityDialog
import app.disposable.EmptyDisposable
import app.errors.ErrorHolder
import app.favorites.FavoriteListManager
import app.handler.HandlerCompatHelper
import app.hls.PlaylistListener
import app.inject.InstanceProvider
import app.insets.ContentInfoBuilder
import app.insets.ContentInfoCompat
import app.insets.ContentInfoWrapper
import app.insets.ImeHideHelper
import app.observer.ErrorObserver
import app.pool.Pools
import app.threads.ThreadFactoryHolder
import app.util.ExceptionUtils
import app.webkit.WebViewFactoryAdapter
import com.obdefen.manager.R
import java.lang.reflect.InvocationTargetException
import java.text.NumberFormat
import java.util.Locale
import org.chromium.support_lib_boundary.StaticsBoundaryInterface
import org.chromium.support_lib_boundary.WebViewProviderBoundaryInterface
import org.chromium.support_lib_boundary.WebViewProviderFactoryBoundaryInterface
import org.chromium.support_lib_boundary.WebkitToCompatConverterBoundaryInterface
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.util.concurrent.ThreadFactory

/**
 * Holds a single value whose meaning depends on [kind].
 */
open class MultiTypeHolder : InstanceProvider, ViewModelProvider.Factory, WebViewFactoryAdapter,
    ContentInfoBuilder, ContentInfoWrapper, ClipboardListener, SessionAvailabilityListener,
    PlaylistListener {
    /**
     * Selects which type target holds; each method casts target for one kind, so calling it on a
     * holder of another kind throws ClassCastException.
     */
    val kind: Int
    var target: Any? = null

    /**
     * flag is ignored and target stays null until assigned.
     */
    constructor(kind: Int, flag: Boolean) {
        this.kind = kind
    }

    constructor(target: Any?, kind: Int) {
        this.kind = kind
        this.target = target
    }

    /**
     * Kind 11 gets an accessibility helper chosen by API level, kind 24 a main-looper Handler, and
     * any other kind an empty ThreadLocal.
     */
    constructor(kind: Int) {
        this.kind = kind
        when (kind) {
            11 -> target = if (Build.VERSION.SDK_INT >= 26) {
                ApiLevel26Helper(this)
            } else {
                LegacyHelper(this)
            }
            24 -> {
                val mainLooper = Looper.getMainLooper()
                val handler: Handler
                if (Build.VERSION.SDK_INT >= 28) {
                    handler = HandlerCompatHelper.createAsync(mainLooper)
                } else {
                    // Below API 28 the hidden Handler(Looper, Callback, boolean) constructor is
                    // reached by reflection; true asks for an asynchronous handler.
                    handler = try {
                        Handler::class.java
                            .getDeclaredConstructor(
                                Looper::class.java,
                                Handler.Callback::class.java,
                                Boolean::class.javaPrimitiveType,
                            )
                            .newInstance(mainLooper, null, true)
                    } catch (e: IllegalAccessException) {
                        // If the constructor can't be reached, an ordinary synchronous main-looper
                        // Handler is used instead.
                        Log.w("HandlerCompat", "Unable to invoke Handler(Looper, Callback, boolean) constructor", e)
                        Handler(mainLooper)
                    } catch (e: InstantiationException) {
                        Log.w("HandlerCompat", "Unable to invoke Handler(Looper, Callback, boolean) constructor", e)
                        Handler(mainLooper)
                    } catch (e: NoSuchMethodException) {
                        Log.w("HandlerCompat", "Unable to invoke Handler(Looper, Callback, boolean) constructor", e)
                        Handler(mainLooper)
                    } catch (e: InvocationTargetException) {
                        // A failure inside the constructor itself is not swallowed: unchecked
                        // causes are rethrown as they are, checked ones wrapped.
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
     * Kind 12 backs the bookmark methods, which all cast target to SharedPreferences.
     */
    constructor(context: Context) {
        kind = 12
        target = context.getSharedPreferences(
            "browser_bookmarks", Context.MODE_PRIVATE,
        )
    }

    constructor(c: View) {
        kind = 10
        // Below API 30 the target is a nested kind 9 holder whose target is the view, the shape
        // hideKeyboard expects.
        target = if (Build.VERSION.SDK_INT >= 30) {
            ImeHideHelper(c, 9).also { helper ->
                helper.view = c
            }
        } else {
            MultiTypeHolder(c, 9)
        }
    }

    /**
     * Kind 14: count separate holders sharing one factory; zero gives an empty array and a
     * negative count throws.
     */
    constructor(count: Int, factory: ThreadFactory) {
        kind = 14
        target = Array(count) { ThreadFactoryHolder(factory) }
    }

    constructor(initializers: Array<ViewModelInitializer<*>>) {
        kind = 4
        target = initializers
    }

    /**
     * Kind 27; below API 25 a FavoriteListManager is built from the same three arguments instead.
     */
    constructor(uri: Uri, description: ClipDescription, uri1: Uri) {
        kind = 27
        target = if (Build.VERSION.SDK_INT >= 25) {
            UriClipHolder(uri, description, uri1)
        } else {
            FavoriteListManager(
                uri, description, uri1, 24
            )
        }
    }

    /**
     * Kind 8. ContentInfo exists only from API 31, so callers must already be on that level.
     */
    constructor(info: ContentInfo) {
        kind = 8
        target = info
    }

    /**
     * Kind 7 holds a mutable builder; setLinkUri, setFlags2, setExtras and build need this kind,
     * while the getters need kind 8.
     */
    constructor(data: ClipData?, flags: Int) {
        kind = 7
        target = ContentInfo.Builder(data, flags)
    }

    /**
     * Requires a View or null target; null does nothing.
     */
    fun hideKeyboard() {
        val view = target as View?
        if (view != null) {
            (view.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager)
                .hideSoftInputFromWindow(view.windowToken, 0)
        }
    }

    /**
     * Requires target to be a ContextHolder whose context is a Context.
     */
    override fun get(): Any {
        val context1 = (target as ContextHolder).context as Context
        val a = ActionHandler(29)
        val a1 = ActionHandler(28)
        return FavoriteListManager(
            context1, a, a1, 15
        )
    }

    fun getFirstHolder(index: Int): ViewHolderItem? {
        return null
    }

    fun getLastHolder(index: Int): ViewHolderItem? {
        return null
    }

    fun onSessionEvent(event: Int, count: Int, urls: Bundle?): Boolean {
        return false
    }

    /**
     * Reads the JSON array stored under "bookmarks"; a missing key gives an empty list. Malformed
     * JSON or a non-object entry ends parsing, keeping entries read so far. Absent fields become
     * "", 0 or null.
     */
    fun loadBookmarks(): ArrayList<SiteEntry> {
        val sp = target as SharedPreferences
        val s = sp.getString("bookmarks", "[]")
        val list = ArrayList<SiteEntry>()
        try {
            val array = JSONArray(s)
            var index = 0
            while (index < array.length()) {
                val obj = array.getJSONObject(index)
                val site =
                    SiteEntry()
                site.url = obj.optString("url", "")
                site.title = obj.optString("title", "")
                site.lastVisited = obj.optLong("timestamp", 0L)
                // The stored "timestamp" and "favicon" keys map to lastVisited and faviconUrl;
                // saveBookmarks writes the same keys.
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
     * Replaces the whole stored list. apply() writes asynchronously, and an entry that fails to
     * serialize is left out rather than aborting the save.
     */
    fun saveBookmarks(list: ArrayList<SiteEntry>) {
        val sp = target as SharedPreferences
        val array = JSONArray()
        for (site in list) {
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

    /**
     * Parses the whole stored list on every call; a null URL is never bookmarked.
     */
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
     * Drops every entry with this URL, not only the first, and rewrites the list even if none
     * matched.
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
     * Requires a BlocklistUpdateDialog target. The in-progress flag is cleared first, even when
     * already dismissed. A requested cancel or the message "cancelled" shows the cancelled state,
     * a failed result the error state, otherwise the success count.
     */
    fun showBlocklistResult(result: BlocklistResult) {
        val dialog = target as BlocklistUpdateDialog
        dialog.inProgress.set(false)
        val dismissed = dialog.dismissed
        if (dismissed.get()) return
        val message = result.message as String?
        if (!dialog.cancelRequested.get() && "cancelled" != message) {
            if (!result.success) {
                // Each state is drawn only while the dialog is undismissed and still has a
                // context, which the colors and strings need.
                if (!dialog.dismissed.get() && dialog.context != null) {
                    try {
                        dialog.iconView.visibility = View.VISIBLE
                        dialog.iconView.setImageResource(R.drawable.ic_error_x)
                        dialog.iconView.setColorFilter(ContextCompat.getColor(dialog.context!!, R.color.red))
                        dialog.titleView.setText(R.string.blocklist_error_title)
                        val string = dialog.context!!.getString(R.string.blocklist_error_message)
                        // A null or empty message leaves only the fixed error text; otherwise it
                        // follows after a blank line.
                        val text = if (message != null && message.isNotEmpty()) string + "\n\n" + message else string
                        dialog.messageView.text = text
                        dialog.progressView.visibility = View.GONE
                        dialog.detailView.visibility = View.GONE
                        dialog.positiveButton.visibility = View.VISIBLE
                        dialog.positiveButton.setText(R.string.try_again)
                        dialog.positiveButton.isEnabled = true
                        dialog.positiveButton.setOnClickListener(BlocklistDialogClickListener(dialog, 5, 0.toByte()))
                        dialog.negativeButton.setText(R.string.later)
                        dialog.negativeButton.isEnabled = true
                        dialog.negativeButton.visibility = View.VISIBLE
                        dialog.negativeButton.setOnClickListener(BlocklistDialogClickListener(dialog, 6, 0.toByte()))
                        dialog.isCancelable = true
                    } catch (e: Exception) {
                        // Failures while updating the views are ignored.
                    }
                }
                return
            }
            val count = result.count
            if (!dismissed.get() && dialog.context != null) {
                try {
                    dialog.iconView.visibility = View.VISIBLE
                    dialog.iconView.setImageResource(R.drawable.ic_check_circle)
                    dialog.iconView.setColorFilter(ContextCompat.getColor(dialog.context!!, R.color.green))
                    dialog.titleView.setText(R.string.blocklist_success_title)
                    // Formats with grouping for the current locale, e.g. 12345 as "12,345" in
                    // English; plain digits are the fallback.
                    val formatted = try {
                        NumberFormat.getInstance(Locale.getDefault()).format(count.toLong())
                    } catch (e: Exception) {
                        count.toString()
                    }
                    val string = dialog.context!!.getString(R.string.blocklist_success_message, formatted)
                    dialog.messageView.text = string
                    dialog.progressView.visibility = View.GONE
                    dialog.detailView.visibility = View.GONE
                    dialog.positiveButton.visibility = View.VISIBLE
                    dialog.positiveButton.setText(R.string.ok)
                    dialog.positiveButton.isEnabled = true
                    dialog.positiveButton.setOnClickListener(BlocklistDialogClickListener(dialog, count))
                    dialog.negativeButton.visibility = View.GONE
                    dialog.isCancelable = true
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
                dialog.progressView.visibility = View.GONE
                dialog.detailView.visibility = View.GONE
                dialog.positiveButton.visibility = View.VISIBLE
                dialog.positiveButton.setText(R.string.try_again)
                dialog.positiveButton.isEnabled = true
                dialog.positiveButton.setOnClickListener(BlocklistDialogClickListener(dialog, 3, 0.toByte()))
                dialog.negativeButton.setText(R.string.later)
                dialog.negativeButton.isEnabled = true
                dialog.negativeButton.visibility = View.VISIBLE
                dialog.negativeButton.setOnClickListener(BlocklistDialogClickListener(dialog, 4, 0.toByte()))
                dialog.isCancelable = true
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
    }

    override fun setLinkUri(uri: Uri?) {
        (target as ContentInfo.Builder).setLinkUri(uri)
    }

    override fun getFlags2(): Int {
        return (target as ContentInfo).getFlags()
    }

    override fun build(): ContentInfoCompat {
        // The built ContentInfo is wrapped in a new kind 8 holder.
        return ContentInfoCompat(MultiTypeHolder((target as ContentInfo.Builder).build()))
    }

    override fun getContentInfo(): ContentInfo? {
        return target as ContentInfo?
    }

    /**
     * The factory, statics and converter methods require a WebViewProviderFactoryBoundaryInterface
     * target and pass its results through castInterface to get the typed boundary interface.
     */
    override fun createWebView(view: WebView?): WebViewProviderBoundaryInterface {
        return ExceptionUtils.castInterface(
            WebViewProviderBoundaryInterface::class.java,
            (target as WebViewProviderFactoryBoundaryInterface).createWebView(view)
        ) as WebViewProviderBoundaryInterface
    }

    override fun getSource2(): Int {
        return (target as ContentInfo).getSource()
    }

    override fun getClip2(): ClipData? {
        return (target as ContentInfo).getClip()
    }

    /**
     * Results are dropped once the dialog is detached, because requireActivity would throw;
     * runOnUiThread lets this callback arrive on any thread.
     */
    override fun onPartsReady(list: ArrayList<*>?) {
        val activity: Fragment = target as HlsQualityDialog
        if (!activity.isAdded()) return
        activity.requireActivity().runOnUiThread(TaskRunnable(22, this, list))
    }

    override fun onError(msg: String?) {
        val activity: Fragment = target as HlsQualityDialog
        if (!activity.isAdded()) return
        activity.requireActivity().runOnUiThread(TaskRunnable(21, this, msg))
    }

    /**
     * Only the CreationExtras overload is supported.
     */
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        throw UnsupportedOperationException("Factory.create(String) is unsupported.  This Factory requires `CreationExtras` to be passed into `create` method.")
    }

    override fun setFlags2(flags: Int) {
        (target as ContentInfo.Builder).setFlags(flags)
    }

    override fun getStatics(): StaticsBoundaryInterface {
        return ExceptionUtils.castInterface(
            StaticsBoundaryInterface::class.java,
            (target as WebViewProviderFactoryBoundaryInterface).getStatics()
        ) as StaticsBoundaryInterface
    }

    override fun getWebkitToCompatConverter(): WebkitToCompatConverterBoundaryInterface {
        return ExceptionUtils.castInterface(
            WebkitToCompatConverterBoundaryInterface::class.java,
            (target as WebViewProviderFactoryBoundaryInterface).getWebkitToCompatConverter()
        ) as WebkitToCompatConverterBoundaryInterface
    }

    /**
     * Any initializer whose clazz equals modelClass yields a fresh SavedStateHandlesVM; the loop
     * checks all entries, and no match throws IllegalArgumentException.
     */
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>, extras: CreationExtras): T {
        var viewModel: SavedStateHandlesVM? = null
        val initializers = target as Array<ViewModelInitializer<*>>
        val count = initializers.size
        var index = 0
        while (index < count) {
            if (initializers[index].clazz == modelClass) {
                viewModel = SavedStateHandlesVM()
            }
            ++index
        }
        if (viewModel == null) {
            throw IllegalArgumentException("No initializer set for given class " + modelClass.name)
        } else {
            return viewModel as T
        }
    }

    override fun getSupportedFeatures2(): Array<String?> {
        return (target as WebViewProviderFactoryBoundaryInterface).getSupportedFeatures()
    }

    override fun onMessage(message: String?) {
        val context = target as HlsQualityDialog
        if (!context.isAdded()) return
        context.videoQualityChosen = true
        context.requireActivity().runOnUiThread(DeferredTask(this, 12))
    }

    override fun setExtras(extras: Bundle?) {
        (target as ContentInfo.Builder).setExtras(extras)
    }

    /**
     * Plays the controller's current media on the new session. Returns quietly when the helper has
     * no callback or is disposed, or the controller or its activity is going away; with no media
     * URL only the connected toast is shown.
     */
    override fun onCastSessionAvailable() {
        logEvent()
        val castHelper = target as CastRouteHelper
        val cb = castHelper.logger ?: return
        if (castHelper.disposed) return
        var deviceName: String? = (target as CastRouteHelper).cast2DeviceName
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
        if (url == null) return
        var mimeType: String? = null
        if ((cb.target as CastController).resolveUrlOnPlay) {
            // The MIME type is guessed on the lowercased URL, so "VIDEO.M3U8" counts as HLS;
            // "m3u8" matches anywhere, ".mpd" only with its dot.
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
                // The headers are copied, so later changes to the returned map don't reach the
                // proxy.
                val hdrs = HashMap(hdrsMap)
                proxy.extraHeaders = hdrs
                proxy.startServer()
                // From here the cast device gets the proxy's URL rather than the original; a null
                // URL aborts with the unavailable toast.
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
        val routeHelper = (cb.target as CastController).castRouteHelper
        val title = (cb.target as CastController).mediaTitle
        // The session may have been disabled or disposed during the proxy setup; playback then
        // does nothing.
        if (!routeHelper.castEnabled || routeHelper.disposed) return
        val castPlayer = routeHelper.castPlayer ?: return
        try {
            val metadata = MediaMetadata.Builder().setTitle(title ?: "").build()
            val item = MediaItem.Builder().setUri(url).setMediaMetadata(metadata)
            // The guessed type wins; otherwise the final URL, which may be the proxy's, is checked
            // case-sensitively.
            if (mimeType != null) {
                item.setMimeType(mimeType)
            } else if (url.contains(".m3u8") || url.contains("m3u8")) {
                item.setMimeType("application/x-mpegURL")
            } else if (url.contains(".mpd")) {
                item.setMimeType("application/dash+xml")
            }
            castPlayer.setMediaItem(item.build())
            castPlayer.prepare()
            castPlayer.play()
            logEvent(url)
        } catch (e: Exception) {
            logTrace()
        }
    }

    /**
     * Hides the player controls and shows the disconnected toast, under the same guards as
     * onCastSessionAvailable.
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
     * Only kinds 8 and 23 have custom text, and kind 23 expects a ComponentName target.
     */
    override fun toString(): String {
        if (kind == 8) return "ContentInfoCompat{" + (target as ContentInfo) + "}"
        if (kind == 23) return "ProviderMetadata{ componentName=" + (target as ComponentName).flattenToShortString() + " }"
        return super.toString()
    }

    /**
     * Requires an ErrorHolder target. If its error is not an IllegalStateException, the thrown
     * exception passes throwIfFatal and is delivered instead. The observer gets an empty
     * disposable before onError, so there is nothing to cancel.
     */
    fun subscribeActual(observer: ErrorObserver) {
        val error: Throwable = try {
            (target as ErrorHolder).error as IllegalStateException
        } catch (e: Throwable) {
            ConstraintFlags.throwIfFatal(e)
            e
        }
        observer.onSubscribe(EmptyDisposable.INSTANCE)
        observer.onError(error)
    }
}

/*
 * Runs one small action chosen by the integer kind, treating the receiver as the object acted on
 * and the argument as its payload. Both are cast to the types each branch expects. A caller must
 * pair a kind with a matching receiver and argument, or run() fails with ClassCastException. The
 * branches update browser tabs, result lists and downloads panels, merge detected media into the
 * browser history, fill page-source text, build the HLS quality picker, and report concat and
 * FFmpeg failures. They also stop or confirm UPnP casting, probe a proxied video with HEAD, and
 * reload the remote extractor config. Any kind without its own branch, including 18 to 20, falls
 * into the legacy FFmpeg error branch.
 */
package app.action2

import android.text.SpannableString
import android.util.Log
import android.view.View
import android.view.animation.AlphaAnimation
import android.view.animation.AnimationSet
import android.view.animation.ScaleAnimation
import android.webkit.WebView
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.Toast
import androidx.media3.extractor.text.webvtt.a_2
import androidx.work.impl.StartStopToken
import app.ads.DeferredTask
import app.ads2.CastController
import app.ads2.CastDevice
import app.ads2.UpnpClient
import app.ads2.VideoProxyServer
import app.browser.MultiTypeHolder
import app.browser.ui.BrowserAdCallback
import app.browser.ui.DetectedMedia
import app.browser.ui.DownloadScannerDialog
import app.browser.ui.FfmpegLogCallback
import app.browser.ui.ResultListAdapter
import app.browser.ui.SearchTextWatcher
import app.browser.ui.Tab
import app.core.Holder
import app.core.JsonStateHolder
import app.core.TaggedHolder
import app.dialog.HlsQualityDialog
import app.dialog.QualityGroupListener
import app.download2.ConcatReporter
import app.download2.HlsDownloadCallback
import app.download2.StreamVariant
import app.extractor.ExtractedLink
import app.extractor.RemoteExtractor
import androidx.fragment.app.Fragment
import app.preference.MultiTargetTextWatcher
import scheduling.TimeoutScheduler
import com.obdefen.manager.R
import com.obdefen.manager.activity.VideoPlayerActivity
import com.obdefen.manager.browser.BrowserActivity
import com.obdefen.manager.browser.PageSourceActivity
import okhttp3.Request
import org.json.JSONObject

// Runs one of several posted actions, chosen by kind, on the given receiver and argument.
class TaskRunnable(
    val kind: Int,
    val receiver: Any?,
    val argument: Any?,
) : Runnable {

    /**
     * Each branch casts without checking, so a mismatched pairing throws here instead of being
     * skipped; most branches touch views and must run on the UI thread, while kinds 14 and 17 make
     * network calls that return their results directly.
     */
    override fun run() {
        when (kind) {
            0 -> {
                val counterEntry = receiver as JsonStateHolder
                val errorMsg = argument as String?
                val activity = counterEntry.secondary as VideoPlayerActivity
                
                val speeds = VideoPlayerActivity.playbackSpeeds
                // The toast is shown only while the player activity is alive; a null message falls
                // back to the generic unknown-error string.
                if (activity.isAlive()) {
                    Toast.makeText(activity, errorMsg ?: activity.getString(R.string.error_unknown), Toast.LENGTH_SHORT).show()
                }
            }
            1 -> {
                val activity = receiver as BrowserActivity
                val tab = argument as Tab
                val instance = BrowserActivity.instance
                // Switches the browser to the tab carried in the argument.
                activity.showTab(tab)
            }
            2 -> {
                val activity = receiver as BrowserActivity
                val tabs = argument as ArrayList<Tab>
                // Replaces the result list with the given tabs, then lets the activity decide
                // whether to show its banner.
                activity.resultsAdapter.setItems(tabs)
                activity.showBannerIfIdle()
            }
            3 -> {
                val activity = receiver as BrowserActivity
                val view = argument as View?
                val instance = BrowserActivity.instance
                val validView = view != null
                // The pulse runs only for an active activity and a non-null view, so the !! on the
                // view below cannot fail.
                if (activity.isActive() && validView && activity.isActive()) {
                    try {
                        // Fades from full to 30% opacity in 150 ms; repeatCount 3 in REVERSE mode
                        // gives four passes (out, back, out, back), about 600 ms in all, ending
                        // opaque.
                        val alphaAnimation = AlphaAnimation(1.0f, 0.3f)
                        alphaAnimation.duration = 150L
                        alphaAnimation.repeatCount = 3
                        alphaAnimation.repeatMode = android.view.animation.Animation.REVERSE
                        
                        // Grows to 110% around the view's centre, with pivots at 0.5 of its own
                        // width and height.
                        val scaleAnimation = ScaleAnimation(
                            1.0f, 1.1f, 1.0f, 1.1f,
                            android.view.animation.Animation.RELATIVE_TO_SELF, 0.5f,
                            android.view.animation.Animation.RELATIVE_TO_SELF, 0.5f
                        )
                        // Takes 200 ms; one REVERSE repeat shrinks it back, so the scale lasts 400
                        // ms and ends before the fade does.
                        scaleAnimation.duration = 200L
                        scaleAnimation.repeatCount = 1
                        scaleAnimation.repeatMode = android.view.animation.Animation.REVERSE
                        
                        // With true, both children share the set's interpolator, but each keeps
                        // its own duration and repeat settings.
                        val animationSet = AnimationSet(true)
                        animationSet.addAnimation(alphaAnimation)
                        animationSet.addAnimation(scaleAnimation)
                        view!!.startAnimation(animationSet)
                        
                    } catch (e: Exception) {
                        // Any failure while building or starting the animation is printed and
                        // swallowed, so it does not escape run().
                        e.printStackTrace()
                    }
                }
            }
            4 -> {
                val tuple = receiver as Holder
                val tabList = argument as ArrayList<Tab>
                val activity = tuple.second as BrowserActivity
                
                // A non-empty list refreshes results as in kind 2; an empty list hides the search
                // results instead of showing an empty list.
                if (!tabList.isEmpty()) {
                    activity.resultsAdapter.setItems(tabList)
                    activity.showBannerIfIdle()
                } else {
                    val instance = BrowserActivity.instance
                    activity.hideSearchResults()
                }
            }
            5 -> {
                val adRef = receiver as BrowserAdCallback
                val message = argument as String
                
                // The downloads panel is refreshed only while the fragment exists and is attached;
                // an empty history is passed as a fresh empty list. The toast below shows either
                // way.
                if (adRef.browser.activeWebView != null && adRef.browser.activeWebView.isAdded) {
                    if (!adRef.browser.history.isEmpty()) {
                        adRef.browser.activeWebView.showDownloads(adRef.browser.history)
                    } else {
                        adRef.browser.activeWebView.showDownloads(ArrayList<DetectedMedia>())
                    }
                }
                Toast.makeText(adRef.browser, message, Toast.LENGTH_SHORT).show()
            }
            6 -> {
                val adRef = receiver as BrowserAdCallback
                val extractedLinks = argument as ArrayList<ExtractedLink>
                
                val incomingMediaList = ArrayList<DetectedMedia>()
                // Turns each extracted link with a non-empty URL into a DetectedMedia; null links
                // and blank URLs are dropped.
                for (link in extractedLinks) {
                    if (link == null) continue
                    val urlStr = link.url
                    if (urlStr != null && !urlStr.isEmpty()) {
                        val format = link.extension ?: ""
                        // The type comes from the extension alone: mp3, m4a and wav give audio,
                        // apk gives apk, and anything else, including a missing extension, gives
                        // video.
                        val type = when (format) {
                            "mp3", "m4a", "wav" -> "audio"
                            "apk" -> "apk"
                            else -> "video"
                        }
                        
                        val media = DetectedMedia(link.url, type)
                        // Copies the link's referer, cookies and size into the media's quality,
                        // source and fileSize fields as they stand.
                        media.quality = link.referer
                        media.source = link.cookies
                        media.fileSize = link.fileSize
                        // Marks each new entry ignored; the merge below carries over only history
                        // entries that are not ignored, so these drop out of a later merge unless
                        // they arrive again.
                        media.ignored = true
                        incomingMediaList.add(media)
                    }
                }
                
                val consolidatedList = ArrayList<DetectedMedia>()
                val contentUrls = HashSet<String>()
                
                // Dedupes by URL in arrival order: the first media with a given URL is kept and
                // later repeats are skipped.
                for (check in incomingMediaList) {
                    if (check == null) continue
                    val checkUrl = check.url
                    if (checkUrl != null && !contentUrls.contains(checkUrl)) {
                        consolidatedList.add(check)
                        contentUrls.add(checkUrl)
                    }
                }
                
                // Then appends history entries that are not ignored and have a new URL. For
                // example, incoming A, B and history B, C, D (D ignored) give A, B, C.
                for (existing in adRef.browser.history as List<DetectedMedia?>) {
                    if (existing == null) continue
                    val existingUrl = existing.url
                    if (existingUrl != null && !existing.ignored && !contentUrls.contains(existingUrl)) {
                        consolidatedList.add(existing)
                        contentUrls.add(existingUrl)
                    }
                }
                
                // The merged list replaces the history wholesale, and the badge shows its size.
                adRef.browser.history = consolidatedList
                adRef.browser.updateBadge(consolidatedList.size)
                
                if (adRef.browser.activeWebView != null && adRef.browser.activeWebView.isAdded) {
                    adRef.browser.activeWebView.showDownloads(consolidatedList)
                }
            }
            7 -> {
                val dialog = receiver as DownloadScannerDialog
                val downloads = argument as ArrayList<DetectedMedia>
                
                // Nothing happens once the dialog is detached; an empty list is passed on as a
                // fresh empty list.
                if (dialog.isAdded) {
                    if (!downloads.isEmpty()) {
                        dialog.showDownloads(downloads)
                    } else {
                        dialog.showDownloads(ArrayList<DetectedMedia>())
                    }
                }
            }
            8 -> {
                val watcher = receiver as SearchTextWatcher
                val query = argument as String
                val instance = BrowserActivity.instance
                // Runs an in-page find for the query on the watcher's activity.
                watcher.activity.findInPage(query)
            }
            9 -> {
                // A one-element flag shared with whoever created the WebView. The first runner to
                // find it false sets it and tears the WebView down; a later runner on the same
                // flag does nothing.
                val timeoutFlag = receiver as BooleanArray
                val dummyWebView = argument as WebView
                if (!timeoutFlag[0]) {
                    timeoutFlag[0] = true
                    // Errors from stopping or destroying are ignored, since the flag is already
                    // set.
                    try {
                        dummyWebView.stopLoading()
                        dummyWebView.destroy()
                    } catch (ignored: Exception) {}
                }
            }
            10 -> {
                val manager = receiver as ResultListAdapter
                val entities = argument as ArrayList<Any>
                // Replaces the adapter's items with the given list.
                manager.setItems(entities)
            }
            11 -> {
                val activity = receiver as PageSourceActivity
                val formattedString = argument as SpannableString
                // Sets the styled text on whichever of the two text views matches the wrap mode;
                // the other view keeps its old text.
                if (activity.wrapEnabled) {
                    activity.wrapText.setText(formattedString)
                } else {
                    activity.nowrapText.setText(formattedString)
                }
            }
            12 -> {
                val debounceRef = receiver as MultiTargetTextWatcher
                val query = argument as String
                val activity = debounceRef.target as PageSourceActivity
                // Passes the query on to the page-source activity held by the watcher.
                activity.onQueryChanged(query)
            }
            13 -> {
                val frag = receiver as Fragment
                val iv = argument as ImageView
                // The placeholder image is set only while the fragment is attached.
                if (frag.isAdded) iv.setImageResource(R.drawable.ic_image)
            }
            14 -> {
                val extractor = receiver as RemoteExtractor
                val callback = argument as FfmpegLogCallback
                
                // fetchUrl returns the body directly, so this branch waits on the network and
                // belongs on a worker thread; completion goes back through mainHandler.
                val prefs = extractor.prefs
                try {
                    // The fetch location can be overridden with the config.url system property; a
                    // null body leaves the current config and prefs untouched.
                    val configJson = RemoteExtractor.fetchUrl(System.getProperty("config.url", "https://config.example/extractors/config.json"))
                    if (configJson != null) {
                        val json = JSONObject(configJson)
                        // A missing version field reads as 0.
                        val newVersion = json.optInt("version", 0)
                        val currentVersion = prefs.getInt("config_version", 0)

                        // The steps run in order: parse, reload scripts, cache the raw JSON, then
                        // record the version and check time. The prefs only advance if parsing and
                        // script loading succeed.
                        extractor.config = Holder.fromJson(json)
                        extractor.loadAllScripts()
                        extractor.cacheConfig(configJson)
                        prefs.edit()
                            .putInt("config_version", newVersion)
                            .putLong("last_check", System.currentTimeMillis())
                            .apply()

                        // Both config halves are cast to ArrayList for the counts; a different
                        // type would throw here and be caught below.
                        Log.d("RemoteExtractor", "Config loaded: v$newVersion, ${(extractor.config.first as ArrayList<*>).size} sites, ${(extractor.config.second as ArrayList<*>).size} hostings")
                    }
                } catch (e: Exception) {
                    // Network, JSON and cast failures are all logged here and then fall through to
                    // the same completion path.
                    a_2.q(e, StringBuilder("Failed to check updates: "), "RemoteExtractor")
                }
                extractor.configReady = false
                // The continuation is posted to the main thread whether loading succeeded or
                // failed.
                extractor.mainHandler.post(DeferredTask(extractor, callback))
            }
            15 -> {
                val client = receiver as UpnpClient
                val device = argument as CastDevice
                try {
                    // A UPnP AVTransport Stop request for instance 0, wrapped in a SOAP envelope
                    // and sent with the matching SOAPAction.
                    val body = "<?xml version=\"1.0\" encoding=\"utf-8\"?><s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body><u:Stop xmlns:u=\"urn:schemas-upnp-org:service:AVTransport:1\"><InstanceID>0</InstanceID></u:Stop></s:Body></s:Envelope>"
                    client.sendSoapAction(device.controlUrl, "urn:schemas-upnp-org:service:AVTransport:1#Stop", body)
                    // The selected device is cleared on success and on failure, so the client lets
                    // go of it even if Stop never arrived.
                    client.selectedDevice = null
                } catch (e: Exception) {
                    MultiTypeHolder.logTrace(arrayOf<Any?>())
                    client.selectedDevice = null
                }
            }
            16 -> {
                val client = receiver as UpnpClient
                val controller = argument as TaggedHolder
                
                // The connected toast shows only if the client was not cancelled, the controller
                // is not destroyed, and its activity is neither finishing nor destroyed. This
                // covers a result that arrives after teardown.
                if (!client.cancelled && !(controller.owner as CastController).destroyed && !(controller.owner as CastController).activity.isFinishing && !(controller.owner as CastController).activity.isDestroyed) {
                    (controller.owner as CastController).showToast((controller.owner as CastController).activity.getString(R.string.cast_connected, (controller.tag as CastDevice).name))
                    // Player controls are shown only when a player exists.
                    if ((controller.owner as CastController).player != null) {
                        (controller.owner as CastController).player!!.setControlsVisible(true)
                    }
                }
            }
            17 -> {
                val proxy = receiver as VideoProxyServer
                val videoUrl = argument as String
                try {
                    // Probes the video with HEAD to learn its length and type without fetching the
                    // body, sending a generic Android browser user agent.
                    val headBuilder = Request.Builder()
                        .url(videoUrl)
                        .head()
                        .header("User-Agent", "Mozilla/5.0 (Linux; Android) AppleWebKit/537.36")
                    // The extra headers go on after the default; header() replaces same-named
                    // values, so an extra User-Agent overrides it.
                    for ((key, value) in proxy.extraHeaders) {
                        headBuilder.header(key as String, value as String)
                    }
                    // execute() blocks until the response arrives; use closes the response on
                    // every path.
                    proxy.httpClient.newCall(headBuilder.build()).execute().use { response ->
                        if (response.isSuccessful) {
                            val contentLength = response.header("Content-Length")
                            if (contentLength != null) {
                                try {
                                    // The value is trimmed before parsing; a malformed value
                                    // leaves the previous cachedLength in place.
                                    proxy.cachedLength = contentLength.trim().toLong()
                                } catch (ignored: NumberFormatException) {}
                            }
                            val contentType = response.header("Content-Type")
                            if (contentType != null) {
                                // The server's Content-Type replaces forcedMimeType; without the
                                // header, the old value stays.
                                proxy.forcedMimeType = contentType
                            }
                            MultiTypeHolder.logEvent(arrayOf<Any?>(proxy.cachedLength, proxy.forcedMimeType))
                        } else {
                            // A non-success status is only logged; neither cached field changes.
                            MultiTypeHolder.logWarn(arrayOf<Any?>(response.code))
                        }
                    }
                } catch (e: Exception) {
                    MultiTypeHolder.logError(arrayOf<Any?>())
                }
            }
            21 -> {
                val errorRef = receiver as MultiTypeHolder
                val errorMsg = argument as String
                val dialog = errorRef.target as HlsQualityDialog
                // Clears the loading state, shows the error and closes the dialog.
                dialog.setLoading(false)
                Toast.makeText(dialog.context, errorMsg, Toast.LENGTH_SHORT).show()
                dialog.dismiss()
            }
            22 -> {
                val loaderRef = receiver as MultiTypeHolder
                val qualities = argument as ArrayList<StreamVariant>
                val dialog = loaderRef.target as HlsQualityDialog
                dialog.setLoading(false)
                // An empty variant list leaves nothing to choose, so the dialog goes straight to
                // ready-to-download; otherwise one radio button is built per variant.
                if (qualities.isEmpty()) {
                    dialog.titleView.setText(R.string.hls_ready_to_download)
                    dialog.downloadButton.isEnabled = true
                } else {
                    dialog.titleView.setText(R.string.hls_select_quality)
                    dialog.qualityGroup.visibility = View.VISIBLE
                    // Clearing first keeps a repeat delivery from stacking duplicate buttons.
                    dialog.qualityGroup.removeAllViews()
                    for (i in qualities.indices) {
                        val quality = qualities[i]
                        val radioButton = RadioButton(dialog.context)
                        // Each button gets a unique id, which the RadioGroup needs to track which
                        // one is checked.
                        radioButton.id = View.generateViewId()
                        radioButton.text = quality.label
                        // The variant rides in the tag so the change listener can recover the
                        // chosen one.
                        radioButton.tag = quality
                        // Padding is given in raw pixels, not dp.
                        radioButton.setPadding(16, 24, 16, 24)
                        radioButton.textSize = 15f
                        dialog.qualityGroup.addView(radioButton)
                        
                        // The first variant is preselected and stored, so the user can download
                        // without choosing. This happens before the listener is attached, so it
                        // does not trigger the listener.
                        if (i == 0) {
                            radioButton.isChecked = true
                            dialog.selectedQuality = quality
                        }
                    }
                    dialog.qualityGroup.setOnCheckedChangeListener(QualityGroupListener(dialog))
                    dialog.downloadButton.isEnabled = true
                }
            }
            23 -> {
                val timer = receiver as TimeoutScheduler
                val token = argument as StartStopToken
                // Asks the dispatcher to stop the work tied to this token, passing reason code 3
                // as given.
                timer.dispatcher.stopWork(token, 3)
            }
            24 -> {
                val reporter = receiver as HlsDownloadCallback
                val partials = argument as ArrayList<*>
                try {
                    // A callback exception is logged, not rethrown, so it does not escape run().
                    reporter.onPartsReady(partials)
                } catch (e: Exception) {
                    Log.e("HlsDownloader", "Callback error", e)
                }
            }
            25 -> {
                val reporter = receiver as ConcatReporter
                val exception = argument as Exception
                // The prefix lets the reporter tell a failed list write apart from the exec
                // failure of kind 26.
                reporter.onFailure("Concat list write failed: " + exception.message)
            }
            26 -> {
                val reporter = receiver as ConcatReporter
                val throwable = argument as Throwable
                reporter.onFailure("Concat exec failed: " + throwable.message)
            }
            27 -> {
                val notifier = receiver as ConcatReporter
                val message = argument as String
                try {
                    // Forwards the message unchanged; an exception from the reporter is logged and
                    // swallowed.
                    notifier.onFailure(message)
                } catch (e: Exception) {
                    Log.e("HlsDownloader", "ConcatCallback.onError threw", e)
                }
            }
            else -> {
                // Catch-all for every other kind: reports an FFmpeg error to the legacy listener,
                // and a receiver of another type fails this cast.
                val legacyTarget = receiver as app.download.DownloadListener2
                val throwable = argument as Throwable
                legacyTarget.onError("FFmpeg error: " + throwable.message)
            }
        }
    }
}

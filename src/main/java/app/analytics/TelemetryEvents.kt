/*
 * Collects an analytics event with app, device and network details, serializes it to JSON and
 * hands it to one background thread for sending. Separately, it schedules a deferred upload job
 * through WorkManager. trackEvent gathers the fields on the calling thread and builds the payload
 * with buildEventJson. Only if that succeeds does it submit an EventSendTask to executor. A null
 * event type drops the event silently, and a failed build drops it after logging. scheduleUpload
 * does not depend on trackEvent and must be called on its own to queue the upload work.
 */
package app.analytics

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import com.obdefen.manager.telemetry.TelemetryWorker
import app.log.AppLog
import org.json.JSONObject
import java.util.Locale
import java.util.UUID
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

object TelemetryEvents {

    /**
     * A single worker thread, so queued send tasks run one at a time in the order they were
     * submitted.
     */
    val executor = Executors.newSingleThreadExecutor(TelemetryThreadFactory(0))

    fun trackEvent(context: Context, eventType: String?, eventProps: JSONObject?) {
        // A null type returns before any work is done, so nothing is logged or queued.
        val type = eventType ?: return
        val appContext = context.applicationContext
        // Taken once and reused as client_ts in the payload and as the first argument of
        // EventSendTask, so both carry the same moment.
        val clientTs = System.currentTimeMillis()
        val installId = DialogHolder.getInstallId(appContext)
        val sessionId = DialogParams.sessionId

        val appCtx = appContext.applicationContext
        val appVersion = try { "2.0.1" } catch (_: Throwable) { null }
        val appVersionCode = try {
            val pkgInfo = appCtx.packageManager.getPackageInfo(appCtx.packageName, 0)
            // longVersionCode exists only from API 28. toInt() keeps its low 32 bits, and any
            // exception while reading package info yields 0.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) pkgInfo.longVersionCode.toInt() else pkgInfo.versionCode
        } catch (_: Throwable) { 0 }

        // Null Build strings become empty strings so their JSON keys stay present, because
        // org.json's put with a null value removes the key.
        val deviceModel = Build.MODEL ?: ""
        val deviceManufacturer = Build.MANUFACTURER ?: ""
        val androidVersion = Build.VERSION.RELEASE ?: ""
        val androidSdk = Build.VERSION.SDK_INT
        val locale = Locale.getDefault().toString()

        // The result is "unknown" when there is no ConnectivityManager or an exception is thrown.
        // It is "none" when there is no active connection, and otherwise a transport name with
        // "other" as the fallback.
        var finalNetworkType = "unknown"
        try {
            val cm = appCtx.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: null
            if (cm != null) {
                finalNetworkType = "other"
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    val network = cm.activeNetwork
                    if (network != null) {
                        val caps = cm.getNetworkCapabilities(network)
                        if (caps != null) {
                            // Checks run in this order, so a network reporting both Wi-Fi and VPN
                            // transports is recorded as "wifi", not "vpn".
                            finalNetworkType = when {
                                caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "wifi"
                                caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "cellular"
                                caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "ethernet"
                                caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN) -> "vpn"
                                else -> "other"
                            }
                        } else finalNetworkType = "none"
                    } else finalNetworkType = "none"
                } else {
                    // Below API 23 the older NetworkInfo is used, and an active network that is
                    // not connected counts as "none".
                    val networkInfo = cm.activeNetworkInfo
                    if (networkInfo != null && networkInfo.isConnected) {
                        finalNetworkType = when (networkInfo.type) {
                            ConnectivityManager.TYPE_WIFI -> "wifi"
                            ConnectivityManager.TYPE_MOBILE -> "cellular"
                            ConnectivityManager.TYPE_ETHERNET -> "ethernet"
                            else -> "other"
                        }
                    } else finalNetworkType = "none"
                }
            } else finalNetworkType = "unknown"
        } catch (_: Throwable) {
            finalNetworkType = "unknown"
        }

        val deviceInfo = DeviceInfo(
            appVersion, deviceModel, deviceManufacturer, androidVersion,
            locale, appVersionCode, androidSdk, finalNetworkType
        )
        // A new random UUID on every call, so two identical events still get distinct ids.
        val eventId = UUID.randomUUID().toString()

        val payload: String
        try {
            // buildEventJson throws for oversized payloads, and catching here logs and drops the
            // event instead of failing the caller.
            payload = buildEventJson(eventId, type, installId, sessionId, deviceInfo, clientTs, eventProps)
        } catch (t: Throwable) {
            AppLog.logError("Telemetry", StringBuilder("build payload failed: "), t)
            return
        }
        // trackEvent returns once the task is queued, so sending never runs on the caller's
        // thread.
        executor.execute(EventSendTask(clientTs, appContext, eventId, type, payload))
    }

    fun buildEventJson(
        eventId: String,
        eventType: String,
        installId: String?,
        sessionId: String?,
        deviceInfo: DeviceInfo,
        clientTs: Long,
        eventProps: JSONObject?
    ): String {
        val event = JSONObject()
        event.put("event_id", eventId)
        event.put("event_type", eventType)
        // When installId is null, org.json's put removes the key, so install_id is then absent
        // rather than null.
        event.put("install_id", installId)
        if (sessionId != null) event.put("session_id", sessionId)
        if (deviceInfo.appVersion != null) event.put("app_version", deviceInfo.appVersion)
        event.put("app_version_code", deviceInfo.appVersionCode)
        event.put("device_model", deviceInfo.deviceModel)
        event.put("device_manufacturer", deviceInfo.deviceManufacturer)
        event.put("android_version", deviceInfo.androidVersion)
        event.put("android_sdk", deviceInfo.androidSdk)
        event.put("locale", deviceInfo.locale)
        event.put("network_type", deviceInfo.networkType)
        event.put("client_ts", clientTs)
        // properties is always present, as an empty object when none are given.
        event.put("properties", eventProps ?: JSONObject())

        val eventJson = event.toString()
        // The limit counts characters of the serialized string, not bytes. For example, a
        // 40000-character event throws here, and trackEvent catches it.
        if (eventJson.length > 32768) {
            throw RuntimeException("event too large: ${eventJson.length}")
        }
        return eventJson
    }

    fun scheduleUpload(context: Context) {
        // The work runs only while some network connection is available.
        val constraints = Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()
        // Exponential backoff starting at 30 s, which WorkManager keeps inside 10 s..5 h.
        val request = OneTimeWorkRequest.Builder(TelemetryWorker::class.java)
            .setConstraints(constraints)
            .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30L, TimeUnit.SECONDS)
            .build()
        try {
            val workManager = WorkManager.getInstance(context.applicationContext)
            // With KEEP and a fixed unique name, repeated calls leave a pending or running request
            // in place instead of adding another.
            workManager.enqueueUniqueWork("tdm-telemetry-upload", ExistingWorkPolicy.KEEP, listOf(request))
        } catch (t: Throwable) {
            // Any failure getting WorkManager or enqueuing the request is logged and swallowed, so
            // callers never see it.
            AppLog.logError("Telemetry", StringBuilder("scheduleUpload failed: "), t)
        }
    }
}
